package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;

/** The lava, End and Nether species and the emu, each driven as a player would. */
class LavaEndAndNetherSpeciesTest {
    static StandInServer server;
    static StandInPlayer alex;
    static final List<String> events = new ArrayList<>();
    static final StandInPlayer.Keys FORWARD = new StandInPlayer.Keys(true, false, false, false, false, false),
            NONE = new StandInPlayer.Keys(false, false, false, false, false, false);

    @BeforeAll
    static void start() {
        server = StandIn.start(LavaEndAndNetherSpeciesTest.class);
        alex = server.join("Alex");
        // No natural spawns: each test brings the animals it needs.
        for (var world : server.worldList()) world.setGameRule(GameRules.SPAWN_MOBS, false);
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler void tame(EntityTameEvent e) { events.add("tame " + id(e.getEntity())); }
            @EventHandler void transform(EntityTransformEvent e) { events.add("transform " + id(e.getEntity())); }
        }, server.plugin());
    }

    static String id(Entity e) {
        return e.getPersistentDataContainer().get(Herd.SPECIES, PersistentDataType.STRING);
    }

    static String itemId(ItemStack stack) {
        return stack == null ? null : stack.getPersistentDataContainer().get(Items.key("item_id"), PersistentDataType.STRING);
    }

    static List<LivingEntity> animals(World world, String species) {
        return world.getEntities().stream().filter(e -> species.equals(id(e))).map(LivingEntity.class::cast).toList();
    }

    /** Spawns the species where the player stands with /am spawn and returns the new animal. */
    static LivingEntity spawn(String species) {
        var before = alex.getWorld().getEntities();
        var out = StandIn.run(alex, "am spawn " + species);
        assertTrue(String.join("\n", out).contains("Призвано"), out.toString());
        return animals(alex.getWorld(), species).stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
    }

    /** The animal's line in /am inspect (animals within 12 blocks of the player). */
    static String status(Entity animal) {
        return StandIn.run(alex, "am inspect").stream().filter(l -> l.contains(animal.getUniqueId().toString()))
                .findFirst().orElse("");
    }

    /** A right click on the entity with what the player holds; true when the plug-in took the click. */
    static boolean click(Player player, Entity animal) {
        var event = new PlayerInteractEntityEvent(player, animal, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /** A right click with the held item on a block face (null block: in the air). */
    static void use(World world, int x, int y, int z, BlockFace face) {
        var block = face == null ? null : world.getBlockAt(x, y, z);
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(alex, block == null ? Action.RIGHT_CLICK_AIR
                : Action.RIGHT_CLICK_BLOCK, alex.getInventory().getItemInMainHand(), block, face, EquipmentSlot.HAND));
    }

    /** Puts a plug-in item (from /am give) into the player's emptied main hand. */
    static ItemStack give(String id) {
        alex.getInventory().clear();
        StandIn.run(alex, "am give " + id);
        return alex.getInventory().getItemInMainHand();
    }

    static ItemStack hold(Material material) {
        alex.getInventory().clear();
        alex.getInventory().setItemInMainHand(ItemStack.of(material));
        return alex.getInventory().getItemInMainHand();
    }

    static Location at(World w, double x, double y, double z) {
        return new Location(w, x + .5, y, z + .5);
    }

    /** Puts the player, healed, on a one-block floor at (x, y - 1, z) with head room, and loads the chunks around. */
    static void stand(World world, int x, int y, int z, Material floor) {
        world.getBlockAt(x, y - 1, z).setType(floor);
        world.getBlockAt(x, y, z).setType(Material.AIR);
        world.getBlockAt(x, y + 1, z).setType(Material.AIR);
        alex.teleport(at(world, x, y, z));
        alex.setVelocity(new Vector());
        alex.setHealth(20);
        alex.setFireTicks(0);
        server.tick();
    }

    static void pool(World w, int x, int z, int size) {
        for (int dx = 0; dx < size; dx++)
            for (int dz = 0; dz < size; dz++)
                for (int y = 59; y <= 62; y++) w.getBlockAt(x + dx, y, z + dz).setType(Material.WATER);
    }

    @Test
    void stradpoleBucketGrowthAndShot() {
        var nether = server.world("world_nether");
        alex.teleport(at(nether, -100, 31.2, 0));
        var pole = spawn("stradpole");
        stand(nether, -104, 32, 0, Material.NETHERRACK);
        server.tick(5);
        assertTrue(status(pole).contains("состояние=плавает"), status(pole));

        // An empty lava bucket scoops it up; after the cooldown the bucket lets it out into the lava again.
        hold(Material.LAVA_BUCKET);
        assertTrue(click(alex, pole));
        assertFalse(pole.isValid());
        assertEquals("stradpole_bucket", itemId(alex.getInventory().getItemInMainHand()));
        server.tick(10);
        use(nether, -101, 31, 0, BlockFace.UP);
        assertEquals(Material.BUCKET, alex.getInventory().getItemInMainHand().getType());
        pole = animals(nether, "stradpole").stream().filter(p -> p.getLocation().getBlockX() == -101).findFirst().orElseThrow();

        // Mosquito larvae make it grow into a straddler, which then shoots stradpoles at the player.
        give("mosquito_larva").setAmount(64);
        for (int i = 0; i < 64 && pole.isValid(); i++) click(alex, pole);
        assertFalse(pole.isValid());
        assertTrue(events.contains("transform stradpole"));
        var straddler = animals(nether, "straddler").getFirst();
        assertTrue(straddler.getLocation().distance(new Location(nether, -100.5, 31, 0.5)) < 3);
        alex.setHealth(20);
        alex.setFireTicks(0);
        String shot = "";
        for (int t = 0; t < 60 && alex.getHealth() == 20; t++) {
            server.tick();
            for (var flying : animals(nether, "stradpole")) if (shot.isEmpty()) shot = status(flying);
        }
        assertTrue(shot.contains("состояние=снаряд · отскоки: 0"), shot);
        assertTrue(alex.getHealth() < 20);
    }

    @Test
    void boneSerpentHuntsWithItsSegments() {
        var nether = server.world("world_nether");
        alex.teleport(at(nether, -300, 31.2, 0));
        var serpent = spawn("bone_serpent");
        stand(nether, -306, 32, 0, Material.NETHERRACK);
        server.tick(20);
        String line = status(serpent);
        assertTrue(line.contains("состояние=охотится; сегментов="), line);
        int segments = Integer.parseInt(line.replaceAll(".*сегментов=(\\d+).*", "$1"));
        long parts = nether.getEntities().stream().filter(e -> serpent.getUniqueId().toString()
                .equals(e.getPersistentDataContainer().get(Herd.PART_OWNER, PersistentDataType.STRING))).count();
        assertEquals(segments, parts);
        for (int t = 0; t < 100 && alex.getHealth() == 20; t++) server.tick();
        assertTrue(alex.getHealth() < 20, "bitten");
        assertEquals(25, serpent.getHealth(), "lava does not burn it");
    }

    @Test
    void laviathanSaddledRiddenSteeredAndObsidian() {
        var nether = server.world("world_nether");
        alex.teleport(at(nether, -500, 31.2, 0));
        var lav = spawn("laviathan");
        stand(nether, -505, 33, 0, Material.NETHERRACK);
        assertTrue(status(lav).contains("состояние=магма; плывёт; седло=false; сбруя=false; мест 0/4; без управления"));
        alex.getInventory().clear();
        click(alex, lav);
        assertNull(alex.getVehicle(), "no saddle, no seat");
        give("straddle_saddle");
        click(alex, lav);
        give("straddle_helmet");
        click(alex, lav);
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        server.tick(5);
        click(alex, lav);
        assertInstanceOf(Interaction.class, alex.getVehicle());
        server.tick();
        assertTrue(status(lav).contains("седло=true; сбруя=true; мест 1/4; рулит Alex"), status(lav));

        // The rider looks east and presses forward: the body turns and swims that way, the seat with it.
        double x = lav.getX();
        alex.setRotation(-90, 0);
        alex.setCurrentInput(FORWARD);
        server.tick(40);
        alex.setCurrentInput(NONE);
        assertTrue(lav.getX() > x + 4, lav.getLocation().toString());
        assertEquals(-90, lav.getLocation().getYaw(), 1);
        assertTrue(alex.getLocation().distance(lav.getLocation()) < 3);

        // Three hundred ticks in water turn the magma into obsidian, with its armour.
        var world = server.world("world");
        pool(world, 500, 0, 6);
        alex.teleport(at(world, 502, 60, 2));
        var cooled = spawn("laviathan");
        stand(world, 510, 63, 2, Material.STONE);
        server.tick(305);
        assertTrue(status(cooled).contains("состояние=обсидиан"), status(cooled));
        assertEquals(30, cooled.getAttribute(Attribute.ARMOR).getBaseValue());
    }

    @Test
    void shoalFishDryOutSlimeAndSwim() {
        var world = server.world("world");
        stand(world, 700, 63, 0, Material.STONE);
        var fish = spawn("flying_fish");
        var blob = spawn("blobfish");
        stand(world, 703, 63, 0, Material.STONE);
        hold(Material.SLIME_BALL);
        assertTrue(click(alex, blob));
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        server.tick(40);
        assertTrue(status(fish).matches(".*состояние=на суше; воздух=2[56]\\d .*"), status(fish));
        assertTrue(status(blob).contains("состояние=под слизью"));
        server.tick(285);
        assertEquals(4, fish.getHealth(), "dried out once");
        assertEquals(8, blob.getHealth(), "slime keeps it wet");

        pool(world, 720, 0, 6);
        alex.teleport(at(world, 722, 60, 2));
        var swimmer = spawn("flying_fish");
        stand(world, 730, 63, 2, Material.STONE);
        var from = swimmer.getLocation();
        // It may idle a while before it swims off.
        assertTrue(AnimalLifeTest.within(400, () -> from.distance(swimmer.getLocation()) > .5));
        assertTrue(status(swimmer).contains("состояние=в воде"));
        assertFalse(swimmer.hasGravity());
    }

    @Test
    void cosmicCodSchoolBlinkAndBucket() {
        var end = server.world("world_the_end");
        // High above the island the school has open air all around.
        stand(end, -30, 100, -30, Material.END_STONE);
        assertTrue(StandIn.run(alex, "am sample cosmic_cod").getLast().matches(".*Особей появилось: (9|1[0-2])"));
        server.tick(20);
        var school = animals(end, "cosmic_cod");
        var hit = school.getFirst();
        assertTrue(status(hit).contains("воздушная стая=" + school.size() + "; скачков=0; из ведра=false"));

        // A hit makes the cod blink away 6–18 blocks five ticks later, and its school follows.
        var before = school.stream().map(Entity::getLocation).toList();
        hit.damage(1, alex);
        server.tick(6);
        // Members within 8 blocks whose spot at the same offset is open air follow the leader (then drift a tick).
        assertTrue(before.getFirst().distance(hit.getLocation()) > 5);
        var shift = hit.getLocation().toVector().subtract(before.getFirst().toVector());
        assertTrue(java.util.stream.IntStream.range(1, school.size()).anyMatch(i ->
                school.get(i).getLocation().toVector().subtract(before.get(i).toVector()).subtract(shift).lengthSquared() < 2));
        stand(end, hit.getLocation().getBlockX(), hit.getLocation().getBlockY() - 2, hit.getLocation().getBlockZ(), Material.END_STONE);
        assertTrue(status(hit).contains("скачков=1"));

        // An empty bucket catches it with its health; a click on a block lets it out again.
        server.tick(30);
        hold(Material.BUCKET);
        assertTrue(click(alex, hit));
        assertFalse(hit.isValid());
        assertEquals("cosmic_cod_bucket", itemId(alex.getInventory().getItemInMainHand()));
        server.tick(10);
        stand(end, -10, 61, -30, Material.END_STONE);
        use(end, -8, 60, -30, BlockFace.UP);
        assertEquals(Material.BUCKET, alex.getInventory().getItemInMainHand().getType());
        assertNull(itemId(alex.getInventory().getItemInMainHand()));
        var released = animals(end, "cosmic_cod").stream().filter(c -> c.getLocation().getBlock().equals(end.getBlockAt(-8, 61, -30))).findFirst().orElseThrow();
        assertEquals(3, released.getHealth());
        assertTrue(status(released).contains("воздушная стая=нет; скачков=0; из ведра=true"));
    }

    @Test
    void cosmawTamedOrderedAndRescuing() {
        var end = server.world("world_the_end");
        stand(end, 30, 61, 30, Material.END_STONE);
        var maw = spawn("cosmaw");
        assertTrue(status(maw).contains("состояние=дикая"));
        // A cosmic cod fed by hand is eaten over 31 ticks; three meals in ten tame it.
        for (int i = 0; i < 60 && !status(maw).contains("владелец"); i++) {
            give("cosmic_cod");
            alex.teleport(maw.getLocation().add(1, 0, 0));
            click(alex, maw);
            assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
            server.tick(32);
        }
        assertTrue(status(maw).contains("владелец=" + alex.getUniqueId() + "; следует"));
        assertTrue(events.contains("tame cosmaw"));

        // Empty-hand clicks by the owner cycle follow → sit → wander → follow.
        alex.getInventory().clear();
        int mark = server.output().size();
        for (int k = 0; k < 3; k++) {
            server.tick(6);
            click(alex, maw);
        }
        assertTrue(StandIn.since(mark).matches("(?s).*сидит.*гуляет.*следует.*"));
        assertTrue(status(maw).contains("; следует"));

        // The owner falls from 25 blocks: the cosmaw catches them and sets them down on the ground unhurt.
        // Fed beside the hovering cosmaw, Alex may have had a fall of his own before this one.
        server.tick(20);
        alex.setHealth(20);
        alex.teleport(maw.getLocation().add(0, 25, 0));
        boolean carried = false;
        for (int t = 0; t < 100; t++) {
            server.tick();
            carried |= alex.getVehicle() instanceof Interaction && status(maw).contains("; спасает");
        }
        assertTrue(carried);
        assertNull(alex.getVehicle());
        assertEquals(20, alex.getHealth());
        assertEquals(61, alex.getY(), .01);
        // A tamed cosmaw would follow Alex to later tests and hunt their cod.
        maw.remove();
    }

    @Test
    void enderiophageTakesAnEyeAndGivesItBack() {
        var end = server.world("world_the_end");
        stand(end, -30, 61, 30, Material.END_STONE);
        var phage = spawn("enderiophage");
        StandIn.as(alex, "am effect ender_flu");
        boolean gripped = false, struck = false;
        // It only goes for the infected; each strike does 6 and one in three takes its eye.
        for (int t = 0; t < 6000 && !status(phage).contains("без глаза"); t += 5) {
            server.tick(5);
            gripped |= status(phage).contains("; захват=");
            if (alex.getHealth() == 14) struck = true;
            alex.setHealth(20);
            alex.teleport(at(end, -30, 61, 30));
        }
        assertTrue(gripped && struck);
        assertTrue(status(phage).contains("состояние=без глаза"));
        assertTrue(StandIn.as(alex, "am effect ender_flu query").toString().contains("2"));

        // Without its eye it hunts endermen: one strike gives it back, blinds the enderman and sends the phage fleeing.
        var enderman = end.spawn(at(end, -32, 61, 32), Enderman.class, e -> {});
        for (int t = 0; t < 400 && !status(phage).contains("с глазом"); t++) server.tick();
        assertTrue(status(phage).contains("состояние=с глазом; бегство="), status(phage));
        assertTrue(enderman.getHealth() < 40);
        assertTrue(enderman.hasPotionEffect(PotionEffectType.BLINDNESS));
        Bukkit.getPluginManager().callEvent(new PlayerItemConsumeEvent(alex, ItemStack.of(Material.MILK_BUCKET)));
    }

    @Test
    void endergradeRiddenAndSpectreOnALead() {
        var end = server.world("world_the_end");
        stand(end, 30, 61, -30, Material.END_STONE);
        var grade = spawn("endergrade");
        hold(Material.SADDLE);
        assertTrue(click(alex, grade));
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        server.tick(6);
        give("chorus_on_a_stick");
        click(alex, grade);
        assertInstanceOf(Interaction.class, alex.getVehicle());
        assertTrue(status(grade).contains("состояние=Оседлан; всадник"));
        // Steered by the rider's look and keys: west and up.
        var from = grade.getLocation();
        alex.setRotation(90, -30);
        alex.setCurrentInput(FORWARD);
        server.tick(40);
        alex.setCurrentInput(NONE);
        assertTrue(grade.getX() < from.getX() - 3 && grade.getY() > from.getY() + 1, grade.getLocation().toString());
        assertTrue(alex.getLocation().distance(grade.getLocation()) < 1.5);
        alex.leaveVehicle();

        // A spectre on a lead tows the player along; sneaking lets go and drops the lead.
        stand(end, 0, 61, -60, Material.END_STONE);
        alex.teleport(at(end, 0, 66, -60));
        var spectre = spawn("spectre");
        stand(end, 0, 61, -60, Material.END_STONE);
        hold(Material.LEAD);
        assertFalse(click(alex, spectre), "the lead goes to the server");
        spectre.setLeashHolder(alex);
        assertTrue(status(spectre).contains("состояние=На поводке"));
        var start = alex.getLocation();
        server.tick(100);
        assertTrue(alex.getLocation().distance(start) > 8);
        assertTrue(alex.getLocation().distance(spectre.getLocation()) < 6);
        alex.setSneaking(true);
        server.tick(2);
        alex.setSneaking(false);
        assertFalse(spectre.isLeashed());
        assertTrue(end.getEntities().stream().anyMatch(e -> e instanceof Item drop && drop.getItemStack().getType() == Material.LEAD));
    }

    @Test
    void warpedToadTamedOrderedAndHunting() {
        var nether = server.world("world_nether");
        stand(nether, 100, 33, 0, Material.NETHERRACK);
        var toad = spawn("warped_toad");
        for (int i = 0; i < 60 && !status(toad).contains("владелец=" + alex.getUniqueId()); i++) {
            give("mosquito_larva");
            assertTrue(click(alex, toad));
            assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        }
        assertTrue(status(toad).contains("режим=0"));
        alex.getInventory().clear();
        int mark = server.output().size();
        for (int k = 0; k < 3; k++) click(alex, toad);
        assertTrue(StandIn.since(mark).matches("(?s).*Идёт за вами.*Сидит.*Свободно гуляет.*"));

        // It lashes its tongue at insects: a cockroach nearby is pulled in and bitten.
        stand(nether, 104, 33, 0, Material.NETHERRACK);
        var roach = spawn("cockroach");
        stand(nether, 110, 33, 0, Material.NETHERRACK);
        boolean lash = false;
        for (int t = 0; t < 600 && !roach.isDead(); t++) {
            server.tick();
            if (t % 3 == 0) lash |= !status(toad).contains("язык=0");
        }
        assertTrue(lash);
        assertTrue(roach.isDead());
        assertEquals(20, alex.getHealth(), "the owner is spared");
    }

    @Test
    void soulVultureSwoopsAndTakesSouls() {
        var nether = server.world("world_nether");
        stand(nether, 300, 33, 0, Material.NETHERRACK);
        var vulture = spawn("soul_vulture");
        stand(nether, 306, 33, 0, Material.NETHERRACK);
        // Wounded, it takes a soul from each hit and heals by it.
        vulture.damage(6);
        boolean swooped = false;
        for (int t = 0; t < 40 && alex.getHealth() == 20; t++) {
            swooped |= status(vulture).contains("состояние=пикирует");
            server.tick();
        }
        assertTrue(swooped);
        assertEquals(16, alex.getHealth());
        assertEquals(10, vulture.getHealth());
        assertTrue(status(vulture).matches(".*состояние=летит; души=1; откат=[1-9]\\d* .*"), status(vulture));
    }

    @Test
    void emuLaysEggsThatHatch() {
        var world = server.world("world");
        stand(world, 900, 63, 0, Material.GRASS_BLOCK);
        spawn("emu");
        int t = 0;
        // The first egg comes 6000–11999 ticks after spawning; the check runs every 100 ticks.
        while (t < 12200 && world.getEntities().stream().noneMatch(e -> e instanceof Item drop && "emu_egg".equals(itemId(drop.getItemStack())))) {
            server.tick(100);
            t += 100;
        }
        assertTrue(t >= 6000 && t <= 12100, "laid after " + t);

        // A thrown egg hatches a baby emu one time in eight.
        alex.setRotation(0, 45);
        for (int k = 0; k < 200 && animals(world, "emu").stream().allMatch(e -> ((Ageable) e).isAdult()); k++) {
            give("emu_egg");
            use(world, 0, 0, 0, null);
            assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
            server.tick(20);
        }
        assertTrue(animals(world, "emu").stream().anyMatch(e -> !((Ageable) e).isAdult()));
    }

    static List<ItemStack> drops(Entity near) {
        return near.getWorld().getNearbyEntities(near.getLocation(), 4, 4, 4).stream()
                .filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack()).toList();
    }

    @Test
    void lavaAnimalRules() {
        var nether = server.world("world_nether");
        // A stradpole on dry ground hops about; a creative player keeps the lava bucket and gets the filled one beside it.
        stand(nether, 500, 33, 0, Material.NETHERRACK);
        var pole = spawn("stradpole");
        boolean hopped = false;
        for (int t = 0; t < 20; t++, server.tick()) hopped |= pole.getVelocity().getY() > .2;
        assertTrue(hopped && status(pole).contains("состояние=подпрыгивает"));
        alex.setGameMode(GameMode.CREATIVE);
        hold(Material.LAVA_BUCKET);
        assertTrue(click(alex, pole));
        alex.setGameMode(GameMode.SURVIVAL);
        assertFalse(pole.isValid());
        assertNull(itemId(alex.getInventory().getItemInMainHand()));
        assertEquals("stradpole_bucket", itemId(alex.getInventory().getItem(1)));

        // Hit bone serpents rally against whoever hurt one of them, even prey they would leave alone.
        alex.setGameMode(GameMode.CREATIVE);
        alex.teleport(at(nether, -900, 31.2, 0));
        var first = spawn("bone_serpent");
        alex.teleport(at(nether, -903, 31.2, 0));
        var second = spawn("bone_serpent");
        var cow = nether.spawn(at(nether, -896, 33, 0), org.bukkit.entity.Cow.class, c -> {});
        nether.getBlockAt(-896, 32, 0).setType(Material.NETHERRACK);
        server.tick(10);
        assertTrue(status(second).contains("состояние=плавает"), status(second));
        first.damage(1, cow);
        server.tick();
        assertTrue(status(first).contains("состояние=охотится") && status(second).contains("состояние=охотится"));
        alex.setGameMode(GameMode.SURVIVAL);

        // Laviathan: magma cream heals 10 of a hurt one; larvae never board; a sneaking bystander's click
        // unseats the riders; on death the saddle and tack drop.
        alex.teleport(at(nether, -700, 31.2, 0));
        var lav = spawn("laviathan");
        stand(nether, -705, 33, 0, Material.NETHERRACK);
        lav.setHealth(40);
        hold(Material.MAGMA_CREAM).setAmount(3);
        click(alex, lav);
        assertEquals(50, lav.getHealth());
        assertEquals(2, alex.getInventory().getItemInMainHand().getAmount());
        give("straddle_saddle");
        click(alex, lav);
        give("straddle_helmet");
        click(alex, lav);
        server.tick(5);
        give("mosquito_larva");
        click(alex, lav);
        assertNull(alex.getVehicle());
        var bob = server.join("Bob");
        bob.teleport(alex.getLocation());
        bob.getInventory().clear();
        click(bob, lav);
        assertNotNull(bob.getVehicle());
        alex.getInventory().clear();
        alex.setSneaking(true);
        click(alex, lav);
        alex.setSneaking(false);
        assertNull(bob.getVehicle());
        server.quit(bob);
        lav.damage(1000, alex);
        server.tick();
        var loot = drops(lav).stream().map(LavaEndAndNetherSpeciesTest::itemId).toList();
        assertTrue(loot.contains("straddle_saddle") && loot.contains("straddle_helmet"), loot.toString());
    }

    @Test
    void endAnimalRules() {
        var end = server.world("world_the_end");
        // A wild cosmaw hunts cosmic cod, and a cod it kills drops nothing.
        alex.setGameMode(GameMode.CREATIVE);
        stand(end, 0, 61, 40, Material.END_STONE);
        var maw = spawn("cosmaw");
        alex.teleport(at(end, 0, 64, 46));
        var cod = spawn("cosmic_cod");
        stand(end, 0, 61, 50, Material.END_STONE);
        for (int t = 0; t < 400 && !cod.isDead(); t++) server.tick();
        assertTrue(cod.isDead());
        assertTrue(drops(cod).isEmpty());
        alex.setGameMode(GameMode.SURVIVAL);

        // A cosmic cod in water is hurt by it. The pool is deep and wide enough that it can't drift
        // out before its 20th tick, when the damage falls.
        pool(end, -2, 54, 5);
        alex.teleport(at(end, 0, 60, 56));
        var wet = spawn("cosmic_cod");
        stand(end, 0, 61, 61, Material.END_STONE);
        server.tick(41);
        assertTrue(wet.getHealth() < 4, "hurt by water");

        // Chorus fruit cures an endergrade's flu and heals it by 8; it eats chorus flowers; its saddle drops.
        stand(end, 0, 61, 70, Material.END_STONE);
        var grade = spawn("endergrade");
        String who = "execute as " + grade.getUniqueId() + " run am effect ender_flu";
        StandIn.console(who);
        grade.setHealth(10);
        hold(Material.CHORUS_FRUIT);
        assertTrue(click(alex, grade));
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        assertEquals(18, grade.getHealth());
        assertTrue(StandIn.console(who + " query").toString().contains("Эндер-грипп: нет"));
        end.getBlockAt(1, 60, 71).setType(Material.CHORUS_FLOWER);
        for (int t = 0; t < 400 && end.getBlockAt(1, 60, 71).getType() == Material.CHORUS_FLOWER; t++) server.tick();
        assertEquals(Material.AIR, end.getBlockAt(1, 60, 71).getType());
        hold(Material.SADDLE);
        click(alex, grade);
        grade.damage(1000, alex);
        server.tick();
        assertTrue(drops(grade).stream().anyMatch(i -> i.getType() == Material.SADDLE));

        // A spectre comes to a player holding a soul heart.
        stand(end, -40, 61, 0, Material.END_STONE);
        alex.teleport(at(end, -40, 66, 0));
        var spectre = spawn("spectre");
        stand(end, -60, 61, 0, Material.END_STONE);
        give("soul_heart");
        server.tick(100);
        assertTrue(spectre.getLocation().distance(alex.getLocation()) < 4, spectre.getLocation().toString());
    }

    @Test
    void netherAnimalRules() {
        var nether = server.world("world_nether");
        // A sitting toad lets a mosquito be; set free it kills the mosquito with one bite.
        stand(nether, 600, 33, 0, Material.NETHERRACK);
        var toad = spawn("warped_toad");
        for (int i = 0; i < 60 && !status(toad).contains("владелец=" + alex.getUniqueId()); i++) {
            give("mosquito_larva");
            click(alex, toad);
        }
        alex.getInventory().clear();
        click(alex, toad);
        click(alex, toad);
        assertTrue(status(toad).contains("режим=2"));
        stand(nether, 604, 33, 0, Material.NETHERRACK);
        var mosquito = spawn("crimson_mosquito");
        alex.setGameMode(GameMode.CREATIVE);
        alex.teleport(toad.getLocation().add(1, 0, 0));
        server.tick(30);
        assertEquals(10, mosquito.getHealth());
        alex.getInventory().clear();
        click(alex, toad);
        double health = 10;
        for (int t = 0; t < 400 && health == 10; t++, server.tick()) health = mosquito.getHealth();
        assertEquals(0, health, "one bite kills");
        // A maggot heals a hurt tamed toad by 5.
        alex.setGameMode(GameMode.SURVIVAL);
        toad.setHealth(20);
        give("maggot");
        assertTrue(click(alex, toad));
        assertEquals(25, toad.getHealth());
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());

        // A soul vulture settles on a bone block perch.
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++) nether.getBlockAt(800 + dx, 32, dz).setType(Material.BONE_BLOCK);
        stand(nether, 800, 36, 0, Material.AIR);
        var vulture = spawn("soul_vulture");
        alex.teleport(at(nether, 800, 33, 0));
        boolean perched = false;
        for (int t = 0; t < 3000 && !perched; t += 10) {
            server.tick(10);
            perched = status(vulture).contains("состояние=сидит");
        }
        server.tick(20);
        assertTrue(status(vulture).contains("состояние=сидит"), "still there");
        assertEquals(33.3, vulture.getY(), .3);
        alex.setGameMode(GameMode.SURVIVAL);
    }
}
