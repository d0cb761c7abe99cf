// Stand-in server: a world: flat terrain (or the plug-in's generator), chunks, light, time, weather, rules, entities, ray traces.
package standin.server.world;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import io.papermc.paper.math.Position;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameEvent;
import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.event.world.GenericGameEvent;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.MapDataContainer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.server.StandInServer;
import standin.server.entity.BaseEntity;
import standin.server.entity.Entities;

public class StandInWorld extends CraftWorld {
    /** Chunks within this many chunks of a player are kept loaded. */
    private static final int PLAYER_RANGE = 8;
    private static final int EFFECTS_KEPT = 256;

    private final StandInServer server;
    private final String name;
    private final Environment env;
    private final ChunkGenerator gen;
    private final UUID uid;
    private final long seed;
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final Map<UUID, BaseEntity> entities = new LinkedHashMap<>();
    private List<BaseEntity> listed;
    private final Map<Plugin, Set<Long>> tickets = new HashMap<>();
    private final MapDataContainer pdc = new MapDataContainer();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final ArrayDeque<String> effects = new ArrayDeque<>();
    private Location spawnPoint;
    private long gameTime, dayTime;
    private boolean storm, thunder;
    private int rainTime, thunderTime, clearTime;

    public StandInWorld(StandInServer server, String name, Environment env, ChunkGenerator gen) {
        this.server = server;
        this.name = Objects.requireNonNull(name, "name");
        this.env = Objects.requireNonNull(env, "env");
        this.gen = gen;
        this.uid = readOrMakeUid();
        this.seed = uid.getMostSignificantBits() ^ uid.getLeastSignificantBits();
    }

    // ---- identity and saving: the world folder keeps uid.dat (the UID as two big-endian longs) ----
    private File folder() {
        File container = server == null ? null : server.getWorldContainer();
        return container == null ? null : new File(container, name);
    }

