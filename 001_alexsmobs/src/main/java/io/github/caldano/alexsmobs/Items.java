/*
 * Defines the catalogue of custom items in the alexsmobs namespace: each string id maps to a
 * vanilla carrier Material, and the class builds tagged ItemStacks for those ids, recognises them
 * again, and registers their crafting, cooking and brewing recipes. The static TYPES table is
 * built once at class load. make() builds a prototype through makePrototype on first request,
 * caches it per instance and hands out clones, while id() reverses the process by reading the
 * item_id tag and checking it against the stack's material. register() wraps ingredient ids in
 * exact-match choices through exact() and records every recipe key it creates in recipes, which
 * ourRecipe, recipeCount, craftedIds and unregister() then read. upgrade() rewrites stacks already
 * in the world so they agree with the current prototypes.
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

/**
 * Static tables are shared by every instance; the prototype cache and the recipe key set belong to
 * one instance, so the instance that called register() must be the one that later calls
 * unregister().
 */
final class Items {
    /**
     * Ingredient ids whose older stacks carried a translatable item name with this fallback text
     * instead of the current name; exact() adds one such variant for each listed id so those
     * stacks still satisfy exact-match recipes.
     */
    private static final Map<String, String> LEGACY_INGREDIENT_NAMES = Map.of(
            "roadrunner_feather", "Roadrunner Feather",
            "gazelle_horn", "Gazelle Horn",
            "rattlesnake_rattle", "Rattlesnake Rattle");
    /**
     * Persistent-data key alexsmobs:item_id. makePrototype writes the id string under it and id()
     * reads it back, and a stack is only treated as ours when this tag and its material agree.
     */
    private static final org.bukkit.NamespacedKey ITEM_ID = key("item_id");
    /**
     * Filled lazily by make(), holding one prototype per id. The map is private and only make()
     * reads it, always cloning, so a caller that edits a returned stack cannot change later
     * results.
     */
    private final Map<String, ItemStack> prototypes = new HashMap<>();
    /**
     * Seeded with the keys of the recipes that register() passes to Bukkit.addRecipe without
     * adding the key here afterwards, such as the crocodile chestplate, the roadrunner batch, the
     * whip, the lighter and the burger. Every other key is added as register() goes, so after
     * register() the set holds the key of every recipe this class creates, and unregister()
     * removes exactly that set.
     */
    private final Set<org.bukkit.NamespacedKey> recipes = new HashSet<>(Set.of(
            key("roadrunner_boots"), key("animal_dictionary"), key("maraca"), key("cockroach_wing"),
            key("centipede_leggings"), key("crocodile_chestplate"),
                    key("kangaroo_burger"), key("kangaroo_hide_to_leather"),
            key("mosquito_larva"), key("mosquito_repellent_stew"), key("blood_sprayer"),
                    key("hemolymph_blaster"),
            key("straddlite_block"), key("straddlite_from_block"), key("straddleboard"), key("hummingbird_feeder"),
                    key("falconry_glove"), key("fish_oil"),
            key("froststalker_helmet"), key("rocky_chestplate"),
                    key("komodo_spit_to_slime"), key("tendon_whip"),
                    key("flint_n_steel_dropbear_claw")));
    /**
     * Ids of the eight brewing results. Each one is also the key of its potion mix, because
     * register() builds that key with key(result), so unregister() can remove the mixes by id
     * alone. A new brew added to register() needs an entry here for unregister() to remove it.
     */
    private static final Set<String> MIXES = Set.of("speed_iii", "poison_bottle", "bug_pheromones",
            "long_bug_pheromones",
            "poison_resistance", "knockback_resistance", "long_knockback_resistance", "strong_knockback_resistance");

    /**
     * Hunger points restored, plus a modifier from which makePrototype derives saturation as
     * nutrition × 2 × modifier.
     */
    private record Food(int nutrition, float modifier) {
    }

    /**
     * Edible ids with their food values. types() maps every key here to PAPER, and makePrototype
     * attaches FOOD and CONSUMABLE components from these numbers. For example, cooked_moose_ribs
     * with 7 and .85 gets saturation 7 × 2 × .85 = 11.9.
     */
    private static final Map<String, Food> WILD_FOOD = Map.ofEntries(
            Map.entry("moose_ribs", new Food(3, .6f)),
            Map.entry("cooked_moose_ribs", new Food(7, .85f)),
            Map.entry("lobster_tail", new Food(2, .4f)),
            Map.entry("cooked_lobster_tail", new Food(6, .65f)),
            Map.entry("raw_catfish", new Food(2, .3f)),
            Map.entry("cooked_catfish", new Food(5, .5f)),
            Map.entry("blobfish", new Food(3, .4f)),
            Map.entry("flying_fish", new Food(3, .4f)),
            Map.entry("rainbow_jelly", new Food(1, .2f)),
            Map.entry("cosmic_cod", new Food(6, .3f)),
            Map.entry("banana", new Food(4, .3f)),
            Map.entry("kangaroo_meat", new Food(4, .6f)),
            Map.entry("cooked_kangaroo_meat", new Food(8, .85f)),
            Map.entry("kangaroo_burger", new Food(12, 1f)));

    /**
     * Has to stay declared after WILD_FOOD. Static initialisers run in textual order, and types()
     * reads WILD_FOOD, which would still be null if this line came first, so the class would fail
     * to load with a NullPointerException.
     */
    private static final Map<String, Material> TYPES = types();

