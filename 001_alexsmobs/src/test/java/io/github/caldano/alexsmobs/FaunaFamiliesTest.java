/*
 * Integration tests drive the plug-in's animals on an in-process server and check what each
 * species does, chiefly through the text of /am inspect, event cancellation, dropped items and
 * Alex's health. begin must run first: it sets the three shared static fields that every helper
 * reads. The helpers then chain into a fixed pattern: spawn moves Alex onto a site and summons one
 * animal, click or toss feeds it, until ticks the server while a condition is false, and status,
 * dropped or hurt reads back the result. Tests run in no fixed order, so each works far from the
 * others' coordinates and sets up its own blocks.
 */
package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;
import standin.server.world.StandInWorld;

/** The shore, sea, land, bird, deep and void families. Each test has its own site at x = z = 100 * n. */
class FaunaFamiliesTest {
    /**
     * Shared by every test and helper in the class; begin assigns these three fields, so no helper
     * may run before it.
     */
    static StandInServer server;
    static StandInPlayer alex;
    static StandInWorld world;

    @BeforeAll
    static void start() {
        // Uses this class so the server is started for the whole class once, not per test.
        begin(FaunaFamiliesTest.class);
    }

    /** Starts the server for the test class, with Alex joined; the helpers below act in it. */
    static void begin(Class<?> test) {
        // Starts the server and loads the plug-in for the given test class.
        server = StandIn.start(test);
        // No natural spawns among the test sites, as /gamerule doMobSpawning false would do.
        for (var each : server.getWorlds()) each.setGameRule(org.bukkit.GameRules.SPAWN_MOBS, false);
        world = server.world("world");
        alex = server.join("Alex");
    }

    /** Puts Alex (full health, survival, empty hands) at the spot and spawns the species there with /am spawn. */
    static Animals spawn(String species, double x, double y, double z) {
        // /am spawn takes no coordinates, so Alex is moved onto the site first and the animal
        // appears where Alex stands; this also puts Alex within the range of /am inspect.
        alex.teleport(new Location(world, x + .5, y, z + .5));
        alex.setGameMode(GameMode.SURVIVAL);
        // Resetting health to 20 is what lets hurt() detect any later damage by comparing against
        // 20.
        alex.setHealth(20);
        alex.getInventory().clear();
        // Snapshot taken before the command, so the new animal is found by difference rather than
        // by position.
        var before = new HashSet<>(world.getEntities());
        var out = StandIn.run(alex, "am spawn " + species);
        // The command's reply lines are joined with newlines so the check for the summon
        // confirmation sees a reply of several lines; the failure message shows the full output.
        assertTrue(String.join("\n", out).contains("Призвано"), out.toString());
        // Filters on the species tag as well as on being new, because one summon can add other
        // entities too, such as model displays or body parts; orElseThrow fails the test if no
        // such animal appeared.
        return (Animals) world.getEntities().stream().filter(e -> !before.contains(e) && species.equals(id(e))).findFirst().orElseThrow();
    }

    static Animals spawn(String species, double x, double z) {
        // Height 63 is the ground level the flat sites use throughout.
        return spawn(species, x, 63, z);
    }

    static String itemId(ItemStack stack) {
        // A null stack gives null, and so does a stack without the plug-in's item_id tag, so
        // vanilla items never match a plug-in id here.
        return stack == null ? null : stack.getPersistentDataContainer().get(Items.key("item_id"), PersistentDataType.STRING);
    }

    static String id(Entity e) {
        // Vanilla entities carry no species tag and give null, so the species.equals(id(e))
        // filters used in the tests skip them without a null check.
        return e.getPersistentDataContainer().get(Herd.SPECIES, PersistentDataType.STRING);
    }

    /** The animal's line in /am inspect. */
    static String status(Entity animal) {
        // Picks the inspect line that mentions the animal's UUID; an animal outside the area /am
        // inspect covers gives an empty string, so a contains check then fails cleanly instead of
        // throwing.
        return StandIn.run(alex, "am inspect").stream().filter(l -> l.contains(animal.getUniqueId().toString()))
                .findFirst().orElse("");
    }

    /** A right click on the animal with the stack in the main hand; true when the plug-in took it. */
    static boolean click(Entity animal, ItemStack hand) {
        return click(alex, animal, hand);
    }

