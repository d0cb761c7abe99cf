// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.block.data.BlockData;

/**
 * The materials the plug-in names, the stand-in world's terrain, the spawn eggs of the species'
 * carriers and the members of the tags the plug-in reads. Each constant carries its properties
 * as letters: b = a block, i = has an item form, s = solid (has collision), o = occludes (full
 * opaque cube), x = right-click interactable block, e = edible, a = air.
 */
public enum Material implements Keyed {
    STONE("biso"), DIRT("biso"), GRASS_BLOCK("biso"), BEDROCK("biso"), COARSE_DIRT("biso"), PODZOL("biso"),
    MYCELIUM("biso"), ROOTED_DIRT("biso"), MOSS_BLOCK("biso"), CLAY("biso"), GRAVEL("biso"), SAND("biso"),
    NETHERRACK("biso"), BLACKSTONE("biso"), POLISHED_BLACKSTONE("biso"), POLISHED_ANDESITE("biso"),
    POLISHED_DEEPSLATE("biso"), DEEPSLATE_TILES("biso"), OBSIDIAN("biso"), END_STONE("biso"), PURPUR_BLOCK("biso"),
    QUARTZ_BLOCK("biso"), SMOOTH_QUARTZ("biso"), SMOOTH_SANDSTONE("biso"), SMOOTH_STONE("biso"), CUT_SANDSTONE("biso"),
    CHISELED_SANDSTONE("biso"), MOSSY_COBBLESTONE("biso"), MOSSY_STONE_BRICKS("biso"), PRISMARINE("biso"),
    PRISMARINE_BRICKS("biso"), REDSTONE_BLOCK("biso"), ANCIENT_DEBRIS("biso"), BONE_BLOCK("biso"),
    NETHER_WART_BLOCK("biso"), WARPED_WART_BLOCK("biso"), CRIMSON_NYLIUM("biso"), WARPED_NYLIUM("biso"), BROWN_WOOL("biso"),
    BEEHIVE("biso"), BEE_NEST("biso"), HONEYCOMB_BLOCK("biso"), MAGMA_BLOCK("biso"), MUD("biso"), PACKED_ICE("biso"),
    BLUE_ICE("biso"), SCULK("biso"), SEA_LANTERN("biso"), SNOW_BLOCK("biso"), SOUL_SAND("biso"), SOUL_SOIL("biso"),
    TUBE_CORAL_BLOCK("biso"), BRAIN_CORAL_BLOCK("biso"), BUBBLE_CORAL_BLOCK("biso"), FIRE_CORAL_BLOCK("biso"),
    HORN_CORAL_BLOCK("biso"), OAK_LOG("biso"), SPRUCE_LOG("biso"), BIRCH_LOG("biso"), JUNGLE_LOG("biso"),
    ACACIA_LOG("biso"), DARK_OAK_LOG("biso"), PALE_OAK_LOG("biso"), MANGROVE_LOG("biso"), CHERRY_LOG("biso"),
    CRIMSON_STEM("biso"), WARPED_STEM("biso"), OAK_PLANKS("biso"), SPRUCE_PLANKS("biso"), BIRCH_PLANKS("biso"),
    JUNGLE_PLANKS("biso"), ACACIA_PLANKS("biso"), DARK_OAK_PLANKS("biso"), PALE_OAK_PLANKS("biso"), MANGROVE_PLANKS("biso"),
    CHERRY_PLANKS("biso"), BAMBOO_PLANKS("biso"), CRIMSON_PLANKS("biso"), WARPED_PLANKS("biso"), TERRACOTTA("biso"),
    WHITE_TERRACOTTA("biso"), ORANGE_TERRACOTTA("biso"), MAGENTA_TERRACOTTA("biso"), LIGHT_BLUE_TERRACOTTA("biso"),
    YELLOW_TERRACOTTA("biso"), LIME_TERRACOTTA("biso"), PINK_TERRACOTTA("biso"), GRAY_TERRACOTTA("biso"),
    LIGHT_GRAY_TERRACOTTA("biso"), CYAN_TERRACOTTA("biso"), PURPLE_TERRACOTTA("biso"), BLUE_TERRACOTTA("biso"),
    BROWN_TERRACOTTA("biso"), GREEN_TERRACOTTA("biso"), RED_TERRACOTTA("biso"), BLACK_TERRACOTTA("biso"),
    BARREL("bisox"), DISPENSER("bisox"), DROPPER("bisox"), JUKEBOX("bisox"),
    BAMBOO("bis"), CHORUS_FLOWER("bis"), CREEPER_HEAD("bis"), END_ROD("bis"), FARMLAND("bis"), GLASS("bis"),
    TINTED_GLASS("bis"), LIGHT_BLUE_STAINED_GLASS("bis"), ICE("bis"), HONEY_BLOCK("bis"), ACACIA_LEAVES("bis"),
    JUNGLE_LEAVES("bis"), OAK_LEAVES("bis"), MOSS_CARPET("bis"), MUDDY_MANGROVE_ROOTS("bis"), SOUL_LANTERN("bis"),
    SNOW("bis"), SPAWNER("bis"), TRIAL_SPAWNER("bis"), TURTLE_EGG("bis"), WHITE_CARPET("bis"), ORANGE_CARPET("bis"),
    MAGENTA_CARPET("bis"), LIGHT_BLUE_CARPET("bis"), YELLOW_CARPET("bis"), LIME_CARPET("bis"), PINK_CARPET("bis"),
    GRAY_CARPET("bis"), LIGHT_GRAY_CARPET("bis"), CYAN_CARPET("bis"), PURPLE_CARPET("bis"), BLUE_CARPET("bis"),
    BROWN_CARPET("bis"), GREEN_CARPET("bis"), RED_CARPET("bis"), BLACK_CARPET("bis"),
    CAMPFIRE("bisx"), SOUL_CAMPFIRE("bisx"), CHEST("bisx"), TRAPPED_CHEST("bisx"), HOPPER("bisx"), FLOWER_POT("bisx"),
    OAK_FENCE_GATE("bisx"), CYAN_SHULKER_BOX("bisx"), GREEN_SHULKER_BOX("bisx"), LIGHT_BLUE_SHULKER_BOX("bisx"),
    ORANGE_SHULKER_BOX("bisx"), PURPLE_SHULKER_BOX("bisx"), WHITE_SHULKER_BOX("bisx"), YELLOW_SHULKER_BOX("bisx"),
    BROWN_MUSHROOM("bi"), RED_MUSHROOM("bi"), CRIMSON_FUNGUS("bi"), WARPED_FUNGUS("bi"), DEAD_BUSH("bi"), FERN("bi"),
    LARGE_FERN("bi"), SHORT_GRASS("bi"), TALL_GRASS("bi"), SEAGRASS("bi"), KELP("bi"), SUGAR_CANE("bi"), SUNFLOWER("bi"),
    PINK_PETALS("bi"), VINE("bi"), GLOW_LICHEN("bi"), OAK_SAPLING("bi"), JUNGLE_SAPLING("bi"), WHEAT("bi"),
    AIR("bia"),
    FROSTED_ICE("bs"),
    WATER("b"), LAVA("b"), FIRE("b"), SOUL_FIRE("b"), BUBBLE_COLUMN("b"), BEETROOTS("b"), CARROTS("b"), POTATOES("b"),
    KELP_PLANT("b"), TALL_SEAGRASS("b"), POWDER_SNOW("b"),
    APPLE("ie"), BEEF("ie"), BEETROOT("ie"), BREAD("ie"), CARROT("ie"), CHICKEN("ie"), CHORUS_FRUIT("ie"), COD("ie"),
    COOKED_BEEF("ie"), COOKED_CHICKEN("ie"), COOKED_COD("ie"), COOKED_MUTTON("ie"), COOKED_PORKCHOP("ie"),
    COOKED_RABBIT("ie"), COOKED_SALMON("ie"), ENCHANTED_GOLDEN_APPLE("ie"), GLOW_BERRIES("ie"), GOLDEN_APPLE("ie"),
    GOLDEN_CARROT("ie"), HONEY_BOTTLE("ie"), MUSHROOM_STEW("ie"), MUTTON("ie"), POISONOUS_POTATO("ie"), PORKCHOP("ie"),
    PUFFERFISH("ie"), RABBIT("ie"), ROTTEN_FLESH("ie"), SALMON("ie"), SWEET_BERRIES("ie"), TROPICAL_FISH("ie"),
    ARROW("i"), BLAZE_ROD("i"), BLUE_EGG("i"), BONE("i"), BONE_MEAL("i"), BOOK("i"), BOW("i"), BOWL("i"), BROWN_EGG("i"),
    BUCKET("i"), CLAY_BALL("i"), COAL("i"), COPPER_INGOT("i"), CROSSBOW("i"), ECHO_SHARD("i"), EGG("i"), ELYTRA("i"),
    ENCHANTED_BOOK("i"), ENDER_EYE("i"), ENDER_PEARL("i"), FILLED_MAP("i"), FIREWORK_ROCKET("i"), FISHING_ROD("i"),
    FLINT("i"), FLINT_AND_STEEL("i"), GLASS_BOTTLE("i"), GLOWSTONE_DUST("i"), GREEN_DYE("i"), GUNPOWDER("i"),
    HEART_OF_THE_SEA("i"), HONEYCOMB("i"), INK_SAC("i"), IRON_BOOTS("i"), IRON_CHESTPLATE("i"), IRON_HELMET("i"),
    IRON_INGOT("i"), IRON_LEGGINGS("i"), IRON_NUGGET("i"), IRON_PICKAXE("i"), IRON_SWORD("i"), LAVA_BUCKET("i"), LEAD("i"),
    LEATHER("i"), LEATHER_BOOTS("i"), LEATHER_CHESTPLATE("i"), LEATHER_HELMET("i"), LEATHER_HORSE_ARMOR("i"),
    LEATHER_LEGGINGS("i"), MAGMA_CREAM("i"), MELON_SEEDS("i"), MILK_BUCKET("i"), MUSIC_DISC_13("i"), MUSIC_DISC_CAT("i"),
    NAME_TAG("i"), NETHERITE_INGOT("i"), NETHERITE_SCRAP("i"), NETHER_BRICK("i"), NETHER_STAR("i"), PAPER("i"),
    PHANTOM_MEMBRANE("i"), PITCHER_POD("i"), POTION("i"), PRISMARINE_CRYSTALS("i"), PRISMARINE_SHARD("i"),
    PUFFERFISH_BUCKET("i"), PUMPKIN_SEEDS("i"), RABBIT_HIDE("i"), REDSTONE("i"), SADDLE("i"), SHEARS("i"), SHIELD("i"),
    SLIME_BALL("i"), SNOWBALL("i"), SPECTRAL_ARROW("i"), STICK("i"), STRING("i"), SUGAR("i"), TIPPED_ARROW("i"),
    TORCHFLOWER_SEEDS("i"), TRIDENT("i"), TURTLE_HELMET("i"), WATER_BUCKET("i"), WHEAT_SEEDS("i"), BEETROOT_SEEDS("i"),
    WRITTEN_BOOK("i"), FEATHER("i"), NAUTILUS_SHELL("i"), CAT_SPAWN_EGG("i"), CHICKEN_SPAWN_EGG("i"), COW_SPAWN_EGG("i"), WOODEN_SHOVEL("i"),
    STONE_SHOVEL("i"), COPPER_SHOVEL("i"), IRON_SHOVEL("i"), GOLDEN_SHOVEL("i"), DIAMOND_SHOVEL("i"), NETHERITE_SHOVEL("i");

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    private static final Map<Material, Integer> DURABILITY = new EnumMap<>(Material.class);
    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
        String[] uses = ("BOW 384 CROSSBOW 465 ELYTRA 432 FISHING_ROD 64 FLINT_AND_STEEL 64 SHEARS 238 SHIELD 336 TRIDENT 250 "
                + "IRON_HELMET 165 IRON_CHESTPLATE 240 IRON_LEGGINGS 225 IRON_BOOTS 195 IRON_PICKAXE 250 IRON_SWORD 250 "
                + "LEATHER_HELMET 55 LEATHER_CHESTPLATE 80 LEATHER_LEGGINGS 75 LEATHER_BOOTS 65 TURTLE_HELMET 275 WOODEN_SHOVEL 59 "
                + "STONE_SHOVEL 131 COPPER_SHOVEL 190 IRON_SHOVEL 250 GOLDEN_SHOVEL 32 DIAMOND_SHOVEL 1561 NETHERITE_SHOVEL 2031").split(" ");
        for (int i = 0; i < uses.length; i += 2) DURABILITY.put(valueOf(uses[i]), Integer.parseInt(uses[i + 1]));
    }

    private final String flags;
    private final NamespacedKey key;

    Material(String flags) {
        this.flags = flags;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    private boolean has(char flag) { return flags.indexOf(flag) >= 0; }

    public boolean isBlock() { return has('b'); }
    public boolean isItem() { return has('i'); }
    public boolean isSolid() { return has('s'); }
    public boolean isOccluding() { return has('o'); }
    public boolean isInteractable() { return has('x'); }
    public boolean isEdible() { return has('e'); }
    public boolean isAir() { return has('a'); }

    /** Uses before the item breaks; 0 for items that do not wear out. */
    public short getMaxDurability() { return DURABILITY.getOrDefault(this, 0).shortValue(); }

    /** 1 for tools, armour and other unstackable items, 16 for eggs, snowballs, pearls and the like, else 64. */
    public int getMaxStackSize() {
        if (getMaxDurability() > 0 || name().endsWith("_BUCKET") || name().startsWith("MUSIC_DISC_")) return 1;
        return switch (this) {
            case POTION, MUSHROOM_STEW, SADDLE, ENCHANTED_BOOK, LEATHER_HORSE_ARMOR -> 1;
            case BUCKET, EGG, BLUE_EGG, BROWN_EGG, SNOWBALL, ENDER_PEARL, HONEY_BOTTLE, WRITTEN_BOOK -> 16;
            // The shulker boxes fall through to 64 here, although in the game a shulker box stacks
            // only to 1.
            default -> 64;
        };
    }

    /** What stays in the crafting grid after this is used (an emptied bucket or bottle), or null. */
    public Material getCraftingRemainingItem() {
        if (this != BUCKET && name().endsWith("_BUCKET")) return BUCKET;
        return this == HONEY_BOTTLE ? GLASS_BOTTLE : null;
    }

    @Override public NamespacedKey getKey() { return key; }

    /** New block data of this material with its default properties (through the server). */
    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return Bukkit.createBlockData(this);
    }

    /** The material named, as in "minecraft:stone", "stone" or "STONE"; null if none matches. */
    public static Material matchMaterial(String name) {
        String upper = name.trim().toUpperCase(Locale.ROOT);
        if (upper.startsWith("MINECRAFT:")) upper = upper.substring(10);
        // Characters other than letters, digits and underscores are kept here, so "stone!" gives
        // null, whereas Bukkit removes such characters before the lookup and finds STONE.
        return BY_NAME.get(upper.replaceAll("\\s+", "_"));
    }
}