    /**
     * Builds the id-to-carrier table in stages. Map.ofEntries rejects duplicate keys, so each id
     * may appear there only once. The put calls after it overwrite silently, so whichever put runs
     * last decides an id's material.
     */
    private static Map<String, Material> types() {
        var types = new HashMap<>(Map.ofEntries(
                Map.entry("roadrunner_feather", Material.ECHO_SHARD),
                Map.entry("gazelle_horn", Material.NETHERITE_SCRAP),
                Map.entry("rattlesnake_rattle", Material.ECHO_SHARD),
                Map.entry("maraca", Material.BLAZE_ROD),
                Map.entry("poison_bottle", Material.ECHO_SHARD),
                Map.entry("acacia_blossom", Material.PINK_PETALS),
                Map.entry("maggot", Material.ECHO_SHARD),
                Map.entry("mosquito_larva", Material.ECHO_SHARD),
                Map.entry("leafcutter_ant_pupa", Material.ECHO_SHARD),
                Map.entry("roadrunner_boots", Material.IRON_BOOTS),
                Map.entry("animal_dictionary", Material.WRITTEN_BOOK),
                Map.entry("speed_iii", Material.POTION),
                Map.entry("cockroach_wing_fragment", Material.ECHO_SHARD),
                Map.entry("cockroach_wing", Material.ECHO_SHARD),
                Map.entry("cockroach_ootheca", Material.SNOWBALL),
                Map.entry("bug_pheromones", Material.POTION),
                Map.entry("long_bug_pheromones", Material.POTION),
                Map.entry("poison_resistance", Material.POTION),
                Map.entry("centipede_leg", Material.ECHO_SHARD),
                Map.entry("centipede_leggings", Material.IRON_LEGGINGS),
                Map.entry("blood_sac", Material.ECHO_SHARD),
                Map.entry("mosquito_proboscis", Material.ECHO_SHARD),
                Map.entry("mosquito_repellent_stew", Material.MUSHROOM_STEW),
                Map.entry("triops_eggs", Material.SEAGRASS),
                Map.entry("triops_bucket", Material.WATER_BUCKET),
                Map.entry("stink_bottle", Material.GLASS_BOTTLE),
                Map.entry("bear_fur", Material.RABBIT_HIDE),
                Map.entry("bear_dust", Material.ECHO_SHARD),
                Map.entry("knockback_resistance", Material.POTION),
                Map.entry("long_knockback_resistance", Material.POTION),
                Map.entry("strong_knockback_resistance", Material.POTION),
                Map.entry("straddlite", Material.NETHERITE_SCRAP),
                Map.entry("straddlite_block", StraddliteBlocks.CARRIER),
                Map.entry("stradpole_bucket", Material.LAVA_BUCKET),
                Map.entry("straddleboard", StraddleBoards.CARRIER),
                Map.entry("bone_serpent_tooth", Material.ECHO_SHARD),
                Map.entry("mimicream", Material.ECHO_SHARD),
                Map.entry("mungal_spores", Material.ECHO_SHARD),
                Map.entry("warped_mixture", Material.ECHO_SHARD),
                Map.entry("warped_muscle", Material.ECHO_SHARD),
                Map.entry("hemolymph_sac", Material.ECHO_SHARD),
                Map.entry("blood_sprayer", Material.PAPER),
                Map.entry("hemolymph_blaster", Material.PAPER)));
        // Ids that need no special carrier share ECHO_SHARD, so id() can tell them apart only by
        // their tag.
        for (var plainId : List.of("straddle_helmet", "straddle_saddle", "banana_slug_slime", "bison_fur",
                "raccoon_tail", "emu_feather"))
            types.put(plainId, Material.ECHO_SHARD);
        types.put("emu_egg", Material.SNOWBALL);
        types.put("soul_heart", Material.ECHO_SHARD);
        types.put("terrapin_bucket", Material.BUCKET);
        types.put("spiked_scute", Material.ECHO_SHARD);
        types.put("platypus_bucket", Material.BUCKET);
        types.put("fedora", Material.PAPER);
        types.put("cosmic_cod_bucket", Material.BUCKET);
        types.put("capsid", Material.ECHO_SHARD);
        types.put("chorus_on_a_stick", Material.PAPER);
        types.put("music_disc_daze", Material.MUSIC_DISC_13);
        types.put("enderiophage_rocket", Material.FIREWORK_ROCKET);
        types.put("hummingbird_feeder", FeederBlocks.CARRIER);
        // The conditional gives sombrero a LEATHER_HELMET carrier; the other five ids get
        // ECHO_SHARD.
        for (var id : List.of("sombrero", "farseer_arm", "guster_eye", "tarantula_hawk_wing_fragment",
                "void_worm_eye", "void_worm_mandible"))
            types.put(id, id.equals("sombrero") ? Material.LEATHER_HELMET : Material.ECHO_SHARD);
        // Several of these ids are overwritten just below. For example, flying_fish_boots is set
        // to ECHO_SHARD here and then to LEATHER_BOOTS, so removing one of the later puts quietly
        // leaves that item as an echo shard.
        for (var id : List.of("ancient_dart", "banana_peel", "boiled_emu_egg", "dimensional_carver",
                "emu_leggings", "endolocator",
                "falconry_hood", "flying_fish_boots", "frontier_cap", "gongylidia", "halo",
                "komodo_spit_bottle",
                "lava_bottle", "moose_antler", "moose_headgear", "music_disc_thime", "mysterious_worm",
                "platypus_egg",
                "pocket_sand", "potted_flutter", "shed_snake_skin", "shrimp_fried_rice", "sopa_de_macaco",
                "spiked_turtle_shell", "squid_grapple", "stink_ray", "tarantula_hawk_elytra",
                "tarantula_hawk_wing", "terrapin_egg", "vine_lasso", "void_worm_beak"))
            types.put(id, Material.ECHO_SHARD);
        // These overrides must run after the loop above, or the loop would reset them to
        // ECHO_SHARD.
        types.put("flying_fish_boots", Material.LEATHER_BOOTS);
        types.put("emu_leggings", Material.LEATHER_LEGGINGS);
        types.put("moose_headgear", Material.LEATHER_HELMET);
        types.put("frontier_cap", Material.LEATHER_HELMET);
        types.put("tarantula_hawk_elytra", Material.ELYTRA);
        types.put("spiked_turtle_shell", Material.TURTLE_HELMET);
        types.put("music_disc_thime", Material.MUSIC_DISC_CAT);
        types.put("potted_flutter", Material.FLOWER_POT);
        for (var id : List.of("ender_residue", "transmutation_table", "gustmaker", "sculk_boomer", "tab_icon",
                "shattered_dimensional_carver"))
            types.put(id, Material.ECHO_SHARD);
        types.put("shield_of_the_deep", Material.SHIELD);
        for (var id : List.of("blobfish_bucket", "comb_jelly_bucket", "flying_fish_bucket",
                "large_catfish_bucket", "lobster_bucket", "medium_catfish_bucket", "small_catfish_bucket"))
            types.put(id, Material.BUCKET);
        for (var id : List.of("bison_fur_block", "banana_slug_slime_block", "bison_carpet",
                "crystalized_banana_slug_mucus", "leafcutter_ant_chamber", "leafcutter_anthill",
                "rainbow_glass", "red_sand_circle", "sand_circle", "void_worm_effigy"))
            types.put(id, Material.ECHO_SHARD);
        // The sword is carried by SHIELD; makePrototype gives it durability, an attack-damage
        // modifier and bone repair.
        types.put("skelewag_sword", Material.SHIELD);
        types.put("novelty_hat", Material.PAPER);
        for (var id : List.of("crocodile_egg", "caiman_egg", "crocodile_scute"))
            types.put(id, Material.ECHO_SHARD);
        types.put("crocodile_chestplate", Material.IRON_CHESTPLATE);
        types.put("kangaroo_hide", Material.RABBIT_HIDE);
        for (var id : List.of("banner_pattern_australia_0", "banner_pattern_australia_1",
                "banner_pattern_bear",
                "banner_pattern_brazil", "banner_pattern_new_mexico"))
            types.put(id, Material.PAPER);
        for (var id : List.of("cachalot_whale_tooth", "lost_tentacle"))
            types.put(id, Material.ECHO_SHARD);
        types.put("ambergris", Material.COAL);
        types.put("falconry_glove", Material.PAPER);
        types.put("fish_oil", Material.GLASS_BOTTLE);
        types.put("shark_tooth_arrow", Material.ARROW);
        for (var id : List.of("echolocator", "pupfish_locator"))
            types.put(id, Material.PAPER);
        for (var id : List.of("frilled_shark_bucket", "mimic_octopus_bucket", "mudskipper_bucket",
                "devils_hole_pupfish_bucket"))
            types.put(id, Material.BUCKET);
        for (var id : List.of("fish_bones", "shark_tooth", "serrated_shark_tooth"))
            types.put(id, Material.ECHO_SHARD);
        // Every edible id in WILD_FOOD is carried by PAPER, including kangaroo_burger; the food
        // behaviour comes entirely from the components that makePrototype adds.
        WILD_FOOD.keySet().forEach(id -> types.put(id, Material.PAPER));
        for (var id : List.of("pigshoes", "komodo_spit", "froststalker_horn", "rocky_shell"))
            types.put(id, Material.ECHO_SHARD);
        types.put("froststalker_helmet", Material.IRON_HELMET);
        types.put("rocky_chestplate", Material.IRON_CHESTPLATE);
        for (var id : List.of("dropbear_claw", "elastic_tendon", "skreecher_soul"))
            types.put(id, Material.ECHO_SHARD);
        types.put("tendon_whip", Material.IRON_SWORD);
        types.put("ghostly_pickaxe", Material.IRON_PICKAXE);
        types.put("unsettling_kimono", Material.LEATHER_CHESTPLATE);
        // Each species' spawn egg uses the vanilla egg material named after its carrier plus
        // _SPAWN_EGG, so a carrier named COW would map to COW_SPAWN_EGG. If no such constant
        // exists, Material.valueOf throws and the class fails to load.
        for (var species : Species.values())
            types.put(species.eggId(), Material.valueOf(species.carrier.name() + "_SPAWN_EGG"));
        // The copy is immutable, so ids() can return its key set directly and no caller can change
        // the table.
        return Map.copyOf(types);
    }

    /**
     * Every key the class creates lives in the alexsmobs namespace. This covers the item tag, item
     * and equipment models, attribute modifiers, cooldown groups, recipes and potion mixes.
     */
    static org.bukkit.NamespacedKey key(String key) {
        return new org.bukkit.NamespacedKey("alexsmobs", key);
    }

    /**
     * An unmodifiable view of every known id, spawn eggs included.
     */
    Set<String> ids() {
        return TYPES.keySet();
    }

    /**
     * A plain membership test on recipes, so it is already true for the pre-seeded keys before
     * register() has run.
     */
    boolean ourRecipe(org.bukkit.NamespacedKey key) {
        return recipes.contains(key);
    }

    /**
     * Counts recipe keys, including the three that each cook() pair adds and the pre-seeded keys;
     * potion mixes are not included.
     */
    int recipeCount() {
        return recipes.size();
    }

    Set<String> brews() {
        return MIXES;
    }

    /**
     * Collects the ids of our items that some registered recipe produces, by looking up each
     * tracked key on the server.
     */
    Set<String> craftedIds() {
        var result = new HashSet<String>();
        for (var key : recipes) {
            var recipe = Bukkit.getRecipe(key);
            // Bukkit.getRecipe returns null for a key with no registered recipe, for example a
            // pre-seeded key before register() has run, so such keys are skipped.
            if (recipe == null)
                continue;
            // Recipes with vanilla results, such as slime ball, flint and steel, leather, brown
            // wool and bone meal, give a null id and are left out. The set merges duplicates, such
            // as the three cooking recipes that share cooked_moose_ribs or the two falconry_hood
            // layouts.
            var id = id(recipe.getResult());
            if (id != null)
                result.add(id);
        }
        return result;
    }

    /**
     * Returns the id of one of our stacks, or null for null, empty or untagged stacks.
     */
    String id(org.bukkit.inventory.ItemStack item) {
        if (item == null || item.isEmpty())
            return null;
        var id = item.getPersistentDataContainer().get(ITEM_ID, org.bukkit.persistence.PersistentDataType.STRING);
        // The tag counts only if TYPES maps it to the stack's current material. A blaze rod tagged
        // maraca returns "maraca", but the same tag on a stick returns null, and so does an id
        // that TYPES does not know, because TYPES.get gives null.
        return id == null || TYPES.get(id) != item.getType() ? null : id;
    }

    /**
     * Passes the key item.alexsmobs.<id> to Ru.word, the same key pattern that makePrototype and
     * upgrade use for item names.
     */
    String label(String id) {
        return Ru.word("item.alexsmobs." + id);
    }

    /**
     * computeIfAbsent stores a prototype only when makePrototype returns normally. An unknown id
     * throws and leaves no entry, so a retry throws again, and the clone keeps the cached
     * prototype from being changed.
     */
    org.bukkit.inventory.ItemStack make(String id) {
        return prototypes.computeIfAbsent(id, this::makePrototype).clone();
    }

