/*
 * Holds one constant per mob with its fixed stats and biome name lists, and decides where each may
 * spawn, what it eats and what tempts it. spawnAllowed runs groundAllowed first and only then
 * biomeAllowed. groundAllowed hands many species to helper classes and tests the rest against the
 * block, the block below and the headroom. biomeAllowed checks mod-specific biome keys before
 * falling back to the minecraft and terralith name sets, and it reads two static fields that
 * configureCustomBiomes replaces. tempts widens accepts and seeds with extra items per species.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.math.Position;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

import net.kyori.adventure.text.Component;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;

/**
 * Each constant passes its arguments in constructor order: id, carrier, health, speed, hitbox
 * scale, model scale, group minimum, group maximum, spawn weight, shadow, look distance, then the
 * two comma-separated biome lists. For ROADRUNNER that reads: health 8, speed 0.45, hitbox 1.07,
 * model 1.0, groups of exactly 2, weight 9, shadow 0.3 and look distance 6. The shadow argument
 * comes after spawn weight even though its field is declared earlier, so a new constant must
 * follow the parameter order, not the field order.
 */
enum Species {
    ROADRUNNER("roadrunner", EntityType.CHICKEN, 8, 0.45, 1.07, 1.0F, 2, 2, 9, 0.3F, 6, "desert,badlands,wooded_badlands,eroded_badlands", "ancient_sands,desert_canyon,desert_oasis,desert_spires,red_oasis,sandstone_valley,warped_mesa,white_mesa"),
    GAZELLE("gazelle", EntityType.COW, 8, 0.25, 0.9, 0.8F, 7, 7, 40, 0.4F, 15, "savanna,savanna_plateau,windswept_savanna", "arid_highlands,brushland,fractured_savanna,savanna_badlands,savanna_slopes,shrubland,red_oasis"),
    RATTLESNAKE("rattlesnake", EntityType.CAT, 8, 0.28, 0.68, 1.0F, 1, 2, 12, 0.24F, 15, "desert,badlands,wooded_badlands,eroded_badlands", "ancient_sands,desert_canyon,desert_oasis,desert_spires,red_oasis,sandstone_valley,warped_mesa,white_mesa"),
    JERBOA("jerboa", EntityType.CAT, 4, 0.45, 0.7, 0.8F, 1, 3, 12, 0.1F, 10, "desert", "ancient_sands,desert_canyon,desert_oasis,desert_spires,sandstone_valley,red_oasis"),
    /**
     * The "*" lists let FLY pass the final namespace switch in biomeAllowed for any minecraft or
     * terralith biome, because no earlier branch there singles out this species.
     */
    FLY("fly", EntityType.CAT, 2, 0.25, 0.49, 1.0F, 2, 3, 3, 0.12F, 6, "*", "*"),
    RAIN_FROG("rain_frog", EntityType.CAT, 6, 0.2, 0.57, 0.9F, 1, 3, 10, 0.2F, 10, "desert", "ancient_sands,desert_canyon,desert_oasis,desert_spires,sandstone_valley,red_oasis"),
    COCKROACH("cockroach", EntityType.CAT, 6, 0.35, 0.52, 0.85F, 5, 5, 4, 0.21F, 6, "*", "*"),
    CENTIPEDE_HEAD("centipede_head", EntityType.CAT, 35, 0.22, 1.5, 1.0F, 1, 1, 8, 0.5F, 6, "*", "*"),
    /**
     * An empty terralith list holds no "*", so terralith paths cannot pass the final switch for
     * this species. biomeAllowed in fact decides CRIMSON_MOSQUITO from its own key set before
     * reaching either list.
     */
    CRIMSON_MOSQUITO("crimson_mosquito", EntityType.CAT, 10, 0.25, 1.75, 1.2F, 4, 4, 15, 0.45F, 32, "crimson_forest", ""),
    TRIOPS("triops", EntityType.CAT, 4, 0.25, 0.45, 1.0F, 2, 6, 8, 0.19F, 5, "desert", "ancient_sands,desert_canyon,desert_oasis,desert_spires,sandstone_valley,red_oasis"),
    SKUNK("skunk", EntityType.CAT, 8, 0.25, 1.08, 1.0F, 1, 2, 7, 0.34F, 6, "forest,flower_forest,birch_forest,old_growth_birch_forest,dark_forest,cherry_grove", "birch_taiga,blooming_valley,mirage_isles,lavender_valley,lavender_forest,moonlight_grove,moonlight_valley,sakura_grove,sakura_valley,temperate_highlands"),
    GRIZZLY_BEAR("grizzly_bear", EntityType.CAT, 55, 0.25, 2.6666666666666665, 1.0F, 2, 3, 8, 0.8F, 6, "forest,flower_forest,birch_forest,old_growth_birch_forest,dark_forest,grove,taiga,snowy_taiga,old_growth_pine_taiga,old_growth_spruce_taiga,cherry_grove", "alpine_grove,blooming_valley,lavender_forest,lavender_valley,moonlight_grove,moonlight_valley,sakura_grove,sakura_valley,highlands,shield_clearing,valley_clearing,alpine_highlands,cloud_forest,forested_highlands,lush_valley,shield,snowy_maple_forest,snowy_shield,temperate_highlands,wintry_forest,yosemite_lowlands,bryce_canyon,skylands_autumn"),
    MIMICUBE("mimicube", EntityType.CAT, 30, 0.45, 1.2857142857142858, 1.0F, 1, 3, 40, 0.5F, 32, "end_highlands,end_midlands,end_barrens,small_end_islands", ""),
    BUNFUNGUS("bunfungus", EntityType.CAT, 80, 0.21, 3.0833333333333335, 1.0F, 1, 1, 3, 0.6F, 32, "mushroom_fields", "mirage_isles"),
    MUNGUS("mungus", EntityType.CAT, 15, 0.25, 2.0714285714285716, 1.0F, 3, 5, 4, 0.5F, 15, "mushroom_fields", "mirage_isles"),
    STRADDLER("straddler", EntityType.COW, 28, 0.3, 1.8333333333333333, 1.2F, 1, 3, 70, 0.6F, 32, "basalt_deltas", ""),
    STRADPOLE("stradpole", EntityType.CAT, 4, 0.3, 0.8333333333333334, 1.0F, 1, 1, 10, 0.3F, 6, "basalt_deltas", ""),
    /**
     * Both lists are empty. biomeAllowed returns false for this species before it reads either
     * list, and groundAllowed maps it to false in its final switch.
     */
    WARPED_MOSCO("warped_mosco", EntityType.COW, 100, 0.3, 2.2111111111111112, 1.0F, 1, 1, 0, 0.95F, 128, "", ""),
    BONE_SERPENT("bone_serpent", EntityType.CAT, 25, 0.25, 2.0, 1.0F, 1, 1, 8, 0.45F, 32, "", ""),
    LAVIATHAN("laviathan", EntityType.COW, 60, 0.3, 1.7142857142857144, 1.0F, 1, 1, 15, 1.65F, 12, "", ""),
    BANANA_SLUG("banana_slug", EntityType.CAT, 4, 0.1, 0.5714285714285715, 0.9F, 2, 3, 14, 0.2F, 5, "old_growth_pine_taiga,old_growth_spruce_taiga", "forested_highlands,shield,skylands_autumn"),
    BISON("bison", EntityType.COW, 40, 0.25, 1.5000000000000002, 1.0F, 6, 10, 9, 0.8F, 8, "plains,sunflower_plains,snowy_plains,meadow", "cold_shrubland,rocky_shrubland,steppe,valley_clearing"),
    MOOSE("moose", EntityType.COW, 55, 0.25, 1.7142857142857144, 1.0F, 3, 4, 9, 0.8F, 8, "snowy_plains,ice_spikes,snowy_taiga", "alpine_grove,snowy_badlands,snowy_maple_forest,snowy_shield"),
    RACCOON("raccoon", EntityType.CAT, 9, 0.25, 1.2857142857142858, 0.75F, 2, 4, 10, 0.4F, 6, "forest,flower_forest,birch_forest,old_growth_birch_forest,dark_forest,plains,sunflower_plains,snowy_plains,taiga,snowy_taiga,old_growth_pine_taiga,old_growth_spruce_taiga", "alpine_grove,birch_taiga,blooming_valley,lavender_forest,lavender_valley,moonlight_grove,moonlight_valley,sakura_grove,sakura_valley,cold_shrubland,highlands,hot_shrubland,rocky_shrubland,shield_clearing,steppe,valley_clearing,temperate_highlands"),
    EMU("emu", EntityType.COW, 20, 0.35, 1.2857142857142858, 0.85F, 2, 5, 20, 0.45F, 8, "savanna,savanna_plateau,windswept_savanna,badlands,eroded_badlands,wooded_badlands", "arid_highlands,brushland,fractured_savanna,savanna_badlands,savanna_slopes,warped_mesa,white_mesa,red_oasis"),
    LOBSTER("lobster", EntityType.CAT, 5, 0.15, 0.5714285714285715, 1.0F, 3, 5, 7, 0.25F, 5, "beach,snowy_beach,stony_shore", "gravel_beach"),
    BLOBFISH("blobfish", EntityType.CAT, 8, 0.25, 0.6428571428571429, 1.0F, 2, 2, 30, 0.35F, 5, "deep_ocean,deep_cold_ocean,deep_lukewarm_ocean,deep_frozen_ocean", ""),
    FLYING_FISH("flying_fish", EntityType.CAT, 6, 0.3, 0.5714285714285715, 0.8F, 3, 6, 8, 0.2F, 5, "ocean,lukewarm_ocean", ""),
    COMB_JELLY("comb_jelly", EntityType.CAT, 6, 0.2, 1.142857142857143, 1.0F, 2, 3, 5, 0.3F, 5, "frozen_ocean,deep_frozen_ocean", ""),
    CATFISH("catfish", EntityType.CAT, 10, 0.25, 0.8571428571428572, 1.0F, 1, 3, 4, 0.35F, 5, "river,swamp", "orchid_swamp,ice_marsh,warm_river"),
    COSMIC_COD("cosmic_cod", EntityType.CAT, 4, 0.35, 1.2142857142857144, 1.0F, 9, 13, 5, 0.25F, 7, "the_end,end_barrens,end_highlands,end_midlands,small_end_islands", ""),
    COSMAW("cosmaw", EntityType.COW, 20, 0.3, 2.1666666666666665, 1.0F, 1, 2, 9, 0.9F, 16, "end_barrens,end_highlands,end_midlands", ""),
    ENDERIOPHAGE("enderiophage", EntityType.CAT, 20, 0.15, 1.2142857142857144, 0.8F, 2, 2, 4, 0.5F, 15, "end_midlands", ""),
    ENDERGRADE("endergrade", EntityType.CAT, 20, 0.15, 1.3571428571428572, 1.0F, 2, 6, 10, 0.48F, 12, "end_barrens,end_highlands,end_midlands,small_end_islands", ""),
    SPECTRE("spectre", EntityType.CAT, 50, 1.0, 1.6142857142857143, 1.0F, 1, 2, 10, 1.52F, 48, "end_barrens,end_highlands,end_midlands,small_end_islands", ""),
    WARPED_TOAD("warped_toad", EntityType.COW, 30, 0.2, 1.0, 1.25F, 5, 5, 30, 0.8F, 32, "warped_forest", ""),
    SOUL_VULTURE("soul_vulture", EntityType.COW, 12, 0.25, 0.9285714285714287, 1.0F, 2, 3, 30, 0.35F, 18, "soul_sand_valley", ""),
    SHOEBILL("shoebill", EntityType.COW, 10, 0.2, 0.888888888888889, 1.0F, 1, 2, 10, 0.4F, 12, "swamp", "orchid_swamp,red_oasis"),
    PLATYPUS("platypus", EntityType.CAT, 10, 0.2, 1.142857142857143, 1.0F, 1, 2, 20, 0.3F, 16, "river", ""),
    ALLIGATOR_SNAPPING_TURTLE("alligator_snapping_turtle", EntityType.CAT, 18, 0.2, 1.13, 0.91F, 1, 2, 20, 0.7F, 16, "swamp", "ice_marsh,orchid_swamp"),
    TERRAPIN("terrapin", EntityType.CAT, 10, 0.1, 0.75, 1.0F, 1, 2, 4, 0.3F, 6, "river", "warm_river"),
    HUMMINGBIRD("hummingbird", EntityType.CAT, 4, 0.25, 0.6428571428571429, 0.75F, 7, 7, 19, 0.15F, 8, "flower_forest,sunflower_plains,meadow,jungle,bamboo_jungle,sparse_jungle", "blooming_valley,lavender_forest,lavender_valley,moonlight_grove,moonlight_valley,sakura_grove,sakura_valley,amethyst_canyon,amethyst_rainforest,jungle_mountains,rocky_jungle,tropical_jungle,blooming_plateau,valley_clearing,orchid_swamp"),
    TOUCAN("toucan", EntityType.CAT, 6, 0.2, 0.6428571428571429, 0.9F, 5, 5, 23, 0.2F, 8, "jungle,sparse_jungle", "amethyst_canyon,amethyst_rainforest,jungle_mountains,rocky_jungle,tropical_jungle"),
    BLUE_JAY("blue_jay", EntityType.CAT, 10, 0.2, 0.8571428571428572, 0.9F, 2, 4, 16, 0.2F, 10, "forest,flower_forest,birch_forest,old_growth_birch_forest,dark_forest,pale_garden,grove,taiga,snowy_taiga,old_growth_pine_taiga,old_growth_spruce_taiga", "alpine_grove,blooming_valley,lavender_forest,lavender_valley,moonlight_grove,moonlight_valley,sakura_grove,sakura_valley,highlands,shield_clearing,valley_clearing,alpine_highlands,cloud_forest,forested_highlands,lush_valley,shield,snowy_maple_forest,snowy_shield,temperate_highlands,wintry_forest,yosemite_lowlands,bryce_canyon,skylands_autumn"),
    SEAL("seal", EntityType.COW, 10, 0.18, 0.89, 1.0F, 3, 8, 20, 0.45F, 14, "beach,snowy_beach,stony_shore,cold_ocean,deep_cold_ocean,frozen_ocean,deep_frozen_ocean", "gravel_beach"),
    SEAGULL("seagull", EntityType.CAT, 8, 0.2, 0.6428571428571429, 1.0F, 3, 6, 21, 0.2F, 16, "beach,snowy_beach,stony_shore", "basalt_cliffs,granite_cliffs,gravel_beach,white_cliffs,skylands_autumn,skylands_spring"),
    SKELEWAG("skelewag", EntityType.COW, 20, 0.45, 1.31, 1.0F, 1, 1, 15, 0.55F, 13, "deep_ocean,deep_lukewarm_ocean,deep_cold_ocean,deep_frozen_ocean", ""),
    CROCODILE("crocodile", EntityType.CAT, 30, 0.25, 1.35, 1.0F, 1, 2, 20, 0.68F, 15, "swamp,mangrove_swamp,river", "orchid_swamp,red_oasis,warm_river"),
    /**
     * Terralith entries are compared against the full key path, so cave biomes keep their "cave/"
     * prefix in the list.
     */
    CAIMAN("caiman", EntityType.CAT, 20, 0.2, 0.88, 1.0F, 2, 4, 29, 0.38F, 12, "mangrove_swamp", "cave/underground_jungle"),
    TIGER("tiger", EntityType.CAT, 50, 0.25, 1.78, 1.0F, 1, 3, 30, 0.73F, 16, "bamboo_jungle,cherry_grove", "sakura_grove,sakura_valley,amethyst_canyon,amethyst_rainforest,skylands_spring"),
    SNOW_LEOPARD("snow_leopard", EntityType.CAT, 30, 0.35, 1.9, 1.0F, 1, 2, 18, 0.6F, 14, "snowy_plains,snowy_taiga,grove,snowy_slopes,frozen_peaks,jagged_peaks,ice_spikes", "frozen_cliffs,glacial_chasm,snowy_badlands,snowy_maple_forest,emerald_peaks,rocky_mountains,scarlet_mountains"),
    TASMANIAN_DEVIL("tasmanian_devil", EntityType.CAT, 14, 0.3, 1.13, 1.0F, 1, 2, 10, 0.35F, 10, "forest,flower_forest,birch_forest,old_growth_birch_forest,dark_forest,jungle,bamboo_jungle", "birch_taiga,blooming_valley,mirage_isles,lavender_valley,lavender_forest,moonlight_grove,moonlight_valley"),
    MANED_WOLF("maned_wolf", EntityType.CAT, 16, 0.3, 1.66, 1.0F, 1, 1, 20, 0.44F, 12, "savanna,savanna_plateau,windswept_savanna", "arid_highlands,brushland,fractured_savanna,savanna_badlands,savanna_slopes,shrubland"),
    GORILLA("gorilla", EntityType.COW, 30, 0.25, 1.02, 1.0F, 7, 7, 25, 0.73F, 12, "jungle,sparse_jungle", "amethyst_canyon,amethyst_rainforest,jungle_mountains,rocky_jungle,tropical_jungle,skylands_summer"),
    RHINOCEROS("rhinoceros", EntityType.CAT, 60, 0.25, 3.35, 1.0F, 3, 5, 24, 0.95F, 12, "savanna,savanna_plateau,windswept_savanna", "arid_highlands,brushland,fractured_savanna,savanna_badlands,savanna_slopes,shrubland,red_oasis"),
    KANGAROO("kangaroo", EntityType.CAT, 22, 0.5, 2.1, 1.0F, 3, 5, 25, 0.55F, 12, "savanna,savanna_plateau,windswept_savanna,badlands,wooded_badlands,eroded_badlands", "arid_highlands,brushland,fractured_savanna,savanna_badlands,savanna_slopes,warped_mesa,white_mesa,red_oasis"),
    GELADA_MONKEY("gelada_monkey", EntityType.CAT, 18, 0.25, 1.78, 1.0F, 9, 16, 5, 0.56F, 10, "meadow", "alpine_grove,alpine_highlands,highlands,rocky_mountains,temperate_highlands"),
    FRILLED_SHARK("frilled_shark", EntityType.CAT, 20, 0.2, 1.4, 1.0F, 1, 1, 11, 0.58F, 18, "deep_ocean,deep_cold_ocean,deep_lukewarm_ocean,deep_frozen_ocean", ""),
    HAMMERHEAD_SHARK("hammerhead_shark", EntityType.COW, 30, 0.5, 1.64, 1.0F, 2, 3, 8, 0.95F, 20, "warm_ocean,lukewarm_ocean,deep_lukewarm_ocean", ""),
    ORCA("orca", EntityType.COW, 60, 0.35, 1.75, 1.0F, 3, 4, 2, 1.05F, 24, "cold_ocean,deep_cold_ocean,frozen_ocean,deep_frozen_ocean", ""),
    CACHALOT_WHALE("cachalot_whale", EntityType.COW, 160, 0.3, 2.7, 1.0F, 1, 2, 2, 2.5F, 32, "cold_ocean,deep_cold_ocean,frozen_ocean,deep_frozen_ocean,lukewarm_ocean,deep_ocean,deep_lukewarm_ocean", ""),
    GIANT_SQUID("giant_squid", EntityType.CAT, 38, 0.25, 1.68, 1.0F, 1, 2, 3, 0.6F, 22, "deep_ocean,deep_cold_ocean,deep_lukewarm_ocean,deep_frozen_ocean", ""),
    MANTIS_SHRIMP("mantis_shrimp", EntityType.CAT, 20, 0.3, 1.47, 1.0F, 1, 4, 15, 0.47F, 16, "warm_ocean,lukewarm_ocean,deep_lukewarm_ocean,mangrove_swamp", ""),
    MIMIC_OCTOPUS("mimic_octopus", EntityType.CAT, 16, 0.2, 1.12, 1.0F, 1, 2, 9, 0.42F, 14, "warm_ocean,lukewarm_ocean", ""),
    MUDSKIPPER("mudskipper", EntityType.CAT, 12, 0.2, 0.79, 1.0F, 2, 4, 28, 0.29F, 14, "mangrove_swamp", "cave/underground_jungle"),
    DEVILS_HOLE_PUPFISH("devils_hole_pupfish", EntityType.CAT, 2, 0.34, 0.56, 1.0F, 5, 12, 23, 0.21F, 9, "*", "*"),
    BALD_EAGLE("bald_eagle", EntityType.CHICKEN, 16, 0.3, 1.24, 1.0F, 1, 2, 6, 0.42F, 24, "windswept_hills,windswept_forest,windswept_gravelly_hills,stony_shore,taiga,old_growth_pine_taiga,old_growth_spruce_taiga,meadow", "shield,highlands,alpine_grove"),
    POTOO("potoo", EntityType.CHICKEN, 8, 0.2, 1.05, 1.0F, 1, 2, 9, 0.34F, 16, "dark_forest,pale_garden", "moonlight_grove,moonlight_valley"),
    CROW("crow", EntityType.CHICKEN, 8, 0.2, 0.83, 1.0F, 2, 4, 13, 0.24F, 16, "forest,birch_forest,old_growth_birch_forest,dark_forest,flower_forest,taiga,old_growth_pine_taiga,old_growth_spruce_taiga,plains,sunflower_plains", "blooming_valley,shield_clearing,lavender_forest,highlands"),
    CAPUCHIN_MONKEY("capuchin_monkey", EntityType.CAT, 10, 0.4, 1.12, 0.8F, 2, 4, 12, 0.32F, 20, "jungle,sparse_jungle,mangrove_swamp", "amethyst_canyon,amethyst_rainforest,jungle_mountains,rocky_jungle,tropical_jungle,skylands_summer"),
    SUGAR_GLIDER("sugar_glider", EntityType.CAT, 8, 0.25, 0.66, 1.0F, 2, 3, 13, 0.25F, 15, "birch_forest,old_growth_birch_forest", "white_cliffs"),
    ELEPHANT("elephant", EntityType.COW, 85, 0.35, 2.25, 1.0F, 3, 5, 30, 0.95F, 20, "savanna,savanna_plateau,windswept_savanna", "arid_highlands,brushland,fractured_savanna,savanna_badlands,savanna_slopes,shrubland,red_oasis"),
    TUSKLIN("tusklin", EntityType.COW, 40, 0.3, 1.38, 1.0F, 2, 4, 18, 0.7F, 14, "ice_spikes,snowy_plains", "snowy_badlands,gravel_desert"),
    KOMODO_DRAGON("komodo_dragon", EntityType.CAT, 30, 0.23, 1.33, 1.0F, 1, 3, 16, 0.51F, 16, "sparse_jungle,jungle", "sandstone_valley,red_oasis,skylands_summer"),
    FROSTSTALKER("froststalker", EntityType.CAT, 24, 0.3, 1.5, 1.0F, 2, 4, 20, 0.55F, 14, "ice_spikes,frozen_peaks", "cave/frostfire_caves,frozen_cliffs,glacial_chasm,snowy_badlands,gravel_desert"),
    ROCKY_ROLLER("rocky_roller", EntityType.CAT, 10, 0.25, 1.45, 1.0F, 1, 2, 60, 0.56F, 20, "dripstone_caves", "cave/andesite_caves,cave/diorite_caves,cave/granite_caves"),
    DROPBEAR("dropbear", EntityType.COW, 22, 0.25, 1.0714285714285714, 1.0F, 1, 1, 19, 0.55F, 20, "nether_wastes", ""),
    MURMUR("murmur", EntityType.COW, 30, 0.2, 1.0357142857142858, 1.0F, 1, 1, 5, 0.38F, 16, "*", "*"),
    SKREECHER("skreecher", EntityType.CAT, 2, 0.2, 1.3571428571428572, 1.0F, 1, 1, 10, 0.3F, 20, "deep_dark", ""),
    UNDERMINER("underminer", EntityType.COW, 20, 0.2, 1.0571428571428572, 0.925F, 1, 1, 50, 0.35F, 8, "*", "*"),
    SEA_BEAR("sea_bear", EntityType.COW, 200, 0.325, 1.983, 1.0F, 1, 1, 0, 1.2F, 32, "", ""),
    ANTEATER("anteater", EntityType.CAT, 20, 0.25, 1.4, 1.0F, 1, 2, 7, 0.45F, 16, "jungle,sparse_jungle,bamboo_jungle", "amethyst_canyon,amethyst_rainforest,jungle_mountains,rocky_jungle,tropical_jungle,skylands_summer"),
    ANACONDA("anaconda", EntityType.CAT, 40, 0.15, 0.8, 0.85F, 1, 1, 12, 0.3F, 12, "swamp,mangrove_swamp", "ice_marsh,orchid_swamp,amethyst_rainforest,tropical_jungle,skylands_summer"),
    TARANTULA_HAWK("tarantula_hawk", EntityType.CAT, 18, 0.3, 1.05, 0.9F, 1, 2, 6, 0.5F, 16, "desert,badlands,wooded_badlands,eroded_badlands", "ancient_sands,desert_canyon,desert_oasis,desert_spires,sandstone_valley,red_oasis"),
    SUNBIRD("sunbird", EntityType.CHICKEN, 20, 0.2, 1.5, 0.8F, 1, 2, 5, 0.5F, 24, "snowy_slopes,frozen_peaks,jagged_peaks", "frozen_cliffs,emerald_peaks,scarlet_mountains"),
    FLUTTER("flutter", EntityType.CAT, 8, 0.2, 0.7142857142857143, 1.0F, 1, 2, 13, 0.25F, 10, "lush_caves", ""),
    GUSTER("guster", EntityType.COW, 16, 0.2, 2.35, 1.0F, 1, 2, 35, 0.25F, 32, "desert,badlands,eroded_badlands,wooded_badlands", "ancient_sands,desert_canyon,desert_spires,ashen_savanna"),
    LEAFCUTTER_ANT("leafcutter_ant", EntityType.CAT, 8, 0.25, 1.6, 0.85F, 3, 6, 0, 0.25F, 12, "jungle,sparse_jungle,bamboo_jungle", "amethyst_canyon,amethyst_rainforest,jungle_mountains,rocky_jungle,tropical_jungle,skylands_summer"),
    FARSEER("farseer", EntityType.CAT, 70, 0.35, 1.5, 1.0F, 1, 1, 30, 0.9F, 32, "mushroom_fields", "mirage_isles"),
    VOID_WORM("void_worm", EntityType.COW, 160, 0.3, 3.0, 1.0F, 1, 1, 0, 1.0F, 64, "", "");

