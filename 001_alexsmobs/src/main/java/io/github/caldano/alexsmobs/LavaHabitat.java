/*
 * Provides static checks for where lava mobs may spawn in the Nether. Each candidate method scans
 * a column around a preferred Y and returns the first point that its matching spawn predicate
 * accepts. Those predicates build on loaded, lava and room. room first calls footprint, which
 * refuses boxes that cross the build height, leave the world border, or touch unloaded chunks.
 * floatHeight separately finds the height of the lava surface at or under a point.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.keys.tags.BiomeTagKeys;
import io.papermc.paper.registry.tag.TagKey;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;

final class LavaHabitat {
    private LavaHabitat() {
    }

    static boolean lava(Block block) {
        return block.getType() == Material.LAVA;
    }

    static boolean wet(Block block) {
        // Lava counts whatever its shape; water counts only in a passable block.
        return lava(block) || block.isPassable() && WaterHabitat.water(block);
    }

    /**
     * Y must lie within the world's build range, and the chunk at the block coordinates shifted
     * right by 4 must be loaded.
     */
    static boolean loaded(Location point) {
        World world = point.getWorld();
        int y = point.getBlockY();
        return y >= world.getMinHeight() && y < world.getMaxHeight()
                && world.isChunkLoaded(point.getBlockX() >> 4, point.getBlockZ() >> 4);
    }

    static boolean stradpoleSpawn(Location point) {
        if (!loaded(point) || point.getWorld().getEnvironment() != World.Environment.NETHER) return false;
        Block top = point.getBlock();
        // Accepts a lava block with no lava directly under it and an empty block above: lava
        // exactly one block deep with open air on top.
        return lava(top) && !lava(top.getRelative(BlockFace.DOWN)) && top.getRelative(BlockFace.UP).isEmpty();
    }

    static Location spawnCandidate(World world, int x, int preferredY, int z, int roll) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        // Probes preferredY and then alternates down and up, for 2*roll+1 tries. With roll 2 the
        // order is +0, -1, +1, -2, +2; with roll 0 only preferredY is tried. The laviathan and
        // serpent candidate loops use the same order.
        for (int i = 0; i <= roll * 2; i++) {
            int y = preferredY + (i % 2 == 0 ? i / 2 : -((i + 1) / 2));
            Location point = new Location(world, x + 0.5, y + 0.18, z + 0.5);
            if (stradpoleSpawn(point)) return point;
        }
        return null;
    }

    /** Высота поверхности лавы над точкой, или NaN, если под ней нет лавы. */
    static double floatHeight(Location point) {
        Block top = point.getBlock();
        if (!lava(top)) {
            top = top.getRelative(BlockFace.DOWN);
            // When the point is not in lava, the block below must be lava and the point no more
            // than 1.14 above that block's base.
            if (!lava(top) || point.getY() - top.getY() > 1.14) return Double.NaN;
        }
        int steps = 0;
        // Climbs at most 9 more lava blocks to find the top of the column.
        while (steps < 9 && lava(top.getRelative(BlockFace.UP))) {
            top = top.getRelative(BlockFace.UP);
            steps++;
        }
        int level = top.getBlockData() instanceof Levelled levelled ? levelled.getLevel() : 0;
        // Level 8 or more (falling lava) counts as 0.89 high; otherwise the height is (8 -
        // level)/9. So a source block at Y 64 gives 64 + 0.889 - 0.04 = 64.849, and level 4 gives
        // a height of 0.444.
        double surface = level >= 8 ? 0.89 : (8.0 - level) / 9.0;
        return top.getY() + surface - 0.04;
    }

    /**
     * Optional biome tag; serpentBiome applies it only when the registry has it.
     */
    private static final TagKey<Biome> NO_MONSTERS =
            TagKey.create(RegistryKey.BIOME, "forge:no_default_monsters");

    static boolean netherBiome(NamespacedKey id) {
        TypedKey<Biome> key = TypedKey.create(RegistryKey.BIOME, id);
        return RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME)
                .getTag(BiomeTagKeys.IS_NETHER).contains(key);
    }

    static boolean laviathanSpawn(Location point) {
        World world = point.getWorld();
        if (world.getEnvironment() != World.Environment.NETHER || !loaded(point) || !lava(point.getBlock())) return false;
        Block surface = point.getBlock();
        // Walks up the lava column to its top block. That block must sit below the world's last
        // layer and have empty space above.
        while (surface.getY() < world.getMaxHeight() - 1 && lava(surface.getRelative(BlockFace.UP))) {
            surface = surface.getRelative(BlockFace.UP);
        }
        if (surface.getY() >= world.getMaxHeight() - 1 || !surface.getRelative(BlockFace.UP).isEmpty()) return false;
        // Лавиафану нужно 1.65 × 2.4 над поверхностью лавы.
        return room(new Location(world, point.getX(), surface.getY() + 0.1, point.getZ()), 1.65, 2.4);
    }

    static Location laviathanCandidate(World world, int x, int preferredY, int z, int roll) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        for (int i = 0; i <= roll * 2; i++) {
            int y = preferredY + (i % 2 == 0 ? i / 2 : -((i + 1) / 2));
            Location point = new Location(world, x + 0.5, y + 0.1, z + 0.5);
            // Only the top lava block of a column is tried, since laviathanSpawn climbs to the
            // same surface from any block below it.
            if (!loaded(point) || !lava(point.getBlock())
                    || lava(point.getBlock().getRelative(BlockFace.UP))) continue;
            if (laviathanSpawn(point)) return point;
        }
        return null;
    }

    static boolean serpentBiome(NamespacedKey id) {
        Registry<Biome> registry = RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME);
        TypedKey<Biome> key = TypedKey.create(RegistryKey.BIOME, id);
        return registry.getTag(BiomeTagKeys.IS_NETHER).contains(key)
                && (!registry.hasTag(NO_MONSTERS) || !registry.getTag(NO_MONSTERS).contains(key));
    }

    static boolean serpentSpawn(Location point) {
        World world = point.getWorld();
        // Besides the Nether and loaded checks, peaceful difficulty is refused, as are points
        // whose 1.4-high body would reach the build limit.
        if (!loaded(point) || world.getEnvironment() != World.Environment.NETHER
                || world.getDifficulty() == Difficulty.PEACEFUL
                || point.getY() + 1.4 >= world.getMaxHeight()) return false;
        Block surface = point.getBlock();
        if (!lava(surface)) return false;
        while (surface.getY() < world.getMaxHeight() - 1 && lava(surface.getRelative(0, 1, 0))) {
            surface = surface.getRelative(0, 1, 0);
        }
        // Unlike laviathanSpawn, room is measured from the point itself inside the lava, which
        // passes because room accepts liquid blocks.
        return surface.getY() < world.getMaxHeight() - 1 && surface.getRelative(0, 1, 0).isEmpty()
                && room(point, 0.6, 1.4);
    }

    static Location serpentCandidate(World world, int x, int preferredY, int z, int roll) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        for (int i = 0; i <= roll * 2; i++) {
            int y = preferredY + (i % 2 == 0 ? i / 2 : -((i + 1) / 2));
            Location point = new Location(world, x + 0.5, y + 0.18, z + 0.5);
            if (!loaded(point) || point.getBlockY() >= world.getMaxHeight() - 1 || !lava(point.getBlock())
                    || lava(point.getBlock().getRelative(0, 1, 0))) continue;
            if (serpentSpawn(point)) return point;
        }
        return null;
    }

    /** Проверяет высоту, границу мира и загруженность чанков под площадкой. */
    static boolean footprint(Location root, double width, double height) {
        World world = root.getWorld();
        if (root.getY() < world.getMinHeight() || root.getY() + height >= world.getMaxHeight()
                || !world.getWorldBorder().isInside(root)) return false;
        int minX = (int) Math.floor(root.getX() - width);
        int maxX = (int) Math.floor(root.getX() + width);
        int minZ = (int) Math.floor(root.getZ() - width);
        int maxZ = (int) Math.floor(root.getZ() + width);
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                if (!world.isChunkLoaded(chunkX, chunkZ)) return false;
            }
        }
        return true;
    }

    /**
     * Every block from root's block Y up to floor(Y + height), and ± width horizontally, must be
     * passable or liquid. With width 0.6 at x 10.5, the columns checked are 9 to 11.
     */
    static boolean room(Location root, double width, double height) {
        if (!footprint(root, width, height)) return false;
        for (int x = (int) Math.floor(root.getX() - width); x <= (int) Math.floor(root.getX() + width); x++) {
            for (int z = (int) Math.floor(root.getZ() - width); z <= (int) Math.floor(root.getZ() + width); z++) {
                for (int y = root.getBlockY(); y <= Math.floor(root.getY() + height); y++) {
                    Block block = root.getWorld().getBlockAt(x, y, z);
                    if (!block.isPassable() && !block.isLiquid()) return false;
                }
            }
        }
        return true;
    }
}