    /**
     * Reads the carrier, tags and names the stack, then sets per-id meta through one else-if
     * chain, writes the meta back, and finally adds data components.
     */
    private org.bukkit.inventory.ItemStack makePrototype(String id) {
        var type = TYPES.get(id);
        // Unknown ids fail loudly here, so callers get an exception rather than a stack with no
        // tag.
        if (type == null)
            throw new IllegalArgumentException("Неизвестный предмет: " + id);
        var item = org.bukkit.inventory.ItemStack.of(type);
        var meta = item.getItemMeta();
        // This tag is what id() later reads, and it is what upgrade and every brewing predicate
        // rely on to recognise our items.
        meta.getPersistentDataContainer().set(ITEM_ID, org.bukkit.persistence.PersistentDataType.STRING, id);
        // The name key matches the one upgrade() rebuilds and compares, so a change in the text
        // behind it lets upgrade() refresh older stacks.
        meta.itemName(Ru.text("item.alexsmobs." + id));
        // Зелья сохраняют ванильную модель.
        if (type != Material.POTION)
            meta.setItemModel(key(id));
        // For ids OceanGear.isLocator accepts, the locator gets durability, 100 for echolocator
        // and 200 for any other locator, and a stack size of 1. This check sits outside the
        // else-if chain, so it applies on top of any branch below.
        if (OceanGear.isLocator(id)) {
            ((org.bukkit.inventory.meta.Damageable) meta).setMaxDamage(id.equals("echolocator") ? 100 : 200);
            meta.setMaxStackSize(1);
        }
        // Also outside the chain: any id for which OceanFauna.bucketSpecies returns a species
        // stacks to 1.
        if (OceanFauna.bucketSpecies(id) != null)
            meta.setMaxStackSize(1);
        // Only the first matching branch of this chain runs. The BookMeta and PotionMeta branches
        // come last, so an id matched by an earlier branch never gets the book or potion handling.
        if (id.equals("tendon_whip") || id.equals("ghostly_pickaxe")) {
            var whip = id.equals("tendon_whip");
            ((org.bukkit.inventory.meta.Damageable) meta).setMaxDamage(whip ? 450 : 700);
            if (whip) {
                // The whip uses its own cooldown group, alexsmobs:tendon_whip, with a 1.3-second
                // cooldown, so the cooldown is tracked for that group when it is used.
                var cooldown = meta.getUseCooldown();
                cooldown.setCooldownGroup(key("tendon_whip"));
                cooldown.setCooldownSeconds(1.3f);
                meta.setUseCooldown(cooldown);
                // While held in the main hand the whip adds 4 attack damage and -3 attack speed.
                // Each modifier key must be unique within the item's meta.
                meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_DAMAGE,
                        new org.bukkit.attribute.AttributeModifier(key("tendon_reach_damage"), 4,
                                org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                                org.bukkit.inventory.EquipmentSlotGroup.MAINHAND));
                meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_SPEED,
                        new org.bukkit.attribute.AttributeModifier(key("tendon_reach_speed"), -3,
                                org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                                org.bukkit.inventory.EquipmentSlotGroup.MAINHAND));
            }
        } else if (id.equals("unsettling_kimono")) {
            ((org.bukkit.inventory.meta.Damageable) meta).setMaxDamage(128);
            // The kimono has 128 durability. The equippable component puts it in the chest slot
            // and draws the model alexsmobs:kimono.
            var equippable = meta.getEquippable();
            equippable.setSlot(org.bukkit.inventory.EquipmentSlot.CHEST);
            equippable.setModel(key("kimono"));
            meta.setEquippable(equippable);
            // From the chest slot the kimono adds 3 armour and 2 blocks of reach for both blocks
            // and entities.
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ARMOR,
                    new org.bukkit.attribute.AttributeModifier(key("kimono_armor"), 3,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.CHEST));
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.BLOCK_INTERACTION_RANGE,
                    new org.bukkit.attribute.AttributeModifier(key("kimono_blocks"), 2,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.CHEST));
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ENTITY_INTERACTION_RANGE,
                    new org.bukkit.attribute.AttributeModifier(key("kimono_entities"), 2,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.CHEST));
        } else if (id.equals("roadrunner_boots")) {
            ((org.bukkit.inventory.meta.Damageable) meta).setMaxDamage(234);
            // The boots have 234 durability and are worn on the feet with the alexsmobs:roadrunner
            // model and the turtle equip sound.
            var equippable = meta.getEquippable();
            equippable.setSlot(org.bukkit.inventory.EquipmentSlot.FEET);
            equippable.setModel(key("roadrunner"));
            equippable.setEquipSound(org.bukkit.Sound.ITEM_ARMOR_EQUIP_TURTLE);
            meta.setEquippable(equippable);
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ARMOR,
                    new org.bukkit.attribute.AttributeModifier(key("roadrunner_armor"), 3,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.FEET));
            // The same lore list that upgrade() reapplies to existing boots.
            meta.lore(bootsLore());
        } else if (id.equals("froststalker_helmet") || id.equals("rocky_chestplate")) {
            // One branch covers two items: frost selects head-slot values, and otherwise the
            // chest-slot values of rocky_chestplate are used.
            var frost = id.equals("froststalker_helmet");
            ((org.bukkit.inventory.meta.Damageable) meta).setMaxDamage(frost ? 99 : 320);
            var group = frost ? org.bukkit.inventory.EquipmentSlotGroup.HEAD
                    : org.bukkit.inventory.EquipmentSlotGroup.CHEST;
            var equippable = meta.getEquippable();
            equippable.setSlot(frost ? org.bukkit.inventory.EquipmentSlot.HEAD
                    : org.bukkit.inventory.EquipmentSlot.CHEST);
            // Durability is 99 or 320, and the equipment model is alexsmobs:froststalker or
            // alexsmobs:rocky_roller.
            equippable.setModel(key(frost ? "froststalker" : "rocky_roller"));
            equippable.setEquipSound(frost ? org.bukkit.Sound.ITEM_ARMOR_EQUIP_LEATHER
                    : org.bukkit.Sound.ITEM_ARMOR_EQUIP_TURTLE);
            meta.setEquippable(equippable);
            // Modifier keys are built from the id, so the helmet gets froststalker_helmet_armor
            // with 3 armour and the chestplate gets rocky_chestplate_armor with 7. Both get 0.5
            // toughness.
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ARMOR,
                    new org.bukkit.attribute.AttributeModifier(key(id + "_armor"), frost ? 3 : 7,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER, group));
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS,
                    new org.bukkit.attribute.AttributeModifier(key(id + "_toughness"), .5,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER, group));
        } else if (id.equals("pigshoes")) {
            // Pigshoes only need a stack size of 1.
            meta.setMaxStackSize(1);
        } else if (id.equals("crocodile_chestplate")) {
            ((org.bukkit.inventory.meta.Damageable) meta).setMaxDamage(352);
            // The chestplate has 352 durability, is worn in the chest slot and uses the
            // alexsmobs:crocodile model.
            var equippable = meta.getEquippable();
            equippable.setSlot(org.bukkit.inventory.EquipmentSlot.CHEST);
            equippable.setModel(key("crocodile"));
            equippable.setEquipSound(org.bukkit.Sound.ITEM_ARMOR_EQUIP_TURTLE);
            meta.setEquippable(equippable);
            // Adds 7 armour and 1 toughness in the chest slot.
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ARMOR,
                    new org.bukkit.attribute.AttributeModifier(key("crocodile_armor"), 7,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.CHEST));
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS,
                    new org.bukkit.attribute.AttributeModifier(key("crocodile_toughness"), 1,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.CHEST));
            // Adds 0.65 water movement efficiency while worn on the chest.
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.WATER_MOVEMENT_EFFICIENCY,
                    new org.bukkit.attribute.AttributeModifier(key("crocodile_swim"), .65,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.CHEST));
        } else if (id.equals("skelewag_sword")) {
            ((org.bukkit.inventory.meta.Damageable) meta).setMaxDamage(430);
            // The sword carries 430 durability and +3.5 main-hand attack damage. Bone repair is
            // added later as a data component.
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_DAMAGE,
                    new org.bukkit.attribute.AttributeModifier(key("skelewag_sword"), 3.5,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.MAINHAND));
        } else if (id.equals("centipede_leggings")) {
            ((org.bukkit.inventory.meta.Damageable) meta).setMaxDamage(300);
            // The leggings have 300 durability and are worn in the legs slot with the
            // alexsmobs:centipede model. They give 6 armour and 0.5 toughness, and an
            // enchantability of 22 is added after the meta is written back.
            var equippable = meta.getEquippable();
            equippable.setSlot(org.bukkit.inventory.EquipmentSlot.LEGS);
            equippable.setModel(key("centipede"));
            equippable.setEquipSound(org.bukkit.Sound.ITEM_ARMOR_EQUIP_TURTLE);
            meta.setEquippable(equippable);
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ARMOR,
                    new org.bukkit.attribute.AttributeModifier(key("centipede_armor"), 6,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.LEGS));
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS,
                    new org.bukkit.attribute.AttributeModifier(key("centipede_toughness"), .5,
                            org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER,
                            org.bukkit.inventory.EquipmentSlotGroup.LEGS));
            // The description is tinted blue with italics turned off, the same styling as the
            // roadrunner boots' lore.
            meta.lore(List.of(Ru.text("item.alexsmobs.centipede_leggings.desc")
                    .color(net.kyori.adventure.text.format.NamedTextColor.BLUE).decoration(
                            net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
        } else if (io.github.caldano.alexsmobs.Hemolymph.weapon(id)) {
            // Durability doubles as the ammunition bar: Hemolymph.capacity(id) sets the maximum,
            // and the first lore line says so. The second line names the sac used for reloading,
            // which differs between the two weapons.
            meta.setMaxStackSize(1);
            ((org.bukkit.inventory.meta.Damageable) meta)
                    .setMaxDamage(io.github.caldano.alexsmobs.Hemolymph.capacity(id));
            meta.lore(List.of(
                    net.kyori.adventure.text.Component
                            .text("Удерживайте ПКМ. Боезапас показан полосой.",
                                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                            .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false),
                    net.kyori.adventure.text.Component
                            .text(id.equals("blood_sprayer") ? "Перезарядка: кровяной мешок"
                                    : "Перезарядка: гемолимфовый мешок",
                                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                            .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
        } else if (id.equals("warped_mixture")) {
            // The mixture stacks to 1 and carries a single grey usage hint.
            meta.setMaxStackSize(1);
            meta.lore(List.of(net.kyori.adventure.text.Component
                    .text("Примените к багровому комару",
                            net.kyori.adventure.text.format.NamedTextColor.GRAY)
                    .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC,
                            false)));
        } else if (id.equals("cosmic_cod_bucket") || id.equals("platypus_bucket")
                || id.equals("terrapin_bucket")) {
            // These three buckets are not caught by the bucketSpecies check above, so they get
            // their stack limit of 1 here.
            meta.setMaxStackSize(1);
        } else if (id.equals("emu_egg")) {
            // Emu eggs stack to 8.
            meta.setMaxStackSize(8);
        } else if (id.equals("soul_heart")) {
            meta.lore(List.of(net.kyori.adventure.text.Component.text("Манит спектров.",
                    net.kyori.adventure.text.format.NamedTextColor.GRAY)
                    .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC,
                            false)));
        } else if (id.equals("capsid") || id.equals("chorus_on_a_stick")) {
            // loreEnd picks the text by id. Only chorus_on_a_stick is limited to one per stack.
            meta.lore(loreEnd(id));
            if (id.equals("chorus_on_a_stick"))
                meta.setMaxStackSize(1);
        } else if (id.equals("enderiophage_rocket") && meta instanceof org.bukkit.inventory.meta.FireworkMeta firework) {
            // The instanceof check also binds the firework meta, and flight power 1 is the only
            // change.
            firework.setPower(1);
        } else if (id.equals("stink_bottle")) {
            // Stink bottles stack to 16.
            meta.setMaxStackSize(16);
        } else if (id.equals("mosquito_repellent_stew")) {
            meta.lore(List.of(net.kyori.adventure.text.Component.text("Отпугивание комаров (20:00)",
                    net.kyori.adventure.text.format.NamedTextColor.BLUE)
                    .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
        } else if (meta instanceof org.bukkit.inventory.meta.BookMeta book) {
            // Only animal_dictionary has a WRITTEN_BOOK carrier, so this branch builds it with the
            // generic pages from FieldBook.pages(null). dictionary() and guide() later replace
            // those pages on clones.
            book.setTitle("Словарь животных");
            book.setAuthor("Alex’s Mobs Paper · exampledev");
            book.setGeneration(org.bukkit.inventory.meta.BookMeta.Generation.ORIGINAL);
            book.pages(FieldBook.pages(null));
        } else if (meta instanceof org.bukkit.inventory.meta.PotionMeta potion) {
            // The custom potion name alexsmobs.<id> marks current potions, and upgrade() treats a
            // potion without one as an older stack to migrate.
            potion.setCustomPotionName("alexsmobs." + id);
            // Speed for 2200 ticks (110 seconds); amplifier 2 is level III.
            if (id.equals("speed_iii"))
                potion.addCustomEffect(
                        new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SPEED, 2200, 2), true);
            else if (id.equals("poison_resistance")) {
                potion.setColor(org.bukkit.Color.fromRGB(0x51FFAF));
                potion.lore(List.of(net.kyori.adventure.text.Component.text("Сопротивление яду (3:00)",
                        net.kyori.adventure.text.format.NamedTextColor.BLUE)
                        .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
            } else if (knockbackTicks(id) > 0) {
                // The three knockback potions share one colour. knockbackTicks(id) > 0 selects
                // exactly those three ids.
                potion.setColor(org.bukkit.Color.fromRGB(0x865337));
                // The strong_ prefix selects the II (1:30) label and +100%. Otherwise a long_
                // prefix gives 8:00 and the base potion 3:00, both with +50%. These labels match
                // knockbackTicks: 1800, 9600 and 3600 ticks.
                var strong = id.startsWith("strong_");
                potion.lore(List.of(net.kyori.adventure.text.Component
                        .text("Сопротивление отбрасыванию " + (strong ? "II (1:30)"
                                : id.startsWith("long_") ? "(8:00)" : "(3:00)"),
                                net.kyori.adventure.text.format.NamedTextColor.BLUE)
                        .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false),
                        net.kyori.adventure.text.Component
                                .text(strong ? "+100% к сопротивлению отбрасыванию"
                                        : "+50% к сопротивлению отбрасыванию",
                                        net.kyori.adventure.text.format.NamedTextColor.GRAY)
                                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
            } else {
                // The only POTION ids left here are bug_pheromones and long_bug_pheromones, and
                // the long_ prefix picks the 8:00 label.
                potion.setColor(org.bukkit.Color.fromRGB(0xB3AC52));
                potion.lore(List.of(net.kyori.adventure.text.Component
                        .text("Жучиные феромоны (" + (id.startsWith("long_") ? "8:00" : "3:00") + ")",
                                net.kyori.adventure.text.format.NamedTextColor.BLUE)
                        .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
            }
        }
        // The meta is written back before any data component is set, and every later step works on
        // item directly.
        item.setItemMeta(meta);
        if (id.equals("music_disc_daze")) {
            // getOrThrow fails when no jukebox song alexsmobs:daze is registered, so the disc can
            // only be built while that song exists.
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.JUKEBOX_PLAYABLE,
                    io.papermc.paper.datacomponent.item.JukeboxPlayable.jukeboxPlayable(
                            io.papermc.paper.registry.RegistryAccess.registryAccess()
                                    .getRegistry(io.papermc.paper.registry.RegistryKey.JUKEBOX_SONG)
                                    .getOrThrow(key("daze"))));
        }
        if (id.equals("skelewag_sword")) {
            // The skelewag sword can be repaired with vanilla bone.
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.REPAIRABLE,
                    io.papermc.paper.datacomponent.item.Repairable.repairable(
                            io.papermc.paper.registry.set.RegistrySet.keySet(io.papermc.paper.registry.RegistryKey.ITEM,
                                    io.papermc.paper.registry.keys.ItemTypeKeys.BONE)));
        }
        // Enchantability 20 for the boots; the leggings below get 22.
        if (id.equals("roadrunner_boots"))
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.ENCHANTABLE,
                    io.papermc.paper.datacomponent.item.Enchantable.enchantable(20));
        if (id.equals("centipede_leggings"))
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.ENCHANTABLE,
                    io.papermc.paper.datacomponent.item.Enchantable.enchantable(22));
        if (id.equals("maraca") || id.equals("bear_dust")) {
            // Maraca and bear dust each get a 0.15-second use cooldown in a group named after
            // their own id, so the two do not block each other.
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.USE_COOLDOWN,
                    io.papermc.paper.datacomponent.item.UseCooldown.useCooldown(.15f).cooldownGroup(key(id)));
        }
        if (id.contains("bug_pheromones") || id.equals("poison_resistance") || knockbackTicks(id) > 0) {
            // Hides the vanilla potion-contents tooltip on the custom potions so only their lore
            // shows. speed_iii is not in this list and keeps the vanilla effect lines.
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.TOOLTIP_DISPLAY,
                    io.papermc.paper.datacomponent.item.TooltipDisplay.tooltipDisplay()
                            .addHiddenComponents(
                                    io.papermc.paper.datacomponent.DataComponentTypes.POTION_CONTENTS));
        }
        if (io.github.caldano.alexsmobs.Hemolymph.weapon(id)) {
            // A 3600-second consume time with no animation and no particles lets the weapon be
            // held in use, as its lore tells the player. A one-second cooldown per weapon id
            // follows.
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.CONSUMABLE,
                    io.papermc.paper.datacomponent.item.Consumable.consumable().consumeSeconds(3600f)
                            .animation(io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation.NONE)
                            .hasConsumeParticles(false));
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.USE_COOLDOWN,
                    io.papermc.paper.datacomponent.item.UseCooldown.useCooldown(1f).cooldownGroup(key(id)));
        }
        // StraddleBoards.itemProperties applies the board's further components to the stack.
        if (id.equals("straddleboard"))
            StraddleBoards.itemProperties(item);
        // These straddle items, the bone serpent tooth and emu feathers resist damage from the
        // is_fire damage tag.
        if (id.equals("straddlite_block") || id.equals("straddlite") || id.equals("straddleboard")
                || id.equals("bone_serpent_tooth") || id.equals("straddle_helmet")
                || id.equals("straddle_saddle")
                || id.equals("emu_feather"))
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.DAMAGE_RESISTANT,
                    io.papermc.paper.datacomponent.item.DamageResistant
                            .damageResistant(io.papermc.paper.registry.keys.tags.DamageTypeTagKeys.IS_FIRE));
        // Every WILD_FOOD id gets FOOD and a CONSUMABLE, because their PAPER carrier has neither.
        // For example, banana with 4 and .3 gets saturation 4 × 2 × .3 = 2.4.
        var food = WILD_FOOD.get(id);
        if (food != null) {
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.FOOD,
                    io.papermc.paper.datacomponent.item.FoodProperties.food()
                            .nutrition(food.nutrition()).saturation(food.nutrition() * 2 * food.modifier()));
            var consumable = io.papermc.paper.datacomponent.item.Consumable.consumable();
            if (id.equals("blobfish"))
                consumable.addEffect(io.papermc.paper.datacomponent.item.consumable.ConsumeEffect
                        .applyStatusEffects(
                                List.of(new org.bukkit.potion.PotionEffect(
                                        org.bukkit.potion.PotionEffectType.POISON, 20 * 6, 0)),
                                1f));
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.CONSUMABLE, consumable);
        }
        if (id.equals("ghostly_pickaxe")) {
            // The new tool is based on the iron pickaxe's own TOOL component. If that component
            // were missing, building the pickaxe would stop with an exception.
            var defaultTool = item.getData(io.papermc.paper.datacomponent.DataComponentTypes.TOOL);
            if (defaultTool == null)
                throw new IllegalStateException("У железной кирки нет компонента TOOL");
            // Default mining speed drops to 1 and damage per block is kept. Each rule keeps its
            // blocks and drop behaviour, but any explicit speed becomes 20, while a rule with no
            // speed keeps none.
            var tool = io.papermc.paper.datacomponent.item.Tool.tool().defaultMiningSpeed(1)
                    .damagePerBlock(defaultTool.damagePerBlock());
            for (var rule : defaultTool.rules())
                tool.addRule(io.papermc.paper.datacomponent.item.Tool.rule(rule.blocks(),
                        rule.speed() == null ? null : 20f, rule.correctForDrops()));
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.TOOL, tool);
        }
        // The same helper upgrade() uses, so new and migrated maggots end up with identical
        // components.
        if (id.equals("maggot"))
            edibleMaggot(item);
        // Replaces the stew's food values with nutrition 4 and saturation 2.4, and canAlwaysEat
        // lets it be eaten at full hunger.
        if (id.equals("mosquito_repellent_stew"))
            item.setData(io.papermc.paper.datacomponent.DataComponentTypes.FOOD,
                    io.papermc.paper.datacomponent.item.FoodProperties.food().nutrition(4).saturation(2.4f)
                            .canAlwaysEat(true));
        return item;
    }

    /**
     * Returns the capsid text for capsid and the chorus text for any other id. upgrade() also uses
     * it to replace the old capsid lore.
     */
    private static List<net.kyori.adventure.text.Component> loreEnd(String id) {
        return List.of(net.kyori.adventure.text.Component
                .text(id.equals("capsid") ? "Один слот. Поднимает предметы вверх."
                        : "Держите в руке, управляя эндерградом.",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY)
                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
    }

    // Прежний лор капсида; upgrade() заменяет его.
    private static List<net.kyori.adventure.text.Component> oldCapsid() {
        // upgrade() compares stored lore with this list by equality, and exact("capsid") accepts a
        // stack carrying it, so its text, colour and decoration must stay as they are or older
        // capsids stop being recognised.
        return List.of(net.kyori.adventure.text.Component
                .text("Трофей. Функции блока пока не перенесены.",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY)
                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
    }

    /**
     * Shared by makePrototype and upgrade, so both apply identical boots lore.
     */
    private static List<net.kyori.adventure.text.Component> bootsLore() {
        return List.of(Ru.text("item.alexsmobs.roadrunner_boots.desc")
                .color(net.kyori.adventure.text.format.NamedTextColor.BLUE)
                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
    }

    /**
     * FOOD gives one hunger point and 0.4 saturation. The default CONSUMABLE is set with it so the
     * echo-shard carrier can be eaten.
     */
    private static void edibleMaggot(org.bukkit.inventory.ItemStack item) {
        item.setData(io.papermc.paper.datacomponent.DataComponentTypes.FOOD,
                io.papermc.paper.datacomponent.item.FoodProperties.food().nutrition(1).saturation(.4f));
        item.setData(io.papermc.paper.datacomponent.DataComponentTypes.CONSUMABLE,
                io.papermc.paper.datacomponent.item.Consumable.consumable());
    }

    /**
     * Works in place on a stack already in the world and does nothing for stacks id() does not
     * recognise. Meta is rewritten only when a check below finds a difference, so stacks that are
     * already current are left alone.
     */
    void upgrade(org.bukkit.inventory.ItemStack item) {
        var id = id(item);
        if (id == null)
            return;
        var meta = item.getItemMeta();
        var name = Ru.text("item.alexsmobs." + id);
        // A potion whose meta lacks the custom potion name predates that marker and gets it here.
        var migrateName = meta instanceof org.bukkit.inventory.meta.PotionMeta potion
                && !potion.hasCustomPotionName();
        // A capsid still carrying exactly the old lore gets the current text from loreEnd.
        var migrateLore = id.equals("capsid") && oldCapsid().equals(meta.lore());
        // Any dictionary whose pages differ from the generic FieldBook.pages(null) pages counts as
        // out of date.
        var refreshBook = meta instanceof org.bukkit.inventory.meta.BookMeta book
                && !book.pages().equals(FieldBook.pages(null));
        // A changed name text alone is enough to enter this branch, so every recognised stack gets
        // the current itemName whenever anything is rewritten.
        if (migrateLore || migrateName || !name.equals(meta.itemName()) || refreshBook) {
            meta.itemName(name);
            if (migrateName)
                ((org.bukkit.inventory.meta.PotionMeta) meta).setCustomPotionName("alexsmobs." + id);
            // The title and generic pages are reset on every book that reaches this branch, not
            // only those flagged by refreshBook.
            if (meta instanceof org.bukkit.inventory.meta.BookMeta book) {
                book.setTitle("Словарь животных");
                book.pages(FieldBook.pages(null));
            }
            // Boots lore is reapplied whenever the meta is rewritten.
            if (id.equals("roadrunner_boots"))
                meta.lore(bootsLore());
            if (migrateLore)
                meta.lore(loreEnd(id));
            // Only here does any of the meta rewriting above reach the stack.
            item.setItemMeta(meta);
        }
        // Maggots that already have FOOD are left alone; the rest get the food components after
        // any meta rewrite.
        if (id.equals("maggot") && item.hasData(io.papermc.paper.datacomponent.DataComponentTypes.FOOD))
            return;
        if (id.equals("maggot"))
            edibleMaggot(item);
    }

    /**
     * Builds an exact-match choice that accepts the current prototype of each id plus the older
     * variants, so stacks that upgrade() has not reached still work as ingredients. For example,
     * exact("roadrunner_feather", "gazelle_horn", "rattlesnake_rattle") holds six stacks, and
     * exact("capsid") holds two.
     */
    private RecipeChoice.ExactChoice exact(String... ids) {
        var choices = new ArrayList<org.bukkit.inventory.ItemStack>();
        for (var id : ids) {
            // make() returns a fresh clone, so the variants below can be edited without touching
            // the cache.
            var item = make(id);
            choices.add(item);
            // Принимаются и варианты предметов с прежним лором или прежним именем.
            if (id.equals("capsid")) {
                var legacy = item.clone();
                legacy.editMeta(meta -> meta.lore(oldCapsid()));
                choices.add(legacy);
            }
            var vanilla = LEGACY_INGREDIENT_NAMES.get(id);
            if (vanilla != null) {
                var equivalent = item.clone();
                // The older name is a translatable component with this key and the fallback text
                // from LEGACY_INGREDIENT_NAMES, not the name that makePrototype now sets.
                equivalent.editMeta(meta -> meta.itemName(net.kyori.adventure.text.Component
                        .translatable("item.alexsmobs." + id, vanilla)));
                choices.add(equivalent);
            }
        }
        return new RecipeChoice.ExactChoice(choices);
    }

    /**
     * Adds every crafting, cooking and brewing recipe. Most recipes are built first and then
     * registered in batches, and any batch member whose Bukkit.addRecipe returns false throws
     * IllegalStateException, which stops the rest of the registration.
     */
    void register() {
        var stick = new org.bukkit.inventory.ShapelessRecipe(key("chorus_on_a_stick"),
                make("chorus_on_a_stick"));
        // A vanilla fishing rod plus chorus fruit gives the chorus stick.
        stick.addIngredient(org.bukkit.Material.FISHING_ROD).addIngredient(org.bukkit.Material.CHORUS_FRUIT);
        var rocket = new org.bukkit.inventory.ShapedRecipe(key("enderiophage_rocket"),
                make("enderiophage_rocket").asQuantity(3));
        // One crafting gives three rockets, and the capsid slot accepts the old-lore variant as
        // well.
        rocket.shape(" C ", " I ", "EIE").setIngredient('C', exact("capsid"))
                .setIngredient('I', org.bukkit.Material.IRON_NUGGET)
                .setIngredient('E', org.bukkit.Material.END_STONE);
        // Checked batch pattern: register, throw on failure, and only then record the key, so a
        // recipe that failed is never recorded.
        for (var recipe : List.of(stick, rocket)) {
            if (!Bukkit.addRecipe(recipe))
                throw new IllegalStateException("Нет рецепта Краю");
            recipes.add(recipe.getKey());
        }
        var roadrunner = new org.bukkit.inventory.ShapedRecipe(key("roadrunner_boots"), make("roadrunner_boots"));
        // Four feathers around a pair of leather boots, with chiseled sandstone in the bottom
        // corners.
        roadrunner.shape("F F", "F F", "SBS");
        roadrunner.setIngredient('F', exact("roadrunner_feather"));
        roadrunner.setIngredient('S', org.bukkit.Material.CHISELED_SANDSTONE);
        roadrunner.setIngredient('B', org.bukkit.Material.LEATHER_BOOTS);
        var dictionary = new org.bukkit.inventory.ShapelessRecipe(key("animal_dictionary"), make("animal_dictionary"));
        // Book and green dye plus any one of the three desert drops, each also accepted under its
        // older name.
        dictionary.addIngredient(org.bukkit.Material.BOOK).addIngredient(org.bukkit.Material.GREEN_DYE)
                .addIngredient(exact("roadrunner_feather", "gazelle_horn", "rattlesnake_rattle"));
        var maraca = new org.bukkit.inventory.ShapedRecipe(key("maraca"), make("maraca"));
        maraca.shape(" P ", "PRP", " S ");
        // The P slots accept any plank from the PLANKS tag.
        maraca.setIngredient('P', new org.bukkit.inventory.RecipeChoice.MaterialChoice(
                org.bukkit.Tag.PLANKS));
        maraca.setIngredient('R', exact("rattlesnake_rattle"));
        maraca.setIngredient('S', org.bukkit.Material.STICK);
        var wing = new org.bukkit.inventory.ShapedRecipe(key("cockroach_wing"), make("cockroach_wing"));
        // Nine fragments give one wing.
        wing.shape("FFF", "FFF", "FFF");
        wing.setIngredient('F', exact("cockroach_wing_fragment"));
        var chestplate = new org.bukkit.inventory.ShapedRecipe(key("crocodile_chestplate"),
                make("crocodile_chestplate"));
        // Registered straight away without a return check; its key is among the pre-seeded entries
        // of recipes.
        chestplate.shape("S S", "SSS", "SSS").setIngredient('S', exact("crocodile_scute"));
        Bukkit.addRecipe(chestplate);
        var leggings = new org.bukkit.inventory.ShapedRecipe(key("centipede_leggings"),
                make("centipede_leggings"));
        // This shape takes seven centipede legs.
        leggings.shape("LLL", "L L", "L L");
        leggings.setIngredient('L', exact("centipede_leg"));
        var larva = new org.bukkit.inventory.ShapelessRecipe(key("mosquito_larva"),
                make("mosquito_larva"));
        larva.addIngredient(exact("maggot")).addIngredient(exact("mosquito_proboscis"));
        var stew = new org.bukkit.inventory.ShapelessRecipe(key("mosquito_repellent_stew"),
                make("mosquito_repellent_stew"));
        // The two triops eggs are separate ingredients, so a shapeless match needs two eggs in two
        // slots.
        stew.addIngredient(org.bukkit.Material.BOWL).addIngredient(exact("triops_eggs"))
                .addIngredient(exact("triops_eggs")).addIngredient(exact("stink_bottle"));
        var bloodSprayer = new org.bukkit.inventory.ShapedRecipe(key("blood_sprayer"),
                make("blood_sprayer"));
        bloodSprayer.shape("SS ", "BBP", "B  ");
        bloodSprayer.setIngredient('S', exact("blood_sac"));
        bloodSprayer.setIngredient('B', org.bukkit.Material.NETHER_BRICK);
        bloodSprayer.setIngredient('P', exact("mosquito_proboscis"));
        var blaster = new org.bukkit.inventory.ShapedRecipe(key("hemolymph_blaster"),
                make("hemolymph_blaster"));
        // The blaster consumes a blood sprayer together with hemolymph sacs, mimicream, a
        // proboscis and warped muscle.
        blaster.shape("SSS", "CBP", "M  ");
        blaster.setIngredient('S', exact("hemolymph_sac"));
        blaster.setIngredient('C', exact("mimicream"));
        blaster.setIngredient('B', exact("blood_sprayer"));
        blaster.setIngredient('P', exact("mosquito_proboscis"));
        blaster.setIngredient('M', exact("warped_muscle"));
        var straddliteBlock = new org.bukkit.inventory.ShapedRecipe(key("straddlite_block"),
                make("straddlite_block"));
        straddliteBlock.shape("SSS", "SSS", "SSS");
        // Nine straddlite make one block, and the shapeless recipe below turns a block back into
        // nine.
        straddliteBlock.setIngredient('S', exact("straddlite"));
        var straddliteUnblock = new org.bukkit.inventory.ShapelessRecipe(key("straddlite_from_block"),
                make("straddlite").asQuantity(9));
        straddliteUnblock.addIngredient(exact("straddlite_block"));
        var straddleboard = new org.bukkit.inventory.ShapedRecipe(key("straddleboard"),
                make("straddleboard"));
        straddleboard.shape(" SN", "SNS", "NS ");
        straddleboard.setIngredient('S', exact("straddlite"));
        straddleboard.setIngredient('N', org.bukkit.Material.NETHERITE_INGOT);
        var straddleSaddle = new org.bukkit.inventory.ShapedRecipe(key("straddle_saddle"),
                make("straddle_saddle"));
        // Two vanilla saddles over two straddlite.
        straddleSaddle.shape("EE", "SS");
        straddleSaddle.setIngredient('E', org.bukkit.Material.SADDLE);
        straddleSaddle.setIngredient('S', exact("straddlite"));
        var straddleHelmet = new org.bukkit.inventory.ShapedRecipe(key("straddle_helmet"),
                make("straddle_helmet"));
        straddleHelmet.shape(" S ", "S S", "L L");
        straddleHelmet.setIngredient('S', exact("straddlite"));
        straddleHelmet.setIngredient('L', org.bukkit.Material.STRING);
        var froststalker = new org.bukkit.inventory.ShapedRecipe(key("froststalker_helmet"),
                make("froststalker_helmet"));
        froststalker.shape(" H ", "III", "I I").setIngredient('H', exact("froststalker_horn"))
                .setIngredient('I', org.bukkit.Material.PACKED_ICE);
        var rocky = new org.bukkit.inventory.ShapedRecipe(key("rocky_chestplate"), make("rocky_chestplate"));
        rocky.shape("S S", "SSS", "SSS").setIngredient('S', exact("rocky_shell"));
        var slimeFromSpit = new org.bukkit.inventory.ShapelessRecipe(key("komodo_spit_to_slime"),
                org.bukkit.inventory.ItemStack.of(org.bukkit.Material.SLIME_BALL));
        // Three komodo spit give one vanilla slime ball.
        for (var i = 0; i < 3; i++)
            slimeFromSpit.addIngredient(exact("komodo_spit"));
        // Checked, but not added to recipes, because all three keys are pre-seeded.
        for (var recipe : List.of(froststalker, rocky, slimeFromSpit)) {
            if (!Bukkit.addRecipe(recipe))
                throw new IllegalStateException("Нет рецепта новой экипировки");
        }
        var whip = new org.bukkit.inventory.ShapedRecipe(key("tendon_whip"), make("tendon_whip"));
        whip.shape(" CC", "TTC", "ST ").setIngredient('C', exact("dropbear_claw"))
                .setIngredient('T', exact("elastic_tendon"))
                .setIngredient('S', org.bukkit.Material.STICK);
        // A shapeless flint and steel made from flint plus a dropbear claw. Its key is pre-seeded
        // because the result is vanilla.
        var lighter = new org.bukkit.inventory.ShapelessRecipe(key("flint_n_steel_dropbear_claw"),
                org.bukkit.inventory.ItemStack.of(org.bukkit.Material.FLINT_AND_STEEL));
        lighter.addIngredient(org.bukkit.Material.FLINT).addIngredient(exact("dropbear_claw"));
        for (var recipe : List.of(whip, lighter)) {
            if (!Bukkit.addRecipe(recipe))
                throw new IllegalStateException("Нет рецепта подземной партии");
        }
        var falconry = new org.bukkit.inventory.ShapedRecipe(key("falconry_glove"), make("falconry_glove"));
        falconry.shape(" L ", "LLL", " H ").setIngredient('L', org.bukkit.Material.LEATHER)
                .setIngredient('H', exact("bear_fur"));
        Bukkit.addRecipe(falconry);
        var fishOil = new org.bukkit.inventory.ShapelessRecipe(key("fish_oil"), make("fish_oil"));
        fishOil.addIngredient(org.bukkit.Material.GLASS_BOTTLE);
        // One glass bottle plus four blobfish gives one fish oil.
        for (var i = 0; i < 4; i++)
            fishOil.addIngredient(exact("blobfish"));
        Bukkit.addRecipe(fishOil);
        var feeder = new org.bukkit.inventory.ShapedRecipe(key("hummingbird_feeder"),
                make("hummingbird_feeder"));
        feeder.shape(" P ", "PGP", "FPF");
        feeder.setIngredient('P', org.bukkit.Material.COPPER_INGOT);
        feeder.setIngredient('G', org.bukkit.Material.GLASS_BOTTLE);
        feeder.setIngredient('F', org.bukkit.Material.SUNFLOWER);
        // Most keys in this batch are pre-seeded. Only the saddle and helmet keys are not, and
        // they are added right after.
        for (var recipe : List.of(roadrunner, dictionary, maraca, wing, leggings, larva, stew, bloodSprayer,
                blaster, straddliteBlock, straddliteUnblock, straddleboard, straddleSaddle, straddleHelmet,
                feeder)) {
            if (!Bukkit.addRecipe(recipe))
                throw new IllegalStateException("Не удалось зарегистрировать рецепт AlexsMobsPaper");
        }
        recipes.add(straddleSaddle.getKey());
        recipes.add(straddleHelmet.getKey());
        // Each cook() call adds furnace, smoker and campfire recipes and records all three keys.
        cook("moose_ribs", "cooked_moose_ribs");
        cook("lobster_tail", "cooked_lobster_tail");
        cook("raw_catfish", "cooked_catfish");
        var sharkArrows = new org.bukkit.inventory.ShapedRecipe(key("shark_tooth_arrow"),
                make("shark_tooth_arrow").asQuantity(6));
        sharkArrows.shape("T", "S", "K").setIngredient('T', exact("shark_tooth"))
                .setIngredient('S', org.bukkit.Material.STICK)
                .setIngredient('K', org.bukkit.Material.KELP);
        var echolocator = new org.bukkit.inventory.ShapedRecipe(key("echolocator"), make("echolocator"));
        echolocator.shape("CPC", "PAP", " P ").setIngredient('C', exact("cachalot_whale_tooth"))
                .setIngredient('A', exact("ambergris"))
                .setIngredient('P', org.bukkit.Material.IRON_INGOT);
        var pupfish = new org.bukkit.inventory.ShapedRecipe(key("pupfish_locator"), make("pupfish_locator"));
        // Upgrading consumes a whole echolocator, and because the choice is exact, the echolocator
        // must match its prototype.
        pupfish.shape("SBS", "BAB", "SBS").setIngredient('A', exact("echolocator"))
                .setIngredient('S', org.bukkit.Material.SLIME_BALL)
                .setIngredient('B', exact("fish_bones"));
        for (var recipe : List.of(sharkArrows, echolocator, pupfish)) {
            if (!Bukkit.addRecipe(recipe))
                throw new IllegalStateException("Не удалось добавить рецепт " + recipe.getKey());
            recipes.add(recipe.getKey());
        }
        var bananaSlimeBlock = new org.bukkit.inventory.ShapedRecipe(key("banana_slug_slime_block"),
                make("banana_slug_slime_block"));
        bananaSlimeBlock.shape("FFF", "FFF", "FFF").setIngredient('F', exact("banana_slug_slime"));
        var bananaSlimeUncraft = new org.bukkit.inventory.ShapelessRecipe(key("banana_slug_slime"),
                make("banana_slug_slime").asQuantity(9));
        bananaSlimeUncraft.addIngredient(exact("banana_slug_slime_block"));
        var pocketSand = new org.bukkit.inventory.ShapedRecipe(key("pocket_sand"), make("pocket_sand"));
        // Any block from the SAND tag fills the top row.
        pocketSand.shape("SSS", "LEL", "LLL").setIngredient('S', new org.bukkit.inventory.RecipeChoice.MaterialChoice(
                org.bukkit.Tag.SAND))
                .setIngredient('L', org.bukkit.Material.LEATHER)
                .setIngredient('E', exact("guster_eye"));
        // Eight glass-smeltable blocks around one rainbow jelly give eight rainbow glass.
        var rainbowGlass = new org.bukkit.inventory.ShapedRecipe(key("rainbow_glass"),
                make("rainbow_glass").asQuantity(8));
        rainbowGlass.shape("GGG", "GRG", "GGG")
                .setIngredient('G', new org.bukkit.inventory.RecipeChoice.MaterialChoice(
                        org.bukkit.Tag.SMELTS_TO_GLASS))
                .setIngredient('R', exact("rainbow_jelly"));
        var sculkBoomer = new org.bukkit.inventory.ShapedRecipe(key("sculk_boomer"), make("sculk_boomer"));
        sculkBoomer.shape("FFF", "SSS", "BBB").setIngredient('F', org.bukkit.Material.SCULK)
                .setIngredient('S', exact("skreecher_soul"))
                .setIngredient('B', org.bukkit.Material.BONE_BLOCK);
        var shield = new org.bukkit.inventory.ShapedRecipe(key("shield_of_the_deep"),
                make("shield_of_the_deep"));
        shield.shape("SSS", "PHP", "TPT").setIngredient('S', exact("serrated_shark_tooth"))
                .setIngredient('P', org.bukkit.Material.PRISMARINE_BRICKS)
                .setIngredient('H', org.bukkit.Material.HEART_OF_THE_SEA)
                .setIngredient('T', exact("shark_tooth"));
        var sopa = new org.bukkit.inventory.ShapelessRecipe(key("sopa_de_macaco"), make("sopa_de_macaco"));
        sopa.addIngredient(org.bukkit.Material.BOWL).addIngredient(exact("banana_peel"))
                .addIngredient(org.bukkit.Material.BROWN_MUSHROOM).addIngredient(org.bukkit.Material.BONE);
        var spikedTurtle = new org.bukkit.inventory.ShapedRecipe(key("spiked_turtle_shell"),
                make("spiked_turtle_shell"));
        spikedTurtle.shape("HHH", "HCH").setIngredient('H', exact("spiked_scute"))
                .setIngredient('C', org.bukkit.Material.TURTLE_HELMET);
        var squidGrapple = new org.bukkit.inventory.ShapedRecipe(key("squid_grapple"),
                make("squid_grapple"));
        squidGrapple.shape("TTT", "CBC", " C ").setIngredient('T', exact("lost_tentacle"))
                .setIngredient('B', org.bukkit.Material.CROSSBOW)
                .setIngredient('C', org.bukkit.Material.COPPER_INGOT);
        var stinkRay = new org.bukkit.inventory.ShapedRecipe(key("stink_ray"), make("stink_ray"));
        stinkRay.shape("SS ", "IIH", "I  ").setIngredient('S', exact("stink_bottle"))
                .setIngredient('I', org.bukkit.Material.IRON_INGOT)
                .setIngredient('H', org.bukkit.Material.HOPPER);
        var hawkWing = new org.bukkit.inventory.ShapedRecipe(key("tarantula_hawk_wing"),
                make("tarantula_hawk_wing"));
        hawkWing.shape("FFF", "FFF", "FFF").setIngredient('F', exact("tarantula_hawk_wing_fragment"));
        var hawkElytra = new org.bukkit.inventory.ShapedRecipe(key("tarantula_hawk_elytra"),
                make("tarantula_hawk_elytra"));
        // One vanilla elytra between two hawk wings.
        hawkElytra.shape("WEW").setIngredient('W', exact("tarantula_hawk_wing"))
                .setIngredient('E', org.bukkit.Material.ELYTRA);
        var transmutation = new org.bukkit.inventory.ShapedRecipe(key("transmutation_table"),
                make("transmutation_table"));
        transmutation.shape(" N ", "S S", "OOO").setIngredient('N', org.bukkit.Material.NETHER_STAR)
                .setIngredient('S', exact("farseer_arm"))
                .setIngredient('O', org.bukkit.Material.OBSIDIAN);
        var lasso = new org.bukkit.inventory.ShapedRecipe(key("vine_lasso"), make("vine_lasso"));
        lasso.shape(" VL", "VSV", "SV ").setIngredient('L', org.bukkit.Material.LEAD)
                .setIngredient('V', org.bukkit.Material.VINE)
                .setIngredient('S', exact("shed_snake_skin"));
        var beak = new org.bukkit.inventory.ShapelessRecipe(key("void_worm_beak"), make("void_worm_beak"));
        beak.addIngredient(exact("void_worm_mandible")).addIngredient(exact("void_worm_mandible"));
        var effigy = new org.bukkit.inventory.ShapedRecipe(key("void_worm_effigy"), make("void_worm_effigy"));
        effigy.shape(" B ", "PEP", "EPE").setIngredient('B', exact("void_worm_beak"))
                .setIngredient('E', org.bukkit.Material.ENDER_PEARL)
                .setIngredient('P', org.bukkit.Material.PURPUR_BLOCK);
        var endolocator = new org.bukkit.inventory.ShapedRecipe(key("endolocator"), make("endolocator"));
        // The endolocator is built around an echolocator, like the pupfish locator.
        endolocator.shape(" P ", "PAP", " P ").setIngredient('A', exact("echolocator"))
                .setIngredient('P', org.bukkit.Material.ENDER_PEARL);
        var carver = new org.bukkit.inventory.ShapedRecipe(key("dimensional_carver"), make("dimensional_carver"));
        carver.shape("MEM", " X ", " X ").setIngredient('M', exact("void_worm_mandible"))
                .setIngredient('E', exact("void_worm_eye"))
                .setIngredient('X', org.bukkit.Material.NETHERITE_INGOT);
        var emuLegs = new org.bukkit.inventory.ShapedRecipe(key("emu_leggings"), make("emu_leggings"));
        emuLegs.shape("FKF", "K K", "F F").setIngredient('F', exact("emu_feather"))
                .setIngredient('K', exact("kangaroo_hide"));
        var hood = new org.bukkit.inventory.ShapedRecipe(key("falconry_hood"), make("falconry_hood"));
        hood.shape(" LF", "L L").setIngredient('F', exact("roadrunner_feather"))
                .setIngredient('L', org.bukkit.Material.LEATHER);
        var flyingBoots = new org.bukkit.inventory.ShapedRecipe(key("flying_fish_boots"),
                make("flying_fish_boots"));
        flyingBoots.shape("S S", "F F").setIngredient('F', exact("flying_fish"))
                .setIngredient('S', org.bukkit.Material.STRING);
        var cap = new org.bukkit.inventory.ShapedRecipe(key("frontier_cap"), make("frontier_cap"));
        cap.shape("HHH", "HCH", "  T").setIngredient('H', exact("bear_fur"))
                .setIngredient('C', org.bukkit.Material.LEATHER_HELMET)
                .setIngredient('T', exact("raccoon_tail"));
        var gustmaker = new org.bukkit.inventory.ShapedRecipe(key("gustmaker"), make("gustmaker"));
        gustmaker.shape("SSS", "SES", "SRS").setIngredient('E', exact("guster_eye"))
                .setIngredient('S', org.bukkit.Material.CUT_SANDSTONE)
                .setIngredient('R', org.bukkit.Material.REDSTONE);
        var komodoBottle = new org.bukkit.inventory.ShapelessRecipe(key("komodo_spit_bottle"),
                make("komodo_spit_bottle"));
        komodoBottle.addIngredient(org.bukkit.Material.GLASS_BOTTLE);
        // One glass bottle plus four komodo spit.
        for (var i = 0; i < 4; i++)
            komodoBottle.addIngredient(exact("komodo_spit"));
        var mooseHead = new org.bukkit.inventory.ShapedRecipe(key("moose_headgear"), make("moose_headgear"));
        mooseHead.shape("AIA", "S S").setIngredient('A', exact("moose_antler"))
                .setIngredient('I', org.bukkit.Material.IRON_INGOT)
                .setIngredient('S', org.bukkit.Material.STRING);
        // Checked batch; every key is added after its recipe registers.
        for (var recipe : List.of(bananaSlimeBlock, bananaSlimeUncraft, pocketSand, rainbowGlass,
                sculkBoomer, shield, sopa, spikedTurtle, squidGrapple, stinkRay, hawkWing, hawkElytra,
                transmutation, lasso, beak, effigy, endolocator, carver, emuLegs, hood, flyingBoots,
                cap, gustmaker, komodoBottle, mooseHead)) {
            if (!Bukkit.addRecipe(recipe))
                throw new IllegalStateException("Не удалось добавить рецепт " + recipe.getKey());
            recipes.add(recipe.getKey());
        }
        cook("emu_egg", "boiled_emu_egg");
        var pattern0 = new org.bukkit.inventory.ShapelessRecipe(key("banner_pattern_australia_0"),
                make("banner_pattern_australia_0"));
        pattern0.addIngredient(org.bukkit.Material.PAPER).addIngredient(exact("kangaroo_hide"));
        var pattern1 = new org.bukkit.inventory.ShapelessRecipe(key("banner_pattern_australia_1"),
                make("banner_pattern_australia_1"));
        pattern1.addIngredient(org.bukkit.Material.PAPER).addIngredient(exact("emu_feather"));
        var pattern2 = new org.bukkit.inventory.ShapelessRecipe(key("banner_pattern_bear"),
                make("banner_pattern_bear"));
        pattern2.addIngredient(org.bukkit.Material.PAPER).addIngredient(exact("bear_fur"));
        var pattern3 = new org.bukkit.inventory.ShapelessRecipe(key("banner_pattern_brazil"),
                make("banner_pattern_brazil"));
        pattern3.addIngredient(org.bukkit.Material.PAPER).addIngredient(exact("shed_snake_skin"));
        var pattern4 = new org.bukkit.inventory.ShapelessRecipe(key("banner_pattern_new_mexico"),
                make("banner_pattern_new_mexico"));
        pattern4.addIngredient(org.bukkit.Material.PAPER)
                .addIngredient(exact("tarantula_hawk_wing_fragment"));
        var bisonFurBlock = new org.bukkit.inventory.ShapedRecipe(key("bison_fur_block"),
                make("bison_fur_block"));
        bisonFurBlock.shape("FFF", "FFF", "FFF").setIngredient('F', exact("bison_fur"));
        // Uses a key distinct from the bison_fur item id, because each recipe key can be
        // registered only once.
        var bisonFurUncraft = new org.bukkit.inventory.ShapelessRecipe(
                key("bison_fur_from_block"), make("bison_fur").asQuantity(9));
        bisonFurUncraft.addIngredient(exact("bison_fur_block"));
        var bisonCarpet = new org.bukkit.inventory.ShapedRecipe(key("bison_carpet"),
                make("bison_carpet").asQuantity(3));
        // Two fur blocks give three carpets.
        bisonCarpet.shape("FF").setIngredient('F', exact("bison_fur_block"));
        var bisonWool = new org.bukkit.inventory.ShapedRecipe(key("bison_fur_to_wool"),
                org.bukkit.inventory.ItemStack.of(org.bukkit.Material.BROWN_WOOL));
        // Four bison fur give one vanilla brown wool.
        bisonWool.shape("FF", "FF").setIngredient('F', exact("bison_fur"));
        var fishBoneMeal = new org.bukkit.inventory.ShapelessRecipe(key("bonemeal_from_fish_bones"),
                org.bukkit.inventory.ItemStack.of(org.bukkit.Material.BONE_MEAL).asQuantity(2));
        fishBoneMeal.addIngredient(exact("fish_bones"));
        // Зеркальные раскладки капюшона и кепки.
        var hoodAlt = new org.bukkit.inventory.ShapedRecipe(key("falconry_hood_alt"),
                make("falconry_hood"));
        hoodAlt.shape("FL ", "L L").setIngredient('F', exact("roadrunner_feather"))
                .setIngredient('L', org.bukkit.Material.LEATHER);
        // Mirrored variants need their own _alt keys, because each recipe key can be registered
        // only once.
        var capAlt = new org.bukkit.inventory.ShapedRecipe(key("frontier_cap_alt"), make("frontier_cap"));
        capAlt.shape("HHH", "HCH", "T  ").setIngredient('H', exact("bear_fur"))
                .setIngredient('C', org.bukkit.Material.LEATHER_HELMET)
                .setIngredient('T', exact("raccoon_tail"));
        var bisonUpgrade = new org.bukkit.inventory.ShapelessRecipe(key("bison_upgrade"),
                make("bison_fur_block"));
        // Nine fur, the same as the shaped fur block recipe.
        for (var i = 0; i < 9; i++)
            bisonUpgrade.addIngredient(exact("bison_fur"));
        var mimicreamRepair = new org.bukkit.inventory.ShapelessRecipe(key("mimicream_repair_recipe"),
                make("mimicream"));
        // Mimicream plus warped muscle gives a freshly made mimicream from the prototype.
        mimicreamRepair.addIngredient(exact("mimicream")).addIngredient(exact("warped_muscle"));
        for (var recipe : List.of(pattern0, pattern1, pattern2, pattern3, pattern4, bisonFurBlock,
                bisonFurUncraft, bisonCarpet, bisonWool, fishBoneMeal, hoodAlt, capAlt, bisonUpgrade,
                mimicreamRepair)) {
            if (!Bukkit.addRecipe(recipe))
                throw new IllegalStateException("Не удалось добавить рецепт " + recipe.getKey());
            recipes.add(recipe.getKey());
        }
        cook("kangaroo_meat", "cooked_kangaroo_meat");
        var burger = new org.bukkit.inventory.ShapedRecipe(key("kangaroo_burger"), make("kangaroo_burger"));
        burger.shape("B", "K", "B").setIngredient('B', org.bukkit.Material.BREAD)
                .setIngredient('K', exact("cooked_kangaroo_meat"));
        // Burger and hide-to-leather are registered without a return check; both keys are
        // pre-seeded.
        Bukkit.addRecipe(burger);
        var leather = new org.bukkit.inventory.ShapelessRecipe(
                key("kangaroo_hide_to_leather"), org.bukkit.inventory.ItemStack.of(org.bukkit.Material.LEATHER));
        leather.addIngredient(exact("kangaroo_hide")).addIngredient(exact("kangaroo_hide"));
        Bukkit.addRecipe(leather);
        // Each mix() call takes a plain vanilla potion of the given base type plus one of our
        // tagged ingredients.
        mix("speed_iii", org.bukkit.potion.PotionType.STRONG_SWIFTNESS, "gazelle_horn");
        mix("poison_bottle", org.bukkit.potion.PotionType.POISON, "rattlesnake_rattle");
        mix("bug_pheromones", org.bukkit.potion.PotionType.AWKWARD, "cockroach_wing");
        // The base is our own poison_bottle, an ECHO_SHARD carrier, recognised by tag, and the
        // ingredient is a tagged centipede leg.
        org.bukkit.Bukkit.getServer().getPotionBrewer()
                .addPotionMix(new io.papermc.paper.potion.PotionMix(
                        key("poison_resistance"), make("poison_resistance"),
                        io.papermc.paper.potion.PotionMix.createPredicateChoice(stack -> "poison_bottle".equals(id(stack))),
                        io.papermc.paper.potion.PotionMix
                                .createPredicateChoice(stack -> "centipede_leg".equals(id(stack)))));
        // Extends our bug_pheromones with vanilla redstone.
        org.bukkit.Bukkit.getServer().getPotionBrewer()
                .addPotionMix(new io.papermc.paper.potion.PotionMix(
                        key("long_bug_pheromones"), make("long_bug_pheromones"),
                        io.papermc.paper.potion.PotionMix.createPredicateChoice(stack -> "bug_pheromones".equals(id(stack))),
                        io.papermc.paper.potion.PotionMix.createPredicateChoice(stack -> stack.getType() == org.bukkit.Material.REDSTONE && id(stack) == null)));
        // Vanilla strength potion plus bear fur gives knockback resistance, which enhance() then
        // upgrades with redstone or glowstone dust.
        mix("knockback_resistance", org.bukkit.potion.PotionType.STRENGTH, "bear_fur");
        enhance("long_knockback_resistance", org.bukkit.Material.REDSTONE);
        enhance("strong_knockback_resistance", org.bukkit.Material.GLOWSTONE_DUST);
    }

    /**
     * Registers three cooking recipes that share one exact source choice and one result stack.
     */
    private void cook(String input, String output) {
        var source = exact(input);
        var result = make(output);
        // Keys are <output>, <output>_smoke and <output>_campfire, so cook("moose_ribs",
        // "cooked_moose_ribs") adds cooked_moose_ribs, cooked_moose_ribs_smoke and
        // cooked_moose_ribs_campfire. The furnace takes 200 ticks, the smoker 100 and the campfire
        // 600, each for 0.15 experience.
        for (var recipe : List.of(new org.bukkit.inventory.FurnaceRecipe(key(output), result, source, .15f, 200),
                new org.bukkit.inventory.SmokingRecipe(key(output + "_smoke"), result, source, .15f, 100),
                new org.bukkit.inventory.CampfireRecipe(key(output + "_campfire"), result, source, .15f, 600))) {
            // A failed registration throws before the key is recorded, as in the batches in
            // register().
            if (!Bukkit.addRecipe(recipe))
                throw new IllegalStateException("Не удалось добавить рецепт " + recipe.getKey());
            recipes.add(recipe.getKey());
        }
    }

    /**
     * Duration in ticks for the three knockback potions and 0 for anything else, including null,
     * so callers can use > 0 as a membership test.
     */
    static int knockbackTicks(String id) {
        if (id == null)
            return 0;
        return switch (id) {
            // At 20 ticks per second: 3 minutes is 3600 ticks, 8 minutes is 9600, and 90 seconds
            // is 1800.
            case "knockback_resistance" -> 20 * 60 * 3;
            case "long_knockback_resistance" -> 20 * 60 * 8;
            case "strong_knockback_resistance" -> 20 * 90;
            default -> 0;
        };
    }

    // Усиливается только наше зелье сопротивления отбрасыванию; добавка — обычный ванильный предмет.
    private void enhance(String result, org.bukkit.Material ingredient) {
        // The result id doubles as the mix key, which unregister() reuses through MIXES.
        org.bukkit.Bukkit.getServer().getPotionBrewer()
                .addPotionMix(new io.papermc.paper.potion.PotionMix(
                        key(result), make(result),
                        io.papermc.paper.potion.PotionMix
                                .createPredicateChoice(stack -> "knockback_resistance".equals(id(stack))),
                        io.papermc.paper.potion.PotionMix.createPredicateChoice(stack -> stack.getType() == ingredient
                                && id(stack) == null)));
    }

    // Основа — ванильное зелье нужного типа без дополнительных эффектов.
    private void mix(String result, org.bukkit.potion.PotionType base, String ingredient) {
        // The base must be a POTION with no id of ours, the given base type and no custom effects,
        // so our own POTION-carried brews can never serve as the base. For example,
        // mix("speed_iii", STRONG_SWIFTNESS, "gazelle_horn") accepts only a plain strong swiftness
        // potion plus a tagged gazelle horn.
        org.bukkit.Bukkit.getServer().getPotionBrewer()
                .addPotionMix(new io.papermc.paper.potion.PotionMix(key(result), make(result),
                        io.papermc.paper.potion.PotionMix.createPredicateChoice(stack -> stack.getType() == org.bukkit.Material.POTION
                                && id(stack) == null
                                && stack.getItemMeta() instanceof org.bukkit.inventory.meta.PotionMeta potion
                                && potion.getBasePotionType() == base && !potion.hasCustomEffects()),
                        io.papermc.paper.potion.PotionMix
                                .createPredicateChoice(stack -> ingredient.equals(id(stack)))));
    }

    /**
     * Removes every recorded recipe key and one potion mix for each id in MIXES, using the same
     * key(id) that registration used.
     */
    void unregister() {
        recipes.forEach(Bukkit::removeRecipe);
        MIXES.forEach(key -> Bukkit.getServer().getPotionBrewer().removePotionMix(key(key)));
    }

    /**
     * A dictionary with species-specific pages; null keeps the generic pages already on the
     * prototype.
     */
    org.bukkit.inventory.ItemStack dictionary(Species species) {
        var item = make("animal_dictionary");
        if (species != null)
            item.editMeta(org.bukkit.inventory.meta.BookMeta.class, book -> book.pages(FieldBook.pages(species)));
        return item;
    }

    /**
     * A dictionary whose pages are replaced by the given list, and it still carries the
     * animal_dictionary tag.
     */
    org.bukkit.inventory.ItemStack guide(List<net.kyori.adventure.text.Component> pages) {
        var item = make("animal_dictionary");
        item.editMeta(org.bukkit.inventory.meta.BookMeta.class, book -> book.pages(pages));
        return item;
    }
}
