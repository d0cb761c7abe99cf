package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.entity.ai.GoalKey;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.TranslatableComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Zombie;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;
import standin.server.entity.Mobs;
import standin.server.entity.StandInPlayer;
import standin.server.entity.Things;
import standin.server.world.StandInWorld;

/** The animals' bodies, shared brain, models, solid hulls, damage and death. */
class AnimalLifeTest {
    static StandInServer server;
    static StandInWorld world;
    static StandInPlayer alex;

    @BeforeAll
    static void start() throws Exception {
        // Natural spawning is off here, so only the animals a test spawns are about.
        server = NaturalSpawnTest.start(AnimalLifeTest.class, "spawning:\n  enabled: false\n");
        world = server.world("world");
        alex = server.join("Alex");
        server.tick();
    }

    @Test
    void spawnedAnimalIsItsSpeciesOnACarrier() {
        int others = loaded();
        var bison = spawn("bison", 100.5);
        var roadrunner = spawn("roadrunner", 103.5);
        var grizzly = spawn("grizzly_bear", 106.5);
        assertEquals(EntityType.COW, bison.getType());
        assertEquals(Items.key("carrier"), ((Mobs.CowImpl) bison).variant().getKey());
        assertEquals(Items.key("carrier"), ((Mobs.ChickenImpl) roadrunner).variant().getKey());
        assertEquals(Items.key("carrier"), ((Mobs.CatImpl) grizzly).catType().getKey());
        var name = (TranslatableComponent) bison.customName();
        assertEquals("entity.alexsmobs.bison", name.key());
        assertEquals("Бизон", name.fallback());
        assertEquals(40, bison.getHealth());
        assertEquals(40, bison.getAttribute(Attribute.MAX_HEALTH).getValue());
        assertEquals(0.45, roadrunner.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue());
        assertEquals(1.5, bison.getAttribute(Attribute.SCALE).getValue(), 1e-9);
        assertEquals(8, grizzly.getAttribute(Attribute.ATTACK_DAMAGE).getValue());
        assertEquals(0.6, grizzly.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue());
        assertEquals(others + 3, loaded());

        // Unloading the chunk drops them from the herd, models and all; loading it again brings them back.
        server.tick(2);
        var bones = bones(bison);
        assertFalse(bones.isEmpty());
        alex.teleport(new Location(world, 2000.5, 63, 0.5));
        assertTrue(world.unloadChunk(6, 0));
        assertEquals(others, loaded());
        assertTrue(bones.stream().noneMatch(Entity::isValid));
        world.chunkAt(6, 0);
        assertEquals(others + 3, loaded());
        bison.remove();
        // With spawning.enabled false no natural group joins them, even after a sampling interval.
        server.tick(301);
        assertEquals(others + 2, loaded());
    }

