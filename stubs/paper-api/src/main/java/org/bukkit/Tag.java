// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import java.util.Set;

/** A named group of values; the material tags here hold the vanilla members that exist as Material constants. */
public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> BASE_STONE_NETHER = MaterialTag.blocks("base_stone_nether", MaterialTag.names("NETHERRACK BASALT BLACKSTONE"));
    Tag<Material> BASE_STONE_OVERWORLD = MaterialTag.blocks("base_stone_overworld", MaterialTag.names("STONE GRANITE DIORITE ANDESITE TUFF DEEPSLATE"));
    Tag<Material> BEE_GROWABLES = MaterialTag.blocks("bee_growables", MaterialTag.names("BEETROOTS CARROTS POTATOES WHEAT MELON_STEM "
            + "PUMPKIN_STEM TORCHFLOWER_CROP PITCHER_CROP SWEET_BERRY_BUSH CAVE_VINES CAVE_VINES_PLANT"));
    Tag<Material> CORAL_BLOCKS = MaterialTag.blocks("coral_blocks", n -> n.endsWith("_CORAL_BLOCK") && !n.startsWith("DEAD_"));
    Tag<Material> DIRT = MaterialTag.blocks("dirt", MaterialTag.names("DIRT GRASS_BLOCK PODZOL COARSE_DIRT MYCELIUM ROOTED_DIRT MOSS_BLOCK "
            + "PALE_MOSS_BLOCK MUD MUDDY_MANGROVE_ROOTS"));
    Tag<Material> FIRE = MaterialTag.blocks("fire", MaterialTag.names("FIRE SOUL_FIRE"));
    Tag<Material> FLOWERS = MaterialTag.blocks("flowers", MaterialTag.FLOWER);
    Tag<Material> ITEMS_FLOWERS = MaterialTag.items("flowers", MaterialTag.FLOWER);
    Tag<Material> ITEMS_FISHES = MaterialTag.items("fishes", MaterialTag.names("COD COOKED_COD SALMON COOKED_SALMON PUFFERFISH TROPICAL_FISH"));
    Tag<Material> ITEMS_SHOVELS = MaterialTag.items("shovels", n -> n.endsWith("_SHOVEL"));
    Tag<Material> LEAVES = MaterialTag.blocks("leaves", n -> n.endsWith("_LEAVES"));
    Tag<Material> LOGS = MaterialTag.blocks("logs", n -> n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_HYPHAE")
            || n.endsWith("_STEM") && (n.contains("CRIMSON") || n.contains("WARPED")));
    /**
     * The server's vanilla mineable/pickaxe tag holds many more blocks than this fixed list and
     * these name patterns. Examples are IRON_BLOCK and the stone slabs and stairs, so isTagged
     * gives false for them here where Paper gives true.
     */
    Tag<Material> MINEABLE_PICKAXE = MaterialTag.blocks("mineable/pickaxe", MaterialTag.names("STONE COBBLESTONE SMOOTH_STONE "
            + "MOSSY_COBBLESTONE STONE_BRICKS MOSSY_STONE_BRICKS SANDSTONE CHISELED_SANDSTONE CUT_SANDSTONE SMOOTH_SANDSTONE DEEPSLATE "
            + "DEEPSLATE_TILES POLISHED_DEEPSLATE BLACKSTONE POLISHED_BLACKSTONE ANDESITE POLISHED_ANDESITE GRANITE DIORITE TUFF BASALT "
            + "NETHERRACK NETHER_BRICKS CRIMSON_NYLIUM WARPED_NYLIUM OBSIDIAN END_STONE PURPUR_BLOCK QUARTZ_BLOCK SMOOTH_QUARTZ PRISMARINE "
            + "PRISMARINE_BRICKS REDSTONE_BLOCK ANCIENT_DEBRIS BONE_BLOCK MAGMA_BLOCK ICE PACKED_ICE BLUE_ICE SPAWNER TRIAL_SPAWNER HOPPER "
            + "DISPENSER DROPPER").or(n -> n.endsWith("TERRACOTTA") || n.endsWith("_CORAL_BLOCK") || n.endsWith("SHULKER_BOX") || n.endsWith("_ORE")));
    Tag<Material> PLANKS = MaterialTag.blocks("planks", n -> n.endsWith("_PLANKS"));
    Tag<Material> SAND = MaterialTag.blocks("sand", MaterialTag.names("SAND RED_SAND SUSPICIOUS_SAND"));
    Tag<Material> SHULKER_BOXES = MaterialTag.blocks("shulker_boxes", n -> n.endsWith("SHULKER_BOX"));
    Tag<Material> SMELTS_TO_GLASS = MaterialTag.items("smelts_to_glass", MaterialTag.names("SAND RED_SAND"));
    Tag<Material> TERRACOTTA = MaterialTag.blocks("terracotta", n -> n.endsWith("TERRACOTTA") && !n.contains("GLAZED"));
    Tag<Material> WOOL = MaterialTag.blocks("wool", n -> n.endsWith("_WOOL"));
    Tag<Material> WOOL_CARPETS = MaterialTag.blocks("wool_carpets", n -> n.endsWith("_CARPET") && !n.contains("MOSS"));

    boolean isTagged(T item);
    Set<T> getValues();
}