    /**
     * Custom item ids rather than materials. insect() matches against them, ROADRUNNER, JERBOA and
     * RAIN_FROG accept them, and PLATYPUS is tempted by them.
     */
    private static final Set<String> INSECTS = Set.of("maggot", "mosquito_larva", "leafcutter_ant_pupa");
    /**
     * Plain materials that RATTLESNAKE accepts. They count only when Items reports no custom id
     * for the stack.
     */
    private static final Set<Material> MEAT = Set.of(Material.BEEF, Material.COOKED_BEEF, Material.PORKCHOP,
            Material.COOKED_PORKCHOP, Material.CHICKEN, Material.COOKED_CHICKEN, Material.MUTTON,
            Material.COOKED_MUTTON, Material.RABBIT, Material.COOKED_RABBIT, Material.ROTTEN_FLESH);
    /**
     * Read only by seeds(), which limits these materials to JERBOA.
     */
    private static final Set<Material> SEEDS = Set.of(Material.WHEAT_SEEDS, Material.PUMPKIN_SEEDS,
            Material.MELON_SEEDS, Material.BEETROOT_SEEDS, Material.TORCHFLOWER_SEEDS, Material.PITCHER_POD);

    /**
     * Lowercase key that builds translation keys, sound keys and egg ids. It is also matched by
     * parse and compared with the custom "default" mode in biomeAllowed.
     */
    final String id;
    /**
     * Entity type given per constant; in this table it is CHICKEN, COW or CAT.
     */
    final EntityType carrier;
    final int health;
    final double speed;
    final double hitboxScale;
    final float modelScale;
    final float shadow;
    /**
     * groupMin and groupMax are the inclusive bounds that groupSize draws from.
     */
    final int groupMin;
    final int groupMax;
    final int spawnWeight;
    final int lookDistance;
    /**
     * Biome paths under the minecraft namespace, split on commas, where "*" accepts any path.
     * Set.of throws on duplicates, so repeating a name inside one list makes the enum fail to
     * initialize.
     */
    final Set<String> vanillaBiomes;
    /**
     * The same kind of set for the terralith namespace. Entries may contain a slash, as in
     * "cave/underground_jungle".
     */
    final Set<String> terraBiomes;