    @Test
    void sharedBrainDrivesEveryAnimal() {
        var first = spawn("gazelle", 200.5);
        assertTrue(Bukkit.getMobGoals().hasGoal(first, GoalKey.of(Mob.class, Items.key("animal_drive"))));
        // Alone it wanders off.
        alex.teleport(new Location(world, 200.5, 63, 30.5));
        var start = first.getLocation();
        assertTrue(within(400, () -> first.getLocation().distance(start) > 2), "a gazelle wanders");
        // Wheat in a near player's hand tempts it over.
        alex.teleport(first.getLocation().add(7, 0, 0));
        alex.getInventory().setItemInMainHand(ItemStack.of(Material.WHEAT, 4));
        assertTrue(within(300, () -> first.getLocation().distance(alex.getLocation()) < 3), "wheat tempts");
        // Fed, two adults fall in love, walk together and breed a baby; an orb of experience drops.
        var second = spawn("gazelle", first.getLocation().add(4, 0, 0));
        feed(first);
        feed(second);
        assertTrue(first.isLoveMode() && second.isLoveMode());
        assertEquals(2, alex.getInventory().getItemInMainHand().getAmount());
        alex.teleport(alex.getLocation().add(0, 0, 40));
        assertTrue(within(600, () -> babies().size() == 1), "a baby is born");
        assertFalse(first.isLoveMode() || second.isLoveMode());
        assertTrue(first.getAge() > 5900 && second.getAge() > 5900);
        assertFalse(world.getNearbyEntities(first.getLocation(), 4, 4, 4, e -> e instanceof ExperienceOrb).isEmpty());
        // A baby keeps close to an adult, and wheat makes it grow.
        var baby = spawn("gazelle", first.getLocation().add(7, 0, 0), "baby");
        alex.teleport(alex.getLocation().add(0, 0, 40));
        assertTrue(within(300, () -> baby.getLocation().distance(first.getLocation()) < 3
                || baby.getLocation().distance(second.getLocation()) < 3), "a baby follows");
        int age = baby.getAge();
        feed(baby);
        assertTrue(baby.getAge() > age + 2000);
        // A hit sends an adult running from the attacker.
        alex.teleport(first.getLocation().add(2, 0, 0));
        first.damage(1, alex);
        server.tick(40);
        assertTrue(first.getLocation().distance(alex.getLocation()) > 6);
    }

    @Test
    void modelIsDrawnPosedAndTintedNearPlayers() {
        var gazelle = spawn("gazelle", 300.5);
        server.tick(2);
        var bones = bones(gazelle);
        assertFalse(bones.isEmpty());
        for (var bone : bones)
            assertTrue(bone.getItemStack().toString().contains("model=alexsmobs:rig/gazelle/"), bone.getItemStack().toString());
        var posed = bones.stream().map(bone -> ((Things.DisplayBase) bone).getTransformationMatrix()).toList();
        // A hit tints every bone red for a while; the running animal's bones are posed anew.
        gazelle.damage(1, alex);
        server.tick(2);
        assertTrue(bones.stream().allMatch(bone -> tint(bone).equals(List.of(Color.fromRGB(255, 79, 79)))));
        server.tick(20);
        assertTrue(bones.stream().allMatch(bone -> tint(bone).isEmpty()));
        for (int i = 0; i < bones.size(); i++)
            assertNotEquals(posed.get(i), ((Things.DisplayBase) bones.get(i)).getTransformationMatrix());
        // Beyond render-distance (48) the model goes; near again it comes back; the dead keep none.
        alex.teleport(gazelle.getLocation().add(58, 0, 0));
        server.tick(2);
        assertTrue(bones.stream().noneMatch(Entity::isValid));
        alex.teleport(gazelle.getLocation().add(3, 0, 0));
        server.tick(2);
        bones = bones(gazelle);
        assertFalse(bones.isEmpty());
        gazelle.damage(100, alex);
        server.tick(2);
        assertTrue(bones.stream().noneMatch(Entity::isValid));
    }

    @Test
    void playersCannotEnterBigBodies() {
        // A bison spawned where Alex stands pushes him out of its body.
        var bison = spawn("bison", 400.5, "still");
        server.tick(2);
        var center = bison.getLocation();
        assertTrue(alex.getLocation().distance(center) > 0.5);
        // Teleporting into it is refused, and a walk into it stops at its side.
        var side = center.clone().add(4, 0, 0);
        assertTrue(alex.teleport(side));
        assertFalse(alex.teleport(center));
        var walk = new PlayerMoveEvent(alex, side, center.clone());
        Bukkit.getPluginManager().callEvent(walk);
        assertTrue(walk.getTo().distance(center) > 0.5, walk.getTo().toString());
        // A gazelle has no solid body.
        var gazelle = spawn("gazelle", 410.5, "still");
        alex.teleport(gazelle.getLocation().add(3, 0, 0));
        server.tick(2);
        assertTrue(alex.teleport(gazelle.getLocation()));
    }

