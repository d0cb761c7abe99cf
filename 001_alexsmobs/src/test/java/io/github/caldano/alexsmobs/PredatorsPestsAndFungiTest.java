package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.GameEvent;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Beehive;
import org.bukkit.entity.Animals;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Marker;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;
import standin.server.entity.Things;
import standin.server.world.StandInWorld;

/** Predators, pests, fungi and the straddler on the stand-in server. */
class PredatorsPestsAndFungiTest {
    static StandInServer server;
    static StandInPlayer alex;
    static final Watch watch = new Watch();

    @BeforeAll
    static void start() {
        server = StandIn.start(PredatorsPestsAndFungiTest.class);
        // No natural spawns: only the animals each test puts down.
        for (var world : server.getWorlds()) world.setGameRule(GameRules.SPAWN_MOBS, false);
        alex = server.join("Alex");
        Bukkit.getPluginManager().registerEvents(watch, server.plugin());
    }

    /** What another plug-in would see of the events the animals fire. */
    static final class Watch implements Listener {
        int shears;
        MungusBiomeChangeEvent biome;
        boolean refuseShear, refuseBiome;

        @EventHandler
        void shear(PlayerShearEntityEvent event) {
            shears++;
            event.setCancelled(refuseShear);
        }

        @EventHandler
        void biome(MungusBiomeChangeEvent event) {
            biome = event;
            event.setCancelled(refuseBiome);
        }
    }

    /** Sends Alex, healed and empty-handed, to a fresh place of his own for test n. */
    static Location place(int n, GameMode mode) {
        Location at = new Location(server.world("world"), 500 * n + .5, 63, .5);
        alex.teleport(at);
        alex.setVelocity(new Vector());
        alex.setGameMode(mode);
        alex.setHealth(20);
        // A hit in the test before leaves Alex immune to weaker hits for a while.
        until(20, () -> alex.getNoDamageTicks() == 0);
        for (var effect : alex.getActivePotionEffects()) alex.removePotionEffect(effect.getType());
        alex.getInventory().clear();
        return at;
    }

    /** {@code /am spawn} run by Alex where he stands (after moving him there). */
    static Animals spawn(Location at, String id) {
        alex.teleport(at);
        assertTrue(StandIn.run(alex, "am spawn " + id).get(0).contains("alexsmobs:" + id));
        return (Animals) at.getWorld().getNearbyEntities(at, .5, .5, .5, e -> species(e, id)).iterator().next();
    }

    /** The mob's status from {@code /am inspect} run by Alex. */
    static String status(Entity mob) {
        return StandIn.run(alex, "am inspect").stream().filter(l -> l.contains(mob.getUniqueId().toString()))
                .map(l -> l.replaceAll(".*состояние=(.*) · .*", "$1")).findFirst().orElse("(не виден)");
    }

    /** A plug-in item handed out by {@code /am give}, taken into Alex's main hand. */
    static ItemStack hold(String id) {
        alex.getInventory().clear();
        StandIn.run(alex, "am give " + id);
        ItemStack stack = alex.getInventory().getItem(0);
        alex.getInventory().setItem(0, null);
        return hold(stack);
    }

    static ItemStack hold(ItemStack stack) {
        alex.getInventory().setItemInMainHand(stack);
        return stack;
    }