    /**
     * Namespaces whose biomes skip the name sets and are decided by customMode. The field is
     * volatile, so a thread calling biomeAllowed sees the whole set assigned by
     * configureCustomBiomes. It starts empty, so no namespace is custom until
     * configureCustomBiomes is called.
     */
    private static volatile Set<String> customNamespaces = Set.of();
    /**
     * Only the "default" entry is ever read. A missing entry behaves as "*", which admits every
     * species.
     */
    private static volatile Map<String, String> customMode = Map.of();

    Species(String id, EntityType carrier, int health, double speed, double hitboxScale, float modelScale,
            int groupMin, int groupMax, int spawnWeight, float shadow, int lookDistance, String vanillaBiomes, String terraBiomes) {
        this.id = id;
        this.carrier = carrier;
        this.health = health;
        this.speed = speed;
        this.hitboxScale = hitboxScale;
        this.modelScale = modelScale;
        this.groupMin = groupMin;
        this.groupMax = groupMax;
        this.spawnWeight = spawnWeight;
        this.shadow = shadow;
        this.lookDistance = lookDistance;
        // Example: "desert,badlands" gives {"desert", "badlands"}. Nothing is trimmed, so a space
        // after a comma becomes part of the next name and that name then never matches a path.
        this.vanillaBiomes = Set.of(vanillaBiomes.split(","));
        this.terraBiomes = Set.of(terraBiomes.split(","));
    }

