// Stand-in server: a 16x16 column of blocks (palette ids per 16-high section), biomes, block entities and chunk PDC.
package standin.server.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.MapDataContainer;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandInChunk implements Chunk {
    final StandInWorld world;
    final int cx, cz, min, height;
    final short[][] sections; // null: only air
    private final int[] glowing; // light-emitting blocks per section
    private final int[] top = new int[256]; // highest non-air y per column
    private final byte[] biomes;
    final Map<Integer, States.Base> tiles = new LinkedHashMap<>();
    private final MapDataContainer pdc = new MapDataContainer();
    private int[] emitters; // packed index, level pairs; null: to be rebuilt
    boolean loaded = true;
    private static final int[][] AROUND = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /** Entities of the chunk while it is unloaded. */
    final List<standin.server.entity.BaseEntity> parked = new ArrayList<>();

    StandInChunk(StandInWorld world, int cx, int cz) {
        this.world = world;
        this.cx = cx;
        this.cz = cz;
        this.min = world.getMinHeight();
        this.height = world.getMaxHeight() - min;
        sections = new short[height >> 4][];
        glowing = new int[sections.length];
        Arrays.fill(top, min - 1);
        biomes = new byte[(height >> 2) * 16];
        Arrays.fill(biomes, (byte) world.defaultBiome().ordinal());
    }

    private static int index(int lx, int ry, int lz) { return (ry & 15) << 8 | lz << 4 | lx; }

    /** Palette id at chunk-relative x, z and world y. */
    int id(int lx, int y, int lz) {
        int ry = y - min;
        if (ry < 0 || ry >= height) return Blocks.AIR;
        short[] s = sections[ry >> 4];
        return s == null ? Blocks.AIR : s[index(lx, ry, lz)];
    }

    Data data(int lx, int y, int lz) { return Blocks.byId(id(lx, y, lz)); }

    int top(int lx, int lz) { return top[lz << 4 | lx]; }

    /** Stores the block; block entities are made or dropped when the material changes. */
    void set(int lx, int y, int lz, Data data) {
        int ry = y - min;
        if (ry < 0 || ry >= height) return;
        int id = Blocks.id(data), old = id(lx, y, lz);
        if (id == old) return;
        int si = ry >> 4;
        if (sections[si] == null) sections[si] = new short[4096];
        sections[si][index(lx, ry, lz)] = (short) id;
        boolean glowNew = Blocks.light(id) > 0, glowOld = Blocks.light(old) > 0;
        glowing[si] += (glowNew ? 1 : 0) - (glowOld ? 1 : 0);
        if (glowNew || glowOld) emitters = null;
        int col = lz << 4 | lx;
        if (id != Blocks.AIR && y > top[col]) top[col] = y;
        else if (id == Blocks.AIR && y == top[col]) {
            int t = y - 1;
            while (t >= min && id(lx, t, lz) == Blocks.AIR) t--;
            top[col] = t;
        }
        if (Blocks.byId(old).material != data.material) {
            int key = ry << 8 | lz << 4 | lx;
            tiles.remove(key);
            States.Base tile = States.create(world.blockAt((cx << 4) + lx, y, (cz << 4) + lz), Blocks.byId(id), true);
            if (tile != null) tiles.put(key, tile);
        }
    }

    States.Base tile(int x, int y, int z) { return tiles.get((y - min) << 8 | (z & 15) << 4 | (x & 15)); }

    /** Fills a whole layer of a fresh chunk with a block that has no block entity, for terrain generation. */
    void layer(int y, Material m) {
        int ry = y - min, id = Blocks.id(Blocks.data(m));
        if (ry < 0 || ry >= height || id == Blocks.AIR) return;
        if (sections[ry >> 4] == null) sections[ry >> 4] = new short[4096];
        Arrays.fill(sections[ry >> 4], (ry & 15) << 8, ((ry & 15) << 8) + 256, (short) id);
        if (Blocks.light(id) > 0) { glowing[ry >> 4] += 256; emitters = null; }
        for (int col = 0; col < 256; col++) top[col] = Math.max(top[col], y);
    }

    int biomeIndex(int x, int y, int z) {
        int ry = Math.clamp(y - min, 0, height - 1);
        return (ry >> 2) << 4 | ((z & 15) >> 2) << 2 | (x & 15) >> 2;
    }

    Biome biome(int x, int y, int z) { return Biome.values()[biomes[biomeIndex(x, y, z)]]; }
    void biome(int x, int y, int z, Biome b) { biomes[biomeIndex(x, y, z)] = (byte) b.ordinal(); }

    /** Light-emitting blocks as {index, level} pairs, leaving out those buried among brighter ones. */
    int[] emitters() {
        if (emitters != null) return emitters;
        List<int[]> found = new ArrayList<>();
        for (int si = 0; si < sections.length; si++) {
            if (glowing[si] == 0) continue;
            for (int i = 0; i < 4096; i++) {
                int lx = i & 15, lz = i >> 4 & 15, y = min + (si << 4) + (i >> 8);
                int level = Blocks.light(sections[si][i]);
                if (level == 0) continue;
                boolean buried = lx > 0 && lx < 15 && lz > 0 && lz < 15;
                for (int k = 0; k < 6 && buried; k++) {
                    int next = id(lx + AROUND[k][0], y + AROUND[k][1], lz + AROUND[k][2]);
                    buried = Blocks.light(next) >= level || Blocks.occluding(next);
                }
                if (!buried) found.add(new int[] {(y - min) << 8 | lz << 4 | lx, level});
            }
        }
        int[] packed = new int[found.size() * 2];
        for (int i = 0; i < found.size(); i++) { packed[2 * i] = found.get(i)[0]; packed[2 * i + 1] = found.get(i)[1]; }
        return emitters = packed;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return cx; }
    @Override public int getZ() { return cz; }
    @Override public boolean isLoaded() { return loaded && world.loadedChunk(cx, cz) == this; }

    @Override public Block getBlock(int x, int y, int z) {
        if (x < 0 || x > 15 || z < 0 || z > 15) throw new IllegalArgumentException("Chunk-relative x and z must be 0-15: " + x + ", " + z);
        return world.blockAt((cx << 4) + x, y, (cz << 4) + z);
    }

    @Override public boolean contains(BlockData data) {
        int id = Blocks.id((Data) data);
        for (short[] s : sections) {
            if (s == null) { if (id == Blocks.AIR) return true; continue; }
            for (short v : s) if (v == id) return true;
        }
        return false;
    }

    @Override public Collection<BlockState> getTileEntities(Predicate<? super Block> filter, boolean useSnapshot) {
        List<BlockState> out = new ArrayList<>();
        for (States.Base tile : List.copyOf(tiles.values()))
            if (filter == null || filter.test(tile.block)) out.add(useSnapshot ? tile.snapshot() : tile);
        return out;
    }

    /**
     * All four flags are ignored and only block data is copied, so the snapshot holds no heights,
     * biomes, temperatures or light, which the real snapshot captures when those flags are set.
     */
    @Override public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemperature, boolean includeLightData) {
        short[][] copy = new short[sections.length][];
        for (int i = 0; i < copy.length; i++) copy[i] = sections[i] == null ? null : sections[i].clone();
        int bottom = min;
        return new ChunkSnapshot() {
            private int id(int x, int y, int z) {
                int ry = y - bottom;
                if (x < 0 || x > 15 || z < 0 || z > 15 || ry < 0 || ry >= height)
                    throw new IllegalArgumentException("Outside the chunk: " + x + ", " + y + ", " + z);
                short[] s = copy[ry >> 4];
                return s == null ? Blocks.AIR : s[index(x, ry, z)];
            }

            @Override public Material getBlockType(int x, int y, int z) { return Blocks.byId(id(x, y, z)).material; }
            @Override public BlockData getBlockData(int x, int y, int z) { return Blocks.byId(id(x, y, z)).clone(); }

            @Override public boolean isSectionEmpty(int section) {
                short[] s = copy[section];
                if (s == null) return true;
                for (short v : s) if (v != Blocks.AIR) return false;
                return true;
            }
        };
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public boolean equals(Object o) { return o instanceof StandInChunk c && c.world == world && c.cx == cx && c.cz == cz; }
    @Override public int hashCode() { return (world.getName().hashCode() * 31 + cx) * 31 + cz; }
    @Override public String toString() { return "StandInChunk{" + world.getName() + "," + cx + "," + cz + "}"; }
}