    private UUID readOrMakeUid() {
        File dir = folder();
        if (dir != null) {
            try {
                File file = new File(dir, "uid.dat");
                if (file.isFile()) {
                    ByteBuffer raw = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
                    if (raw.capacity() == 16) return new UUID(raw.getLong(), raw.getLong());
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the UID of world " + name, e);
            }
        }
        UUID made = UUID.randomUUID();
        writeUid(made);
        return made;
    }

    private void writeUid(UUID id) {
        File dir = folder();
        if (dir == null) return;
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, "uid.dat").toPath(), ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save world " + name, e);
        }
    }

    /**
     * Writes only uid.dat, so blocks, entities, rules, time and weather stay in memory and are
     * lost with the process, unlike the real save.
     */
    @Override public void save() { writeUid(uid); }
    @Override public UUID getUID() { return uid; }
    @Override public String getName() { return name; }
    /**
     * Always true, where the real value follows the world's PVP setting.
     */
    @Override public boolean getPVP() { return true; }
    @Override public Environment getEnvironment() { return env; }
    /**
     * Fixed at EASY, where the real world reports the difficulty set for it.
     */
    @Override public Difficulty getDifficulty() { return Difficulty.EASY; }
    @Override public int getMinHeight() { return env == Environment.NORMAL ? -64 : 0; }
    @Override public int getMaxHeight() { return env == Environment.NORMAL ? 320 : 256; }
    @Override public int getSeaLevel() { return switch (env) { case NORMAL -> 63; case NETHER -> 32; case THE_END -> 0; }; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    private final WorldBorder border = at -> at.getWorld() == this && Math.abs(at.getX()) <= 29_999_984 && Math.abs(at.getZ()) <= 29_999_984;
    @Override public WorldBorder getWorldBorder() { return border; }

    /** World spawn: the one set, else the generator's fixed spawn, else the top of the column at 0, 0. */
    public Location spawn() {
        if (spawnPoint != null) return spawnPoint.clone();
        Location fixed = gen == null ? null : gen.getFixedSpawnLocation(this, new Random(seed));
        if (fixed != null) return new Location(this, fixed.getX(), fixed.getY(), fixed.getZ(), fixed.getYaw(), fixed.getPitch());
        return new Location(this, 0.5, Math.max(getMinHeight(), getHighestBlockYAt(0, 0, HeightMap.MOTION_BLOCKING) + 1), 0.5);
    }

    @Override public boolean setSpawnLocation(Location location) {
        if (location.getWorld() != this) return false;
        spawnPoint = location.clone();
        return true;
    }

    // ---- game rules, time, weather ----
    @SuppressWarnings("unchecked")
    @Override public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.getOrDefault(rule, rule.getDefaultValue()); }

    @Override public <T> boolean setGameRule(GameRule<T> rule, T value) {
        if (rule == null || value == null || !rule.getType().isInstance(value)) return false;
        rules.put(rule, value);
        return true;
    }

    @Override public long getGameTime() { return gameTime; }
    @Override public long getTime() { return dayTime % 24000; }

    /** Moves the day time forward to the given time of day, as the real server does. */
    @Override public void setTime(long time) {
        long margin = Math.floorMod(time - dayTime, 24000L);
        dayTime += margin;
    }

    /** 0 at full daylight up to 11 at night; rain and thunder darken it further. */
    public int skyDarken() {
        long t = env == Environment.NORMAL ? dayTime : env == Environment.NETHER ? 18000 : 6000;
        double sun = Math.cos((t % 24000 - 6000) / 24000.0 * 2 * Math.PI); // 1 at noon, -1 at midnight
        int dark = (int) Math.round(11 * (1 - Math.clamp(1 + 2.5 * sun, 0, 1))); // day from about 23500 to 12500
        if (storm) dark += thunder ? 5 : 3;
        return Math.min(11, dark);
    }

    @Override public boolean isDayTime() { return skyDarken() < 4; }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean storm) { this.storm = storm; rainTime = 0; clearTime = 0; }
    @Override public boolean isThundering() { return thunder; }
    @Override public void setThundering(boolean thundering) { thunder = thundering; thunderTime = 0; clearTime = 0; }
    @Override public void setWeatherDuration(int ticks) { rainTime = ticks; }
    @Override public void setClearWeatherDuration(int ticks) { clearTime = ticks; }

    /** A duration of 0 picks a new one for the current state; reaching 0 flips the state. */
    private void weather() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        if (clearTime > 0) {
            clearTime--;
            storm = false;
            thunder = false;
            return;
        }
        if (thunderTime <= 0) thunderTime = thunder ? r.nextInt(3600, 15600) : r.nextInt(12000, 180000);
        else if (--thunderTime == 0) thunder = !thunder;
        if (rainTime <= 0) rainTime = storm ? r.nextInt(12000, 24000) : r.nextInt(12000, 180000);
        else if (--rainTime == 0) storm = !storm;
    }

    /** Time and weather, chunks around players, then every entity; removed entities leave the world. */
    public void tick() {
        gameTime++;
        if (getGameRuleValue(GameRules.ADVANCE_TIME)) dayTime++;
        if (getGameRuleValue(GameRules.ADVANCE_WEATHER)) weather();
        for (BaseEntity e : entityList()) {
            if (!(e instanceof Player)) continue;
            int px = e.getLocation().getBlockX() >> 4, pz = e.getLocation().getBlockZ() >> 4;
            for (int dx = -PLAYER_RANGE; dx <= PLAYER_RANGE; dx++)
                for (int dz = -PLAYER_RANGE; dz <= PLAYER_RANGE; dz++) chunkAt(px + dx, pz + dz);
        }
        for (BaseEntity e : entityList()) {
            if (!e.removed() && entities.get(e.getUniqueId()) == e) e.tick();
            if (e.removed()) removeEntity(e);
        }
    }

    // ---- chunks ----
    // Multiplying by an odd constant keeps keys distinct and spreads them, so the map's hash is not cx ^ cz.
    private static long key(int cx, int cz) { return ((long) cx << 32 | cz & 0xffffffffL) * 0x9E3779B97F4A7C15L; }

    StandInChunk loadedChunk(int cx, int cz) {
        StandInChunk c = chunks.get(key(cx, cz));
        return c != null && c.loaded ? c : null;
    }

    /** The chunk, generated on first use; a (re)load fires ChunkLoadEvent and EntitiesLoadEvent. */
    public StandInChunk chunkAt(int cx, int cz) {
        StandInChunk c = chunks.get(key(cx, cz));
        if (c != null && c.loaded) return c;
        if (c == null) {
            c = new StandInChunk(this, cx, cz);
            chunks.put(key(cx, cz), c);
            generate(c);
        }
        c.loaded = true;
        List<Entity> back = new ArrayList<>(c.parked);
        c.parked.clear();
        call(new ChunkLoadEvent(c));
        for (Entity e : back) addEntity((BaseEntity) e);
        call(new EntitiesLoadEvent(back));
        return c;
    }

    /**
     * Unloads a chunk that has no plug-in ticket and no player near: its entities leave the world (EntitiesUnloadEvent,
     * EntityRemoveEvent with cause UNLOAD) until it loads again, non-persistent ones for good; then ChunkUnloadEvent.
     * Blocks and data stay.
     */
    public boolean unloadChunk(int cx, int cz) {
        StandInChunk c = loadedChunk(cx, cz);
        if (c == null || tickets.values().stream().anyMatch(s -> s.contains(key(cx, cz)))) return false;
        for (BaseEntity e : entityList())
            if (e instanceof Player && Math.abs((e.getLocation().getBlockX() >> 4) - cx) <= PLAYER_RANGE
                    && Math.abs((e.getLocation().getBlockZ() >> 4) - cz) <= PLAYER_RANGE) return false;
        List<BaseEntity> inside = new ArrayList<>();
        for (BaseEntity e : entityList())
            if (e.getLocation().getBlockX() >> 4 == cx && e.getLocation().getBlockZ() >> 4 == cz) inside.add(e);
        call(new EntitiesUnloadEvent(new ArrayList<>(inside)));
        for (BaseEntity e : inside) {
            removeEntity(e, EntityRemoveEvent.Cause.UNLOAD);
            // Only what is still there and persistent is saved with the chunk; the rest is gone for good.
            if (!e.removed() && e.persistent()) c.parked.add(e);
        }
        c.loaded = false;
        call(new ChunkUnloadEvent(c));
        return true;
    }

    /** Flat layers: the environment's terrain, or the generator's choice of steps (none for a void world). */
    private void generate(StandInChunk c) {
        // Only the generator's shouldGenerate flags are read, and its generateNoise,
        // generateSurface, generateBedrock and generateCaves methods and its block populators are
        // never called, unlike the real server, which runs them for each new chunk.
        boolean bedrock = gen == null || gen.shouldGenerateBedrock(), noise = gen == null || gen.shouldGenerateNoise(),
                surface = gen == null || gen.shouldGenerateSurface();
        int min = getMinHeight();
        if (bedrock) c.layer(min, Material.BEDROCK);
        switch (env) {
            case NORMAL -> {
                if (noise) for (int y = min + 1; y <= 62; y++) c.layer(y, Material.STONE);
                if (noise && surface) {
                    for (int y = 59; y <= 61; y++) c.layer(y, Material.DIRT);
                    c.layer(62, Material.GRASS_BLOCK);
                }
            }
            case NETHER -> {
                // Land east of x 0 reaches y 32; west of it a lava sea fills up to y 31.
                if (noise) {
                    boolean sea = c.cx < 0;
                    for (int y = 1; y <= (sea ? 20 : 32); y++) c.layer(y, Material.NETHERRACK);
                    if (sea) for (int y = 21; y < 32; y++) c.layer(y, Material.LAVA);
                }
            }
            case THE_END -> {
                // The island: chunks within 6 chunks of the centre, end stone from y 40 to 60.
                if (noise && c.cx * c.cx + c.cz * c.cz <= 36) for (int y = 40; y <= 60; y++) c.layer(y, Material.END_STONE);
            }
        }
    }

    @Override public boolean isChunkLoaded(int x, int z) { return loadedChunk(x, z) != null; }
    @Override public Chunk getChunkAt(int x, int z) { return chunkAt(x, z); }

    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // The chunk is loaded or generated at once on the calling thread and the future is already
        // complete, where the real server may finish it later.
        return CompletableFuture.completedFuture(generate || chunks.containsKey(key(x, z)) ? chunkAt(x, z) : null);
    }

    @Override public Chunk[] getLoadedChunks() { return chunks.values().stream().filter(c -> c.loaded).toArray(Chunk[]::new); }
    /**
     * Nothing is resent here, where the real server sends the chunk again to the players near it.
     */
    @Override public boolean refreshChunk(int x, int z) { return isChunkLoaded(x, z); }

    @Override public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        chunkAt(x, z);
        return tickets.computeIfAbsent(Objects.requireNonNull(plugin, "plugin"), p -> new HashSet<>()).add(key(x, z));
    }

    @Override public void removePluginChunkTickets(Plugin plugin) { tickets.remove(plugin); }

    // ---- blocks, heights, biomes ----
    public StandInBlock blockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public Block getBlockAt(int x, int y, int z) { return blockAt(x, y, z); }

    private int id(int x, int y, int z) { return chunkAt(x >> 4, z >> 4).id(x & 15, y, z & 15); }

    @Override public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        StandInChunk c = chunkAt(x >> 4, z >> 4);
        for (int y = c.top(x & 15, z & 15); y >= getMinHeight(); y--) {
            Data d = c.data(x & 15, y, z & 15);
            boolean blocks = !Blocks.shape(d).isEmpty();
            boolean counts = switch (heightMap) {
                case OCEAN_FLOOR -> blocks;
                case MOTION_BLOCKING -> blocks || Blocks.liquid(d.material) || d.has(Data.P.WATERLOGGED) && d.isWaterlogged();
                case MOTION_BLOCKING_NO_LEAVES -> !d.material.name().endsWith("_LEAVES")
                        && (blocks || Blocks.liquid(d.material) || d.has(Data.P.WATERLOGGED) && d.isWaterlogged());
            };
            if (counts) return y;
        }
        return getMinHeight() - 1;
    }

    @Override public Block getHighestBlockAt(int x, int z, HeightMap heightMap) { return blockAt(x, getHighestBlockYAt(x, z, heightMap), z); }

    Biome defaultBiome() { return switch (env) { case NORMAL -> Biome.PLAINS; case NETHER -> Biome.NETHER_WASTES; case THE_END -> Biome.THE_END; }; }

    @Override public Biome getBiome(int x, int y, int z) { return chunkAt(x >> 4, z >> 4).biome(x, y, z); }

    @Override public void setBiome(int x, int y, int z, Biome biome) {
        if (biome == null || biome == Biome.CUSTOM) throw new IllegalArgumentException("Cannot set the biome to " + biome);
        chunkAt(x >> 4, z >> 4).biome(x, y, z, biome);
    }

    /** No custom biome provider is used (the generator offers none), as on the real server. */
    @Override public BiomeProvider getBiomeProvider() { return null; }

    @Override public BiomeProvider vanillaBiomeProvider() {
        return new BiomeProvider() {
            // Every position gives the environment's default biome, even where setBiome changed
            // it, where the real provider reports what vanilla generation would place there.
            @Override public Biome getBiome(org.bukkit.World world, int x, int y, int z) { return defaultBiome(); }
        };
    }

    @Override public boolean hasStructureAt(Position position, Structure structure) {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(structure, "structure");
        return false; // the flat generator places no structures
    }

    // ---- light ----
    /** 15 under open sky, less 1 for each water, ice or leaf block above, 0 under an opaque block or without a sky. */
    public int skyLight(int x, int y, int z) {
        // Light does not spread sideways here, so a block under a one-block overhang reads 0,
        // where real sky light leaks in from the open sides.
        if (env != Environment.NORMAL || y < getMinHeight()) return 0;
        if (y >= getMaxHeight()) return 15;
        StandInChunk c = chunkAt(x >> 4, z >> 4);
        if (Blocks.occluding(c.id(x & 15, y, z & 15))) return 0;
        int light = 15;
        for (int yy = y + 1, top = c.top(x & 15, z & 15); yy <= top; yy++) {
            int id = c.id(x & 15, yy, z & 15);
            if (Blocks.occluding(id)) return 0;
            if (Blocks.filters(id)) light--;
        }
        return Math.max(0, light);
    }

    /** The brightest light-emitting block within 15 blocks, less its distance in blocks (Manhattan). */
    public int blockLight(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return 0;
        int here = id(x, y, z), best = Blocks.light(here);
        if (Blocks.occluding(here)) return best;
        int min = getMinHeight();
        // Distance is counted straight through walls and other opaque blocks, where real block
        // light spreads only through transparent blocks and has to go around them.
        for (int cx = (x - 14) >> 4; cx <= (x + 14) >> 4; cx++)
            for (int cz = (z - 14) >> 4; cz <= (z + 14) >> 4; cz++) {
                StandInChunk c = loadedChunk(cx, cz);
                if (c == null) continue;
                int[] e = c.emitters();
                for (int i = 0; i < e.length && best < 15; i += 2) {
                    int ex = (cx << 4) + (e[i] & 15), ez = (cz << 4) + (e[i] >> 4 & 15), ey = min + (e[i] >> 8);
                    best = Math.max(best, e[i + 1] - Math.abs(ex - x) - Math.abs(ey - y) - Math.abs(ez - z));
                }
            }
        return best;
    }

    // ---- collisions and ray traces ----
    /** True if the box intersects the collision box of any block. */
    public boolean collides(BoundingBox box) {
        for (int x = (int) Math.floor(box.getMinX()); x < box.getMaxX(); x++)
            for (int y = (int) Math.floor(box.getMinY()) - 1; y < box.getMaxY(); y++)
                for (int z = (int) Math.floor(box.getMinZ()); z < box.getMaxZ(); z++)
                    for (BoundingBox b : Blocks.shape(Blocks.byId(id(x, y, z))))
                        if (b.shift(x, y, z).overlaps(box)) return true;
        return false;
    }

    /** Where a ray from s along unit d first enters the box, with the face it enters through; null if it misses. */
    private static Object[] enter(BoundingBox box, Vector s, Vector d, double max) {
        double t0 = 0, t1 = max;
        BlockFace face = null;
        double[] o = {s.getX(), s.getY(), s.getZ()}, dir = {d.getX(), d.getY(), d.getZ()};
        double[] lo = {box.getMinX(), box.getMinY(), box.getMinZ()}, hi = {box.getMaxX(), box.getMaxY(), box.getMaxZ()};
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        for (int a = 0; a < 3; a++) {
            if (Math.abs(dir[a]) < 1e-12) {
                if (o[a] < lo[a] || o[a] > hi[a]) return null;
                continue;
            }
            double n = (lo[a] - o[a]) / dir[a], f = (hi[a] - o[a]) / dir[a];
            BlockFace nf = dir[a] > 0 ? faces[a][0] : faces[a][1];
            if (n > f) { double t = n; n = f; f = t; }
            if (n > t0) { t0 = n; face = nf; }
            t1 = Math.min(t1, f);
            if (t0 > t1) return null;
        }
        if (face == null) { // starts inside: the face facing back along the ray's main axis
            int a = Math.abs(dir[0]) >= Math.abs(dir[1]) && Math.abs(dir[0]) >= Math.abs(dir[2]) ? 0 : Math.abs(dir[1]) >= Math.abs(dir[2]) ? 1 : 2;
            face = dir[a] > 0 ? faces[a][0] : faces[a][1];
        }
        return new Object[] {t0, face};
    }

    private static Vector unit(Vector direction) {
        if (direction.lengthSquared() < 1e-12) throw new IllegalArgumentException("Direction's magnitude is 0");
        return direction.clone().normalize();
    }

    /** Steps through the blocks along the ray and returns the nearest box hit in the first block that has one. */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable) {
        Vector s = start.toVector(), d = unit(direction);
        if (maxDistance < 0) return null;
        int x = start.getBlockX(), y = start.getBlockY(), z = start.getBlockZ();
        int sx = d.getX() > 0 ? 1 : -1, sy = d.getY() > 0 ? 1 : -1, sz = d.getZ() > 0 ? 1 : -1;
        double tx = d.getX() == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 : x) - s.getX()) / d.getX();
        double ty = d.getY() == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 : y) - s.getY()) / d.getY();
        double tz = d.getZ() == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 : z) - s.getZ()) / d.getZ();
        double dx = Math.abs(1 / d.getX()), dy = Math.abs(1 / d.getY()), dz = Math.abs(1 / d.getZ());
        while (true) {
            if (y >= getMinHeight() && y < getMaxHeight()) {
                RayTraceResult hit = hitBlock(x, y, z, s, d, maxDistance, fluids, ignorePassable);
                if (hit != null) return hit;
            }
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > maxDistance) return null;
            if (t == tx) { x += sx; tx += dx; } else if (t == ty) { y += sy; ty += dy; } else { z += sz; tz += dz; }
        }
    }

    private RayTraceResult hitBlock(int x, int y, int z, Vector s, Vector d, double max, FluidCollisionMode fluids, boolean ignorePassable) {
        Data data = Blocks.byId(id(x, y, z));
        List<BoundingBox> boxes;
        if (Blocks.liquid(data.material)) {
            boolean source = data.getLevel() == 0;
            boolean full = Blocks.byId(id(x, y + 1, z)).material == data.material;
            boxes = fluids == FluidCollisionMode.ALWAYS || fluids == FluidCollisionMode.SOURCE_ONLY && source
                    ? List.of(new BoundingBox(0, 0, 0, 1, full ? 1 : 8 / 9.0, 1)) : List.of();
        } else if (data.material.isAir()) {
            return null;
        } else {
            boxes = Blocks.shape(data);
            // Blocks are traced by their collision boxes, with a full cube for a block that has
            // none, where the real server traces each block's outline shape unless passable blocks
            // are ignored.
            if (boxes.isEmpty() && !ignorePassable) boxes = List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
        }
        double best = Double.MAX_VALUE;
        BlockFace face = null;
        for (BoundingBox b : boxes) {
            Object[] hit = enter(b.clone().shift(x, y, z), s, d, max);
            if (hit != null && (double) hit[0] < best) { best = (double) hit[0]; face = (BlockFace) hit[1]; }
        }
        return face == null ? null : new RayTraceResult(s.clone().add(d.clone().multiply(best)), blockAt(x, y, z), face);
    }

    /** Entity boxes (grown by raySize) that the filter accepts, nearest first. */
    private RayTraceResult rayTraceEntities(Vector s, Vector d, double max, double raySize, Predicate<? super Entity> filter) {
        double best = Double.MAX_VALUE;
        RayTraceResult found = null;
        for (BaseEntity e : entityList()) {
            if (e.removed() || filter != null && !filter.test(e)) continue;
            Object[] hit = enter(e.getBoundingBox().clone().expand(raySize), s, d, max);
            if (hit != null && (double) hit[0] < best) {
                best = (double) hit[0];
                found = new RayTraceResult(s.clone().add(d.clone().multiply(best)), null, (BlockFace) hit[1], e);
            }
        }
        return found;
    }

    /** The nearer of the block hit and the entity hit before it. */
    @Override public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable,
            double raySize, Predicate<? super Entity> filter) {
        RayTraceResult block = rayTraceBlocks(start, direction, maxDistance, fluids, ignorePassable);
        double reach = block == null ? maxDistance : block.getHitPosition().subtract(start.toVector()).length();
        RayTraceResult entity = rayTraceEntities(start.toVector(), unit(direction), reach, raySize, filter);
        return entity != null ? entity : block;
    }

    // ---- entities ----
    /** The entities in the world (players included), as an unchanging list made after the last add or remove. */
    public Collection<BaseEntity> entityList() {
        List<BaseEntity> list = listed;
        return list != null ? list : (listed = List.copyOf(entities.values()));
    }

    private boolean call(Event event) {
        if (server != null) server.getPluginManager().callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    /** Puts the entity in the world (loading its chunk) and fires EntityAddToWorldEvent. */
    public void addEntity(BaseEntity e) {
        Location at = e.getLocation();
        chunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        if (entities.putIfAbsent(e.getUniqueId(), e) == null) {
            listed = null;
            call(new EntityAddToWorldEvent(e));
        }
    }

    /** Takes the entity out, firing EntityRemoveEvent with the cause the entity gives. */
    public void removeEntity(BaseEntity e) { removeEntity(e, e.removalCause()); }

    public void removeEntity(BaseEntity e, EntityRemoveEvent.Cause cause) {
        if (entities.remove(e.getUniqueId(), e)) {
            listed = null;
            call(new EntityRemoveEvent(e, cause));
        }
    }

    @Override public List<Entity> getEntities() { return List.copyOf(entities.values()); }

    @Override public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (BaseEntity e : entityList())
            if (!e.removed() && e.getBoundingBox().overlaps(box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }

    @Override public <T extends Entity> T createEntity(Location location, Class<T> type) {
        return Entities.create(this, type, new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch()));
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        return spawn(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM, setup);
    }

    /** Creates, runs setup, fires CreatureSpawnEvent for living non-players, and adds the entity unless cancelled. */
    @Override public <T extends Entity> T spawn(Location location, Class<T> type, CreatureSpawnEvent.SpawnReason reason, Consumer<? super T> setup) {
        T entity = createEntity(location, type);
        if (setup != null) setup.accept(entity);
        // Only living non-players get an event here, where the real server also fires
        // EntitySpawnEvent for other entities.
        if (entity instanceof LivingEntity living && !(entity instanceof Player) && !call(new CreatureSpawnEvent(living, reason))) {
            entity.remove();
            return entity;
        }
        addEntity((BaseEntity) entity);
        return entity;
    }

    @Override public Item dropItem(Location location, ItemStack item, Consumer<? super Item> setup) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Item drop = createEntity(location, Item.class);
        drop.setItemStack(item.clone());
        drop.setPickupDelay(10);
        drop.setVelocity(new Vector(r.nextDouble(-0.1, 0.1), 0.2, r.nextDouble(-0.1, 0.1)));
        if (setup != null) setup.accept(drop);
        // No ItemSpawnEvent is fired, unlike the real server, so listeners cannot cancel the drop.
        addEntity((BaseEntity) drop);
        return drop;
    }

    @Override public Item dropItemNaturally(Location location, ItemStack item, Consumer<? super Item> setup) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return dropItem(location.clone().add(r.nextDouble(-0.25, 0.25), r.nextDouble(-0.25, 0.25), r.nextDouble(-0.25, 0.25)), item, setup);
    }

    // ---- sounds, particles, game events: recorded, nothing is rendered ----
    /** The last effects played in this world, oldest first, e.g. "sound ENTITY_GENERIC_EXPLODE NEUTRAL 1.0 1.0 at 0.5,64.0,0.5". */
    public synchronized List<String> effects() { return List.copyOf(effects); }

    private synchronized void record(String what, Location at) {
        if (effects.size() == EFFECTS_KEPT) effects.removeFirst();
        effects.addLast(what + " at " + at.getX() + "," + at.getY() + "," + at.getZ());
    }

    @Override public void playSound(Location location, String sound, float volume, float pitch) { record("sound " + sound + " MASTER " + volume + " " + pitch, location); }
    @Override public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) { record("sound " + sound + " " + category + " " + volume + " " + pitch, location); }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { playSound(location, sound.name(), volume, pitch); }
    @Override public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) { playSound(location, sound.name(), category, volume, pitch); }

    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        Class<?> needs = particle.getDataType();
        if (needs != Void.class && !needs.isInstance(data))
            throw new IllegalArgumentException("Particle " + particle + " needs data of " + needs.getSimpleName() + ", not " + data);
        if (needs == Void.class && data != null) throw new IllegalArgumentException("Particle " + particle + " takes no data");
        record("particle " + particle + " x" + count + (data == null ? "" : " " + data), location);
    }

    /** Records the event, tracks jukebox play/stop at the block, and fires GenericGameEvent. */
    @Override public void sendGameEvent(Entity source, GameEvent event, Vector position) {
        Location at = position.toLocation(this);
        record("game_event " + event.getKey(), at);
        if (event == GameEvent.JUKEBOX_PLAY || event == GameEvent.JUKEBOX_STOP_PLAY) {
            States.Base tile = chunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4).tile(at.getBlockX(), at.getBlockY(), at.getBlockZ());
            if (tile instanceof States.Juke juke) juke.playing = event == GameEvent.JUKEBOX_PLAY;
        }
        call(new GenericGameEvent(event, at));
    }

    @Override public String toString() { return "StandInWorld{" + name + "}"; }
}