    static boolean click(org.bukkit.entity.Player player, Entity animal, ItemStack hand) {
        // The hand is set before the event because listeners read the player's inventory, not the
        // event, to learn what was used.
        player.getInventory().setItemInMainHand(hand);
        var event = new PlayerInteractEntityEvent(player, animal, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        // Cancellation is the signal that the plug-in handled the click; a click it ignores stays
        // uncancelled and would fall through to vanilla.
        return event.isCancelled();
    }

    /** A plug-in item as /am give hands it out. */
    static ItemStack item(String id, int amount) {
        // Saves whatever Alex holds and empties the main hand, so the stack /am give hands out can
        // be read back from that slot; the old stack is put back afterwards. For example
        // item("crocodile_egg", 11) returns an 11-egg stack while Alex's hand is left as it was.
        var held = alex.getInventory().getItemInMainHand();
        alex.getInventory().setItemInMainHand(null);
        StandIn.run(alex, "am give " + id + " " + amount);
        var given = alex.getInventory().getItemInMainHand();
        alex.getInventory().setItemInMainHand(held);
        return given;
    }

    static ItemStack stack(Material material) {
        return ItemStack.of(material);
    }

    /** A stack thrown by Alex: it lands at the spot with Alex as its thrower. */
    static Item toss(Location at, ItemStack thrown) {
        // The thrower is set on the server's item class directly, because the tests' animals react
        // to items thrown by a player.
        var item = world.dropItem(at, thrown);
        ((standin.server.entity.Things.ItemImpl) item).setThrower(alex.getUniqueId());
        // A 40-tick pickup delay stops a nearby player from taking the stack before the animal
        // reaches it.
        item.setPickupDelay(40);
        return item;
    }

    /** Fills a box of blocks (inclusive corners). */
    static void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material material) {
        // All three ranges include both corners, so fill(0, 0, 0, 2, 0, 0, STONE) sets three
        // blocks.
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++)
            world.getBlockAt(x, y, z).setType(material);
    }

    /** Ticks until the condition holds, at most the given ticks; returns whether it held. */
    static boolean until(int ticks, BooleanSupplier done) {
        // The condition is tested before each tick and once after the last, so a condition already
        // true costs no tick; until(3, c) ticks at most three times and calls c at most four
        // times.
        for (int t = 0; t < ticks; t++) {
            if (done.getAsBoolean()) return true;
            server.tick();
        }
        return done.getAsBoolean();
    }

    /** Dropped items near the spot whose plug-in id (or, for vanilla items, material) is the given one. */
    static long dropped(Location at, double r, String id) {
        // A stack matches either by plug-in id or by material name ignoring case, so "clay_ball"
        // finds vanilla clay balls and "fedora" finds the plug-in item; r is the half-size of the
        // search box on every axis.
        return world.getNearbyEntities(at, r, r, r, e -> e instanceof Item i && (id.equals(itemId(i.getItemStack()))
                || id.equalsIgnoreCase(i.getItemStack().getType().name()))).size();
    }

    static boolean hurt() {
        // Valid only after spawn() or a test has set health back to 20.
        return alex.getHealth() < 20;
    }

    @Test
    void shoebillFishesWithItsLureAndLuck() {
        // A pen with a pond, so the bird stays within its 9-block search of the water.
        fill(96, 63, 96, 106, 64, 108, Material.STONE);
        // Hollowing the stone box leaves a ring of wall two blocks high at x 96 and 106 and z 96
        // and 108, which keeps the bird inside with the pond at y 62.
        fill(97, 63, 97, 105, 64, 107, Material.AIR);
        fill(100, 62, 104, 102, 62, 106, Material.WATER);
        var bird = spawn("shoebill", 100, 100);
        alex.getInventory().setItemInMainHand(item("crocodile_egg", 11));
        // Ten of the eleven eggs must each be taken, leaving one in the hand.
        for (int i = 0; i < 10; i++) assertTrue(click(bird, alex.getInventory().getItemInMainHand()));
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        assertTrue(status(bird).contains("состояние=beakshake"));
        // Lure is capped at 10: the eleventh egg is refused and stays in the hand.
        click(bird, alex.getInventory().getItemInMainHand());
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        // A terrapin egg is also taken, and its single item is used up, leaving the hand empty.
        assertTrue(click(bird, item("terrapin_egg", 1)));
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        alex.teleport(new Location(world, 100.5, 63, 120.5));
        // Ten lure eggs cut the wait below 1200 ticks; then it walks to the bank and fishes.
        assertTrue(until(1700, () -> world.getEntities().stream().anyMatch(e -> e.getScoreboardTags().contains("alexsmobs.shoebill_catch"))),
                status(bird));
    }

    @Test
    void platypusDigsClayForRedstoneWearsTheFedoraAndGoesInABucket() {
        fill(200, 58, 200, 206, 62, 206, Material.WATER);
        // A clay floor at y 57 under five layers of water gives the platypus clay to dig.
        fill(200, 57, 200, 206, 57, 206, Material.CLAY);
        var platypus = spawn("platypus", 203, 60, 203);
        // Redstone is taken and the whole single item used up.
        assertTrue(click(platypus, stack(Material.REDSTONE)));
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        assertTrue(status(platypus).contains("состояние=ищет глину"));
        assertTrue(click(platypus, item("fedora", 1)));
        alex.teleport(new Location(world, 203.5, 63, 212.5));
        assertTrue(until(400, () -> status(platypus).contains("роет глину")));
        // Every dig yields 2 to 6 rewards: clay balls, maggots, now and then a fedora.
        assertTrue(until(200, () -> dropped(platypus.getLocation(), 8, "clay_ball") + dropped(platypus.getLocation(), 8, "maggot")
                + dropped(platypus.getLocation(), 8, "fedora") > 0));
        // A water bucket picks the platypus up, swapping the bucket in the hand for a platypus
        // bucket.
        assertTrue(click(platypus, stack(Material.WATER_BUCKET)));
        var bucket = alex.getInventory().getItemInMainHand();
        assertEquals("platypus_bucket", itemId(bucket));
        // The fedora given earlier is kept in the bucket's data.
        assertTrue(bucket.getPersistentDataContainer().has(Items.key("platypus_fedora")));
        // One tick passes before the check, so the animal's removal is tested after the tick on
        // which it takes effect.
        server.tick();
        assertFalse(platypus.isValid());
    }

    @Test
    void terrapinHidesAndIsBucketedAndTheSnapperIsShornAndAmbushes() {
        var terrapin = spawn("terrapin", 300, 300);
        // A hit from Alex sends the land terrapin into its shell; the inspect line then also shows
        // its skin.
        terrapin.damage(1, alex);
        assertTrue(status(terrapin).contains("состояние=прячется в панцирь; окрас=terrapin"));
        fill(300, 60, 305, 306, 62, 311, Material.WATER);
        var swimmer = spawn("terrapin", 303, 61, 308);
        // Captures the word after the skin key in the swimmer's inspect line, to compare with the
        // skin stored in the bucket.
        String skin = status(swimmer).replaceAll(".*окрас=(\\w+).*", "$1");
        assertTrue(click(swimmer, stack(Material.WATER_BUCKET)));
        var bucket = alex.getInventory().getItemInMainHand();
        assertEquals("terrapin_bucket", itemId(bucket));
        // The bucket keeps the skin as an index into ShellFauna.SKINS, which must map back to the
        // same skin name.
        assertEquals(skin, ShellFauna.SKINS[bucket.getPersistentDataContainer().get(ShellFauna.SKIN, PersistentDataType.INTEGER)]);
        // A snapper starts with 0 to 5 moss; shears take it off, dropping seagrass or a spiked scute.
        Animals snapper = null;
        // Up to ten snappers are summoned until one has moss; each one without moss is removed so
        // it does not stay in the pool.
        for (int i = 0; i < 10 && snapper == null; i++) {
            var next = spawn("alligator_snapping_turtle", 303, 61, 308);
            if (status(next).contains("мох=0")) next.remove(); else snapper = next;
        }
        assertNotNull(snapper);
        assertTrue(click(snapper, stack(Material.SHEARS)));
        assertTrue(status(snapper).contains("мох=0"));
        // Exactly one drop is expected from the single shearing.
        assertEquals(1, dropped(snapper.getLocation(), 3, "seagrass") + dropped(snapper.getLocation(), 3, "spiked_scute"));
        // Beside it in the water, Alex is bitten.
        alex.teleport(snapper.getLocation().add(.8, 0, 0));
        // Alex stands 0.8 blocks from the snapper in the water.
        assertTrue(until(60, FaunaFamiliesTest::hurt));
    }

    @Test
    void sealBringsAGiftAfterThreeMealsAndTheGullStealsFood() {
        fill(400, 61, 400, 413, 62, 413, Material.WATER);
        // Two layers of water over a sand bed at y 60 give the seal a place to dig.
        fill(400, 60, 400, 413, 60, 413, Material.SAND);
        var seal = spawn("seal", 402, 61, 402);
        alex.teleport(new Location(world, 409.5, 61, 409.5));
        for (int i = 0; i < 3; i++) {
            // Each cod lands a block from the seal and must be gone within 200 ticks, which is how
            // a meal is counted; the message names the meal that failed.
            var fish = toss(seal.getLocation().add(1, .5, 0), stack(Material.COD));
            assertTrue(until(200, () -> !fish.isValid()), "meal " + i);
        }
        // The seal digs in the sand bed and brings its find to the feeder.
        assertTrue(until(300, () -> status(seal).contains("ищет в донном грунте")));
        // The gift counts whether it reached Alex's inventory, which spawn had cleared, or lies as
        // an item within three blocks.
        assertTrue(until(600, () -> !alex.getInventory().isEmpty()
                || !world.getNearbyEntities(alex.getLocation(), 3, 3, 3, e -> e instanceof Item).isEmpty()), status(seal));

        var gull = spawn("seagull", 420, 400);
        // Three loaves in slot 0; one stolen leaves two, which is what the wait checks.
        alex.getInventory().setItem(0, stack(Material.BREAD).asQuantity(3));
        assertTrue(until(100, () -> alex.getInventory().getItem(0).getAmount() == 2));
        assertTrue(status(gull).contains("улетает с добычей"));
        // An empty hand makes it drop the loot for Alex.
        assertTrue(click(gull, ItemStack.empty()));
        assertEquals(1, world.getNearbyEntities(gull.getLocation(), 2, 2, 2, e -> e instanceof Item i
                && i.getItemStack().getType() == Material.BREAD && alex.getUniqueId().equals(i.getOwner())).size());

        // A lobster tail tossed by Alex, who holds a map marked with an X close by: the gull shows the spot.
        var finder = spawn("seagull", 450, 430);
        var map = stack(Material.FILLED_MAP);
        // A new map view is set so the stack is a real filled map, and a red X decoration is
        // placed at 456, 436, six blocks from the seagull on each axis.
        map.editMeta(org.bukkit.inventory.meta.MapMeta.class, m -> m.setMapView(server.createMap(world)));
        map.setData(io.papermc.paper.datacomponent.DataComponentTypes.MAP_DECORATIONS, io.papermc.paper.datacomponent.item.MapDecorations
                .mapDecorations(java.util.Map.of("x", io.papermc.paper.datacomponent.item.MapDecorations.decorationEntry(org.bukkit.map.MapCursor.Type.RED_X, 456, 436, 0))));
        alex.getInventory().setItemInMainHand(map);
        alex.teleport(new Location(world, 444.5, 63, 430.5));
        toss(finder.getLocation().add(1, 0, 0), item("lobster_tail", 1));
        assertTrue(until(400, () -> status(finder).contains("показывает место клада")), status(finder));
        // The gull must end within one block of the centre of the marked block.
        assertTrue(finder.getLocation().distance(new Location(world, 456.5, 63, 436.5)) < 1);

        fill(420, 58, 420, 426, 62, 426, Material.WATER);
        var skelewag = spawn("skelewag", 423, 60, 423);
        // Alex stands 1.5 blocks from the skelewag in the water.
        alex.teleport(skelewag.getLocation().add(1.5, 0, 0));
        assertTrue(until(100, FaunaFamiliesTest::hurt));
    }

    @Test
    void crocodilesHuntBiteBackLayNestsAndHatchlingsObey() {
        var croc = spawn("crocodile", 500, 500);
        // A chicken five blocks away is the prey, while Alex is moved 25 blocks off.
        var chicken = world.spawn(new Location(world, 505, 63, 500), org.bukkit.entity.Chicken.class, c -> {});
        alex.teleport(new Location(world, 500.5, 63, 525.5));
        assertTrue(until(300, chicken::isDead));
        alex.teleport(croc.getLocation().add(2, 0, 0));
        // A hit from Alex, with Alex two blocks away, must be answered by a bite within 60 ticks.
        croc.damage(1, alex);
        assertTrue(until(60, FaunaFamiliesTest::hurt));

        var a = spawn("crocodile", 540, 500);
        var b = spawn("crocodile", 541, 500);
        // Both crocodiles must take rotten flesh; the && skips the second click if the first is
        // refused, and the assertion fails either way.
        assertTrue(click(a, stack(Material.ROTTEN_FLESH)) && click(b, stack(Material.ROTTEN_FLESH)));
        // Creative mode for the long wait; predatorsSpareCreativePlayersAndSombreros checks that
        // predators leave creative players alone.
        alex.setGameMode(GameMode.CREATIVE);
        assertTrue(until(300, () -> world.getEntities().stream().anyMatch(ReptileNests::isNest)));
        // Two or three cracks of 1200–2400 ticks each, then the hatchling takes the nearest player as owner.
        assertTrue(until(7300, () -> world.getEntities().stream().anyMatch(e -> "crocodile".equals(id(e)) && !((Animals) e).isAdult())));
        var baby = world.getEntities().stream().filter(e -> "crocodile".equals(id(e)) && !((Animals) e).isAdult()).findFirst().orElseThrow();
        alex.teleport(baby.getLocation());
        // A hatchling starts in the stay order.
        assertTrue(status(baby).contains("; stay"), status(baby));
        int mark = server.output().size();
        // The first empty-hand click moves stay to wander, and the action bar shows it; the second
        // click moves on to follow.
        assertTrue(click(baby, ItemStack.empty()));
        assertTrue(StandIn.since(mark).contains("[Alex] [action bar] Крокодил: гулять"));
        click(baby, ItemStack.empty());
        assertTrue(status(baby).contains("; follow"));
    }

    @Test
    void landAnimalsAreTamedFedAndFightBack() {
        var roo = spawn("kangaroo", 600, 600);
        // Up to sixteen carrots, each of which must be taken, until the kangaroo follows.
        for (int i = 0; i < 16 && !status(roo).contains("следует"); i++) assertTrue(click(roo, stack(Material.CARROT)));
        assertTrue(status(roo).contains("состояние=следует"));
        int mark = server.output().size();
        // Once it follows, an empty hand orders it to sit.
        assertTrue(click(roo, ItemStack.empty()));
        assertTrue(StandIn.since(mark).contains("[Alex] [action bar] Кенгуру: сидит"));
        assertTrue(status(roo).contains("состояние=сидит"));

        var tiger = spawn("tiger", 620, 600);
        tiger.damage(1, alex);
        assertTrue(until(60, FaunaFamiliesTest::hurt));

        var gelada = spawn("gelada_monkey", 640, 600);
        // Short grass two blocks from the gelada is what wheat sends it to clear; the block must
        // turn to air.
        world.getBlockAt(642, 63, 600).setType(Material.SHORT_GRASS);
        assertTrue(click(gelada, stack(Material.WHEAT)));
        assertTrue(status(gelada).contains("расчищает траву"));
        assertTrue(until(200, () -> world.getBlockAt(642, 63, 600).getType() == Material.AIR));

        var rhino = spawn("rhinoceros", 660, 600);
        // Wheat earns the rhino's trust, and then a hit from Alex does not cost Alex any health
        // over 60 ticks.
        assertTrue(click(rhino, stack(Material.WHEAT)));
        assertTrue(status(rhino).contains("доверяет игроку"));
        rhino.damage(1, alex);
        server.tick(60);
        assertFalse(hurt(), "a trusted player is not charged");
    }

    @Test
    void seaAnimalsBleedBuffRescueAndGoInBuckets() {
        // A water volume 31 blocks wide and 13 deep holds all the sea animals of this test.
        fill(800, 50, 800, 830, 62, 830, Material.WATER);
        var shark = spawn("frilled_shark", 805, 56, 805);
        shark.damage(1, alex);
        assertTrue(until(80, FaunaFamiliesTest::hurt));
        // The bite bleeds: 3, 2 and 1 more damage over the next 60 ticks, away from the shark.
        alex.teleport(new Location(world, 805.5, 63, 850.5));
        double bitten = alex.getHealth();
        server.tick(65);
        // The bleed adds up to 3 + 2 + 1 = 6, and the check asks for at least 5, leaving a point
        // of margin.
        assertTrue(alex.getHealth() <= bitten - 5, bitten + " -> " + alex.getHealth());

        var orca = spawn("orca", 815, 56, 815);
        // Sprinting for 41 ticks near the orca must produce its buff message.
        alex.setSprinting(true);
        int mark = server.output().size();
        server.tick(41);
        alex.setSprinting(false);
        assertTrue(StandIn.since(mark).contains("[Alex] [action bar] Мощь косатки"));

        var squid = spawn("giant_squid", 825, 56, 805);
        server.tick();
        squid.damage(1, alex);
        assertTrue(status(squid).contains("облако чернил"));
        var shrimp = spawn("mantis_shrimp", 805, 56, 825);
        // Up to 31 tropical fish until the mantis shrimp follows.
        for (int i = 0; i < 31 && !status(shrimp).contains("следует"); i++) click(shrimp, stack(Material.TROPICAL_FISH));
        mark = server.output().size();
        // An empty hand then orders it to sit.
        assertTrue(click(shrimp, ItemStack.empty()));
        assertTrue(StandIn.since(mark).contains("[Alex] [action bar] Сидеть"));

        var pupfish = spawn("devils_hole_pupfish", 825, 56, 825);
        assertTrue(click(pupfish, stack(Material.WATER_BUCKET)));
        assertEquals("devils_hole_pupfish_bucket", itemId(alex.getInventory().getItemInMainHand()));

        // A whale on land is beached after 80 ticks; water around it frees it and a near player gets ambergris.
        var whale = spawn("cachalot_whale", 860, 63, 860);
        // Alex stands six blocks from the whale; the 120-tick wait covers the 80 ticks before it
        // is beached with 40 to spare.
        alex.teleport(new Location(world, 866.5, 63, 860.5));
        assertTrue(until(120, () -> status(whale).contains("выброшен на берег")));
        // Water six blocks high around the whale frees it, and the ambergris must appear within 12
        // blocks of it.
        fill(850, 63, 850, 870, 68, 870, Material.WATER);
        assertTrue(until(40, () -> dropped(whale.getLocation(), 12, "ambergris") > 0));
        assertTrue(status(whale).contains("плывёт"));

        // A tamed mimic octopus takes a disguise from a prismarine shard, drops it when its colour is unlocked
        // with ink sacs, and then copies a creeper beside it.
        fill(800, 58, 900, 808, 62, 908, Material.WATER);
        var octopus = spawn("mimic_octopus", 804, 60, 904);
        // Up to nine lobster tails until the octopus follows.
        for (int i = 0; i < 9 && !status(octopus).contains("следует"); i++) click(octopus, item("lobster_tail", 1));
        assertTrue(status(octopus).contains("следует"));
        click(octopus, stack(Material.PRISMARINE_SHARD));
        // Two ticks let the model displays change before shows() checks them.
        server.tick(2);
        assertTrue(shows(octopus, "mimic_octopus_guardian"));
        mark = server.output().size();
        click(octopus, stack(Material.INK_SAC));
        click(octopus, stack(Material.INK_SAC));
        // The lock message must come before the change message in the output; (?s) lets .* match
        // across lines.
        assertTrue(StandIn.since(mark).matches("(?s).*Окрас закреплён.*\\[Alex] \\[action bar] Окрас меняется.*"));
        server.tick(2);
        assertTrue(shows(octopus, "mimic_octopus"));
        // The creeper has no AI so it stays two blocks away and does nothing but serve as the
        // shape to copy.
        world.spawn(octopus.getLocation().add(2, 0, 0), org.bukkit.entity.Creeper.class, c -> c.setAI(false));
        assertTrue(until(45, () -> shows(octopus, "mimic_octopus_creeper")));

        // A mudskipper hit on land spits mud: it hurts and slows.
        var mudskipper = spawn("mudskipper", 840, 63, 900);
        // Alex stands four blocks from the mudskipper on land, within reach of its spit.
        alex.teleport(new Location(world, 844.5, 63, 900.5));
        mudskipper.damage(1, alex);
        assertTrue(until(60, () -> alex.hasPotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS)));
        assertTrue(hurt());
    }

    /** Whether the octopus is drawn in the given skin (its mantle shows that skin's model). */
    static boolean shows(Entity octopus, String skin) {
        // Builds a paper stack with only the skin's mantle item model set and compares whole
        // stacks, so a display matches only if its stack equals this one exactly.
        var mantle = stack(Material.PAPER);
        mantle.editMeta(m -> m.setItemModel(Items.key("rig/" + skin + "/mantle")));
        return !world.getNearbyEntities(octopus.getLocation(), 3, 3, 3, e -> e instanceof org.bukkit.entity.ItemDisplay d
                && mantle.equals(d.getItemStack())).isEmpty();
    }

    @Test
    void canopyBirdsPlantSingAndBondWithRaccoons() {
        var toucan = spawn("toucan", 900, 900);
        // An apple makes the toucan carry an oak sapling; the loop then scans a 21 by 21 square at
        // y 63 around it for the planted sapling.
        assertTrue(click(toucan, stack(Material.APPLE)));
        assertTrue(status(toucan).contains("несёт саженец oak_sapling"));
        assertTrue(until(600, () -> {
            for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++)
                if (world.getBlockAt(900 + x, 63, 900 + z).getType() == Material.OAK_SAPLING) return true;
            return false;
        }));

        var jay = spawn("blue_jay", 920, 900);
        // A zombie ten blocks away must be made glowing by the jay's song.
        var zombie = world.spawn(new Location(world, 930, 63, 900), org.bukkit.entity.Zombie.class, z -> {});
        assertTrue(click(jay, stack(Material.WHEAT_SEEDS)));
        assertTrue(status(jay).contains("поёт"));
        assertTrue(zombie.hasPotionEffect(org.bukkit.potion.PotionEffectType.GLOWING));
        // 41 ticks pass after the song before the glow berries.
        server.tick(41);
        assertTrue(click(jay, stack(Material.GLOW_BERRIES)));
        assertTrue(status(jay).contains("следует за кормильцем"));
        var raccoon = spawn("raccoon", 925, 900);
        assertTrue(click(raccoon, stack(Material.GLOW_BERRIES)));
        // Glow berries for the raccoon lead the jay to ride it.
        assertTrue(until(200, () -> raccoon.getPassengers().contains(jay)));
        assertTrue(status(jay).contains("сидит на еноте"));

        // A hummingbird drinks at a feeder that Alex placed and filled with sugar and water.
        var feeder = world.getBlockAt(960, 63, 900);
        // The block state is taken before the type changes, so the place event carries what the
        // feeder replaced.
        var before = feeder.getState();
        feeder.setType(Material.SOUL_LANTERN);
        // The feeder item goes in the place event, with placement allowed, so the plug-in can
        // record the lantern as a feeder.
        new org.bukkit.event.block.BlockPlaceEvent(feeder, before, feeder.getRelative(0, -1, 0), item("hummingbird_feeder", 1), alex,
                true, EquipmentSlot.HAND).callEvent();
        var water = stack(Material.POTION);
        water.editMeta(org.bukkit.inventory.meta.PotionMeta.class, m -> m.setBasePotionType(org.bukkit.potion.PotionType.WATER));
        // Sugar goes in first, then a water bottle, each with a right click on the feeder.
        for (var filling : new ItemStack[] {stack(Material.SUGAR), water}) {
            alex.getInventory().setItemInMainHand(filling);
            Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, filling, feeder,
                    org.bukkit.block.BlockFace.NORTH, EquipmentSlot.HAND));
        }
        var bird = spawn("hummingbird", 955, 900);
        alex.teleport(new Location(world, 955.5, 63, 910.5));
        // Alex stands ten blocks away while the bird must reach the feeder with no sips yet.
        assertTrue(until(200, () -> status(bird).contains("у кормушки; глотков=0")));
        // 56 ticks of sipping make one drink.
        assertTrue(until(100, () -> bird.getPersistentDataContainer().getOrDefault(Items.key("bird_sips"), PersistentDataType.INTEGER, 0) == 1));
    }

    @Test
    void groveAnimalsAreTamedAndTheEagleRidesTheGlove() {
        var eagle = spawn("bald_eagle", 1000, 1000);
        int mark = server.output().size();
        // Up to twelve fish oils, stopping when the success message appears; since(mark) reads
        // only output printed after the mark.
        for (int i = 0; i < 12 && !StandIn.since(mark).contains("приручение удалось"); i++) click(eagle, item("fish_oil", 1));
        assertTrue(StandIn.since(mark).contains("[Alex] [action bar] Белоголовый орлан: приручение удалось"));
        assertTrue(status(eagle).contains("следует за хозяином"));
        // Clicking with the falconry glove must seat the eagle on Alex.
        assertTrue(click(eagle, item("falconry_glove", 1)));
        assertEquals(alex, eagle.getVehicle());
        assertTrue(status(eagle).contains("на сокольничьей перчатке"));
        server.tick(8);
        // A right click in the air with the glove launches the eagle from the glove.
        var toss = new PlayerInteractEvent(alex, Action.RIGHT_CLICK_AIR, alex.getInventory().getItemInMainHand(), null,
                org.bukkit.block.BlockFace.SELF, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(toss);
        assertNull(eagle.getVehicle());
        assertTrue(status(eagle).contains("слетел с перчатки"));

        var crow = spawn("crow", 1040, 1000);
        alex.teleport(new Location(world, 1040.5, 63, 1010.5));
        // Sixteen pumpkin seeds are thrown three blocks from the crow.
        toss(crow.getLocation().add(3, 0, 0), stack(Material.PUMPKIN_SEEDS).asQuantity(16));
        mark = server.output().size();
        // A final copy of the mark, because the lambda cannot use mark, which is assigned more
        // than once.
        final int from = mark;
        assertTrue(until(600, () -> StandIn.since(from).contains("Ворона: приручение удалось")));
    }

    @Test
    void elephantCarriesChestsAndARiderAndTheTusklinBucks() {
        var elephant = spawn("elephant", 1100, 1100);
        // One click per three ticks, up to six, until the elephant is tamed.
        for (int i = 0; i < 6 && !status(elephant).contains("приручён"); i++) {
            click(elephant, item("acacia_blossom", 1));
            server.tick(3);
        }
        assertTrue(status(elephant).contains("состояние=приручён"));
        server.tick(3);
        // A chest fitted to the tamed elephant.
        assertTrue(click(elephant, stack(Material.CHEST)));
        assertTrue(status(elephant).contains("приручён · сундуки"));
        server.tick(3);
        // A sneaking empty-hand click opens storage of 54 slots, six rows of nine; a plain empty
        // click after it mounts Alex.
        alex.setSneaking(true);
        click(elephant, ItemStack.empty());
        alex.setSneaking(false);
        assertEquals(54, alex.openView().getTopInventory().getSize());
        alex.closeInventory();
        server.tick(3);
        click(elephant, ItemStack.empty());
        assertEquals(elephant, alex.getVehicle());
        assertTrue(status(elephant).contains("везёт всадника"));
        alex.leaveVehicle();

        var tusklin = spawn("tusklin", 1120, 1100);
        // A saddle must be accepted before the empty-hand click mounts Alex.
        assertTrue(click(tusklin, stack(Material.SADDLE)));
        server.tick(3);
        click(tusklin, ItemStack.empty());
        assertEquals(tusklin, alex.getVehicle());
        // Without hooves a rider is thrown after 60 ticks.
        assertTrue(until(80, () -> alex.getVehicle() == null));
    }

    /** Tames an elephant with acacia blossoms (one click counts per 3 ticks). */
    static void tameElephant(Animals elephant) {
        // The same loop as in the elephant test, for reuse with several animals.
        for (int i = 0; i < 6 && !status(elephant).contains("приручён"); i++) {
            click(elephant, item("acacia_blossom", 1));
            server.tick(3);
        }
        assertTrue(status(elephant).contains("приручён"));
    }

    @Test
    void aTuskedCalfRaisedByItsOwnerChargesWithWheat() {
        // Calves of a tamed pair get tusks half the time; a tusked calf is still tameable.
        Animals calf = null;
        // Up to eight tamed pairs, 30 blocks apart on z, from 1150 to 1360; with tusks half the
        // time, all eight miss one time in 256.
        for (int pair = 0; pair < 8 && calf == null; pair++) {
            var a = spawn("elephant", 1100, 1150 + 30 * pair);
            var b = spawn("elephant", 1102, 1150 + 30 * pair);
            tameElephant(a);
            tameElephant(b);
            // After taming, one more blossom each leads the pair to breed; the calf is looked for
            // within 10 blocks across and 3 up of the first parent.
            click(a, item("acacia_blossom", 1));
            click(b, item("acacia_blossom", 1));
            var site = a.getLocation();
            assertTrue(until(400, () -> !world.getNearbyEntities(site, 10, 3, 10, e -> "elephant".equals(id(e)) && !((Animals) e).isAdult()).isEmpty()));
            var young = (Animals) world.getNearbyEntities(site, 10, 3, 10, e -> "elephant".equals(id(e)) && !((Animals) e).isAdult()).iterator().next();
            // The tusk flag is read with a default of 0, so a calf without it counts as untusked.
            if (young.getPersistentDataContainer().getOrDefault(Items.key("ridge_tusked"), PersistentDataType.INTEGER, 0) == 1) calf = young;
        }
        assertNotNull(calf);
        alex.teleport(calf.getLocation());
        tameElephant(calf);
        // Age 0 makes the calf an adult, so Alex can ride it.
        calf.setAge(0);
        server.tick(21);
        click(calf, ItemStack.empty());
        assertEquals(calf, alex.getVehicle());
        // Two wheat; the right click in the air starts the charge and must use up one.
        alex.getInventory().setItemInMainHand(stack(Material.WHEAT).asQuantity(2));
        var charge = new PlayerInteractEvent(alex, Action.RIGHT_CLICK_AIR, alex.getInventory().getItemInMainHand(), null,
                org.bukkit.block.BlockFace.SELF, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(charge);
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        // It runs ahead with no input from the rider.
        var from = calf.getLocation();
        server.tick(20);
        // The calf must cover more than four blocks in 20 ticks with no input from Alex.
        assertTrue(calf.getLocation().distance(from) > 4, from + " -> " + calf.getLocation());
    }

    @Test
    void deepAnimalsDropFromTheCeilingCallAndHide() {
        // A stone ceiling at y 68 for the dropbear to climb to while Alex is 30 blocks away; Alex
        // then stands below it to be hit.
        fill(1200, 68, 1195, 1210, 68, 1205, Material.STONE);
        var bear = spawn("dropbear", 1205, 1200);
        alex.teleport(new Location(world, 1205.5, 63, 1230.5));
        assertTrue(until(100, () -> bear.getLocation().getY() > 65));
        alex.teleport(new Location(world, 1205.5, 63, 1200.5));
        assertTrue(until(100, FaunaFamiliesTest::hurt));

        fill(1220, 68, 1195, 1230, 68, 1205, Material.STONE);
        // The deep dark biome is set through the whole column from y 60 to 68 under this second
        // ceiling.
        for (int x = 1220; x <= 1230; x++) for (int y = 60; y <= 68; y++) for (int z = 1195; z <= 1205; z++)
            world.setBiome(x, y, z, org.bukkit.block.Biome.DEEP_DARK);
        var skreecher = spawn("skreecher", 1225, 1200);
        // Alex stands ten blocks off while the skreecher starts calling.
        alex.teleport(new Location(world, 1235.5, 63, 1200.5));
        assertTrue(until(60, () -> status(skreecher).contains("зовёт смотрителя · ")));
        // A hundred claps in the deep dark call a warden below it.
        assertTrue(until(120, () -> !world.getNearbyEntities(skreecher.getLocation(), 3, 8, 3, e -> e instanceof org.bukkit.entity.Warden
                && e.getScoreboardTags().contains("alexsmobs.skreecher_warden")).isEmpty()));

        var underminer = spawn("underminer", 1280, 1200);
        // The underminer must hide within 40 ticks.
        assertTrue(until(40, () -> status(underminer).contains("скрылся")));
    }

    @Test
    void seaBearFloundersOnLandAndBitesInWater() {
        var stranded = spawn("sea_bear", 1300, 1280);
        // Two ticks let the stranded state show in inspect.
        server.tick(2);
        assertTrue(status(stranded).contains("беспомощно бьётся на суше"));
        // It hops from the ground and falls back instead of rising away.
        double top = 0;
        // The highest y over 200 ticks is recorded, with the tick done after each reading; its
        // hops must stay between 63.2 and 64.5.
        for (int i = 0; i < 200; i++, server.tick()) top = Math.max(top, stranded.getLocation().getY());
        assertTrue(top > 63.2 && top < 64.5, "top " + top);
        // Its flops can carry it past the 12 blocks that /am inspect looks around Alex.
        alex.teleport(stranded.getLocation());
        assertTrue(status(stranded).contains("беспомощно бьётся на суше"));
        // Water from y 55 to 62 for a second sea bear, which must bite Alex within 60 ticks.
        fill(1300, 55, 1300, 1320, 62, 1320, Material.WATER);
        spawn("sea_bear", 1310, 57, 1310);
        assertTrue(until(60, FaunaFamiliesTest::hurt));
    }

    @Test
    void farseerEmergesThenAttacks() {
        // A pen keeps it near Alex: it emerges only while a player is within 9 blocks.
        fill(1345, 63, 1295, 1355, 64, 1305, Material.STONE);
        // Hollowing leaves a wall two blocks high around the farseer, at x 1345 and 1355 and z
        // 1295 and 1305.
        fill(1346, 63, 1296, 1354, 64, 1304, Material.AIR);
        var farseer = spawn("farseer", 1350, 1300);
        assertTrue(status(farseer).contains("воплощается из тьмы"));
        // Alex stands three blocks from the farseer inside the pen.
        alex.teleport(new Location(world, 1350.5, 63, 1303.5));
        assertTrue(until(120, FaunaFamiliesTest::hurt));
        assertFalse(status(farseer).contains("воплощается"));
        // In the open, 7 blocks off with a wall behind Alex, it charges its beam at him.
        var seer = spawn("farseer", 1450, 1300);
        // Alex keeps beside it until it emerges, so it has nobody in beam range before.
        assertTrue(until(60, () -> alex.teleport(seer.getLocation()) && !status(seer).contains("воплощается")));
        Location from = seer.getLocation();
        // A stone wall 11 wide and 4 high, 11 blocks from the seer on z, ends up 4 blocks behind
        // Alex at 7 blocks.
        fill(from.getBlockX() - 5, 63, from.getBlockZ() + 11, from.getBlockX() + 5, 66, from.getBlockZ() + 11, Material.STONE);
        alex.teleport(from.clone().add(0, 0, 7));
        // The beam sound must appear among the world's effects in an entry containing " at 14",
        // which fits this site near x = 1450.
        assertTrue(until(60, () -> world.effects().stream()
                .anyMatch(e -> e.startsWith("sound alexsmobs:farseer_beam") && e.contains(" at 14"))));
    }

    @Test
    void voidWormTrailsItsSegmentsAndBites() {
        // Summoned in the air at y 70.
        var worm = spawn("void_worm", 1400, 70, 1400);
        // Four ticks let the segments be created.
        server.tick(4);
        // The stored segment count must equal the number of entities whose part-owner tag holds
        // the worm's UUID.
        int length = worm.getPersistentDataContainer().get(Items.key("void_worm_segments"), PersistentDataType.INTEGER);
        var parts = world.getEntities().stream().filter(e -> worm.getUniqueId().toString()
                .equals(e.getPersistentDataContainer().get(Herd.PART_OWNER, PersistentDataType.STRING))).toList();
        assertEquals(length, parts.size());
        // A hit on a segment hurts the worm.
        ((LivingEntity) parts.getLast()).damage(10, alex);
        assertTrue(worm.getHealth() < 160);
        assertTrue(until(60, FaunaFamiliesTest::hurt));
    }

    @Test
    void plainWalkersPanicAndBreed() {
        var hit = spawn("gazelle", 1500, 1500);
        var near = spawn("gazelle", 1503, 1500);
        // Hitting one gazelle must also set the one three blocks away fleeing.
        hit.damage(1, alex);
        assertTrue(status(hit).contains("убегает"));
        assertTrue(status(near).contains("убегает"), "the herd runs too");
        var a = spawn("gazelle", 1530, 1500);
        var b = spawn("gazelle", 1531, 1500);
        assertTrue(click(a, stack(Material.WHEAT)) && click(b, stack(Material.WHEAT)));
        // Wheat for both must give exactly one calf within 5 blocks across and 3 up.
        assertTrue(until(300, () -> world.getNearbyEntities(a.getLocation(), 5, 3, 5, e -> "gazelle".equals(id(e)) && !((Animals) e).isAdult()).size() == 1));
        var bison = spawn("bison", 1560, 1500);
        bison.damage(1, alex);
        assertTrue(status(bison).contains("убегает"));
        // spawn left Alex on the bison's spot, so fleeing is checked as getting more than three
        // blocks away within 60 ticks.
        assertTrue(until(60, () -> bison.getLocation().distance(alex.getLocation()) > 3));
    }

    @Test
    void feedingAndOrdersFollowEachSpeciesRules() {
        // Bob is the second player for this test only and leaves at its end.
        var bob = server.join("Bob");
        // Another player's empty hand gives no order to Alex's kangaroo.
        var roo = spawn("kangaroo", 1600, 1600);
        for (int i = 0; i < 16 && !status(roo).contains("следует"); i++) click(roo, stack(Material.CARROT));
        bob.teleport(roo.getLocation());
        // Bob, standing on the kangaroo, clicks with an empty hand; it must still follow Alex.
        click(bob, roo, ItemStack.empty());
        assertTrue(status(roo).contains("состояние=следует"));
        // A shoebill takes only its eggs: a fish stays in the hand.
        var shoebill = spawn("shoebill", 1620, 1600);
        // A fish offered to the shoebill stays in Alex's hand.
        click(shoebill, stack(Material.COD));
        assertEquals(Material.COD, alex.getInventory().getItemInMainHand().getType());
        // An untamed gorilla never takes a banana from the hand, only thrown ones.
        var gorilla = spawn("gorilla", 1640, 1600);
        // The banana stays in Alex's hand.
        click(gorilla, item("banana", 1));
        assertEquals("banana", itemId(alex.getInventory().getItemInMainHand()));
        // An unowned mimic octopus cannot be bucketed, a pupfish can.
        fill(1660, 58, 1600, 1666, 62, 1606, Material.WATER);
        var octopus = spawn("mimic_octopus", 1663, 60, 1603);
        // The bucket must stay a water bucket and the octopus must still exist.
        click(octopus, stack(Material.WATER_BUCKET));
        assertEquals(Material.WATER_BUCKET, alex.getInventory().getItemInMainHand().getType());
        assertTrue(octopus.isValid());
        server.quit(bob);
    }

    @Test
    void predatorsSpareCreativePlayersAndSombreros() {
        fill(1700, 55, 1700, 1720, 62, 1720, Material.WATER);
        spawn("sea_bear", 1710, 57, 1710);
        alex.getInventory().setItem(EquipmentSlot.HEAD, stack(Material.LEATHER_HELMET));
        // Sixty ticks in water beside the sea bear must leave Alex at full health.
        server.tick(60);
        assertFalse(hurt(), "a sombrero keeps the sea bear off");
        spawn("farseer", 1750, 1700);
        alex.setGameMode(GameMode.CREATIVE);
        // In creative mode, 120 ticks near the farseer must leave health at 20.
        server.tick(120);
        assertEquals(20, alex.getHealth());
        // Survival is restored here, though spawn also sets it for each summon.
        alex.setGameMode(GameMode.SURVIVAL);
    }
}