    @Test
    void damageFollowsTheSpeciesRules() {
        // Immunities: a roadrunner takes no fall damage where a gazelle does; a rattlesnake takes no poison.
        var roadrunner = spawn("roadrunner", 500.5);
        var gazelle = spawn("gazelle", 503.5);
        var snake = spawn("rattlesnake", 506.5);
        alex.teleport(new Location(world, 503.5, 63, 20.5));
        roadrunner.teleport(roadrunner.getLocation().add(0, 7, 0));
        gazelle.teleport(gazelle.getLocation().add(0, 7, 0));
        server.tick();
        assertTrue(within(60, () -> roadrunner.isOnGround() && gazelle.isOnGround()));
        assertEquals(8, roadrunner.getHealth());
        assertTrue(gazelle.getHealth() < 8);
        snake.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0));
        gazelle.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0));
        assertFalse(snake.hasPotionEffect(PotionEffectType.POISON));
        assertTrue(gazelle.hasPotionEffect(PotionEffectType.POISON));

        // A hit sounds the species' hurt sound and scares the whole gazelle herd.
        var other = spawn("gazelle", 520.5);
        var hit = spawn("gazelle", 522.5);
        hit.damage(1, alex);
        var at = hit.getLocation();
        assertTrue(world.effects().contains("sound alexsmobs:gazelle_hurt NEUTRAL 1.0 1.0 at "
                + at.getX() + "," + at.getY() + "," + at.getZ()), world.effects().toString());
        assertTrue(inspect(other).contains("убегает"));

        // A body part passes the damage on to its owner.
        var centipede = spawn("centipede_head", 540.5);
        alex.teleport(new Location(world, 540.5, 63, 30.5));
        server.tick(4);
        var part = (LivingEntity) world.getNearbyEntities(centipede.getLocation(), 4, 3, 4,
                e -> e.getScoreboardTags().contains(Herd.PART_TAG)).iterator().next();
        part.damage(10, alex);
        assertTrue(centipede.getHealth() < 35);

        // A rhino that trusts Alex turns on whoever hurts him.
        var rhino = spawn("rhinoceros", 560.5);
        alex.teleport(new Location(world, 564.5, 63, 0.5));
        alex.getInventory().setItemInMainHand(ItemStack.of(Material.WHEAT));
        feed(rhino);
        var zombie = world.spawn(new Location(world, 566.5, 63, 0.5), Zombie.class, z -> { });
        alex.damage(1, zombie);
        assertTrue(within(200, () -> zombie.getHealth() < zombie.getMaxHealth()), inspect(rhino));
    }

    @Test
    void deathDropsTheSpeciesLoot() {
        var sword = ItemStack.of(Material.IRON_SWORD);
        sword.addUnsafeEnchantment(Enchantment.LOOTING, 3);
        alex.getInventory().setItemInMainHand(sword);
        // A burning bison killed by a player drops its cooked meat and fur; a roadrunner never its chicken carrier's loot.
        var bison = spawn("bison", 600.5);
        bison.setFireTicks(100);
        bison.damage(100, alex);
        var drops = drops(bison.getLocation());
        assertTrue(drops.contains("COOKED_BEEF"), drops.toString());
        assertTrue(Set.of("COOKED_BEEF", "bison_fur").containsAll(drops), drops.toString());
        var roadrunner = spawn("roadrunner", 605.5);
        roadrunner.damage(100, alex);
        drops = drops(roadrunner.getLocation());
        assertTrue(Set.of("roadrunner_feather").containsAll(drops), drops.toString());
        // Crimson mosquitoes give 5 experience to a player's kill only.
        var mosquito = spawn("crimson_mosquito", 610.5);
        mosquito.damage(100, alex);
        assertEquals(List.of(5), orbs(mosquito.getLocation()));
        var unseen = spawn("crimson_mosquito", 620.5);
        unseen.damage(100);
        assertEquals(List.of(), orbs(unseen.getLocation()));
        // Without the mobDrops game rule nothing drops.
        world.setGameRule(GameRules.MOB_DROPS, false);
        var bare = spawn("bison", 630.5);
        bare.damage(100, alex);
        world.setGameRule(GameRules.MOB_DROPS, true);
        assertEquals(List.of(), drops(bare.getLocation()));
        // A saddled laviathan that cooled to obsidian in water drops obsidian and its saddle.
        NaturalSpawnTest.fill(world, 692, 55, -8, 708, 62, 8, Material.WATER);
        var laviathan = spawn("laviathan", 700.5);
        StandIn.run(alex, "am give straddle_saddle");
        for (var stack : alex.getInventory().getContents())
            if (stack != null && "straddle_saddle".equals(itemId(stack))) alex.getInventory().setItemInMainHand(stack);
        feed(laviathan);
        server.tick(320);
        laviathan.damage(1000, alex);
        assertEquals(Set.of("OBSIDIAN", "straddle_saddle"), Set.copyOf(drops(laviathan.getLocation())));
    }

    // ---- helpers ----

    /** Stands Alex at (x, 63, 0.5) and spawns the species there with /am spawn. */
    static Animals spawn(String species, double x, String... flags) {
        return spawn(species, new Location(world, x, 63, 0.5), flags);
    }

    static Animals spawn(String species, Location at, String... flags) {
        alex.teleport(at);
        var before = Set.copyOf(world.getEntities());
        var said = StandIn.run(alex, ("am spawn " + species + " " + String.join(" ", flags)).strip());
        assertTrue(said.get(0).contains("Призвано"), said.toString());
        return (Animals) world.getEntities().stream()
                .filter(e -> !before.contains(e) && species.equals(id(e))).findFirst().orElseThrow();
    }

    static String id(Entity entity) {
        return entity.getPersistentDataContainer().get(Herd.SPECIES, PersistentDataType.STRING);
    }

    /** Ticks until the condition holds, at most the given number of ticks. */
    static boolean within(int ticks, BooleanSupplier condition) {
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) StandIn.server.tick();
        return condition.getAsBoolean();
    }

    /** Alex right-clicks the animal with what he holds. */
    static void feed(Entity animal) {
        Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(alex, animal, EquipmentSlot.HAND));
    }

    static int loaded() {
        var line = StandIn.run(alex, "am inspect").get(0);
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    /** The /am inspect line of an animal within 12 blocks of Alex. */
    static String inspect(Entity animal) {
        return StandIn.run(alex, "am inspect").stream().filter(line -> line.endsWith(animal.getUniqueId().toString()))
                .findFirst().orElse("");
    }

    static List<Entity> babies() {
        return world.getEntities().stream().filter(e -> "gazelle".equals(id(e)) && !((Animals) e).isAdult()).toList();
    }

    static List<ItemDisplay> bones(Entity animal) {
        return world.getNearbyEntities(animal.getLocation(), 3, 3, 3, e -> e instanceof ItemDisplay
                && e.getScoreboardTags().contains("alexsmobs.render")).stream().map(e -> (ItemDisplay) e).toList();
    }

    static List<Color> tint(ItemDisplay bone) {
        return bone.getItemStack().getItemMeta().getCustomModelDataComponent().getColors();
    }

    /** What the items lying within 3 blocks are: the item id for the plug-in's items, else the material. */
    static List<String> drops(Location at) {
        return world.getNearbyEntities(at, 3, 3, 3, e -> e instanceof Item).stream().map(e -> {
            var stack = ((Item) e).getItemStack();
            e.remove();
            return itemId(stack) != null ? itemId(stack) : stack.getType().name();
        }).toList();
    }

    static String itemId(ItemStack stack) {
        return stack.getPersistentDataContainer().get(Items.key("item_id"), PersistentDataType.STRING);
    }

    static List<Integer> orbs(Location at) {
        return world.getNearbyEntities(at, 3, 3, 3, e -> e instanceof ExperienceOrb).stream()
                .map(e -> ((Things.OrbImpl) e).getExperience()).toList();
    }
}
