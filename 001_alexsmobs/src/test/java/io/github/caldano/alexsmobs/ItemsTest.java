/*
 * Exercises the plug-in's items the way a player would, by firing Bukkit events and running
 * commands through StandIn: item creation, crafting, smelting and brewing, anvil repair, spawn
 * eggs and buckets, thrown and held weapons, sound items, worn gear, timed effects across rejoins,
 * and hooks on drops, fuel, targeting, advancements and bartering. Each test joins its own player
 * at its own x (0, 100, … 1200), so the pools, blocks and mobs one test builds lie far from the
 * others. Natural spawning is off for the shared server, so animal counts see only what the tests
 * summon. The static helpers at the end build these steps out of events and commands.
 */
package io.github.caldano.alexsmobs;

import static io.github.caldano.alexsmobs.LifecycleTest.id;
import static org.junit.jupiter.api.Assertions.*;

import com.destroystokyo.paper.event.player.PlayerAdvancementCriterionGrantEvent;
import io.papermc.paper.datacomponent.DataComponentTypes;
import java.util.*;
import net.kyori.adventure.text.TranslatableComponent;
import org.bukkit.*;
import org.bukkit.advancement.Advancement;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityTargetEvent.TargetReason;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;
import standin.server.inventory.StandInView;
import standin.server.inventory.Stations;

/** The plug-in's items and their uses, driven as a player would; each test in its own place. */
class ItemsTest {
    /**
     * Set once in start. Every test and helper reaches the world, recipes, output log and tick
     * clock through it.
     */
    static StandInServer server;

    @BeforeAll
    static void start() {
        server = StandIn.start(ItemsTest.class);
        // No natural spawning: the tests' own animals only (as /gamerule doMobSpawning false).
        server.world("world").setGameRule(GameRules.SPAWN_MOBS, false);
    }

    @Test
    void everyIdMakesItsItem() {
        StandInPlayer alex = player("Catalog", 0);
        // The bare give command answers with one line listing every id as "…: [a, b, c]". The text
        // between ": [" and the final bracket is split on ", ".
        String codes = StandIn.as(alex, "am give").getFirst();
        List<String> ids = Arrays.asList(codes.substring(codes.indexOf(": [") + 3, codes.length() - 1).split(", "));
        // Guards against an empty or cut-short listing letting the loop below pass with nothing
        // checked.
        assertTrue(ids.size() > 180, codes);
        for (String id : ids) {
            // Cleared before each give so the new item lands in slot 0.
            alex.getInventory().clear();
            StandIn.as(alex, "am give " + id);
            ItemStack stack = alex.getInventory().getItem(0);
            assertEquals(id, id(stack));
            TranslatableComponent name = (TranslatableComponent) stack.getItemMeta().itemName();
            assertEquals("item.alexsmobs." + id, name.key());
            // The fallback name must hold at least one Cyrillic letter, tested by the character
            // range А to я.
            assertTrue(name.fallback().chars().anyMatch(c -> c >= 'А' && c <= 'я'), id + " → " + name.fallback());
            // Setting the model it should have changes nothing.
            ItemStack modelled = stack.clone();
            modelled.editMeta(meta -> meta.setItemModel(Items.key(id)));
            if (stack.getType() != Material.POTION) assertEquals(stack, modelled, id);
        }
        ItemStack boots = give(alex, "roadrunner_boots");
        assertEquals(EquipmentSlot.FEET, boots.getData(DataComponentTypes.EQUIPPABLE).slot());
        // 234 is the durability that anvilRepairs later divides into quarter repairs.
        assertEquals(234, boots.getData(DataComponentTypes.MAX_DAMAGE));
        assertEquals(7, give(alex, "cooked_moose_ribs").getData(DataComponentTypes.FOOD).nutrition());
        assertTrue(give(alex, "ghostly_pickaxe").getData(DataComponentTypes.TOOL).rules().stream()
                .anyMatch(rule -> Float.valueOf(20f).equals(rule.speed())));
        ItemStack board = give(alex, "straddleboard");
        // Unlike the boots, the board is not wearable, and it stacks only to one.
        assertNull(board.getData(DataComponentTypes.EQUIPPABLE));
        assertEquals(1, board.getMaxStackSize());
    }

    @Test
    void everyRecipeCraftsInTheGrid() {
        StandInPlayer alex = player("Crafter", 100);
        int crafted = 0;
        // The method reference serves as an Iterable, so the for-each can walk every registered
        // recipe.
        for (Recipe recipe : (Iterable<Recipe>) Bukkit::recipeIterator) {
            // Only recipes in the alexsmobs namespace are checked and counted.
            if (!(recipe instanceof Keyed keyed) || !keyed.getKey().getNamespace().equals("alexsmobs")) continue;
            crafted++;
            // Cooking recipes are smelted with their first accepted input and their own recipe
            // class, which tells furnace, smoker and the rest apart. All other recipes are laid
            // into a crafting grid by grid().
            ItemStack result = recipe instanceof CookingRecipe cooking
                    ? server.recipes().smelt(sample(cooking.getInputChoice()), cooking.getClass())
                    : server.recipes().craft(alex, grid(recipe));
            // Similar and equal in amount: the result must match in meta and in count, not only in
            // type.
            assertTrue(result != null && recipe.getResult().isSimilar(result)
                    && recipe.getResult().getAmount() == result.getAmount(), keyed.getKey() + " gave " + result);
        }
        // The count the recipe list command reports must equal the number of plug-in recipes
        // crafted here.
        assertTrue(StandIn.as(alex, "am recipe list").getFirst().matches("\\[CONSOLE] Рецептов .*: " + crafted));
        // A vanilla recipe on an echo shard gives nothing for a plug-in item made on a shard.
        var foreign = new ShapelessRecipe(NamespacedKey.minecraft("test_echo"), ItemStack.of(Material.NETHER_STAR));
        Bukkit.addRecipe(foreign.addIngredient(Material.ECHO_SHARD));
        ItemStack[] matrix = new ItemStack[9];
        matrix[4] = ItemStack.of(Material.ECHO_SHARD);
        // The vanilla recipe works on a real shard, so the null two lines down comes from the
        // plug-in item and not from a broken recipe.
        assertEquals(Material.NETHER_STAR, server.recipes().craft(alex, matrix).getType());
        matrix[4] = give(alex, "roadrunner_feather");
        assertNull(server.recipes().craft(alex, matrix));
        // A single bison fur makes no fur block.
        matrix[4] = give(alex, "bison_fur");
        assertNull(server.recipes().craft(alex, matrix));
        // A dyed straddleboard stays a straddleboard.
        matrix[4] = give(alex, "straddleboard");
        matrix[5] = ItemStack.of(Material.GREEN_DYE);
        // Board in slot 4, dye in slot 5. The result keeps the plug-in id and gains a dye colour.
        ItemStack dyed = server.recipes().craft(alex, matrix);
        assertEquals("straddleboard", id(dyed));
        assertNotNull(dyed.getData(DataComponentTypes.DYED_COLOR));
    }