    /**
     * CENTIPEDE_HEAD shares the egg key "spawn_egg_centipede". Every other constant appends its
     * id, as in "spawn_egg_bison".
     */
    String eggId() {
        return "spawn_egg_" + (this == CENTIPEDE_HEAD ? "centipede" : id);
    }

    /**
     * && binds tighter than ||, so the result is "EMU, or none of the exclusions apply". EMU needs
     * that leading test because basic() is true for it and would otherwise exclude it. BISON is
     * basic and not EMU, so it gives false. ROADRUNNER meets no exclusion and gives true. Lava
     * animals and the four deep fauna constants give false through their group predicates.
     */
    boolean hasYoung() {
        return this == EMU || this != SKELEWAG && this != SOUL_VULTURE && this != CENTIPEDE_HEAD
                && this != CRIMSON_MOSQUITO && this != WARPED_MOSCO && this != MIMICUBE && this != BUNFUNGUS
                && this != COSMIC_COD && this != ENDERIOPHAGE && this != SPECTRE && !lavaAnimal() && !basic()
                && this != FRILLED_SHARK && this != HAMMERHEAD_SHARK && this != GIANT_SQUID && !deepFauna()
                && this != VOID_WORM && this != SEA_BEAR && this != GUSTER && this != FARSEER && this != LEAFCUTTER_ANT;
    }

    /**
     * Five land species plus the five water species that basicWater also lists.
     */
    boolean basic() {
        return switch (this) {
            case BISON, MOOSE, RACCOON, EMU, BANANA_SLUG, LOBSTER, BLOBFISH, FLYING_FISH, COMB_JELLY, CATFISH -> true;
            default -> false;
        };
    }

    boolean basicWater() {
        return switch (this) {
            case LOBSTER, BLOBFISH, FLYING_FISH, COMB_JELLY, CATFISH -> true;
            default -> false;
        };
    }

    /**
     * Gives 2 for CATFISH and 1 for every other constant.
     */
    int basicRoll() {
        return this == CATFISH ? 2 : 1;
    }

    /**
     * Gives a key such as "alexsmobs:bison_idle" for the listed species and null for all others,
     * so callers must handle null.
     */
    String basicIdle() {
        return switch (this) {
            case BISON, MOOSE, RACCOON, EMU, ENDERGRADE, SPECTRE, BALD_EAGLE, CROW, CAPUCHIN_MONKEY,
                    SUGAR_GLIDER, ELEPHANT, TUSKLIN, KOMODO_DRAGON, FROSTSTALKER, ROCKY_ROLLER, DROPBEAR,
                    MURMUR, UNDERMINER -> "alexsmobs:" + id + "_idle";
            default -> null;
        };
    }

    /**
     * groundAllowed sends these species to OceanWater.spawn, and only the deep fauna check runs
     * before it. fluidEgg also counts this group.
     */
    boolean ocean() {
        return switch (this) {
            case FRILLED_SHARK, HAMMERHEAD_SHARK, ORCA, CACHALOT_WHALE, GIANT_SQUID,
                    MANTIS_SHRIMP, MIMIC_OCTOPUS, MUDSKIPPER, DEVILS_HOLE_PUPFISH -> true;
            default -> false;
        };
    }