    /** A right click on the mob with whatever Alex holds. */
    static void click(Entity mob) {
        Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(alex, mob, EquipmentSlot.HAND));
    }

    /** Ticks until the condition holds, at most the given ticks. */
    static boolean until(int ticks, BooleanSupplier done) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) server.tick();
        return done.getAsBoolean();
    }

    static boolean has(LivingEntity living, PotionEffectType type) {
        return living.getActivePotionEffects().stream().anyMatch(e -> e.getType() == type);
    }

    /** Fills the blocks from (dx1, dy1, dz1) to (dx2, dy2, dz2) around the point. */
    static void fill(Location at, int dx1, int dy1, int dz1, int dx2, int dy2, int dz2, Material type) {
        for (int x = dx1; x <= dx2; x++) for (int y = dy1; y <= dy2; y++) for (int z = dz1; z <= dz2; z++)
            at.clone().add(x, y, z).getBlock().setType(type);
    }

    /** How many blocks of the type lie within r sideways and dy up or down of the point. */
    static int blocks(Location at, int r, int dy, Material type) {
        int found = 0;
        for (int x = -r; x <= r; x++) for (int y = -dy; y <= dy; y++) for (int z = -r; z <= r; z++)
            if (at.clone().add(x, y, z).getBlock().getType() == type) found++;
        return found;
    }

    static long count(Location at, double r, Predicate<Entity> which) {
        return at.getWorld().getNearbyEntities(at, r, r, r, which::test).size();
    }

    static boolean species(Entity entity, String id) {
        return id.equals(entity.getPersistentDataContainer().get(Herd.SPECIES, PersistentDataType.STRING));
    }

    @Test
    void predation() {
        Location at = place(1, GameMode.SURVIVAL);
        // A player within two blocks of an adult rattlesnake is bitten and poisoned.
        Animals snake = spawn(at, "rattlesnake");
        alex.teleport(at.clone().add(1.5, 0, 0));
        assertTrue(until(200, () -> has(alex, PotionEffectType.POISON)), status(snake));
        assertTrue(alex.getHealth() < 20);
        // A roadrunner hunts a rattlesnake and pecks it; the snake's bite on a roadrunner carries no poison.
        alex.setGameMode(GameMode.CREATIVE);
        Location pen = at.clone().add(60, 0, 0);
        fill(pen, -4, 0, -4, 4, 1, 4, Material.STONE);
        fill(pen, -3, 0, -3, 3, 1, 3, Material.AIR);
        Animals other = spawn(pen.clone().add(-2, 0, 0), "rattlesnake");
        Animals runner = spawn(pen.clone().add(2, 0, 0), "roadrunner");
        alex.teleport(pen.clone().add(0, 0, 6));
        assertTrue(until(600, () -> status(runner).equals("преследует: Гремучая змея")));
        assertTrue(until(200, () -> other.getHealth() < 8));
        assertTrue(until(200, () -> runner.getHealth() < 8));
        assertFalse(has(runner, PotionEffectType.POISON));
    }

    @Test
    void wildlife() {
        Location at = place(2, GameMode.SURVIVAL);
        StandInWorld world = server.world("world");
        // A jerboa eats seeds from the hand and settles.
        Animals jerboa = spawn(at, "jerboa");
        hold(ItemStack.of(Material.WHEAT_SEEDS, 2));
        click(jerboa);
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        assertEquals("освоился", status(jerboa));
        // A cockroach fed bread stops fleeing, takes a maraca and plays; an empty hand takes it
        // back; shears behead it.
        Animals roach = spawn(at.clone().add(20, 0, 0), "cockroach");
        hold(ItemStack.of(Material.BREAD));
        click(roach);
        hold("maraca");
        click(roach);
        server.tick(6);
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        assertEquals("играет на маракасе", status(roach));
        assertTrue(world.effects().stream().anyMatch(e -> e.startsWith("sound alexsmobs:la_cucaracha")));
        click(roach);
        server.tick(6);
        assertEquals("освоился", status(roach));
        assertEquals(1, count(roach.getLocation(), 2, e -> e instanceof Item));
        hold(ItemStack.of(Material.SHEARS));
        click(roach);
        assertTrue(roach.getPersistentDataContainer().has(Items.key("roach_headless")));
        // A playing jukebox sets a cockroach and a rain frog dancing; the frog's dance turns the
        // weather. Meanwhile a fly in the Nether turns into a crimson mosquito.
        Location box = at.clone().add(40, 0, 0);
        box.getBlock().setType(Material.JUKEBOX);
        Animals dancer = spawn(box.clone().add(2, 0, 0), "cockroach");
        Animals frog = spawn(box.clone().add(0, 0, 6), "rain_frog");
        StandInWorld nether = server.world("world_nether");
        alex.setGameMode(GameMode.CREATIVE);
        Animals fly = spawn(nether.spawn().add(100, 0, 0), "fly");
        alex.teleport(box.clone().add(0, 0, 3));
        world.sendGameEvent(alex, GameEvent.JUKEBOX_PLAY, box.toVector());
        server.tick(10);
        assertEquals("танцует", status(dancer));
        assertEquals("танцует", status(frog));
        boolean storm = world.hasStorm();
        assertTrue(until(460, () -> world.hasStorm() != storm && !fly.isValid()));
        assertTrue(nether.getEntities().stream().anyMatch(e -> species(e, "crimson_mosquito")));
    }

    @Test
    void centipede() {
        Location at = place(3, GameMode.SURVIVAL);
        // A centipede runs down a player in sight, bites for 8 and poisons; its segments follow
        // as body parts.
        Animals centipede = spawn(at, "centipede_head");
        alex.teleport(at.clone().add(5, 0, 0));
        assertTrue(until(200, () -> has(alex, PotionEffectType.POISON)));
        assertTrue(alex.getHealth() <= 12);
        String status = status(centipede);
        assertTrue(status.startsWith("кусает; сегментов="), status);
        assertEquals(Integer.parseInt(status.replaceAll(".*=", "")), count(at, 16, e -> e.getScoreboardTags().contains(Herd.PART_TAG)));
    }

    @Test
    void mosquito() {
        Location at = place(4, GameMode.SURVIVAL);
        // A crimson mosquito latches on, drinks blood by bites of 2, and, once let go, spits it.
        Animals mosquito = spawn(at, "crimson_mosquito");
        alex.teleport(at.clone().add(2, 0, 0));
        assertTrue(until(100, () -> mosquito.getVehicle() == alex));
        assertEquals("пьёт кровь (1/4)", status(mosquito));
        assertEquals(18, alex.getHealth());
        assertTrue(until(300, () -> server.world("world").effects().stream().anyMatch(e -> e.startsWith("sound alexsmobs:mosquito_spit"))));
        assertFalse(mosquito.isInsideVehicle());
        // A warped mixture sickens another one; it swells and turns into a warped mosco.
        alex.setGameMode(GameMode.CREATIVE);
        Animals sick = spawn(at.clone().add(40, 0, 0), "crimson_mosquito");
        hold("warped_mixture");
        click(sick);
        assertEquals("синяя фаза · 0/161", status(sick));
        assertEquals(1, count(sick.getLocation(), 2, e -> e instanceof Item item && item.getItemStack().getType() == Material.GLASS_BOTTLE));
        assertTrue(until(250, () -> !sick.isValid()));
        assertEquals(1, count(sick.getLocation(), 3, e -> species(e, "warped_mosco")));
    }

    @Test
    void warpedMosco() {
        Location at = place(5, GameMode.SURVIVAL);
        // A warped mosco walks up to a player and strikes with one of its four melee attacks.
        Animals mosco = spawn(at, "warped_mosco");
        alex.teleport(at.clone().add(5, 0, 0));
        assertTrue(until(200, () -> alex.getHealth() < 20));
        assertTrue(status(mosco).matches("(правый удар|левый удар|удар по земле|захват) · \\d+/\\d+"), status(mosco));
        // Below a quarter of its health it backs off and fires hemolymph volleys instead.
        alex.setHealth(20);
        alex.teleport(mosco.getLocation().add(4, 0, 0));
        assertTrue(until(100, () -> !status(mosco).contains("/")));
        mosco.damage(90, alex);
        server.tick();
        assertTrue(status(mosco).startsWith("залп гемолимфы"), status(mosco));
        assertTrue(until(60, () -> server.world("world").effects().stream().anyMatch(e -> e.startsWith("sound alexsmobs:mosco_spit"))));
    }

    @Test
    void triops() {
        Location at = place(6, GameMode.SURVIVAL);
        fill(at, -3, -2, -3, 3, -1, 3, Material.WATER);
        // Two triops fed carrots pair up; one lays eggs at the surface.
        Animals first = spawn(at.clone().add(-1, -2, 0), "triops"), second = spawn(at.clone().add(1, -2, 0), "triops");
        alex.teleport(at.clone().add(5, 0, 0));
        hold(ItemStack.of(Material.CARROT, 3));
        click(first);
        click(second);
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        assertEquals("сыт", status(first));
        assertTrue(until(100, () -> (status(first) + status(second)).contains("ищет место для кладки")));
        assertTrue(until(300, () -> count(at, 6, BroodSites::isSite) == 1));
        // Afterwards both rest from breeding: neither still reports swimming to its partner.
        assertEquals("плавает у дна", status(first));
        assertEquals("плавает у дна", status(second));
        // A water bucket scoops one up; the filled bucket lets it out into water again.
        hold(ItemStack.of(Material.WATER_BUCKET));
        click(first);
        assertFalse(first.isValid());
        ItemStack bucket = alex.getInventory().getItemInMainHand();
        assertEquals("triops_bucket", bucket.getPersistentDataContainer().get(Items.key("item_id"), PersistentDataType.STRING));
        server.tick(10);
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_BLOCK, bucket,
                at.clone().add(0, -1, 0).getBlock(), BlockFace.UP, EquipmentSlot.HAND));
        assertEquals(Material.BUCKET, alex.getInventory().getItemInMainHand().getType());
        assertEquals(2, count(at, 6, e -> species(e, "triops")));
        // One stranded on the bank, two blocks from the pond's surface, gets back into the water.
        Animals stranded = spawn(at.clone().add(5, 0, 0), "triops");
        assertTrue(status(stranded).startsWith("ищет воду"));
        assertTrue(until(200, stranded::isInWater));
    }

    @Test
    void skunk() {
        Location at = place(7, GameMode.SURVIVAL);
        // A skunk hit by a player panics and, once alarmed enough, turns its back and sprays:
        // the player gets nausea, the ground gets decals, and the skunk's own effect is left
        // behind in a cloud.
        Animals skunk = spawn(at, "skunk");
        skunk.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 2000, 0));
        skunk.damage(1, alex);
        assertTrue(status(skunk).startsWith("убегает: тревога"));
        assertTrue(until(200, () -> {
            Location back = skunk.getLocation();
            alex.teleport(back.add(back.getDirection().multiply(-2)));
            return has(alex, PotionEffectType.NAUSEA);
        }));
        assertEquals("распыляет («Тошнота»)", status(skunk));
        assertTrue(until(130, () -> count(at, 20, e -> e instanceof AreaEffectCloud) == 1));
        assertTrue(count(at, 20, e -> e instanceof Marker && e.getScoreboardTags().contains("alexsmobs.skunk_spray")) > 0);
        Entity cloud = at.getWorld().getNearbyEntities(at, 20, 20, 20, e -> e instanceof AreaEffectCloud).iterator().next();
        alex.removePotionEffect(PotionEffectType.SPEED);
        alex.teleport(cloud.getLocation());
        assertTrue(until(40, () -> has(alex, PotionEffectType.SPEED)));
    }

    /** Honey, then salmon thrown by Alex, until the bear takes him as its owner (30% a meal). */
    static void tame(Animals bear) {
        StandInWorld world = server.world("world");
        for (int meal = 0; meal < 30 && !status(bear).contains("приручён"); meal++) {
            if (!status(bear).contains("в меду")) {
                world.dropItem(bear.getLocation().add(1, 0, 0), ItemStack.of(Material.HONEY_BOTTLE));
                assertTrue(until(250, () -> status(bear).contains("в меду")));
            }
            Item salmon = world.dropItem(bear.getLocation().add(1, 0, 0), ItemStack.of(Material.SALMON));
            ((Things.ItemImpl) salmon).setThrower(alex.getUniqueId());
            assertTrue(until(250, () -> status(bear).startsWith("ест: salmon")));
            until(110, () -> !status(bear).startsWith("ест"));
        }
    }

    @Test
    void grizzly() {
        Location at = place(8, GameMode.CREATIVE);
        // A bear eats honey off the ground; a honeyed bear fed salmon thrown by a player may take
        // that player as its owner.
        Animals bear = spawn(at, "grizzly_bear");
        alex.teleport(at.clone().add(5, 0, 0));
        tame(bear);
        assertTrue(status(bear).endsWith("приручён, команда 0"), status(bear));
        // The owner's click mounts it, and the rider's input drives it.
        hold(ItemStack.empty());
        click(bear);
        assertSame(bear, alex.getVehicle());
        Location start = bear.getLocation();
        alex.setCurrentInput(new StandInPlayer.Keys(true, false, false, false, false, false));
        server.tick(20);
        assertTrue(bear.getLocation().distance(start) > 2);
        // Snow from the hand gives it a snow coat; a shovel brushes it off.
        alex.leaveVehicle();
        alex.setCurrentInput(new StandInPlayer.Keys(false, false, false, false, false, false));
        hold(ItemStack.of(Material.SNOW));
        click(bear);
        assertTrue(status(bear).contains("в снегу"));
        server.tick(10);
        hold(ItemStack.of(Material.IRON_SHOVEL));
        click(bear);
        assertFalse(status(bear).contains("в снегу"));
        // A wild bear mauls a bee nest full of honey open and spills the combs.
        Location hive = at.clone().add(40, 0, 0);
        hive.getBlock().setType(Material.BEE_NEST);
        Beehive data = (Beehive) hive.getBlock().getBlockData();
        data.setHoneyLevel(5);
        hive.getBlock().setBlockData(data);
        spawn(hive.clone().add(4, 0, 0), "grizzly_bear");
        alex.teleport(hive.clone().add(0, 0, 6));
        assertTrue(until(300, () -> ((Beehive) hive.getBlock().getBlockData()).getHoneyLevel() == 0));
        assertEquals(1, count(hive, 3, e -> e instanceof Item item && item.getItemStack().getType() == Material.HONEYCOMB
                && item.getItemStack().getAmount() == 5));
    }

    @Test
    void mungus() {
        Location at = place(9, GameMode.SURVIVAL);
        StandInWorld world = server.world("world");
        // Mushrooms from the hand grow on its back up to five, of one kind.
        Animals mungus = spawn(at, "mungus");
        alex.teleport(at.clone().add(3, 0, 0));
        hold(ItemStack.of(Material.RED_MUSHROOM, 5));
        for (int i = 0; i < 5; i++) click(mungus);
        hold(ItemStack.of(Material.BROWN_MUSHROOM, 5));
        for (int i = 0; i < 5; i++) click(mungus);
        assertEquals("грибы · 5/5", status(mungus));
        Material kind = Material.matchMaterial(mungus.getPersistentDataContainer().get(Items.key("mungus_fungus"), PersistentDataType.STRING));
        // Shears take one off, and it drops; Alex picks it up.
        watch.shears = 0;
        hold(ItemStack.of(Material.SHEARS));
        click(mungus);
        assertEquals(1, watch.shears);
        assertEquals("грибы · 4/5", status(mungus));
        Item cut = world.getNearbyEntitiesByType(Item.class, mungus.getLocation(), 2).stream().findFirst().orElseThrow();
        assertEquals(kind, cut.getItemStack().getType());
        cut.remove();
        // It beams a mushroom of its kind nearby for 200 ticks, which uses up one of its own.
        at.clone().add(6, 0, 4).getBlock().setType(kind);
        assertTrue(until(200, () -> status(mungus).startsWith("луч")));
        assertTrue(until(220, () -> status(mungus).equals("грибы · 3/5")));
        assertTrue(server.world("world").effects().stream().anyMatch(e -> e.startsWith("sound alexsmobs:mungus_laser_end")));
        // A mungus with five mushrooms that dies turns the ground and the biome around it.
        hold(ItemStack.of(kind, 2));
        click(mungus);
        click(mungus);
        watch.biome = null;
        Location grave = mungus.getLocation();
        mungus.damage(100, alex);
        assertTrue(until(25, () -> watch.biome != null));
        assertFalse(watch.biome.isRestore());
        assertEquals(Biome.MUSHROOM_FIELDS, grave.getBlock().getBiome());
        assertTrue(blocks(grave.clone().add(0, -1, 0), 3, 0, Material.MYCELIUM) > 0);
    }

    @Test
    void mimicube() {
        Location at = place(10, GameMode.SURVIVAL);
        // Hit with a sword, a mimicube copies it, worn out, and fights back with it.
        Animals cube = spawn(at, "mimicube");
        alex.teleport(at.clone().add(3, 0, 0));
        hold(ItemStack.of(Material.IRON_SWORD));
        cube.damage(1, alex);
        ItemStack copy = cube.getEquipment().getItemInMainHand();
        assertEquals(Material.IRON_SWORD, copy.getType());
        assertEquals(250, copy.getData(DataComponentTypes.DAMAGE));
        assertEquals("ближний бой", status(cube));
        assertTrue(until(60, () -> alex.getHealth() < 20));
    }

    @Test
    void bunfungus() {
        Location at = place(11, GameMode.SURVIVAL);
        // A bunfungus takes a carrot from the hand and eats it for strength.
        Animals bun = spawn(at, "bunfungus");
        alex.teleport(at.clone().add(2, 0, 0));
        hold(ItemStack.of(Material.CARROT, 2));
        click(bun);
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        assertTrue(until(5, () -> status(bun).equals("ест морковь")));
        assertTrue(until(30, () -> has(bun, PotionEffectType.STRENGTH)));
        hold(ItemStack.empty());
        assertTrue(until(10, () -> status(bun).equals("съел морковь")));
        // Mungal spores fed to a rabbit turn it, sooner or later, into a growing bunfungus.
        Location field = at.clone().add(30, 0, 0);
        Rabbit rabbit = at.getWorld().spawn(field, Rabbit.class, r -> { });
        alex.teleport(field.clone().add(2, 0, 0));
        alex.getInventory().clear();
        StandIn.run(alex, "am give mungal_spores 64");
        for (int i = 0; i < 64 && rabbit.isValid(); i++) click(rabbit);
        assertFalse(rabbit.isValid());
        Entity grown = field.getWorld().getNearbyEntities(field, 1, 1, 1, e -> species(e, "bunfungus")).iterator().next();
        assertTrue(status(grown).startsWith("превращается · 50 тиков"), status(grown));
        assertTrue(until(60, () -> status(grown).equals("бодрствует") || status(grown).equals("спит")));
    }

    @Test
    void straddler() {
        Location at = place(12, GameMode.SURVIVAL);
        fill(at, -3, -3, -3, 3, -1, 3, Material.LAVA);
        // A straddler floats on lava, charges and fires a stradpole at a player in sight.
        Animals straddler = spawn(at.clone().add(0, -1, 0), "straddler");
        alex.teleport(at.clone().add(10, 0, 0));
        assertTrue(until(20, () -> status(straddler).equals("заряжает страдпола")));
        assertTrue(straddler.getLocation().getY() > 62);
        assertTrue(until(40, () -> count(at, 20, e -> species(e, "stradpole")) == 1));
        assertTrue(until(40, () -> alex.getHealth() < 20));
    }

    @Test
    void predatorAndPreyLimits() {
        Location at = place(13, GameMode.SURVIVAL);
        // A baby rattlesnake never goes for a player, but struck it bites back harder than an
        // adult: 4 damage and poison of level V.
        StandIn.run(alex, "am spawn rattlesnake baby");
        Animals baby = (Animals) at.getWorld().getNearbyEntities(at, .5, .5, .5, e -> species(e, "rattlesnake")).iterator().next();
        alex.teleport(at.clone().add(1.5, 0, 0));
        server.tick(60);
        assertEquals(20, alex.getHealth());
        baby.damage(1, alex);
        assertTrue(until(100, () -> has(alex, PotionEffectType.POISON)));
        assertEquals(16, alex.getHealth());
        assertEquals(4, alex.getActivePotionEffects().iterator().next().getAmplifier());
        // A fly pesters a zombie but never bites it below 2 health.
        alex.setGameMode(GameMode.CREATIVE);
        Animals fly = spawn(at.clone().add(30, 0, 0), "fly");
        Zombie zombie = at.getWorld().spawn(at.clone().add(31, 0, 0), Zombie.class, z -> z.setAI(false));
        zombie.setHealth(3.5);
        assertTrue(until(40, () -> status(fly).equals("преследует зомби")));
        assertTrue(until(220, () -> zombie.getHealth() == 2));
        server.tick(120);
        assertEquals(2, zombie.getHealth());
        // A shovel digs at a rain frog once: it threatens; later shovels are refused.
        alex.setGameMode(GameMode.SURVIVAL);
        Animals frog = spawn(at.clone().add(60, 0, 0), "rain_frog");
        hold(ItemStack.of(Material.IRON_SHOVEL));
        click(frog);
        assertEquals("угроза", status(frog));
        assertTrue(until(60, () -> !status(frog).equals("угроза")));
        click(frog);
        assertEquals(1, alex.getInventory().getItemInMainHand().getData(DataComponentTypes.DAMAGE));
    }

    @Test
    void grizzlyOrdersAndDefence() {
        Location at = place(14, GameMode.CREATIVE);
        Animals bear = spawn(at, "grizzly_bear");
        tame(bear);
        // Sneaking clicks by the owner cycle the orders: follow, stay, wander.
        alex.setGameMode(GameMode.SURVIVAL);
        alex.setSneaking(true);
        hold(ItemStack.empty());
        int mark = server.output().size();
        click(bear);
        assertTrue(StandIn.since(mark).contains("[Alex] [action bar] Гризли · следует за вами"));
        alex.teleport(bear.getLocation().add(8, 0, 0));
        assertTrue(until(100, () -> bear.getLocation().distance(alex.getLocation()) < 3));
        server.tick(9);
        click(bear);
        assertTrue(until(20, () -> status(bear).startsWith("сидит")));
        assertTrue(status(bear).endsWith("приручён, команда 2"));
        alex.setSneaking(false);
        // Whoever hurts the owner is mauled, even by a bear told to stay.
        Zombie zombie = at.getWorld().spawn(alex.getLocation().add(2, 0, 0), Zombie.class, z -> z.setAI(false));
        alex.damage(2, zombie);
        assertTrue(until(100, () -> zombie.getHealth() < 20));
        assertTrue(status(bear).startsWith("бьёт лапами"));
    }

    @Test
    void mungusPulseAndEvents() {
        Location at = place(15, GameMode.CREATIVE);
        // A listener that refuses the biome change stops that pulse: biome and ground stay.
        Animals mungus = spawn(at, "mungus");
        hold(ItemStack.of(Material.RED_MUSHROOM, 5));
        for (int i = 0; i < 5; i++) click(mungus);
        hold(ItemStack.of(Material.BROWN_MUSHROOM, 5));
        for (int i = 0; i < 5; i++) click(mungus);
        // Refused shears take nothing.
        watch.refuseShear = true;
        hold(ItemStack.of(Material.SHEARS));
        click(mungus);
        watch.refuseShear = false;
        assertEquals("грибы · 5/5", status(mungus));
        watch.refuseBiome = true;
        watch.biome = null;
        Location grave = mungus.getLocation();
        mungus.damage(100, alex);
        assertTrue(until(25, () -> watch.biome != null));
        server.tick();
        watch.refuseBiome = false;
        assertEquals(Biome.PLAINS, grave.getBlock().getBiome());
        assertEquals(0, blocks(grave.clone().add(0, -1, 0), 3, 0, Material.MYCELIUM));
        // A poisonous potato makes one swell; the pulse gives the section its generated biome back.
        Location swell = at.clone().add(40, 0, 0);
        for (int x = 0; x < 16; x += 4) for (int z = 0; z < 16; z += 4) for (int y = 48; y < 64; y += 4)
            swell.getWorld().setBiome((swell.getBlockX() & ~15) + x, y, (swell.getBlockZ() & ~15) + z, Biome.MUSHROOM_FIELDS);
        Animals puffed = spawn(swell, "mungus");
        hold(ItemStack.of(Material.POISONOUS_POTATO));
        click(puffed);
        assertTrue(status(puffed).startsWith("вздулся"));
        watch.biome = null;
        assertTrue(until(25, () -> watch.biome != null));
        assertTrue(watch.biome.isRestore());
        assertEquals(Biome.PLAINS, swell.getBlock().getBiome());
        assertTrue(status(puffed).startsWith("грибы"));
    }

    @Test
    void bunfungusDefendsMungusOnceFed() {
        Location at = place(16, GameMode.SURVIVAL);
        // At night it never dozes off, so its state shows only what the mungus' attacker did.
        long day = at.getWorld().getTime();
        at.getWorld().setTime(18_000);
        Animals mungus = spawn(at, "mungus");
        Animals bun = spawn(at.clone().add(3, 0, 0), "bunfungus");
        alex.teleport(at.clone().add(-3, 0, 0));
        // Before its first carrot it lets a player hit a mungus; after it, it fights the player.
        mungus.damage(1, alex);
        server.tick(10);
        assertEquals("бодрствует", status(bun));
        hold(ItemStack.of(Material.CARROT));
        click(bun);
        assertTrue(until(30, () -> status(bun).equals("съел морковь")));
        mungus.damage(1, alex);
        assertEquals("защищается", status(bun));
        assertTrue(until(60, () -> alex.getHealth() < 20));
        at.getWorld().setTime(day);
    }

    @Test
    void mimicubeShootsAndEatsCopies() {
        Location at = place(17, GameMode.SURVIVAL);
        // A copied bow is drawn for 20 ticks and shot.
        Animals archer = spawn(at, "mimicube");
        alex.teleport(at.clone().add(8, 0, 0));
        hold(ItemStack.of(Material.BOW));
        archer.damage(1, alex);
        assertTrue(until(5, () -> status(archer).startsWith("целится")));
        assertTrue(until(40, () -> count(at, 12, e -> e instanceof Arrow) == 1));
        // Copied bread is eaten while hurt: 100 ticks of chewing heal 5.
        Animals eater = spawn(at.clone().add(40, 0, 0), "mimicube");
        alex.teleport(at.clone().add(48, 0, 0));
        hold(ItemStack.of(Material.BREAD));
        eater.damage(1, alex);
        assertTrue(until(5, () -> status(eater).startsWith("копия еды")));
        double hurt = eater.getHealth();
        assertTrue(until(110, () -> eater.getHealth() > hurt));
        assertTrue(eater.getEquipment().getItemInMainHand().isEmpty());
    }
}