    @Test
    void brewingMixesAndDrinking() {
        StandInPlayer alex = player("Brewer", 200);
        // Each later brew feeds an earlier result back in as the bottle. The chain covers plug-in
        // ingredients on vanilla bases and vanilla modifiers (redstone, glowstone) on plug-in
        // potions.
        assertEquals("speed_iii", id(brew(give(alex, "gazelle_horn"), potion(PotionType.STRONG_SWIFTNESS))));
        ItemStack poison = brew(give(alex, "rattlesnake_rattle"), potion(PotionType.POISON));
        assertEquals("poison_resistance", id(brew(give(alex, "centipede_leg"), poison)));
        ItemStack pheromones = brew(give(alex, "cockroach_wing"), potion(PotionType.AWKWARD));
        assertEquals("long_bug_pheromones", id(brew(ItemStack.of(Material.REDSTONE), pheromones)));
        ItemStack knockback = brew(give(alex, "bear_fur"), potion(PotionType.STRENGTH));
        assertEquals("strong_knockback_resistance", id(brew(ItemStack.of(Material.GLOWSTONE_DUST), knockback)));
        // The ingredient must be the plug-in's item, the base the right vanilla potion.
        assertNull(brew(ItemStack.of(Material.ECHO_SHARD), potion(PotionType.AWKWARD)));
        // The right ingredient on a water bottle is refused, so the base potion counts too.
        assertNull(brew(give(alex, "cockroach_wing"), potion(PotionType.WATER)));
        // mark is the output log length before the drink, so since(mark) sees only the lines the
        // drink caused.
        int mark = server.output().size();
        new PlayerItemConsumeEvent(alex, pheromones).callEvent();
        assertTrue(StandIn.since(mark).contains("[Brewer] [action bar] Жучиные феромоны · 3:00"));
        new PlayerItemConsumeEvent(alex, knockback).callEvent();
        // The plain potion gives 0.5; effectsTickExpireCureAndPersist shows the strong one giving
        // 1.0.
        assertEquals(0.5, alex.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue(), 1e-9);
        // Poison resistance cures poison and keeps new poison off.
        alex.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 0));
        new PlayerItemConsumeEvent(alex, give(alex, "poison_resistance")).callEvent();
        assertFalse(alex.hasPotionEffect(PotionEffectType.POISON));
        // Poison added after the cure does not take while the resistance lasts.
        alex.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 200, 0));
        assertFalse(alex.hasPotionEffect(PotionEffectType.POISON));
    }

    @Test
    void mimicreamCopiesATool() {
        StandInPlayer alex = player("Copier", 300);
        ItemStack pick = ItemStack.of(Material.IRON_PICKAXE);
        pick.addUnsafeEnchantment(Enchantment.MENDING, 1);
        ItemStack[] matrix = new ItemStack[9];
        // Eight mimicream stacks of two surround the tool in the centre slot 4.
        for (int i = 0; i < 9; i++) matrix[i] = i == 4 ? pick : give(alex, "mimicream").asQuantity(2);
        ItemStack copy = server.recipes().craft(alex, matrix);
        assertEquals(Material.IRON_PICKAXE, copy.getType());
        // The copy loses the enchantment and comes out with damage equal to its max damage, so it
        // has no durability left.
        assertFalse(copy.containsEnchantment(Enchantment.MENDING));
        assertEquals(copy.getData(DataComponentTypes.MAX_DAMAGE), copy.getData(DataComponentTypes.DAMAGE));
        // Taking the copy uses one mimicream from each slot and leaves the tool.
        var grid = new Stations.Crafting(9, null);
        grid.setMatrix(matrix);
        grid.setResult(copy);
        var view = new StandInView(grid, alex);
        // callEvent returns false because the vanilla pickup is cancelled. The copy still ends on
        // the cursor, and the stacks of two in the matrix drop to 2 − 1 = 1.
        assertFalse(new InventoryClickEvent(view, alex, 0, copy, InventoryAction.PICKUP_ALL).callEvent());
        assertEquals(copy, view.getCursor());
        assertEquals(1, grid.getMatrix()[0].getAmount());
        // The tool in the centre is left as it was.
        assertEquals(pick, grid.getMatrix()[4]);
        matrix[4] = give(alex, "blood_sprayer");
        // A plug-in item in the centre is not copied.
        assertNull(server.recipes().craft(alex, matrix));
    }

    @Test
    void anvilRepairs() {
        StandInPlayer alex = player("Smith", 400);
        // A feather mends a quarter of the boots' 234: two feathers on 150 damage.
        ItemStack boots = damaged(give(alex, "roadrunner_boots"), 150);
        PrepareAnvilEvent event = anvil(alex, boots, give(alex, "roadrunner_feather").asQuantity(2));
        // 234 / 4 is 58.5, taken as 58, so two feathers mend 116: 150 − 116 = 34 damage left.
        assertEquals(150 - 2 * 58, damage(event.getResult()));
        // The anvil charges both feathers.
        assertEquals(2, ((StandInView) event.getView()).getRepairItemCountCost());
        // Iron is no repair material for the boots. anvil() passes a clone as the result, so the
        // same boots can be used again here.
        assertNull(anvil(alex, boots, ItemStack.of(Material.IRON_INGOT)).getResult());
        ItemStack whip = damaged(give(alex, "tendon_whip"), 400);
        // One elastic tendon mends 112 of the whip's 400 damage.
        assertEquals(400 - 112, damage(anvil(alex, whip, give(alex, "elastic_tendon")).getResult()));
        assertNull(anvil(alex, whip, ItemStack.of(Material.STRING)).getResult());
        // Brown wool mends all 20 damage on the kimono.
        assertEquals(0, damage(anvil(alex, damaged(give(alex, "unsettling_kimono"), 20), ItemStack.of(Material.BROWN_WOOL)).getResult()));
        // A plug-in tool gives no repair for a vanilla one.
        assertNull(anvil(alex, ItemStack.of(Material.IRON_PICKAXE), give(alex, "ghostly_pickaxe")).getResult());
    }

    @Test
    void spawnEggs() {
        StandInPlayer alex = player("Hatcher", 500);
        hold(alex, give(alex, "spawn_egg_gazelle").asQuantity(3));
        // A click on the top of the block at y 62 places the gazelle in the cell above, at y 63.
        click(alex, block(500, 62, 0), BlockFace.UP);
        LivingEntity adult = animals(block(500, 63, 0).getLocation(), 1, Species.GAZELLE).getFirst();
        // On an adult of its species the egg makes a baby.
        use(alex, adult);
        List<LivingEntity> gazelles = animals(adult.getLocation(), 1, Species.GAZELLE);
        assertEquals(2, gazelles.size());
        assertTrue(gazelles.stream().anyMatch(gazelle -> !((Ageable) gazelle).isAdult()));
        // Three eggs, one for the placement and one for the baby, leave one in hand.
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        // A sea fish egg does nothing on grass but fills the water looked at.
        pool(502, -1, 3, 3, Material.WATER);
        hold(alex, give(alex, "spawn_egg_devils_hole_pupfish"));
        // (500, 62, 2) lies outside the pool, so the fish egg spawns nothing there.
        click(alex, block(500, 62, 2), BlockFace.UP);
        assertTrue(animals(block(500, 63, 2).getLocation(), 2, Species.DEVILS_HOLE_PUPFISH).isEmpty());
        // Yaw −90 faces +x and pitch 45 looks down toward the pool that starts at x 502.
        alex.teleport(new Location(alex.getWorld(), 500.5, 63, 0.5, -90, 45));
        air(alex);
        // One pupfish within 3 of (503, 61, 0), inside the pool, and the last egg is used up.
        assertEquals(1, animals(block(503, 61, 0).getLocation(), 3, Species.DEVILS_HOLE_PUPFISH).size());
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
    }

    @Test
    void bucketsCaptureAndRelease() {
        StandInPlayer alex = player("Fisher", 600);
        // Water fills x 602 to 605, z −1 to 2; lava fills the same x at z 4 to 7. Both run from y
        // 62 down to 60.
        pool(602, -1, 4, 3, Material.WATER);
        pool(602, 4, 4, 3, Material.LAVA);
        // The cod is summoned above ground and let out on (600, 62, 2), a solid block outside the
        // pool, so bucket() looks for it one block up.
        bucket(alex, Species.COSMIC_COD, block(600, 64, 0), Material.BUCKET, block(600, 62, 2));
        // Water species start in the pool at y 61. They are let out by a click on y 59, just under
        // the pool's floor at y 60, so they come out in the water cell above.
        bucket(alex, Species.TERRAPIN, block(603, 61, 0), Material.WATER_BUCKET, block(603, 59, 0));
        bucket(alex, Species.PLATYPUS, block(604, 61, 1), Material.WATER_BUCKET, block(604, 59, 1));
        // (605, 62, 1) is itself a water cell, so bucket() looks for the triops right there.
        bucket(alex, Species.TRIOPS, block(605, 61, 0), Material.WATER_BUCKET, block(605, 62, 1));
        bucket(alex, Species.MUDSKIPPER, block(603, 61, 2), Material.WATER_BUCKET, block(603, 59, 2));
        // The stradpole uses the lava pool and an empty lava bucket.
        bucket(alex, Species.STRADPOLE, block(604, 61, 5), Material.LAVA_BUCKET, block(604, 62, 6));
    }

    /** Takes the animal with the vanilla bucket, then lets it out with a click on the block's top. */
    private static void bucket(StandInPlayer player, Species species, Block home, Material empty, Block clicked) {
        LivingEntity animal = summon(player, home, species);
        // Stands two and a half blocks west of the animal, at y 63, before using the bucket on it.
        player.teleport(new Location(player.getWorld(), home.getX() - 2.5, 63, home.getZ() + 0.5));
        hold(player, ItemStack.of(empty));
        use(player, animal);
        assertEquals(species.id + "_bucket", id(player.getInventory().getItemInMainHand()));
        // isValid false: the animal is gone from the world once it is bucketed.
        assertFalse(animal.isValid());
        server.tick(10);
        click(player, clicked, BlockFace.UP);
        assertEquals(Material.BUCKET, player.getInventory().getItemInMainHand().getType(), species.id);
        // A liquid cell is released into directly. On a solid block the animal comes out in the
        // cell above the clicked face.
        Block out = clicked.isLiquid() ? clicked : clicked.getRelative(BlockFace.UP);
        assertEquals(1, animals(out.getLocation(), 1.5, species).size(), species.id);
        server.tick(10);
    }

    @Test
    void thrownItemsHatchAndHit() {
        StandInPlayer alex = player("Thrower", 800);
        // Facing +x and looking 60° down, so throws land a few blocks ahead, inside the 6-block
        // search radius.
        alex.teleport(new Location(alex.getWorld(), 800.5, 63, 0.5, -90, 60));
        // A thrown ootheca is spent and, sooner or later, hatches cockroaches; one emu egg in eight a chick.
        boolean hatched = false;
        // Up to 30 throws, since hatching is random. Each throw must leave the hand empty.
        for (int i = 0; i < 30 && !hatched; i++) {
            hold(alex, give(alex, "cockroach_ootheca"));
            air(alex);
            assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
            server.tick(15);
            hatched = !animals(alex.getLocation(), 6, Species.COCKROACH).isEmpty();
        }
        assertTrue(hatched);
        hatched = false;
        // 150 tries at one in eight: missing every time has odds of (7/8)^150, about 2 in a
        // billion. Only a baby emu counts, so an adult nearby cannot end the loop.
        for (int i = 0; i < 150 && !hatched; i++) {
            hold(alex, give(alex, "emu_egg"));
            air(alex);
            server.tick(10);
            hatched = animals(alex.getLocation(), 6, Species.EMU).stream().anyMatch(emu -> !((Ageable) emu).isAdult());
        }
        assertTrue(hatched);
        // Held down, the blaster shoots 7-damage hemolymph, the sprayer 4-damage spit.
        assertEquals(7, shotDamage(alex, "hemolymph_blaster", 810), 1e-9);
        assertEquals(4, shotDamage(alex, "blood_sprayer", 820), 1e-9);
        // Emptied, the sprayer asks for a blood sac and reloads from one.
        hold(alex, damaged(alex.getInventory().getItemInMainHand(), 99));
        alex.startUsingItem(EquipmentSlot.HAND);
        int mark = server.output().size();
        server.tick();
        // One tick of held use is enough for the missing-sac message.
        assertTrue(StandIn.since(mark).contains("[Thrower] [action bar] Нужен кровяной мешок"));
        server.tick(21);
        alex.getInventory().addItem(give(alex, "blood_sac"));
        alex.startUsingItem(EquipmentSlot.HAND);
        server.tick();
        // Reloading from the sac brings damage back to 0 and takes the sac out of the inventory.
        assertEquals(0, damage(alex.getInventory().getItemInMainHand()));
        assertEquals(0, count(alex, "blood_sac"));
    }

    /** What a cow three blocks ahead loses to the first shot of the weapon held down. */
    private static double shotDamage(StandInPlayer player, String weapon, int x) {
        // Pitch 20 looks slightly down at the cow three blocks east.
        player.teleport(new Location(player.getWorld(), x + 0.5, 63, 0.5, -90, 20));
        // With its AI off the cow stays in the line of fire. Its health of 10 is the baseline the
        // loop and the return compare against.
        Cow cow = player.getWorld().spawn(new Location(player.getWorld(), x + 3.5, 63, 0.5), Cow.class, c -> c.setAI(false));
        hold(player, give(player, weapon));
        player.startUsingItem(EquipmentSlot.HAND);
        // Ticks at most 20 times, until the first hit changes health. Use stops right after, so
        // later shots are never counted.
        for (int i = 0; i < 20 && cow.getHealth() == 10; i++) server.tick();
        player.clearActiveItem();
        // Each shot wears the weapon, so some damage must show.
        assertTrue(damage(player.getInventory().getItemInMainHand()) > 0);
        // A return of 7 means the cow is left at 3 of its 10 health.
        return 10 - cow.getHealth();
    }

    @Test
    void soundItemsStinkBottleAndDictionary() {
        StandInPlayer alex = player("Reader", 900);
        // Maraca and bear dust sound once per 3-tick cooldown.
        for (String id : List.of("maraca", "bear_dust")) {
            hold(alex, give(alex, id));
            // Counts the sound lines already logged for this id before the clicks.
            int before = sounds(id);
            // Two clicks in the same tick make one sound. After four ticks, past the 3-tick
            // cooldown, the third click sounds again: before + 2.
            air(alex);
            air(alex);
            server.tick(4);
            air(alex);
            assertEquals(before + 2, sounds(id));
        }
        // A stink bottle sprays a face; after the cooldown an empty bottle takes it back.
        Location cell = block(902, 63, 0).getLocation().add(0.5, 0.5, 0.5);
        hold(alex, give(alex, "stink_bottle"));
        click(alex, block(902, 62, 0), BlockFace.UP);
        assertEquals(Material.GLASS_BOTTLE, alex.getInventory().getItemInMainHand().getType());
        // Exactly one spray-view entity near that centre after the first spray.
        assertEquals(1, tagged(cell, "alexsmobs.spray_view"));
        // A second click at once leaves the bottle empty.
        click(alex, block(902, 62, 0), BlockFace.UP);
        assertEquals(Material.GLASS_BOTTLE, alex.getInventory().getItemInMainHand().getType());
        // After 9 more ticks, the next click with the empty bottle gives back a stink bottle and
        // leaves no skunk-spray entity at the cell.
        server.tick(9);
        click(alex, block(902, 62, 0), BlockFace.UP);
        assertEquals("stink_bottle", id(alex.getInventory().getItemInMainHand()));
        assertEquals(0, tagged(cell, "alexsmobs.skunk_spray"));
        // The dictionary opens next tick: the index in the air, the card of the animal looked at or clicked.
        hold(alex, give(alex, "animal_dictionary"));
        String index = book(alex, () -> air(alex));
        assertTrue(index.contains("[Reader] [book] page 1:"), index);
        LivingEntity gazelle = summon(alex, block(904, 63, 0), Species.GAZELLE);
        gazelle.setAI(false);
        // Facing east from x 901.5 with a slight downward look, the player looks at the gazelle at
        // x 904.
        alex.teleport(new Location(alex.getWorld(), 901.5, 63, 0.5, -90, 10));
        String card = book(alex, () -> air(alex));
        assertTrue(card.contains("Газель") && !card.equals(index), card);
        // Moved to z 3.5 at the default yaw, the player no longer looks at the gazelle, so this
        // card must come from clicking the entity.
        alex.teleport(new Location(alex.getWorld(), 901.5, 63, 3.5));
        assertEquals(card, book(alex, () -> use(alex, gazelle)));
    }

    /**
     * Runs the click, ticks once so a book opened on the next tick is included, and returns every
     * output line since then as one string.
     */
    private static String book(Player player, Runnable click) {
        int mark = server.output().size();
        click.run();
        server.tick();
        return StandIn.since(mark);
    }

    @Test
    void armourAndGear() {
        StandInPlayer alex = player("Gear", 1000);
        var speed = alex.getAttribute(Attribute.MOVEMENT_SPEED);
        var inventory = alex.getInventory();
        // Roadrunner boots run fast on sand only.
        inventory.setItem(EquipmentSlot.FEET, give(alex, "roadrunner_boots"));
        block(1000, 62, 0).setType(Material.SAND);
        // The player stands on (1000, 62, 0). Turning it to sand and back adds and then removes
        // the modifier, each within four ticks.
        server.tick(4);
        assertNotNull(speed.getModifier(Items.key("sand_speed")));
        block(1000, 62, 0).setType(Material.GRASS_BLOCK);
        server.tick(4);
        assertNull(speed.getModifier(Items.key("sand_speed")));
        // Centipede leggings grip a wall walked into (no gravity, rising); stopping lets go.
        inventory.setItem(EquipmentSlot.LEGS, give(alex, "centipede_leggings"));
        block(1001, 63, 0).setType(Material.STONE);
        // Placed 0.31 from the stone at x 1001 and facing it, with only the first input flag set
        // for the next tick.
        alex.teleport(new Location(alex.getWorld(), 1000.69, 63, 0.5, -90, 0));
        alex.setCurrentInput(new StandInPlayer.Keys(true, false, false, false, false, false));
        server.tick();
        // A grip means gravity is off and upward velocity is positive.
        assertTrue(!alex.hasGravity() && alex.getVelocity().getY() > 0);
        alex.setCurrentInput(new StandInPlayer.Keys(false, false, false, false, false, false));
        server.tick();
        assertTrue(alex.hasGravity());
        // The rocky chestplate rolls faster while sprinting.
        inventory.setItem(EquipmentSlot.CHEST, give(alex, "rocky_chestplate"));
        alex.setSprinting(true);
        server.tick();
        assertNotNull(speed.getModifier(Items.key("rocky_sprint")));
        alex.setSprinting(false);
        server.tick();
        assertNull(speed.getModifier(Items.key("rocky_sprint")));
        // The kimono keeps zombies from picking the wearer, not from striking back.
        inventory.setItem(EquipmentSlot.CHEST, give(alex, "unsettling_kimono"));
        Zombie zombie = alex.getWorld().spawn(new Location(alex.getWorld(), 1003.5, 63, 3.5), Zombie.class, z -> z.setAI(false));
        // false means the event was cancelled: no picking the wearer as closest player.
        assertFalse(new EntityTargetLivingEntityEvent(zombie, alex, TargetReason.CLOSEST_PLAYER).callEvent());
        assertTrue(new EntityTargetLivingEntityEvent(zombie, alex, TargetReason.TARGET_ATTACKED_ENTITY).callEvent());
        zombie.remove();
        // The tendon whip lashes the mob looked at for 5, wears by one and cools down.
        alex.teleport(new Location(alex.getWorld(), 1000.5, 63, 6.5, -90, 0));
        Cow cow = alex.getWorld().spawn(new Location(alex.getWorld(), 1004.5, 63, 6.5), Cow.class, c -> c.setAI(false));
        hold(alex, give(alex, "tendon_whip"));
        air(alex);
        assertEquals(5, cow.getHealth(), 1e-9);
        assertEquals(1, damage(inventory.getItemInMainHand()));
        server.tick(12);
        air(alex);
        // Twelve ticks later the second lash still does nothing, so the cooldown lasts longer than
        // 12 ticks.
        assertEquals(5, cow.getHealth(), 1e-9);
        // The ghostly pickaxe keeps mined drops that no longer fit and hands them back once there is room.
        inventory.clear();
        hold(alex, give(alex, "ghostly_pickaxe"));
        // Slot 0 holds the pickaxe and slots 1 to 35 hold full dirt stacks, so a stone drop has no
        // room.
        for (int slot = 1; slot < 36; slot++) inventory.setItem(slot, ItemStack.of(Material.DIRT, 64));
        Block stone = block(1000, 62, 9);
        stone.setType(Material.STONE);
        // The state is taken while the block is stone, and then the block is cleared as a break
        // would, so the event describes a mined stone.
        var state = stone.getState();
        stone.setType(Material.AIR);
        Item drop = alex.getWorld().createEntity(stone.getLocation(), Item.class);
        drop.setItemStack(ItemStack.of(Material.STONE));
        var drops = new ArrayList<>(List.of(drop));
        new BlockDropItemEvent(stone, state, alex, drops).callEvent();
        // The drop is taken out of the event's list, so nothing is dropped.
        assertTrue(drops.isEmpty());
        // Freeing slot 7 makes room. Within six ticks the kept stone is put there.
        inventory.setItem(7, null);
        server.tick(6);
        assertEquals(Material.STONE, inventory.getItem(7).getType());
        // Shark-tooth arrows hit sea creatures 7 harder.
        inventory.clear();
        // Separate dolphins at z 12 and z 15. A plain arrow gives the baseline, and the
        // shark-tooth arrow must do exactly 7 more.
        assertEquals(7, arrowDamage(alex, "shark_tooth_arrow", 12) - arrowDamage(alex, null, 15), 1e-9);
        // The echolocator answers from a dark cave below and wears by one.
        for (int x = 990; x <= 1010; x++)
            for (int z = 10; z <= 30; z++)
                for (int y = 45; y <= 55; y++) block(x, y, z).setType(Material.AIR);
        alex.teleport(new Location(alex.getWorld(), 1000.5, 63, 20.5));
        hold(alex, give(alex, "echolocator"));
        String answer = "";
        // Each try waits 31 ticks and records only that click's output. The loop stops at the
        // first answer, after at most five tries.
        for (int i = 0; i < 5 && !answer.contains("Отклик"); i++) {
            server.tick(31);
            int mark = server.output().size();
            air(alex);
            answer = StandIn.since(mark);
        }
        assertTrue(answer.contains("[Gear] [action bar] Отклик · ") && answer.contains(" м · Y "), answer);
        assertTrue(damage(inventory.getItemInMainHand()) > 0);
        // A potoo perches on the falconry glove and flies off with a right-click.
        LivingEntity potoo = summon(alex, block(1000, 63, 40), Species.POTOO);
        alex.teleport(new Location(alex.getWorld(), 1001.5, 63, 40.5));
        hold(alex, give(alex, "falconry_glove"));
        use(alex, potoo);
        // The potoo rides the player as its only passenger.
        assertEquals(List.of(potoo), alex.getPassengers());
        server.tick(10);
        // After 10 ticks, a click into the air sends it off.
        air(alex);
        assertTrue(alex.getPassengers().isEmpty());
    }

    /** What a sturdy dolphin loses to an arrow shot from a bow with the given arrow item. */
    private static double arrowDamage(StandInPlayer player, String arrowId, int z) {
        var world = player.getWorld();
        // Pitch 22 looks down at the dolphin three blocks east.
        player.teleport(new Location(world, 1000.5, 63, z + 0.5, -90, 22));
        Dolphin dolphin = world.spawn(new Location(world, 1003.5, 63, z + 0.5), Dolphin.class, d -> {
            d.setAI(false);
            // Health raised to 40 so no arrow kills it and the full loss can be measured.
            d.getAttribute(Attribute.MAX_HEALTH).setBaseValue(40);
            d.setHealth(40);
        });
        // The arrow is launched from the player. The bow event then tells the listeners which
        // arrow item was used.
        Arrow arrow = player.launchProjectile(Arrow.class, null);
        // With a null arrowId a plain arrow is reported, which gives the baseline.
        new EntityShootBowEvent(player, ItemStack.of(Material.BOW), arrowId == null ? ItemStack.of(Material.ARROW)
                : give(player, arrowId), arrow, EquipmentSlot.HAND, 1f, true).callEvent();
        // Waits at most ten ticks for the first hit.
        for (int i = 0; i < 10 && dolphin.getHealth() == 40; i++) server.tick();
        return 40 - dolphin.getHealth();
    }

    @Test
    void effectsTickExpireCureAndPersist() {
        StandInPlayer alex = player("Patient", 1100);
        var knockback = alex.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        // A field effect is shown, survives a rejoin (time offline does not count) and runs out.
        int mark = server.output().size();
        new PlayerItemConsumeEvent(alex, give(alex, "strong_knockback_resistance")).callEvent();
        assertTrue(StandIn.since(mark).contains("[Patient] [action bar] Сопротивление отбрасыванию II · 1:30"));
        // 1:30 is 1800 ticks, and the strong potion gives full resistance, 1.0.
        assertEquals(1.0, knockback.getValue(), 1e-9);
        // 100 ticks online, then quit (the modifier drops to 0) and 300 ticks offline. Then 1680
        // online: 100 + 1680 = 1780 of 1800, still active. 40 more make 1820 and it ends. If
        // offline time counted, 2080 ticks would already have passed.
        server.tick(100);
        server.quit(alex);
        assertEquals(0, knockback.getValue(), 1e-9);
        server.tick(300);
        alex = server.join("Patient");
        server.tick(1680);
        assertEquals(1.0, knockback.getValue(), 1e-9);
        server.tick(40);
        assertEquals(0, knockback.getValue(), 1e-9);
        // Ender flu counts down, survives a rejoin and yields to chorus fruit one time in three.
        String flu = "am effect ender_flu query", ill = "[CONSOLE] Эффект: Эндер-грипп: тиков=11980, уровень=1";
        StandIn.as(alex, "am effect ender_flu");
        server.tick(20);
        assertEquals(ill, StandIn.as(alex, flu).getFirst());
        server.quit(alex);
        alex = server.join("Patient");
        assertEquals(ill, StandIn.as(alex, flu).getFirst());
        // Up to 60 chorus fruits at one in three: failing every time has odds of (2/3)^60, about 3
        // in 100 billion.
        for (int i = 0; i < 60 && !StandIn.as(alex, flu).getFirst().endsWith("нет"); i++)
            new PlayerItemConsumeEvent(alex, ItemStack.of(Material.CHORUS_FRUIT)).callEvent();
        assertEquals("[CONSOLE] Эффект: Эндер-грипп: нет", StandIn.as(alex, flu).getFirst());
        // Left alone, it ends after ten minutes with 10 damage and a phage let out.
        StandIn.as(alex, "am effect ender_flu");
        // 11990 + 10 = 12000 ticks, the full ten minutes. Mob spawning is on only for the last ten
        // ticks, the span in which the flu ends.
        server.tick(11_990);
        alex.getWorld().setGameRule(GameRules.SPAWN_MOBS, true);
        server.tick(10);
        alex.getWorld().setGameRule(GameRules.SPAWN_MOBS, false);
        // The flu's 10 damage leaves 10 health.
        assertEquals(10, alex.getHealth(), 1e-9);
        assertEquals(1, animals(alex.getLocation(), 3, Species.ENDERIOPHAGE).size());
        // Bleeding is marked for 61 ticks.
        String bleed = "am effect exsanguination query";
        StandIn.as(alex, "am effect exsanguination");
        assertEquals("[CONSOLE] Эффект: Кровотечение: осталось тиков=61", StandIn.as(alex, bleed).getFirst());
        server.tick(61);
        assertEquals("[CONSOLE] Эффект: Кровотечение: нет", StandIn.as(alex, bleed).getFirst());
        // A Skyward effect slows while it lasts, is listed, survives a rejoin and ends on time.
        var speed = alex.getAttribute(Attribute.MOVEMENT_SPEED);
        // Fear for 2 shows 0:02, that is 40 ticks.
        assertTrue(StandIn.as(alex, "am effect fear 2").contains("[Patient] [action bar] Оцепенение · 0:02"));
        assertNotNull(speed.getModifier(Items.key("skyward_slow_fear")));
        server.tick(10);
        // After 10 of 40 ticks about 30 remain. Any of 29 to 31 is accepted, allowing a tick
        // either way.
        assertTrue(StandIn.as(alex, "am effect list").getFirst().matches(".*fear=(29|30|31)"));
        server.quit(alex);
        alex = server.join("Patient");
        // 10 + 25 = 35 of 40 ticks spent, counting only online time, so the slow still holds. Ten
        // more pass 40 and it ends.
        server.tick(25);
        assertNotNull(speed.getModifier(Items.key("skyward_slow_fear")));
        server.tick(10);
        assertNull(speed.getModifier(Items.key("skyward_slow_fear")));
        // Milk clears the field effects, the flu and bleeding at once.
        new PlayerItemConsumeEvent(alex, give(alex, "knockback_resistance")).callEvent();
        StandIn.as(alex, "am effect ender_flu");
        StandIn.as(alex, "am effect exsanguination");
        // One milk bucket clears all three at once.
        new PlayerItemConsumeEvent(alex, ItemStack.of(Material.MILK_BUCKET)).callEvent();
        assertEquals(0, knockback.getValue(), 1e-9);
        assertEquals("[CONSOLE] Эффект: Эндер-грипп: нет", StandIn.as(alex, flu).getFirst());
        assertEquals("[CONSOLE] Эффект: Кровотечение: нет", StandIn.as(alex, bleed).getFirst());
    }

    @Test
    void leavesFuelPheromonesAndGuards() {
        StandInPlayer alex = player("Forager", 1200);
        // Jungle leaves drop a banana one time in 200, acacia leaves a blossom one time in 130; shears take nothing.
        assertEquals(1, leafDrops(alex, Material.JUNGLE_LEAVES, 6000, "banana"));
        assertEquals(1, leafDrops(alex, Material.ACACIA_LEAVES, 4000, "acacia_blossom"));
        hold(alex, ItemStack.of(Material.SHEARS));
        // With shears held, 1500 breaks give no banana.
        assertEquals(0, leafDrops(alex, Material.JUNGLE_LEAVES, 1500, "banana"));
        Block spot = block(1200, 63, 0);
        // false: placing the blossom as a block is refused.
        assertFalse(new BlockPlaceEvent(spot, spot.getState(), block(1200, 62, 0), give(alex, "acacia_blossom"), alex,
                true, EquipmentSlot.HAND).callEvent());
        // Ambergris burns for 64 smelts.
        var burn = new FurnaceBurnEvent(block(1201, 63, 0), give(alex, "ambergris"), 1600);
        burn.callEvent();
        assertEquals(12_800, burn.getBurnTime());
        // Pheromones keep spiders from picking the player, not from striking back.
        Spider spider = alex.getWorld().spawn(new Location(alex.getWorld(), 1203.5, 63, 0.5), Spider.class, s -> s.setAI(false));
        // Before the pheromones the spider may pick the player. After, closest-player targeting is
        // refused while striking back still passes.
        assertTrue(new EntityTargetLivingEntityEvent(spider, alex, TargetReason.CLOSEST_PLAYER).callEvent());
        new PlayerItemConsumeEvent(alex, give(alex, "bug_pheromones")).callEvent();
        assertFalse(new EntityTargetLivingEntityEvent(spider, alex, TargetReason.CLOSEST_PLAYER).callEvent());
        assertTrue(new EntityTargetLivingEntityEvent(spider, alex, TargetReason.TARGET_ATTACKED_ENTITY).callEvent());
        // Plug-in gear on iron armour does not count for the armour advancement; real iron armour does.
        Advancement armour = () -> NamespacedKey.minecraft("story/obtain_armor");
        alex.getInventory().clear();
        alex.getInventory().addItem(give(alex, "froststalker_helmet"));
        // false: the criterion is refused while only plug-in gear is held. With a real iron helmet
        // it passes.
        assertFalse(new PlayerAdvancementCriterionGrantEvent(alex, armour, "iron_helmet").callEvent());
        alex.getInventory().addItem(ItemStack.of(Material.IRON_HELMET));
        assertTrue(new PlayerAdvancementCriterionGrantEvent(alex, armour, "iron_helmet").callEvent());
        // One piglin barter in forty adds pigshoes (the stand-in has no piglin; a zombie trades).
        Zombie piglin = alex.getWorld().spawn(new Location(alex.getWorld(), 1205.5, 63, 0.5), Zombie.class, z -> z.setAI(false));
        boolean shod = false;
        // Up to 1000 barters at one in forty: missing every time has odds of (39/40)^1000, about 1
        // in 10^11.
        for (int i = 0; i < 1000 && !shod; i++) {
            // A fresh mutable list each round, so a pigshoes item can be added to the outcome.
            List<ItemStack> outcome = new ArrayList<>(List.of(ItemStack.of(Material.GRAVEL)));
            new PiglinBarterEvent(piglin, outcome).callEvent();
            shod = outcome.stream().anyMatch(stack -> "pigshoes".equals(id(stack)));
        }
        assertTrue(shod);
    }

    /** Breaks the leaves up to the given times, stopping at the first drop of the id; the count of those. */
    private static int leafDrops(Player player, Material leaves, int tries, String id) {
        // Every round uses the same block at (1200, 70, 0).
        Block block = block(1200, 70, 0);
        int found = 0;
        // found == 0 ends the loop after the first round with a match. The count is that round's
        // matches, so two at once would fail a test expecting 1.
        for (int i = 0; i < tries && found == 0; i++) {
            // Leaves are set, their state is taken and the block is cleared before the drop event,
            // as a break would. The event gets an empty list, so only item entities show what
            // dropped.
            block.setType(leaves);
            var state = block.getState();
            block.setType(Material.AIR);
            new BlockDropItemEvent(block, state, player, new ArrayList<>()).callEvent();
            // Item entities within 2 are checked and then removed each round, so one round's drops
            // never count in the next.
            for (Entity item : block.getWorld().getNearbyEntities(block.getLocation(), 2, 2, 2, e -> e instanceof Item)) {
                if (id.equals(id(((Item) item).getItemStack()))) found++;
                item.remove();
            }
        }
        return found;
    }

    // ---- helpers (BlocksTest uses them too) ---------------------------------------------------------

    static StandInPlayer player(String name, int x) {
        // Puts the player at (x + 0.5, 63, 0.5) with an empty inventory, so each test starts clean
        // in its own x range.
        StandInPlayer player = StandIn.server.join(name);
        player.teleport(new Location(StandIn.server.world("world"), x + 0.5, 63, 0.5));
        player.getInventory().clear();
        return player;
    }

    static Block block(int x, int y, int z) {
        // Every test works in the world named "world".
        return StandIn.server.world("world").getBlockAt(x, y, z);
    }

    /** A pool size × size wide and depth deep, its top at y 62. */
    static void pool(int x, int z, int size, int depth, Material fluid) {
        // Fills from y 62 down to 63 − depth, so depth 3 covers y 62, 61 and 60.
        for (int dx = 0; dx < size; dx++)
            for (int dz = 0; dz < size; dz++)
                for (int y = 62; y > 62 - depth; y--) block(x + dx, y, z + dz).setType(fluid);
    }

    /** The item from /am give, taken out of the inventory. */
    static ItemStack give(Player player, String id) {
        // The command puts the item somewhere in the inventory. The first slot whose plug-in id
        // matches is emptied and its stack returned, so the test holds the item and the player no
        // longer does.
        StandIn.as(player, "am give " + id);
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++)
            if (id.equals(id(contents[slot]))) {
                player.getInventory().setItem(slot, null);
                return contents[slot];
            }
        // Fails the test if the command gave nothing with that id.
        throw new AssertionError("no " + id);
    }

    static int count(Player player, String id) {
        // Total amount of the id over every inventory slot.
        return Arrays.stream(player.getInventory().getContents()).filter(stack -> id.equals(id(stack))).mapToInt(ItemStack::getAmount).sum();
    }

    static void hold(Player player, ItemStack item) {
        player.getInventory().setItemInMainHand(item);
    }

    static void click(Player player, Block block, BlockFace face) {
        // Fires a right click on the block face with the main-hand item, so the listeners react as
        // they would to a real click.
        new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(), block, face,
                EquipmentSlot.HAND).callEvent();
    }

    static void air(Player player) {
        // A right click into the air, with no block or face.
        new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand(), null, null,
                EquipmentSlot.HAND).callEvent();
    }

    static void use(Player player, Entity entity) {
        new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND).callEvent();
    }

    static List<LivingEntity> animals(Location at, double radius, Species species) {
        List<LivingEntity> found = new ArrayList<>();
        // Keeps living entities within the radius whose persistent species tag equals the species
        // id. isValid drops removed and bucketed animals.
        for (Entity entity : at.getWorld().getNearbyEntities(at, radius, radius, radius))
            if (entity instanceof LivingEntity living && entity.isValid()
                    && species.id.equals(entity.getPersistentDataContainer().get(Herd.SPECIES, PersistentDataType.STRING)))
                found.add(living);
        return found;
    }

    /** The player stands in the block and types /am spawn there. */
    static LivingEntity summon(Player player, Block home, Species species) {
        // Stands at the block centre and runs spawn there. Only a match within 0.5 of that point
        // is returned, and getFirst throws if none was spawned.
        player.teleport(home.getLocation().add(0.5, 0, 0.5));
        StandIn.run(player, "am spawn " + species.id);
        return animals(home.getLocation().add(0.5, 0, 0.5), 0.5, species).getFirst();
    }

    static int tagged(Location at, String tag) {
        // Entities within 0.6 on each axis that carry the scoreboard tag.
        return at.getWorld().getNearbyEntities(at, 0.6, 0.6, 0.6, entity -> entity.getScoreboardTags().contains(tag)).size();
    }

    private static int sounds(String id) {
        // Counts the world's effect lines for this plug-in sound. The trailing space keeps one id
        // from matching a longer id that starts with it.
        return (int) server.world("world").effects().stream().filter(line -> line.contains("sound alexsmobs:" + id + " ")).count();
    }

    private static ItemStack sample(RecipeChoice choice) {
        // An exact choice gives its first listed item, and a material choice gives one item of its
        // first material. Any other kind of choice fails the cast.
        return choice instanceof RecipeChoice.ExactChoice exact ? exact.getChoices().getFirst()
                : ItemStack.of(((RecipeChoice.MaterialChoice) choice).getChoices().getFirst());
    }

    /**
     * A shaped recipe puts row y, column x in slot y × 3 + x, so row 1, column 2 is slot 5, and
     * spaces stay empty. A shapeless recipe fills slots from 0 in list order.
     */
    private static ItemStack[] grid(Recipe recipe) {
        ItemStack[] matrix = new ItemStack[9];
        if (recipe instanceof ShapedRecipe shaped) {
            String[] rows = shaped.getShape();
            for (int y = 0; y < rows.length; y++)
                for (int x = 0; x < rows[y].length(); x++)
                    if (rows[y].charAt(x) != ' ') matrix[y * 3 + x] = sample(shaped.getChoiceMap().get(rows[y].charAt(x)));
        } else {
            List<RecipeChoice> choices = ((ShapelessRecipe) recipe).getChoiceList();
            for (int i = 0; i < choices.size(); i++) matrix[i] = sample(choices.get(i));
        }
        return matrix;
    }

    private static ItemStack potion(PotionType type) {
        ItemStack potion = ItemStack.of(Material.POTION);
        // A plain potion bottle carrying the given base type.
        potion.editMeta(PotionMeta.class, meta -> meta.setBasePotionType(type));
        return potion;
    }

    private static ItemStack brew(ItemStack ingredient, ItemStack bottle) {
        // Null when no mix applies, as the refusals in the brewing test expect.
        return server.recipes().brew(ingredient, bottle);
    }

    private static int damage(ItemStack item) {
        return ((Damageable) item.getItemMeta()).getDamage();
    }

    private static ItemStack damaged(ItemStack item, int damage) {
        // Sets the damage in place and returns the same stack.
        item.editMeta(Damageable.class, meta -> meta.setDamage(damage));
        return item;
    }

    /** An anvil with the two items, the vanilla offer being the first item back; the plug-in decides what stays. */
    private static PrepareAnvilEvent anvil(Player player, ItemStack first, ItemStack second) {
        // Slot 0 holds the item being worked on, slot 1 the material. The result passed in is a
        // clone, so the first item stays unchanged and can be reused in the next call.
        var anvil = new Stations.Anvil(null);
        anvil.setItem(0, first);
        anvil.setItem(1, second);
        PrepareAnvilEvent event = new PrepareAnvilEvent(new StandInView(anvil, player), anvil, first.clone());
        event.callEvent();
        return event;
    }
}
