/*
 * Builds and keeps a separate empty world that holds one glass pen per Species value, each with a
 * still, invulnerable exhibit and a floating name label, and moves players in and out of it.
 * loadSaved reopens the world at startup only once its UUID file exists, and visit opens it and
 * rebuilds only when the layout marker stored in the world differs from the current species list.
 * A rebuild first loads and tickets every chunk of the grid asynchronously, then on the main
 * thread clears old tagged entities, lays floor and pens, spawns exhibits, stores the marker,
 * saves and releases the tickets. The building flag, shared by visit and that callback, refuses
 * overlapping rebuilds; enter stores the return point that back consumes.
 */
package io.github.caldano.alexsmobs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.util.TriState;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class QaZoo implements Listener {
    static final String WORLD = "alexsmobs_qa";
    /**
     * Scoreboard tags: build removes every entity carrying either tag before rebuilding, while
     * protect cancels damage only for EXHIBIT.
     */
    private static final String EXHIBIT = "alexsmobs.qa_exhibit";
    private static final String SIGN = "alexsmobs.qa_sign";
    private static final org.bukkit.NamespacedKey LAYOUT = Items.key("qa_zoo_layout");
    private static final org.bukkit.NamespacedKey RETURN = Items.key("qa_zoo_return");
    /**
     * COLS pens per row, with pen origins STEP blocks apart, so each 11-block pen leaves a 4-block
     * aisle to its neighbour.
     */
    private static final int COLS = 6, STEP = 15, FLOOR_Y = 96;
    /**
     * The floor spans 90 blocks, six columns of 15; pens start at x = -43, -28 … 32, so the last
     * pen ends at 42, inside MAX_X.
     */
    private static final int MIN_X = -45, MAX_X = 44, MIN_Z = -4;
    private final AlexsMobsPaper plugin;
    private final Herd herd;
    /**
     * True from the start of a rebuild until the scheduled task's finally block; visit turns
     * players away meanwhile.
     */
    private boolean building;
    QaZoo(AlexsMobsPaper plugin, Herd herd) { this.plugin = plugin; this.herd = herd; }
    void loadSaved() {
        // A fresh server never creates the world here; that waits for the first visit. Failures
        // are only logged, since no player is waiting.
        if (plugin.getConfig().getBoolean("qa-zoo-enabled", true) && Files.isRegularFile(plugin.getDataFolder().toPath().resolve("qa-zoo.uuid"))) {
            try { open(); } catch (IOException | RuntimeException e) { failed(null, e); }
        }
    }

    void visit(Player player) {
        if (!plugin.getConfig().getBoolean("qa-zoo-enabled", true)) {
            player.sendMessage(Component.text("Тестовый зоопарк отключён в config.yml.", NamedTextColor.RED));
            return;
        }
        if (building) {
            player.sendMessage(Component.text("Павильоны ещё строятся. Повторите /alexqa zoo.", NamedTextColor.YELLOW));
            return;
        }
        try {
            World zoo = open();
            Species[] species = Species.values();
            var data = zoo.getPersistentDataContainer();
            // Any change in the set or order of species ids changes this string and forces a
            // rebuild; ids a and b give "qa2/a,b".
            String marker = "qa2/" + String.join(",", Arrays.stream(species).map(entry -> entry.id).toList());
            if (marker.equals(data.get(LAYOUT, PersistentDataType.STRING))) {
                enter(player, zoo);
                return;
            }
            player.sendMessage(Component.text("Готовлю отдельный мир зоопарка: " + species.length + " павильонов…", NamedTextColor.AQUA));
            building = true;
            // Rows are ceil(n / COLS); with 40 species that is 7 rows, endZ = 12 + 105 = 117,
            // leaving a margin past the last pen (z 102..112).
            int endZ = 12 + STEP * ((species.length + COLS - 1) / COLS);
            var loads = new ArrayList<CompletableFuture<?>>();
            // Chunks -3..2 cover blocks -48..47, enough for MIN_X..MAX_X; cz starts at -1 for
            // MIN_Z = -4 and ends at endZ >> 4 (117 >> 4 = 7, blocks 112..127).
            for (int cx = -3; cx <= 2; cx++) {
                for (int cz = -1; cz <= endZ >> 4; cz++) {
                    int chunkX = cx, chunkZ = cz;
                    // A plugin ticket is added after each chunk loads, so the chunk stays loaded
                    // until the finally block removes the tickets.
                    loads.add(zoo.getChunkAtAsync(chunkX, chunkZ, true)
                            .thenAccept(ignored -> zoo.addPluginChunkTicket(chunkX, chunkZ, plugin)));
                }
            }
            // Only the UUID is kept, because the player may log off during loading; the task looks
            // the player up again and skips the teleport if they are gone.
            UUID playerId = player.getUniqueId();
            CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new)).whenComplete((ignored, error) -> {
                // The scheduler rejects tasks from a disabled plugin, so the callback stops here.
                if (!plugin.isEnabled()) return;
                // The futures may complete off the main thread, and block and entity changes must
                // run on it.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player waiting = Bukkit.getPlayer(playerId);
                    try {
                        if (error != null) throw new IllegalStateException("Чанки зоопарка не загрузились", error);
                        build(zoo, species, endZ);
                        // The marker is written only after build succeeds, so a failed build is
                        // retried on the next visit.
                        data.set(LAYOUT, PersistentDataType.STRING, marker);
                        zoo.save();
                        if (waiting != null) enter(waiting, zoo);
                    } catch (RuntimeException e) {
                        failed(waiting, e);
                    } finally {
                        zoo.removePluginChunkTickets(plugin);
                        building = false;
                    }
                });
            });
        } catch (IOException | RuntimeException e) {
            // Resets the flag if a synchronous failure came after it was set a few lines above.
            building = false;
            failed(player, e);
        }
    }

    /**
     * Opens the world only if this plugin owns it. The owner UUID is read from the file, and a
     * world named WORLD, loaded or only on disk, with no file is refused.
     */
    private World open() throws IOException {
        Path uuidFile = plugin.getDataFolder().toPath().resolve("qa-zoo.uuid");
        UUID saved = Files.exists(uuidFile) ? UUID.fromString(Files.readString(uuidFile).strip()) : null;
        World world = Bukkit.getWorld(WORLD);
        Path folder = Bukkit.getWorldContainer().toPath().resolve(WORLD);
        if (saved == null && (world != null || Files.exists(folder))) {
            throw new IllegalStateException("Мир alexsmobs_qa занят; его не меняю.");
        }
        if (world == null) {
            if (saved != null) {
                // If the folder or uid.dat is missing, readAllBytes throws an IOException, which
                // both callers catch.
                byte[] raw = Files.readAllBytes(folder.resolve("uid.dat"));
                if (raw.length != 16) throw new IllegalStateException("Повреждён UID мира зоопарка.");
                ByteBuffer bytes = ByteBuffer.wrap(raw);
                // uid.dat must hold exactly 16 bytes, read as the most and then the least
                // significant half of the UUID, and must match the saved owner before the world is
                // loaded.
                if (!saved.equals(new UUID(bytes.getLong(), bytes.getLong()))) throw new IllegalStateException("Мир был заменён; его не открываю.");
            }
            world = WorldCreator.name(WORLD).environment(World.Environment.NORMAL).keepSpawnLoaded(TriState.FALSE)
                    .generator(new VoidWorld()).generateStructures(false).createWorld();
        }
        // Checked again after loading or creating, in case the world that is already loaded has a
        // different UID.
        if (world == null || saved != null && !saved.equals(world.getUID())) throw new IllegalStateException("Не совпадает владелец мира alexsmobs_qa; его не меняю.");
        // CREATE_NEW writes the owner only on first creation and throws instead of overwriting an
        // existing file.
        if (saved == null) Files.writeString(uuidFile, world.getUID() + "\n", StandardOpenOption.CREATE_NEW);
        // Applied on every open: no natural mob spawns, time frozen at 6000 (noon) and no weather.
        world.setGameRule(GameRules.SPAWN_MOBS, false);
        world.setGameRule(GameRules.ADVANCE_TIME, false);
        world.setGameRule(GameRules.ADVANCE_WEATHER, false);
        world.setTime(6_000);
        world.setStorm(false);
        return world;
    }

    private static void buildFloor(World world, int endZ) {
        for (int x = MIN_X; x <= MAX_X; x++) {
            for (int z = MIN_Z; z <= endZ; z++) {
                // Outer ring tiles get a one-block quartz rim above them.
                boolean edge = x == MIN_X || x == MAX_X || z == MIN_Z || z == endZ;
                // Stripes run where (x + 45) % 15 == 0, e.g. x = -30, between pen 0 (ending at
                // -33) and pen 1 (starting at -28), and only from z = 12 where the pens begin.
                boolean boundary = z >= 12 && (x - MIN_X) % STEP == 0;
                put(world, x, FLOOR_Y, z, edge ? Material.DEEPSLATE_TILES : (boundary ? Material.POLISHED_ANDESITE : Material.SMOOTH_STONE));
                if (edge) put(world, x, FLOOR_Y + 1, z, Material.QUARTZ_BLOCK);
            }
        }
        // Стена высотой 12 блоков для проверки лазанья, сверху кварцевый навес.
        for (int x = 27; x <= 33; x++) for (int y = 1; y <= 12; y++) put(world, x, FLOOR_Y + y, 5, y % 4 == 0 ? Material.POLISHED_BLACKSTONE : Material.POLISHED_DEEPSLATE);
        for (int x = 27; x <= 33; x++) for (int z = 5; z <= 8; z++) put(world, x, FLOOR_Y + 12, z, Material.SMOOTH_QUARTZ);
        // Пустой стеклянный загон с калиткой для живых тестов.
        for (int x = -39; x <= -27; x++) for (int z = 0; z <= 9; z++) {
            // A 13×10 moss floor with a glass roof five blocks up; the perimeter gets glass walls
            // four blocks high.
            put(world, x, FLOOR_Y, z, Material.MOSS_BLOCK);
            put(world, x, FLOOR_Y + 5, z, Material.GLASS);
            if (x == -39 || x == -27 || z == 0 || z == 9) for (int y = 1; y <= 4; y++) put(world, x, FLOOR_Y + y, z, Material.GLASS);
        }
        // The gate sits in the z = 0 wall facing the entry point, and clearing the block above
        // makes a two-high doorway.
        put(world, -33, FLOOR_Y + 1, 0, Material.OAK_FENCE_GATE); put(world, -33, FLOOR_Y + 2, 0, Material.AIR);
        label(world, -33.5, FLOOR_Y + 3.2, -0.3, Component.text("Живые тесты · пустой загон", NamedTextColor.GREEN));
        label(world, 30.5, FLOOR_Y + 2.95, 2.0, Component.text("Проверка лазанья · W / Shift", NamedTextColor.AQUA));
        label(world, 0.5, FLOOR_Y + 3.65, 7.5, Component.text("ALEX’S MOBS • ЗООПАРК", NamedTextColor.GOLD));
        label(world, 0.5, FLOOR_Y + 2.8, 7.5,
                Component.text("Экспонаты без ИИ · /alexqa back — вернуться", NamedTextColor.WHITE));
    }

    private void build(World world, Species[] species, int endZ) {
        // Removing tagged leftovers first keeps a rebuild from duplicating exhibits and labels.
        for (Entity old : world.getEntities()) if (old.getScoreboardTags().contains(EXHIBIT) || old.getScoreboardTags().contains(SIGN)) old.remove();
        buildFloor(world, endZ);
        for (int i = 0; i < species.length; i++) {
            Species subject = species[i];
            // For example, i = 7 falls in column 1, row 1, so the pen origin is x = -28, z = 27.
            int x = -43 + i % COLS * STEP, z = 12 + i / COLS * STEP;
            // The conditions are tested in order, so a species that is both aquatic and an end
            // flyer gets prismarine.
            Material floor = subject.aquatic() ? Material.PRISMARINE
                    : subject.endFlyer() || subject == Species.MIMICUBE ? Material.PURPUR_BLOCK
                    : subject.lavaAnimal() || subject.netherAir() || subject == Species.CRIMSON_MOSQUITO || subject == Species.WARPED_MOSCO
                    ? Material.POLISHED_BLACKSTONE
                    : subject == Species.JERBOA || subject == Species.ROADRUNNER
                    || subject == Species.RAIN_FROG || subject == Species.SEAL
                    || subject == Species.SEAGULL
                    ? Material.SMOOTH_SANDSTONE : Material.MOSS_BLOCK;
            Material wall = subject.aquatic() ? Material.LIGHT_BLUE_STAINED_GLASS : Material.GLASS;
            // An 11×11 pen: the border holds two-high walls with lanterns on the corner posts, and
            // the interior may be partly or fully flooded.
            for (int dx = 0; dx <= 10; dx++) for (int dz = 0; dz <= 10; dz++) {
                boolean side = dx == 0 || dx == 10 || dz == 0 || dz == 10;
                put(world, x + dx, FLOOR_Y, z + dz, floor);
                if (side) {
                    put(world, x + dx, FLOOR_Y + 1, z + dz, wall);
                    put(world, x + dx, FLOOR_Y + 2, z + dz, wall);
                    if ((dx == 0 || dx == 10) && (dz == 0 || dz == 10)) put(world, x + dx, FLOOR_Y + 3, z + dz, Material.SEA_LANTERN);
                } else if (subject.aquatic() || subject == Species.SEAL && dx >= 7
                        || subject == Species.TERRAPIN || subject.crocodilian() && dx >= 6
                        || ((subject == Species.PLATYPUS || subject == Species.ALLIGATOR_SNAPPING_TURTLE) && dx >= 5)) {
                    // Water is placed without physics, so it stays as placed and does not flow;
                    // the platypus gets clay under it and the skelewag a second water layer.
                    put(world, x + dx, FLOOR_Y + 1, z + dz, Material.WATER);
                    if (subject == Species.PLATYPUS) put(world, x + dx, FLOOR_Y, z + dz, Material.CLAY);
                    if (subject == Species.SKELEWAG) put(world, x + dx, FLOOR_Y + 2, z + dz, Material.WATER);
                }
            }
            // Centred on the pen (x + 5.5) and just outside its front wall at z.
            label(world, x + 5.5, FLOOR_Y + 3.0, z - .18, Component.text(subject.nameRu(), NamedTextColor.WHITE));
            // These three species start 1.6 blocks nearer the front wall than the 5.5 centre of
            // the pen interior.
            double spawnZ = z + (subject == Species.LAVIATHAN || subject == Species.BONE_SERPENT
                    || subject == Species.CENTIPEDE_HEAD ? 3.9 : 5.5);
            boolean hover = subject.endFlyer() || subject == Species.SOUL_VULTURE || subject == Species.GUSTER
                    || subject == Species.VOID_WORM || subject == Species.SUNBIRD
                    || subject == Species.FLUTTER || subject == Species.CRIMSON_MOSQUITO
                    || subject == Species.WARPED_MOSCO || subject == Species.SPECTRE
                    || subject == Species.BONE_SERPENT || subject == Species.LAVIATHAN;
            // Yaw 180 faces -Z, toward the name label just outside the front wall. Exhibits stand
            // on the floor's top; hovering species start 1.6 blocks above it.
            Location spot = new Location(world, x + 5.5, FLOOR_Y + 1 + (hover ? 1.6 : 0), spawnZ, 180, 0);
            // Tag, invulnerability and zero gravity are set before herd.add, so they are in place
            // when the exhibit enters the world.
            Animals created = herd.create(subject, spot, false, false, true);
            created.addScoreboardTag(EXHIBIT);
            created.setInvulnerable(true);
            created.setGravity(false);
            // A false result aborts the whole build; the marker stays unset, and the next visit
            // clears whatever was placed and starts again.
            if (!herd.add(created, CreatureSpawnEvent.SpawnReason.CUSTOM)) {
                throw new IllegalStateException("Плагин защиты отменил создание павильона " + subject.id);
            }
        }
        world.setSpawnLocation(entry(world));
    }

    /**
     * Physics is off, so placed water stays still and the gate and glass do not update their
     * neighbours.
     */
    private static void put(World world, int x, int y, int z, Material material) { world.getBlockAt(x, y, z).setType(material, false); }
    /**
     * Stands in the front aisle at z = 1.5, in front of the main signs at z 7.5 and before the
     * first pen row at z 12.
     */
    private static Location entry(World world) { return new Location(world, 0.5, FLOOR_Y + 1.0, 1.5, 0, 0); }
    private static void label(World world, double x, double y, double z, Component text) {
        world.spawn(new Location(world, x, y, z), TextDisplay.class, display -> {
            display.addScoreboardTag(SIGN); display.text(text); display.setShadowed(true);
            // Persistent, so labels are saved with the world; the SIGN tag lets build find and
            // remove them.
            display.setBillboard(Display.Billboard.CENTER); display.setViewRange(.7f); display.setPersistent(true);
        });
    }

    boolean summonFor(Player player, Species species) {
        // One block ahead of the player on the horizontal plane: Y is zeroed before normalizing.
        var spot = player.getLocation().add(player.getLocation().getDirection().setY(0).normalize());
        boolean spawned = herd.spawn(species, spot, false, false, false,
                CreatureSpawnEvent.SpawnReason.CUSTOM);
        if (spawned) {
            player.sendMessage(Component.text("Рядом: " + species.nameRu()
                    + ". Проверить: /мобы осмотр", NamedTextColor.GRAY));
        }
        return spawned;
    }

    int count() { return Species.values().length; }
    private void enter(Player player, World zoo) {
        // The player may have left while the build or the teleport was pending.
        if (!player.isOnline()) return;
        var stored = player.getPersistentDataContainer();
        Location origin = player.getLocation();
        // The return point is stored only when arriving from another world, so repeat visits from
        // inside the zoo keep the original point.
        if (player.getWorld() != zoo) {
            stored.set(RETURN, PersistentDataType.STRING, origin.getWorld().getUID() + "/" + origin.getX() + "/" + origin.getY() + "/" + origin.getZ() + "/" + origin.getYaw() + "/" + origin.getPitch());
        }
        // The message is sent only when the asynchronous teleport reports success.
        player.teleportAsync(entry(zoo)).thenAccept(done -> { if (done) player.sendMessage(Component.text("Зоопарк открыт. /alexqa back — вернуться. Экспонаты не атакуют; живые тесты — яйцами в отдельном загоне.", NamedTextColor.GREEN)); });
    }

    void back(Player player) {
        var stored = player.getPersistentDataContainer();
        String raw = stored.get(RETURN, PersistentDataType.STRING);
        // Works only from inside the zoo world and only with a stored point.
        if (!player.getWorld().getName().equals(WORLD) || raw == null) {
            player.sendMessage(Component.text("Нет сохранённой точки возврата из зоопарка.", NamedTextColor.YELLOW)); return;
        }
        try {
            // The fields are UUID/x/y/z/yaw/pitch, as written by enter; none of them contain a
            // slash.
            String[] parts = raw.split("/");
            World world = Bukkit.getWorld(UUID.fromString(parts[0]));
            if (world == null) { player.sendMessage(Component.text("Исходный мир не загружен; точка сохранена.", NamedTextColor.RED)); return; }
            Location location = new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
            // The point is removed only after a successful teleport, so a failed one can be
            // retried.
            player.teleportAsync(location).thenAccept(done -> { if (done) { stored.remove(RETURN); player.sendMessage(Component.text("Возврат из тестового зоопарка.", NamedTextColor.GREEN)); } });
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            player.sendMessage(Component.text("Не удалось разобрать точку возврата.", NamedTextColor.RED));
        }
    }

    @EventHandler
    public void protect(EntityDamageEvent event) {
        // Cancels all damage to tagged exhibits in the zoo world, alongside the setInvulnerable
        // call in build.
        if (event.getEntity().getWorld().getName().equals(WORLD)
                && event.getEntity().getScoreboardTags().contains(EXHIBIT)) event.setCancelled(true);
    }

    private void failed(Player player, Exception exception) {
        // A null player means a startup failure, which is only logged.
        plugin.getLogger().warning("QA zoo: " + exception.getMessage());
        if (player != null) player.sendMessage(Component.text("Не удалось открыть зоопарк: " + exception.getMessage(), NamedTextColor.RED));
    }

    /**
     * Every vanilla generation stage is disabled, so chunks stay empty air, and the fixed spawn is
     * the entry point.
     */
    private static final class VoidWorld extends ChunkGenerator {
        @Override public Location getFixedSpawnLocation(World world, Random random) { return entry(world); }
        @Override public boolean shouldGenerateNoise() { return false; }
        @Override public boolean shouldGenerateSurface() { return false; }
        @Override public boolean shouldGenerateBedrock() { return false; }
        @Override public boolean shouldGenerateCaves() { return false; }
        @Override public boolean shouldGenerateDecorations() { return false; }
        @Override public boolean shouldGenerateMobs() { return false; }
        @Override public boolean shouldGenerateStructures() { return false; }
    }
}
