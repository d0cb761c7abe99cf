/*
 * Holds the static spawn rules and body sizes for ocean species. spawn checks one location:
 * overworld only and loaded, then per-species rules on water, Y band, surface, pupfish site and
 * sea-floor material. It ends with a room check sized by radius and height. candidate scans a
 * column of Y levels from a random start and returns the first level that passes the biome and
 * spawn checks. The pupfish site is one chunk packed into a long in the world's persistent data.
 * selectPupfishSite writes it once, pupfishHint decodes it for the locator, and sitePupfish limits
 * spawning to it.
 */
package io.github.caldano.alexsmobs;

import java.util.random.RandomGenerator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataType;

final class OceanWater {

    private static final NamespacedKey PUPFISH_SITE = Items.key("pupfish_site");

    private OceanWater() {}

    static boolean deep(Species species) {
        return species.ocean() && species != Species.MUDSKIPPER;
    }

    static boolean mammal(Species species) {
        return species == Species.ORCA || species == Species.CACHALOT_WHALE;
    }

    /**
     * This is the width argument passed to LavaHabitat.room at the end of spawn; species not
     * listed use 0.34.
     */
    static double radius(Species species) {
        return switch (species) {
            case CACHALOT_WHALE -> 1.48;
            case ORCA -> 1.08;
            case HAMMERHEAD_SHARK -> 0.8;
            case FRILLED_SHARK, GIANT_SQUID, MANTIS_SHRIMP -> 0.53;
            default -> 0.34;
        };
    }

    /**
     * This is the height argument passed to the same room check; species not listed use 0.8.
     */
    static double height(Species species) {
        return switch (species) {
            case CACHALOT_WHALE -> 3.8;
            case ORCA -> 2.45;
            case HAMMERHEAD_SHARK -> 2.0;
            case GIANT_SQUID -> 1.18;
            case MANTIS_SHRIMP -> 1.04;
            default -> 0.8;
        };
    }

    static boolean mud(Material material) {
        return material == Material.MUD || material == Material.MUDDY_MANGROVE_ROOTS;
    }

    static boolean moss(Material material) {
        return material == Material.MOSS_BLOCK || material == Material.MOSS_CARPET
                || material == Material.MOSSY_STONE_BRICKS || material == Material.MOSSY_COBBLESTONE;
    }

    /** Первый не водный блок над водной колонной, не выше depth блоков. */
    static Block top(Location at, int depth) {
        var world = at.getWorld();
        int x = at.getBlockX(), y = at.getBlockY(), z = at.getBlockZ();
        // Returns null if the start block is unloaded or not water, or if the column stays water
        // for all depth blocks or reaches max height. For example, at y 40 with water up to 62 and
        // depth 42, the loop returns the block at 63 when up is 23.
        if (!WaterHabitat.loaded(world, x, y, z) || !WaterHabitat.water(world.getBlockAt(x, y, z))) {
            return null;
        }
        for (int up = 1; up <= depth && y + up < world.getMaxHeight(); up++) {
            var block = world.getBlockAt(x, y + up, z);
            if (!WaterHabitat.water(block)) {
                return block;
            }
        }
        return null;
    }

    private static long chunk(Location location) {
        // Chunk X goes in the high 32 bits and chunk Z in the low 32. The mask stops a negative Z
        // from filling the high half with sign bits. Block (-20, 35) gives chunk (-2, 2).
        return ((long) (location.getBlockX() >> 4)) << 32 | ((location.getBlockZ() >> 4) & 0xffff_ffffL);
    }

    /** Запоминает чанк водоёма пупфиша, если он ещё не выбран. */
    static void selectPupfishSite(Location chosen) {
        var data = chosen.getWorld().getPersistentDataContainer();
        // The first chosen site stays; later calls leave it unchanged.
        if (!data.has(PUPFISH_SITE, PersistentDataType.LONG)) {
            data.set(PUPFISH_SITE, PersistentDataType.LONG, chunk(chosen));
        }
    }

    /** Центр чанка водоёма на высоте nearY или null, если водоём не выбран. */
    static Location pupfishHint(World world, int nearY) {
        Long site = world.getPersistentDataContainer().get(PUPFISH_SITE, PersistentDataType.LONG);
        // Shifting right by 32 and casting to int restores chunk X with its sign, and casting the
        // long to int keeps chunk Z. Each is times 16 plus 8, the chunk centre: chunk -2 gives
        // block -24.
        return site == null ? null : new Location(world,
                (int) (site >> 32) * 16 + 8.0, nearY, (int) (long) site * 16 + 8.0);
    }

    static int pupfishCount(Herd herd, Location where, int radius) {
        // The vertical half-extent is half the radius, so radius 8 searches a box 16 wide and 8
        // tall.
        return where.getWorld().getNearbyEntities(where, radius, radius / 2.0, radius,
                entity -> herd.species(entity) == Species.DEVILS_HOLE_PUPFISH && entity.isValid() && !entity.isDead()).size();
    }