    boolean bodyHull() {
        return switch (this) {
            case BISON, MOOSE, FRILLED_SHARK, HAMMERHEAD_SHARK, ORCA, CACHALOT_WHALE, GIANT_SQUID,
                    ELEPHANT, TUSKLIN, KOMODO_DRAGON, FROSTSTALKER, ROCKY_ROLLER -> true;
            default -> false;
        };
    }

    /**
     * For these four species, DeepFauna decides both the biome test and the ground test, ahead of
     * every other branch. hasYoung excludes them.
     */
    boolean deepFauna() {
        return this == DROPBEAR || this == MURMUR || this == SKREECHER || this == UNDERMINER;
    }

    boolean ridgeFauna() {
        return switch (this) {
            case ELEPHANT, TUSKLIN, KOMODO_DRAGON, FROSTSTALKER, ROCKY_ROLLER -> true;
            default -> false;
        };
    }

    boolean groveFauna() {
        return switch (this) {
            case BALD_EAGLE, POTOO, CROW, CAPUCHIN_MONKEY, SUGAR_GLIDER -> true;
            default -> false;
        };
    }

    boolean landFauna() {
        return switch (this) {
            case TIGER, SNOW_LEOPARD, TASMANIAN_DEVIL, MANED_WOLF, GORILLA, RHINOCEROS,
                    KANGAROO, GELADA_MONKEY -> true;
            default -> false;
        };
    }

    boolean crocodilian() {
        return this == CROCODILE || this == CAIMAN;
    }

    boolean shoreLife() {
        return this == SEAL || this == SEAGULL || this == SKELEWAG;
    }

    /**
     * Combines single constants with the ocean() and basicWater() groups. CATFISH qualifies
     * through basicWater and ORCA through ocean.
     */
    boolean fluidEgg() {
        return crocodilian() || this == SKELEWAG || this == TERRAPIN || this == ALLIGATOR_SNAPPING_TURTLE
                || this == PLATYPUS || this == WARPED_TOAD || this == BONE_SERPENT || this == LAVIATHAN
                || ocean() || basicWater();
    }

    /**
     * TRIOPS and SKELEWAG always qualify. Other species qualify through OceanWater.deep or through
     * basicWater.
     */
    boolean aquatic() {
        return this == TRIOPS || this == SKELEWAG || OceanWater.deep(this) || basicWater();
    }

    /**
     * In groundAllowed, STRADPOLE, BONE_SERPENT and LAVIATHAN are handed to LavaHabitat first, so
     * STRADDLER is the only member of this group that reaches the general nether checks there.
     */
    boolean lavaAnimal() {
        return this == STRADDLER || this == STRADPOLE || this == BONE_SERPENT || this == LAVIATHAN;
    }

    boolean netherAir() {
        return this == WARPED_TOAD || this == SOUL_VULTURE;
    }

    boolean canopyBird() {
        return this == HUMMINGBIRD || this == TOUCAN || this == BLUE_JAY;
    }

    /**
     * Includes both voidVoyager constants. groundAllowed hands every member of this group to
     * EndFlight.spawn.
     */
    boolean endFlyer() {
        return this == COSMIC_COD || this == COSMAW || this == ENDERIOPHAGE || voidVoyager();
    }

    boolean voidVoyager() {
        return this == ENDERGRADE || this == SPECTRE;
    }

    boolean isSnake() {
        return this == RATTLESNAKE;
    }

    boolean hasWildlife() {
        return this == JERBOA || this == FLY || this == RAIN_FROG || this == COCKROACH;
    }

    boolean newFauna() {
        return switch (this) {
            case SEA_BEAR, ANTEATER, ANACONDA, TARANTULA_HAWK, SUNBIRD, FLUTTER, GUSTER, LEAFCUTTER_ANT, FARSEER, VOID_WORM -> true;
            default -> false;
        };
    }

    boolean flyingFauna() {
        return this == SUNBIRD || this == TARANTULA_HAWK || this == FLUTTER || this == FARSEER || this == VOID_WORM;
    }

    /**
     * This is independent of hasYoung and excludes only four species. BONE_SERPENT is true here
     * but false in hasYoung, because it is a lava animal.
     */
    boolean youngling() {
        return this != SEA_BEAR && this != GUSTER && this != FARSEER && this != VOID_WORM;
    }

    /**
     * The upper bound of nextInt is exclusive, hence the +1. BISON (6 to 10) yields one of five
     * sizes, while GAZELLE (7 to 7) always yields 7.
     */
    int groupSize(RandomGenerator random) {
        return random.nextInt(groupMin, groupMax + 1);
    }

    /**
     * Example: "entity.alexsmobs.bison". displayName and nameRu both start from this key.
     */
    String translation() {
        return "entity.alexsmobs." + id;
    }

    Component displayName() {
        return Ru.text(translation());
    }

    /**
     * parse compares the user's underscore-free text against this value, ignoring case.
     */
    String nameRu() {
        return Ru.word(translation());
    }

    /**
     * CENTIPEDE_HEAD and CRIMSON_MOSQUITO borrow shorter names, giving "alexsmobs:centipede_hurt"
     * and "alexsmobs:mosquito_hurt". The other alexsmobs sounds use the id, as in
     * "alexsmobs:bison_hurt".
     */
    String hurtSound() {
        return switch (this) {
            case TRIOPS -> "minecraft:entity.generic.hurt";
            case FRILLED_SHARK, HAMMERHEAD_SHARK -> "minecraft:entity.dolphin.hurt";
            case STRADPOLE, BLOBFISH, FLYING_FISH, CATFISH -> "minecraft:entity.cod.hurt";
            default -> "alexsmobs:" + (this == CENTIPEDE_HEAD ? "centipede" : this == CRIMSON_MOSQUITO ? "mosquito" : id) + "_hurt";
        };
    }

    /**
     * The default falls back to hurtSound, so TRIOPS dies with "minecraft:entity.generic.hurt" and
     * CENTIPEDE_HEAD with "alexsmobs:centipede_hurt". Only the listed species have their own death
     * key.
     */
    String deathSound() {
        return switch (this) {
            case ORCA, ELEPHANT -> "alexsmobs:" + id + "_die";
            case STRADPOLE, BLOBFISH, FLYING_FISH, CATFISH -> "minecraft:entity.cod.death";
            case CRIMSON_MOSQUITO -> "alexsmobs:mosquito_die";
            case GRIZZLY_BEAR -> "alexsmobs:grizzly_bear_die";
            default -> hurtSound();
        };
    }

    /**
     * Both inputs are copied, so later edits to the caller's list or map do not reach
     * biomeAllowed. Set.copyOf collapses duplicate namespaces. Both copy methods throw
     * NullPointerException on a null argument or on null elements, keys or values.
     */
    static void configureCustomBiomes(List<String> namespaces, Map<String, String> modes) {
        customNamespaces = Set.copyOf(namespaces);
        customMode = Map.copyOf(modes);
    }

    /**
     * Always returns an empty immutable list.
     */
    static List<String> pending() {
        return List.of();
    }

