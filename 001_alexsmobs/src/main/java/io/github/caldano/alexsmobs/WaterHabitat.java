/*
 * Static checks for placing and moving aquatic mobs in overworld water. water decides what counts
 * as water, including aquatic plants and waterlogged passable blocks, and loaded keeps y inside
 * build limits and requires a loaded chunk. The candidate methods scan a column of heights from a
 * random start, wrapping around, and return the first spot that passes the matching spawn check.
 * bottom, surface and waterPath probe down, up and along a straight line.
 */
package io.github.caldano.alexsmobs;

import java.util.random.RandomGenerator;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;

final class WaterHabitat {
    private WaterHabitat() {}
    /**
     * y must be above the minimum height and at least two below the maximum, so reading y-1 and
     * y+1 stays in range; x >> 4 and z >> 4 give the chunk coordinates.
     */
    static boolean loaded(World world, int x, int y, int z) { return y > world.getMinHeight() && y < world.getMaxHeight() - 1 && world.isChunkLoaded(x >> 4, z >> 4); }
    static boolean water(Block block) { return switch (block.getType()) { case WATER, BUBBLE_COLUMN, KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS -> true; default -> block.isPassable() && block.getBlockData() instanceof Waterlogged logged && logged.isWaterlogged(); }; }
    /**
     * Surface spawns need the overworld, a y from 13 below sea level up to sea level, and water
     * at, below and above the feet.
     */
    static boolean surfaceSpawn(Location feet) { var world = feet.getWorld(); var y = feet.getBlockY(); if (world == null || world.getEnvironment() != World.Environment.NORMAL || y < world.getSeaLevel() - 13 || y > world.getSeaLevel() || !loaded(world, feet.getBlockX(), y, feet.getBlockZ())) return false; var block = feet.getBlock(); return water(block) && water(block.getRelative(BlockFace.DOWN)) && water(block.getRelative(BlockFace.UP)); }
    /**
     * For example, with sea level 62 and anchor 70, min is max(49, 52) = 52 and max is min(62, 88)
     * = 62, so 11 heights are tried once each, starting at a random one.
     */
    static Location surfaceCandidate(World world, int x, int z, int anchorY, RandomGenerator random) { var min = Math.max(world.getSeaLevel() - 13, anchorY - 18); var max = Math.min(world.getSeaLevel(), anchorY + 18); if (min > max || !loaded(world, x, min, z)) return null; var total = max - min + 1; var first = random.nextInt(total); for (int i = 0; i < total; i++) { var candidate = new Location(world, x + 0.5, min + (first + i) % total + 0.08, z + 0.5); if (surfaceSpawn(candidate)) return candidate; } return null; }
    /**
     * Blobfish need y <= 25, terrapins skip the water-above check, and comb jellies also need
     * world time 13000..22600 and block light of 4 or less.
     */
    static boolean basicSpawn(Species species, Location feet) { var world = feet.getWorld(); var y = feet.getBlockY(); if (world.getEnvironment() != World.Environment.NORMAL || !loaded(world, feet.getBlockX(), y, feet.getBlockZ())) return false; if (species == Species.BLOBFISH && y > 25) return false; var block = feet.getBlock(); if (!water(block) || species != Species.TERRAPIN && !water(block.getRelative(BlockFace.UP))) return false; if (species != Species.COMB_JELLY) return true; long time = world.getTime(); return time >= 13000 && time <= 22600 && block.getLightFromBlocks() <= 4; }
    /**
     * Blobfish search up to 52 blocks below high and cap at y = 25; other species search 24 below
     * to 12 above.
     */
    static Location basicCandidate(Species species, World world, int x, int z, int high, RandomGenerator random) { if (species == Species.FLYING_FISH) return surfaceCandidate(world, x, z, high, random); int min = Math.max(world.getMinHeight() + 1, high - (species == Species.BLOBFISH ? 52 : 24)); int max = Math.min(species == Species.BLOBFISH ? 25 : world.getMaxHeight() - 2, high + 12); if (min > max || !loaded(world, x, min, z)) return null; int total = max - min + 1, first = random.nextInt(total); for (int i = 0; i < total; i++) { var feet = new Location(world, x + 0.5, min + (first + i) % total + 0.08, z + 0.5); if (basicSpawn(species, feet) && species.biomeAllowed(feet.getBlock().getBiome().getKey())) return feet; } return null; }
    /**
     * The search descends at most maximumDrop blocks through water and returns null unless a solid
     * block lies below the final spot.
     */
    static Location bottom(Location feet, int maximumDrop) { var world = feet.getWorld(); int x = feet.getBlockX(), y = feet.getBlockY(), z = feet.getBlockZ(); if (!loaded(world, x, y, z) || !water(world.getBlockAt(x, y, z))) return null; while (maximumDrop-- > 0 && y > world.getMinHeight() + 1 && water(world.getBlockAt(x, y - 1, z))) y--; if (!world.getBlockAt(x, y - 1, z).getType().isSolid()) return null; return new Location(world, x + 0.5, y + 0.09, z + 0.5); }
    /**
     * The search climbs at most above blocks and returns the first air block over water; it
     * returns null as soon as it meets a non-water block.
     */
    static Block surface(Location feet, int above) { var world = feet.getWorld(); int x = feet.getBlockX(), y = feet.getBlockY(), z = feet.getBlockZ(); if (!loaded(world, x, y, z)) return null; for (int i = 0; i <= above && y + i < world.getMaxHeight() - 1; i++) { var block = world.getBlockAt(x, y + i, z); if (block.getType().isAir() && water(block.getRelative(BlockFace.DOWN))) return block; if (!water(block)) return null; } return null; }
    /**
     * The line is sampled three times per block, excluding the start, so any path longer than 16
     * blocks (48 steps) is rejected.
     */
    static boolean waterPath(Location start, Location destination) { if (start.getWorld() != destination.getWorld()) return false; var delta = destination.toVector().subtract(start.toVector()); int steps = Math.max(1, (int) Math.ceil(delta.length() * 3)); if (steps > 48) return false; var world = destination.getWorld(); for (int i = 1; i <= steps; i++) { var point = start.clone().add(delta.clone().multiply(i / (double) steps)); if (!loaded(world, point.getBlockX(), point.getBlockY(), point.getBlockZ()) || !water(point.getBlock())) return false; } return true; }
}