    private static boolean sitePupfish(Location where) {
        var world = where.getWorld();
        // With no site stored, the default is this location's own chunk, so the comparison passes
        // in any chunk.
        long site = world.getPersistentDataContainer().getOrDefault(PUPFISH_SITE,
                PersistentDataType.LONG, chunk(where));
        if (site != chunk(where)) {
            return false;
        }
        var top = top(where, 42);
        // The column must end below sea level within 42 blocks, and the block above must get no
        // sky light.
        return top != null && top.getY() < world.getSeaLevel() && top.getLightFromSky() == 0;
    }

    static boolean spawn(Species species, Location location) {
        var world = location.getWorld();
        int y = location.getBlockY();
        int sea = world.getSeaLevel();
        if (world.getEnvironment() != World.Environment.NORMAL
                || !WaterHabitat.loaded(world, location.getBlockX(), y, location.getBlockZ())) {
            return false;
        }
        var block = location.getBlock();
        if (species == Species.MUDSKIPPER) {
            // Mudskipper needs a dry, passable spot above mud or muddy mangrove roots, with a
            // fixed 0.34 by 0.8 room check.
            return !block.isLiquid() && block.isPassable() && mud(block.getRelative(0, -1, 0).getType())
                    && LavaHabitat.room(location, .34, .8);
        }
        // Every other species needs water both at the spot and in the block above it.
        if (!WaterHabitat.water(block) || !WaterHabitat.water(block.getRelative(0, 1, 0))) {
            return false;
        }
        // ORCA and HAMMERHEAD_SHARK spawn only from Y 46 to one below sea level; candidate clamps
        // its scan to the same band.
        if ((species == Species.ORCA || species == Species.HAMMERHEAD_SHARK) && (y <= 45 || y >= sea)) {
            return false;
        }
        if (species == Species.CACHALOT_WHALE) {
            // The first non-water block within 90 blocks above must be passable, below sea level
            // plus 15, and at full sky light 15.
            var surface = top(location, 90);
            if (surface == null || surface.getY() >= sea + 15 || !surface.isPassable()
                    || surface.getLightFromSky() != 15) {
                return false;
            }
        }
        if (species == Species.DEVILS_HOLE_PUPFISH && !sitePupfish(location)) {
            return false;
        }
        if (species == Species.MANTIS_SHRIMP || species == Species.MIMIC_OCTOPUS) {
            var floor = WaterHabitat.bottom(location, 64);
            if (floor == null) {
                return false;
            }
            var bed = floor.getBlock().getRelative(0, -1, 0).getType();
            // Floors higher than one block above sea level are rejected.
            if (floor.getY() > sea + 1) {
                return false;
            }
            if (species == Species.MANTIS_SHRIMP && !mud(bed) && !Tag.CORAL_BLOCKS.isTagged(bed)) {
                return false;
            }
            if (species == Species.MIMIC_OCTOPUS && !substrate(bed)) {
                return false;
            }
        }
        return LavaHabitat.room(location, radius(species), height(species));
    }

    private static boolean substrate(Material material) {
        return Tag.SAND.isTagged(material) || Tag.DIRT.isTagged(material) || Tag.BASE_STONE_OVERWORLD.isTagged(material)
                || Tag.TERRACOTTA.isTagged(material) || material == Material.GRAVEL || material == Material.MUD;
    }

    static Location candidate(Species species, World world, int x, int z, int nearY, RandomGenerator random) {
        // The scan band runs 44 blocks below to 15 above nearY. It is clamped to one above min
        // height and six below max height.
        int low = Math.max(world.getMinHeight() + 1, nearY - 44);
        int high = Math.min(world.getMaxHeight() - 6, nearY + 15);
        if (species == Species.ORCA || species == Species.HAMMERHEAD_SHARK) {
            low = Math.max(46, low);
            high = Math.min(world.getSeaLevel() - 1, high);
        }
        if (species == Species.DEVILS_HOLE_PUPFISH) {
            high = Math.min(world.getSeaLevel() - 2, high);
        }
        // An empty band returns null. Only the lowest level decides whether the column counts as
        // loaded.
        if (low > high || !WaterHabitat.loaded(world, x, low, z)) {
            return null;
        }
        int levels = high - low + 1;
        // Starting at a random phase and wrapping spreads picks over the band: with 10 levels and
        // phase 7 the offsets go 7, 8, 9, 0 and on to 6.
        int phase = random.nextInt(levels);
        int checkedBand = Integer.MIN_VALUE;
        boolean allowed = false;
        for (int i = 0; i < levels; i++) {
            var check = new Location(world, x + .5, low + (phase + i) % levels + .08, z + .5);
            // The biome is looked up once per 4-block band and cached in allowed. The wrap can
            // return to a band, which triggers a fresh lookup.
            int band = check.getBlockY() >> 2;
            if (checkedBand != band) {
                checkedBand = band;
                allowed = species.biomeAllowed(check.getBlock().getBiome().getKey());
            }
            if (!allowed || !spawn(species, check)) {
                continue;
            }
            // These two species prefer the floor within 37 blocks if it also passes the biome and
            // spawn checks; otherwise the water spot is used.
            if (species == Species.FRILLED_SHARK || species == Species.MANTIS_SHRIMP) {
                var floor = WaterHabitat.bottom(check, 37);
                if (floor != null && species.biomeAllowed(floor.getBlock().getBiome().getKey()) && spawn(species, floor)) {
                    return floor;
                }
            }
            return check;
        }
        return null;
    }

}