    /**
     * The aliases are checked first. After that, values() is scanned in declaration order and the
     * first constant whose id or name text matches wins. A null value or an input that matches
     * nothing returns null.
     */
    static Species parse(String value) {
        if (value == null) {
            return null;
        }
        if (value.equalsIgnoreCase("grizzly") || value.equalsIgnoreCase("гризли")) {
            return GRIZZLY_BEAR;
        }
        if (value.equalsIgnoreCase("centipede") || value.equalsIgnoreCase("cave_centipede")) {
            return CENTIPEDE_HEAD;
        }
        // Only the name comparison uses this form. "Bald_Eagle" becomes "bald eagle" for nameRu,
        // while the id test uses the raw value and still matches "bald_eagle" ignoring case.
        String text = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        for (Species species : values()) {
            if (species.id.equalsIgnoreCase(value) || species.nameRu().equalsIgnoreCase(text)) {
                return species;
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first decisive branch returns. Deep fauna come first, so
     * DeepFauna sees the original key before any islandforge remapping.
     */
    boolean biomeAllowed(NamespacedKey key) {
        if (deepFauna()) {
            return DeepFauna.biome(this, key);
        }
        // islandforge water biomes are treated as their vanilla ocean/river counterparts
        if (key.getNamespace().equals("islandforge") && key.getKey().startsWith("water/")) {
            // Example: "islandforge:water/deep_warm" becomes "minecraft:deep_ocean",
            // "water/fresh_lake" becomes "minecraft:river", and any other water path becomes
            // "minecraft:ocean".
            String water = key.getKey().substring("water/".length());
            key = NamespacedKey.minecraft(water.startsWith("deep_") ? "deep_ocean"
                    : water.startsWith("fresh_") ? "river" : "ocean");
        }
        // The path is read after the remap, so the checks below treat islandforge water as a
        // minecraft key.
        String path = key.getKey();
        if (this == WARPED_MOSCO) {
            return false;
        }
        if (this == BONE_SERPENT) {
            return LavaHabitat.serpentBiome(key);
        }
        if (this == LAVIATHAN) {
            return LavaHabitat.netherBiome(key);
        }
        // The three species named here are admitted in "alexscaves:abyssal_chasm" whatever their
        // own lists say.
        if ((this == CACHALOT_WHALE || this == DEVILS_HOLE_PUPFISH) && key.toString().equals("alexscaves:abyssal_chasm")
                || this == COMB_JELLY && key.toString().equals("alexscaves:abyssal_chasm")) {
            return true;
        }
        if (this == MOOSE && Set.of("biomesoplenty:snowy_coniferous_forest", "biomesoplenty:snowy_fir_clearing")
                .contains(key.toString())) {
            return true;
        }
        // For bison, a biomesoplenty key is settled here either way. No biomesoplenty biome
        // outside this set reaches the custom namespace check for BISON.
        if (this == BISON && key.getNamespace().equals("biomesoplenty")) {
            return Set.of("field", "forested_field", "grassland", "pasture", "prairie").contains(path);
        }
        if (this == EMU && key.toString().equals("biomesoplenty:lush_desert")) {
            return true;
        }
        if ((this == SEAL || this == SEAGULL) && key.toString().equals("biomesoplenty:dune_beach")) {
            return true;
        }
        if (this == BANANA_SLUG && key.toString().equals("autumnity:maple_forest")) {
            return true;
        }
        // Both nether air species are decided entirely by their own key sets, so their
        // vanillaBiomes lists are never consulted.
        if (this == WARPED_TOAD) {
            return Set.of("minecraft:warped_forest", "byg:crimson_gardens", "byg:warped_desert",
                    "incendium:inverted_forest", "incendium:quartz_flats").contains(key.toString());
        }
        if (this == KOMODO_DRAGON && key.toString().equals("biomesoplenty:tropics")) {
            return true;
        }
        if (this == TUSKLIN && key.toString().equals("biomesoplenty:snowblossom_grove")) {
            return true;
        }
        if (this == TIGER && Set.of("biomesoplenty:bamboo_grove", "biomesoplenty:snowblossom_grove")
                .contains(key.toString())) {
            return true;
        }
        if (this == CROCODILE && key.toString().equals("biomesoplenty:tropic_beach")) {
            return true;
        }
        if (this == PLATYPUS && key.toString().equals("biomesoplenty:tundra_bog")) {
            return true;
        }
        if (this == SOUL_VULTURE) {
            return Set.of("minecraft:soul_sand_valley", "byg:warped_desert", "incendium:weeping_valley")
                    .contains(key.toString());
        }
        // BONE_SERPENT and LAVIATHAN have already returned above, so in practice this set applies
        // to STRADDLER and STRADPOLE.
        if (lavaAnimal()) {
            return Set.of("minecraft:basalt_deltas", "biomesoplenty:withered_abyss", "incendium:volcanic_deltas",
                    "incendium:withered_forest").contains(key.toString());
        }
        if (this == CRIMSON_MOSQUITO) {
            return Set.of("minecraft:crimson_forest", "byg:crimson_gardens", "biomesoplenty:visceral_heap",
                    "incendium:ash_barrens", "incendium:infernal_dunes").contains(key.toString());
        }
        // The ocean test looks for a substring in any namespace, so "warm_ocean" or
        // "deep_frozen_ocean" also reject both species. Keys that pass this test continue to the
        // checks below.
        if (this == COCKROACH || this == CENTIPEDE_HEAD) {
            if (path.contains("ocean") || path.equals("mushroom_fields") || path.equals("deep_dark")) {
                return false;
            }
        }
        if (this == GRIZZLY_BEAR && key.getNamespace().equals("biomesoplenty")) {
            return path.equals("redwood_forest") || path.equals("snowblossom_grove");
        }
        // Only cave paths pass here. "terralith:cave/andesite_caves" is accepted, while
        // "terralith:desert_canyon" is rejected even though the list is "*".
        if (this == CENTIPEDE_HEAD && key.getNamespace().equals("terralith")) {
            return path.startsWith("cave/");
        }
        // Example: a "default" mode of "tiger" admits only TIGER in every configured namespace,
        // while a mode of "*" or no entry admits every species. This runs before the final switch,
        // so configuring "minecraft" or "terralith" here would bypass the name sets.
        if (customNamespaces.contains(key.getNamespace())) {
            return (customMode.getOrDefault("default", "*").equals("*")
                    || customMode.getOrDefault("default", "*").equals(id));
        }
        // A namespace that is neither configured nor listed here never admits a species.
        return switch (key.getNamespace()) {
            case "minecraft" -> vanillaBiomes.contains(path) || vanillaBiomes.contains("*");
            case "terralith" -> terraBiomes.contains(path) || terraBiomes.contains("*");
            default -> false;
        };
    }

    /**
     * Species groups are dispatched in order, and the first matching branch returns. A species
     * must be caught by an earlier branch before the general block tests below apply to it.
     */
    boolean groundAllowed(Location location) {
        if (deepFauna()) {
            return DeepFauna.spawn(this, location);
        }
        if (ocean()) {
            return OceanWater.spawn(this, location);
        }
        if (endFlyer()) {
            return EndFlight.spawn(this, location);
        }
        if (this == SKELEWAG) {
            return ShoreLife.fishSite(location);
        }
        if (this == TRIOPS || this == FLYING_FISH) {
            return WaterHabitat.surfaceSpawn(location);
        }
        if (basicWater() || this == TERRAPIN) {
            return WaterHabitat.basicSpawn(this, location);
        }
        if (this == LAVIATHAN) {
            return LavaHabitat.laviathanSpawn(location);
        }
        if (this == STRADPOLE) {
            return LavaHabitat.stradpoleSpawn(location);
        }
        if (this == BONE_SERPENT) {
            return LavaHabitat.serpentSpawn(location);
        }
        // WARPED_TOAD and SOUL_VULTURE need the Nether, a true EndFlight.loaded result, air in two
        // stacked blocks, and a 0.45 radius by 1.4 high box. After that, the toad needs occluding
        // ground or lava below. The vulture needs non-peaceful difficulty and ground accepted by
        // SoulVulture.substrate.
        if (this == WARPED_TOAD || this == SOUL_VULTURE) {
            if (location.getWorld().getEnvironment() != World.Environment.NETHER || !EndFlight.loaded(location, 0.48)) {
                return false;
            }
            Block surface = location.getBlock();
            Material ground = surface.getRelative(0, -1, 0).getType();
            if (!EndFlight.air(surface) || !EndFlight.air(surface.getRelative(0, 1, 0)) || !clearance(location, 0.45, 1.4)) {
                return false;
            }
            return this == WARPED_TOAD ? ground.isOccluding() || ground == Material.LAVA
                    : location.getWorld().getDifficulty() != Difficulty.PEACEFUL && SoulVulture.substrate(ground);
        }
        Block block = location.getBlock();
        Material ground = block.getRelative(0, -1, 0).getType();
        World world = location.getWorld();
        // Example: STRADDLER and CRIMSON_MOSQUITO require NETHER, MIMICUBE requires THE_END and
        // BISON requires NORMAL. A world of any other environment rejects the spawn at once.
        World.Environment environment = this == CRIMSON_MOSQUITO || lavaAnimal()
                ? World.Environment.NETHER : this == MIMICUBE ? World.Environment.THE_END : World.Environment.NORMAL;
        // Shared gate: the feet and head blocks must be passable and not liquid at the feet, and
        // the block below must be solid.
        if (world.getEnvironment() != environment || !block.isPassable() || block.isLiquid()
                || !block.getRelative(0, 1, 0).isPassable() || !ground.isSolid()) {
            return false;
        }
        // True only when the block gets the full sky light level of 15.
        boolean exposed = block.getLightFromSky() == 15;
        // Broad ground group shared by many cases below: sand, dirt, terracotta, overworld stone,
        // gravel and mud.
        boolean soil = Tag.SAND.isTagged(ground) || Tag.DIRT.isTagged(ground) || Tag.TERRACOTTA.isTagged(ground)
                || Tag.BASE_STONE_OVERWORLD.isTagged(ground) || ground == Material.GRAVEL || ground == Material.MUD;
        // This switch over the enum has no default, so it must name every constant. A new constant
        // will not compile until it gets a case here. Some cases stand only for that reason,
        // because earlier branches already returned for them.
        return switch (this) {
            case ROADRUNNER, RATTLESNAKE -> block.getLightLevel() > 8 && soil;
            case GAZELLE, SKUNK, SHOEBILL -> block.getLightLevel() > 8 && ground == Material.GRASS_BLOCK;
            // Jerboas need full sky light, night time and block light of 4 or less.
            case JERBOA -> exposed && !world.isDayTime() && block.getLightFromBlocks() <= 4;
            // Flies need y above 63, full sky light, daytime without thunder, no block light and
            // soil below.
            case FLY -> location.getY() > 63.0 && exposed && world.isDayTime() && !world.isThundering() && block.getLightFromBlocks() == 0 && soil;
            case RAIN_FROG -> Tag.SAND.isTagged(ground) && (world.hasStorm() || world.isThundering());
            // Cockroaches need y at or below 64 and no sky light at all, so they spawn only where
            // the sky is fully shut out.
            case COCKROACH -> block.getY() <= 64 && block.getLightFromSky() == 0 && block.getLightFromBlocks() <= 7;
            // Centipedes need non-peaceful difficulty, y at or below 0, no full sky light, light
            // of 7 or less and no block light.
            case CENTIPEDE_HEAD -> world.getDifficulty() != Difficulty.PEACEFUL && block.getY() <= 0 && !exposed && block.getLightLevel() <= 7 && block.getLightFromBlocks() == 0;
            case CRIMSON_MOSQUITO -> world.getDifficulty() != Difficulty.PEACEFUL && block.getLightLevel() <= 7;
            case TRIOPS, WARPED_MOSCO, BONE_SERPENT, LAVIATHAN, WARPED_TOAD, SOUL_VULTURE, STRADPOLE, TERRAPIN,
                    COSMIC_COD, COSMAW, ENDERIOPHAGE, ENDERGRADE, SPECTRE -> false;
            case GRIZZLY_BEAR -> block.getLightLevel() > 8 && ground == Material.GRASS_BLOCK && bearClearance(location);
            case MIMICUBE -> world.getDifficulty() != Difficulty.PEACEFUL && block.getLightFromBlocks() == 0;
            case BUNFUNGUS -> ground.isOccluding() && clearance(location, 0.925, 2.16);
            case MUNGUS -> ground.isOccluding();
            // Straddlers need non-peaceful difficulty, nether base stone below, and a 0.825 radius
            // by 2.567 high box clear of solids and fluids.
            case STRADDLER -> world.getDifficulty() != Difficulty.PEACEFUL && Tag.BASE_STONE_NETHER.isTagged(ground) && clearance(location, 0.825, 2.567);
            case BANANA_SLUG -> block.getLightLevel() > 8;
            case BISON -> block.getLightLevel() > 8 && ground == Material.GRASS_BLOCK && clearance(location, 1.2, 2.1);
            // The light test applies to every accepted ground: grass, snow layers and snow
            // blocks alike.
            case MOOSE -> (ground == Material.GRASS_BLOCK || ground == Material.SNOW || ground == Material.SNOW_BLOCK) && block.getLightLevel() > 8 && clearance(location, 0.85, 2.4);
            case RACCOON -> block.getLightLevel() > 8 && ground == Material.GRASS_BLOCK;
            case EMU -> block.getLightLevel() > 8 && soil;
            case LOBSTER, BLOBFISH, FLYING_FISH, COMB_JELLY, CATFISH -> false;
            // With sea level 63, the y test admits feet below 67.0.
            case PLATYPUS -> location.getY() < world.getSeaLevel() + 4 && block.getLightLevel() > 8 && soil;
            case ALLIGATOR_SNAPPING_TURTLE -> location.getY() < world.getSeaLevel() + 4 && soil && clearance(location, 0.59, 0.65);
            case HUMMINGBIRD, BLUE_JAY -> block.getLightLevel() > 8 && (Tag.LEAVES.isTagged(ground) || Tag.LOGS.isTagged(ground) || ground == Material.GRASS_BLOCK);
            case TOUCAN -> location.getY() >= world.getSeaLevel() && (Tag.LEAVES.isTagged(ground) || ground == Material.GRASS_BLOCK);
            case SEAL -> block.getLightLevel() > 8 && ShoreLife.sealFloor(location, ground) && clearance(location, 0.62, 0.9);
            case SEAGULL -> block.getLightLevel() > 8 && !LavaHabitat.wet(block.getRelative(0, -1, 0));
            case SKELEWAG, FRILLED_SHARK, HAMMERHEAD_SHARK, ORCA, CACHALOT_WHALE, GIANT_SQUID,
                    MANTIS_SHRIMP, MIMIC_OCTOPUS, MUDSKIPPER, DEVILS_HOLE_PUPFISH,
                    DROPBEAR, MURMUR, SKREECHER, UNDERMINER -> false;
            case CROCODILE -> location.getY() < world.getSeaLevel() + 4 && ReptileNests.substrate(ground) && clearance(location, 0.66, 0.85);
            case CAIMAN -> ReptileNests.substrate(ground) && clearance(location, 0.3, 0.62);
            case TIGER -> block.getLightLevel() > 8 && clearance(location, 0.75, 1.4);
            case SNOW_LEOPARD -> block.getLightLevel() > 8 && (Tag.BASE_STONE_OVERWORLD.isTagged(ground) || ground == Material.DIRT || ground == Material.GRASS_BLOCK) && clearance(location, 0.6, 1.4);
            case TASMANIAN_DEVIL, MANED_WOLF -> block.getLightLevel() > 8 && ground == Material.GRASS_BLOCK;
            case GORILLA -> block.getLightLevel() > 8 && (ground == Material.GRASS_BLOCK || Tag.LEAVES.isTagged(ground) || Tag.LOGS.isTagged(ground)) && clearance(location, 0.67, 1.7);
            case RHINOCEROS -> block.getLightLevel() > 8 && ground == Material.GRASS_BLOCK && clearance(location, 1.15, 2.4);
            case KANGAROO -> block.getLightLevel() > 8 && soil && clearance(location, 0.82, 1.55);
            // Gelada monkeys need y of 100 or more, grass below, light above 8 and a clear 0.6 by
            // 1.25 box.
            case GELADA_MONKEY -> location.getY() >= 100.0 && block.getLightLevel() > 8 && ground == Material.GRASS_BLOCK && clearance(location, 0.6, 1.25);
            case BALD_EAGLE -> exposed && block.getLightLevel() > 8 && (soil || ground == Material.GRASS_BLOCK || Tag.LOGS.isTagged(ground));
            // Logs or leaves below pass regardless of light. Grass below passes only when the
            // block lacks full sky light.
            case POTOO -> Tag.LOGS.isTagged(ground) || Tag.LEAVES.isTagged(ground) || !exposed && ground == Material.GRASS_BLOCK;
            case CROW -> block.getLightLevel() > 8 && (ground == Material.GRASS_BLOCK || Tag.DIRT.isTagged(ground) || Tag.LOGS.isTagged(ground) || Tag.LEAVES.isTagged(ground));
            case CAPUCHIN_MONKEY -> block.getLightLevel() > 8 && (ground == Material.GRASS_BLOCK || Tag.DIRT.isTagged(ground) || Tag.LOGS.isTagged(ground) || Tag.LEAVES.isTagged(ground));
            case SUGAR_GLIDER -> block.getLightLevel() > 8 && (Tag.LOGS.isTagged(ground) || Tag.LEAVES.isTagged(ground));
            case ELEPHANT -> exposed && block.getLightLevel() > 8 && (ground == Material.GRASS_BLOCK || Tag.DIRT.isTagged(ground)) && clearance(location, 1.4, 3.45);
            case TUSKLIN -> block.getLightLevel() > 8 && (soil || ground == Material.SNOW_BLOCK || ground == Material.GRASS_BLOCK) && clearance(location, 1.0, 2.0);
            case KOMODO_DRAGON -> block.getLightLevel() > 8 && (soil || ground == Material.GRASS_BLOCK) && clearance(location, 0.75, 1.12);
            case FROSTSTALKER -> block.getLightLevel() > 8 && !block.isLiquid() && clearance(location, 0.55, 1.17);
            // Rocky rollers need non-peaceful difficulty, no full sky light, block light of 2 or
            // less and a clear 0.62 by 1.5 box.
            case ROCKY_ROLLER -> world.getDifficulty() != Difficulty.PEACEFUL && !exposed && block.getLightFromBlocks() <= 2 && clearance(location, 0.62, 1.5);
            case SEA_BEAR -> block.isLiquid() || world.getEnvironment() == World.Environment.NORMAL && (Tag.SAND.isTagged(ground) || ground == Material.GRAVEL) && block.getLightLevel() > 7;
            case ANTEATER -> block.getLightLevel() > 8 && (soil || ground == Material.GRASS_BLOCK);
            case ANACONDA -> location.getY() < world.getSeaLevel() + 4 && soil && clearance(location, 0.42, 0.44);
            case TARANTULA_HAWK -> block.getLightLevel() > 8 && Tag.SAND.isTagged(ground);
            // Sunbirds need y above 150 and a true EndFlight.loaded result with 2.0. No ground
            // type is named beyond the shared gate.
            case SUNBIRD -> location.getY() > 150.0 && EndFlight.loaded(location, 2.0);
            case FLUTTER -> location.getY() <= 64.0 && !exposed && ground == Material.MOSS_BLOCK;
            case GUSTER -> Tag.SAND.isTagged(ground) && (world.hasStorm() || world.isThundering() || world.getEnvironment() == World.Environment.NETHER) && clearance(location, 0.72, 2.4);
            case LEAFCUTTER_ANT -> block.getLightLevel() > 8 && ground == Material.GRASS_BLOCK;
            case FARSEER -> world.getDifficulty() != Difficulty.PEACEFUL && block.getLightLevel() <= 7;
            case VOID_WORM -> false;
        };
    }

    /**
     * Fixed box for the grizzly: radius 0.8 and rise 1.87.
     */
    private static boolean bearClearance(Location location) {
        return clearance(location, 0.8, 1.87);
    }

    /**
     * Scans every block column whose x and z fall within radius of the location. For each column
     * it checks blocks from the feet block up to floor(y + rise). Example: x 10.5 with radius 0.8
     * spans columns 9 to 11, and y 64.3 with rise 1.4 checks y 64 and 65.
     */
    private static boolean clearance(Location location, double radius, double rise) {
        for (int x = (int) Math.floor(location.getX() - radius);
                x <= (int) Math.floor(location.getX() + radius); x++) {
            for (int z = (int) Math.floor(location.getZ() - radius);
                    z <= (int) Math.floor(location.getZ() + radius); z++) {
                // x >> 4 floors negative coordinates too, so x of -1 maps to chunk -1. A column in
                // an unloaded chunk fails the whole check.
                if (!location.getWorld().isChunkLoaded(x >> 4, z >> 4)) {
                    return false;
                }
                for (int y = location.getBlockY(); y <= Math.floor(location.getY() + rise); y++) {
                    Block body = location.getWorld().getBlockAt(x, y, z);
                    // Any solid or fluid block inside the box rejects the spawn.
                    if (!body.isPassable() || body.isLiquid()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * With the flag set, a MIMICUBE is placed by structure instead of biome: it needs the End and
     * an end city at the block position. Every other call, and every other species, goes through
     * the key-based biomeAllowed.
     */
    boolean biomeAllowed(Location location, boolean mimicube) {
        if (this == MIMICUBE && mimicube) {
            return location.getWorld().getEnvironment() == World.Environment.THE_END
                    && location.getWorld().hasStructureAt(Position.block(location), Structure.END_CITY);
        }
        return biomeAllowed(location.getBlock().getBiome().getKey());
    }

    /**
     * && short-circuits, so the biome lookup runs only after the ground checks pass.
     */
    boolean spawnAllowed(Location location, boolean mimicube) {
        return groundAllowed(location) && biomeAllowed(location, mimicube);
    }

    /**
     * A null id, which marks a stack without a custom id, is never an insect.
     */
    static boolean insect(String id) {
        return id != null && INSECTS.contains(id);
    }

    /**
     * Cases that name a material also require a null id. A stack that Items maps to a custom id
     * therefore never counts as that plain material. Species without a case here accept nothing.
     */
    boolean accepts(Items items, ItemStack item) {
        if (item == null || item.isEmpty()) {
            return false;
        }
        String id = items.id(item);
        return switch (this) {
            case ROADRUNNER, JERBOA, RAIN_FROG -> insect(id);
            // GAZELLE accepts the custom "acacia_blossom" item, or a plain wheat stack.
            case GAZELLE -> "acacia_blossom".equals(id) || id == null && item.getType() == Material.WHEAT;
            case RATTLESNAKE -> id == null && MEAT.contains(item.getType());
            case FLY -> id == null && item.getType() == Material.ROTTEN_FLESH;
            case COCKROACH -> id == null && item.getType() == Material.SUGAR;
            case SKUNK -> id == null && item.getType() == Material.SWEET_BERRIES;
            case MUNGUS -> "mungal_spores".equals(id);
            case COSMAW -> "cosmic_cod".equals(id);
            case ENDERGRADE -> id == null && item.getType() == Material.CHORUS_FRUIT;
            case WARPED_TOAD -> "mosquito_larva".equals(id);
            case ALLIGATOR_SNAPPING_TURTLE -> id == null && item.getType() == Material.COD;
            case HUMMINGBIRD, TOUCAN, BLUE_JAY -> CanopyBird.breedingFood(this, id, item.getType());
            case SEAL, SEAGULL -> ShoreLife.food(this, items, item);
            case CROCODILE -> id == null && item.getType() == Material.ROTTEN_FLESH;
            case CAIMAN -> "raw_catfish".equals(id) || "cooked_catfish".equals(id);
            case TIGER, SNOW_LEOPARD, TASMANIAN_DEVIL, MANED_WOLF, GORILLA, RHINOCEROS,
                    KANGAROO, GELADA_MONKEY -> LandFauna.breeding(this, id, item.getType());
            case ORCA, MANTIS_SHRIMP, MIMIC_OCTOPUS, MUDSKIPPER -> OceanFauna.breedFood(this, id, item.getType());
            case BALD_EAGLE, POTOO, CROW, CAPUCHIN_MONKEY, SUGAR_GLIDER -> GroveFauna.breeding(this, id, item.getType());
            case ELEPHANT -> "acacia_blossom".equals(id);
            case TUSKLIN -> id == null && item.getType() == Material.RED_MUSHROOM;
            case KOMODO_DRAGON -> id == null && item.getType() == Material.ROTTEN_FLESH;
            case FROSTSTALKER -> id == null && item.getType() == Material.PORKCHOP;
            default -> false;
        };
    }

    /**
     * Only JERBOA counts seeds, and only plain, non-empty stacks whose material is in SEEDS.
     */
    boolean seeds(Items items, ItemStack item) {
        return this == JERBOA && item != null && !item.isEmpty()
                && items.id(item) == null && SEEDS.contains(item.getType());
    }

    /**
     * && binds tighter than ||, so each species-specific clause stands alone and any one true
     * clause tempts. accepts and seeds already reject null or empty stacks, and every later clause
     * first checks that the stack is not null. The last group applies only to stacks with no
     * custom id, such as SEAGRASS for TERRAPIN or SUGAR for FLY.
     */
    boolean tempts(Items items, ItemStack item) {
        return accepts(items, item) || seeds(items, item)
                || landFauna() && item != null && !item.isEmpty()
                && LandFauna.tempting(this, items.id(item), item.getType())
                || this == SHOEBILL && item != null && Shoebill.fish(item)
                || this == PLATYPUS && item != null && (Shoebill.fish(item)
                || "lobster_tail".equals(items.id(item)) || insect(items.id(item))
                || items.id(item) == null && (item.getType() == Material.REDSTONE
                || item.getType() == Material.REDSTONE_BLOCK))
                || item != null && items.id(item) == null && (this == TERRAPIN && item.getType() == Material.SEAGRASS
                || this == FLY && item.getType() == Material.SUGAR
                || this == COCKROACH && item.getType() == Material.BREAD
                || this == GRIZZLY_BEAR && Grizzly.tempts(item.getType()));
    }
}
