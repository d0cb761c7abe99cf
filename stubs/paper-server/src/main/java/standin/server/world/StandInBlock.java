// Stand-in server: a block position of a world; every call reads or writes the world.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Chunk;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public final class StandInBlock implements Block {
    final StandInWorld world;
    final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The stored data (shared: never change it). */
    Data data() { return chunk().data(x & 15, y, z & 15); }
    StandInChunk chunk() { return world.chunkAt(x >> 4, z >> 4); }

    @Override public World getWorld() { return world; }
    @Override public Chunk getChunk() { return chunk(); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Block getRelative(int dx, int dy, int dz) { return world.blockAt(x + dx, y + dy, z + dz); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override public Material getType() { return data().material; }
    @Override public void setType(Material type) { setType(type, true); }
    @Override public void setType(Material type, boolean applyPhysics) { setBlockData(Blocks.data(type), applyPhysics); }
    @Override public BlockData getBlockData() { return data().clone(); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    /**
     * applyPhysics is ignored and neighbouring blocks are never updated, where the real server
     * runs block physics for the neighbours when it is true.
     */
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { chunk().set(x & 15, y, z & 15, (Data) data); }
    @Override public BlockState getState() { return States.of(this, true); }
    @Override public BlockState getState(boolean useSnapshot) { return States.of(this, useSnapshot); }
    @Override public boolean canPlace(BlockData data) { return data.isSupported(this); }

    /** Breaks the block as a player without a tool would: drops its item (and a container's contents) unless the rule forbids. */
    @Override public boolean breakNaturally() {
        Data d = data();
        if (d.material.isAir()) return false;
        List<ItemStack> drops = new ArrayList<>(Blocks.drops(d));
        if (chunk().tile(x, y, z) instanceof States.Holder holder)
            for (ItemStack stack : holder.getInventory().getContents()) if (stack != null && !stack.getType().isAir()) drops.add(stack.clone());
        boolean wet = d.has(Data.P.WATERLOGGED) && d.isWaterlogged();
        setType(wet ? Material.WATER : Material.AIR);
        if (!Blocks.liquid(d.material) && Boolean.TRUE.equals(world.getGameRuleValue(GameRules.BLOCK_DROPS)))
            for (ItemStack stack : drops) world.dropItemNaturally(new Location(world, x + .5, y + .5, z + .5), stack);
        return true;
    }

    /** Grows crops by 2-5 stages (beetroots 1), saplings and fungi on their nylium into a small tree, grass into tufts. */
    @Override public boolean applyBoneMeal(BlockFace face) {
        Data d = data();
        Material m = d.material;
        String n = m.name();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        switch (m) {
            case WHEAT, CARROTS, POTATOES, BEETROOTS -> {
                if (d.getAge() >= d.getMaximumAge()) return false;
                Data grown = d.clone();
                grown.setAge(Math.min(d.getMaximumAge(), d.getAge() + (m == Material.BEETROOTS ? 1 : random.nextInt(2, 6))));
                setBlockData(grown);
                return true;
            }
            case CRIMSON_FUNGUS, WARPED_FUNGUS -> {
                boolean crimson = m == Material.CRIMSON_FUNGUS;
                if (getRelative(0, -1, 0).getType() != (crimson ? Material.CRIMSON_NYLIUM : Material.WARPED_NYLIUM)) return false;
                grow(crimson ? Material.CRIMSON_STEM : Material.WARPED_STEM, crimson ? Material.NETHER_WART_BLOCK : Material.WARPED_WART_BLOCK);
                return true;
            }
            case GRASS_BLOCK -> {
                if (!getRelative(0, 1, 0).getType().isAir()) return false;
                // Only short grass is placed here, where the real game also grows flowers and
                // other plants around a grass block given bone meal.
                for (int i = 0; i < 12; i++) {
                    Block spot = getRelative(random.nextInt(-3, 4), 1, random.nextInt(-3, 4));
                    if (spot.getType().isAir() && spot.getRelative(0, -1, 0).getType() == Material.GRASS_BLOCK) spot.setType(Material.SHORT_GRASS);
                }
                return true;
            }
            default -> {
                // Any other block, such as a melon stem, cocoa or a flower, is left unchanged and
                // gives false, where the real server grows every block that bone meal works on.
                if (!n.endsWith("_SAPLING")) return false;
                String wood = n.substring(0, n.length() - "_SAPLING".length());
                Material log = Material.matchMaterial(wood + "_LOG"), leaves = Material.matchMaterial(wood + "_LEAVES");
                // A sapling becomes a tree on the first use here, while in the real game bone meal
                // often only advances its growth stage.
                grow(log != null ? log : Material.OAK_LOG, leaves != null ? leaves : Material.OAK_LEAVES);
                return true;
            }
        }
    }

    /** A five-high trunk under a rounded crown, placed only where the trunk has room. */
    private void grow(Material trunk, Material crown) {
        // Every wood kind and both fungi get this same shape, where the real game grows each tree
        // or huge fungus to its own form.
        for (int dy = 1; dy < 5; dy++) if (!getRelative(0, dy, 0).getType().isAir()) return;
        for (int dy = 3; dy <= 6; dy++) {
            int r = dy <= 4 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.abs(dx) == r && Math.abs(dz) == r && (r == 2 || dy == 6)) continue;
                Block leaf = getRelative(dx, dy, dz);
                if (leaf.getType().isAir() || leaf.isPassable() && !leaf.isLiquid()) leaf.setType(crown);
            }
        }
        for (int dy = 0; dy < 5; dy++) getRelative(0, dy, 0).setType(trunk);
    }

    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public boolean isLiquid() { return Blocks.liquid(getType()); }
    @Override public boolean isPassable() { return Blocks.shape(data()).isEmpty(); }

    @Override public VoxelShape getCollisionShape() {
        List<BoundingBox> boxes = Blocks.shape(data());
        return () -> boxes.stream().map(BoundingBox::clone).toList();
    }

    @Override public SoundGroup getBlockSoundGroup() {
        Material m = getType();
        return () -> Blocks.hitSound(m);
    }

    @Override public byte getLightLevel() { return (byte) Math.max(getLightFromSky() - world.skyDarken(), getLightFromBlocks()); }
    @Override public byte getLightFromSky() { return (byte) world.skyLight(x, y, z); }
    @Override public byte getLightFromBlocks() { return (byte) world.blockLight(x, y, z); }
    @Override public Biome getBiome() { return world.getBiome(x, y, z); }

    /** The biome's temperature, cooling with height above y 80 as the real game does. */
    @Override public double getTemperature() {
        String name = getBiome().name();
        double t = switch (getBiome()) {
            case NETHER_WASTES, CRIMSON_FOREST, WARPED_FOREST, BASALT_DELTAS, SOUL_SAND_VALLEY, DESERT, BADLANDS,
                    ERODED_BADLANDS, WOODED_BADLANDS, SAVANNA, SAVANNA_PLATEAU, WINDSWEPT_SAVANNA -> 2.0;
            case JUNGLE, BAMBOO_JUNGLE, SPARSE_JUNGLE, MANGROVE_SWAMP -> 0.95;
            case MUSHROOM_FIELDS -> 0.9;
            case FROZEN_PEAKS -> -0.7;
            case GROVE, SNOWY_SLOPES, SNOWY_TAIGA -> -0.5;
            case TAIGA, OLD_GROWTH_PINE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA, WINDSWEPT_HILLS, WINDSWEPT_GRAVELLY_HILLS,
                    WINDSWEPT_FOREST, STONY_SHORE -> 0.2;
            default -> name.startsWith("SNOWY") || name.contains("FROZEN") || name.equals("ICE_SPIKES")
                    || name.equals("JAGGED_PEAKS") ? 0.0
                    : name.contains("OCEAN") || name.equals("RIVER") || name.equals("THE_END") || name.startsWith("END")
                    || name.equals("SMALL_END_ISLANDS") || name.equals("MEADOW") || name.equals("CHERRY_GROVE") ? 0.5
                    : name.contains("BIRCH") ? 0.6 : name.contains("FOREST") || name.equals("PALE_GARDEN") ? 0.7 : 0.8;
        };
        return y > 80 ? t - (y - 80) * 0.05 / 40 : t;
    }

    @Override public boolean equals(Object o) { return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((world.getName().hashCode() * 31 + x) * 31 + y) * 31 + z; }
    @Override public String toString() { return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + data() + "}"; }
}
