package io.github.caldano.alexsmobs;

import static io.github.caldano.alexsmobs.ItemsTest.*;
import static io.github.caldano.alexsmobs.LifecycleTest.id;
import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.*;
import org.bukkit.event.block.*;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;

/** The plug-in's placed blocks, driven as a player would; each test in its own area 400 blocks apart. */
class BlocksTest {
    static StandInServer server;

    @BeforeAll
    static void start() {
        server = StandIn.start(BlocksTest.class);
        // No natural spawning: the tests' own animals only (as /gamerule doMobSpawning false).
        server.world("world").setGameRule(GameRules.SPAWN_MOBS, false);
    }

    @Test
    void capsid() {
        StandInPlayer alex = player("Keeper", 0);
        Block glass = block(2, 63, 0);
        hold(alex, give(alex, "capsid").asQuantity(3));
        click(alex, block(2, 62, 0), BlockFace.UP);
        assertEquals(Material.TINTED_GLASS, glass.getType());
        assertEquals(2, alex.getInventory().getItemInMainHand().getAmount());
        server.tick(2);
        assertEquals(1, tagged(centre(glass), "alexsmobs.capsid_shell"));
        // A cod put in becomes a cosmic cod, a music disc the daze disc; an empty hand takes them out.
        assertEquals("cosmic_cod", transform(alex, glass, ItemStack.of(Material.COD)));
        assertEquals("music_disc_daze", transform(alex, glass, ItemStack.of(Material.MUSIC_DISC_CAT)));
        // A chest above takes what is put in.
        block(2, 64, 0).setType(Material.CHEST);
        put(alex, glass, ItemStack.of(Material.BONE));
        server.tick(24);
        assertTrue(holds(((Container) block(2, 64, 0).getState()).getInventory(), Material.BONE));
        block(2, 64, 0).setType(Material.AIR);
        // Pistons and explosions leave it standing.
        assertFalse(new BlockPistonExtendEvent(block(1, 63, 0), List.of(glass), BlockFace.EAST).callEvent());
        List<Block> blast = new ArrayList<>(List.of(glass, block(3, 62, 0)));
        new EntityExplodeEvent(alex, blast).callEvent();
        assertEquals(List.of(block(3, 62, 0)), blast);
        // What it holds is kept in the chunk across an unload.
        put(alex, glass, ItemStack.of(Material.BONE));
        away(alex, 0, 0);
        assertEquals(0, tagged(centre(glass), "alexsmobs.capsid_shell"));
        server.world("world").chunkAt(0, 0);
        server.tick(2);
        assertEquals(1, tagged(centre(glass), "alexsmobs.capsid_shell"));
        alex.teleport(new Location(alex.getWorld(), 0.5, 63, 0.5));
        // Broken with a pickaxe, it drops itself and what it holds.
        hold(alex, ItemStack.of(Material.IRON_PICKAXE));
        breakBlock(alex, glass);
        server.tick();
        assertNotNull(dropped(glass, "capsid"));
        assertNotNull(dropped(glass, Material.BONE));
        assertEquals(0, tagged(centre(glass), "alexsmobs.capsid_shell"));
        // Glass taken away otherwise, as by a command, still drops what it held.
        Block other = block(4, 63, 0);
        hold(alex, give(alex, "capsid"));
        click(alex, block(4, 62, 0), BlockFace.UP);
        server.tick();
        put(alex, other, ItemStack.of(Material.BONE));
        other.setType(Material.AIR);
        server.tick(2);
        assertNotNull(dropped(other, Material.BONE));
        // An ender eye in a capsid on an upright end rod hatches an enderiophage.
        Block rod = block(6, 63, 0);
        rod.setType(Material.END_ROD);
        hold(alex, give(alex, "capsid"));
        click(alex, rod, BlockFace.UP);
        server.tick();
        put(alex, rod.getRelative(BlockFace.UP), ItemStack.of(Material.ENDER_EYE));
        server.tick(24);
        assertEquals(Material.AIR, rod.getType());
        assertEquals(1, animals(centre(rod), 2, Species.ENDERIOPHAGE).size());
    }

    /** Puts the item in, waits the six seconds and takes out what it became. */
    private static String transform(Player player, Block capsid, ItemStack item) {
        put(player, capsid, item);
        server.tick(124);
        hold(player, null);
        click(player, capsid, BlockFace.UP);
        server.tick();
        Item out = dropped(capsid, (String) null);
        out.remove();
        return id(out.getItemStack());
    }

    private static void put(Player player, Block block, ItemStack item) {
        hold(player, item);
        click(player, block, BlockFace.UP);
        assertTrue(player.getInventory().getItemInMainHand().isEmpty());
        server.tick();
    }

    @Test
    void hummingbirdFeeder() {
        StandInPlayer alex = player("Gardener", 400);
        Block lantern = block(402, 63, 0);
        place(alex, lantern, Material.SOUL_LANTERN, give(alex, "hummingbird_feeder"));
        server.tick();
        assertEquals(model("world/bird_feeder_empty"), view(lantern, "alexsmobs.hummingbird_feeder"));
        // Sugar and then a water bottle fill it; the bottle comes back empty.
        hold(alex, ItemStack.of(Material.SUGAR));
        click(alex, lantern, BlockFace.NORTH);
        assertEquals(model("world/bird_feeder_sugar"), view(lantern, "alexsmobs.hummingbird_feeder"));
        ItemStack water = ItemStack.of(Material.POTION);
        water.editMeta(PotionMeta.class, meta -> meta.setBasePotionType(PotionType.WATER));
        hold(alex, water);
        click(alex, lantern, BlockFace.NORTH);
        assertEquals(model("world/bird_feeder_filled"), view(lantern, "alexsmobs.hummingbird_feeder"));
        assertTrue(holds(alex.getInventory(), Material.GLASS_BOTTLE));
        guarded(alex, lantern);
        // Broken, it drops the feeder, not a lantern, and its picture goes.
        List<Item> drops = breakBlock(alex, lantern);
        assertEquals("hummingbird_feeder", id(drops.getFirst().getItemStack()));
        server.tick();
        assertNull(view(lantern, "alexsmobs.hummingbird_feeder"));
    }

    @Test
    void straddliteBlock() {
        StandInPlayer alex = player("Mason", 800);
        Block stone = block(802, 63, 0);
        place(alex, stone, Material.BLACKSTONE, give(alex, "straddlite_block"));
        server.tick();
        assertEquals("straddlite_block", id(view(stone, "alexsmobs.straddlite_block")));
        guarded(alex, stone);
        // The picture comes back when the chunk loads again.
        away(alex, 802 >> 4, 0);
        assertNull(view(stone, "alexsmobs.straddlite_block"));
        server.world("world").chunkAt(802 >> 4, 0);
        server.tick();
        assertEquals("straddlite_block", id(view(stone, "alexsmobs.straddlite_block")));
        alex.teleport(new Location(alex.getWorld(), 800.5, 63, 0.5));
        assertEquals("straddlite_block", id(breakBlock(alex, stone).getFirst().getItemStack()));
        server.tick();
        assertNull(view(stone, "alexsmobs.straddlite_block"));
    }

    @Test
    void reptileNests() {
        StandInPlayer alex = player("Nester", 1200);
        Block sand = block(1202, 62, 0), cell = block(1202, 63, 0);
        sand.setType(Material.SAND);
        hold(alex, give(alex, "crocodile_egg").asQuantity(3));
        click(alex, sand, BlockFace.UP);
        assertEquals(Material.TURTLE_EGG, cell.getType());
        assertEquals(2, alex.getInventory().getItemInMainHand().getAmount());
        assertEquals(model("world/crocodile_nest_1_0"), view(cell, "alexsmobs.render"));
        // A second egg joins the nest; an egg of the other species does not.
        click(alex, cell, BlockFace.UP);
        assertEquals(model("world/crocodile_nest_2_0"), view(cell, "alexsmobs.render"));
        hold(alex, give(alex, "caiman_egg"));
        click(alex, cell, BlockFace.UP);
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        // A silk-touch break takes one egg back out; pistons cannot move the nest.
        ItemStack pick = ItemStack.of(Material.IRON_PICKAXE);
        pick.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
        hold(alex, pick);
        assertTrue(breakBlock(alex, cell).isEmpty());
        assertEquals(model("world/crocodile_nest_1_0"), view(cell, "alexsmobs.render"));
        assertNotNull(dropped(cell, "crocodile_egg"));
        assertFalse(new BlockPistonExtendEvent(block(1201, 63, 0), List.of(cell), BlockFace.EAST).callEvent());
        // The egg cracks within two minutes and hatches a baby within two more.
        server.tick(2401);
        assertEquals(model("world/crocodile_nest_1_1"), view(cell, "alexsmobs.render"));
        server.tick(4802);
        assertEquals(Material.AIR, cell.getType());
        assertFalse(((Ageable) animals(centre(cell), 1, Species.CROCODILE).getFirst()).isAdult());
        // An explosion takes a whole nest and leaves nothing.
        hold(alex, give(alex, "caiman_egg"));
        click(alex, sand, BlockFace.UP);
        List<Block> blast = new ArrayList<>(List.of(cell));
        new EntityExplodeEvent(alex, blast).callEvent();
        assertTrue(blast.isEmpty());
        assertEquals(Material.AIR, cell.getType());
        assertEquals(0, tagged(centre(cell), "alexsmobs.reptile_nest"));
    }

    @Test
    void triopsEggSites() {
        StandInPlayer alex = player("Breeder", 1600);
        pool(1602, -1, 3, 2, Material.WATER);
        Block water = block(1603, 62, 0), above = block(1603, 63, 0);
        hold(alex, give(alex, "triops_eggs").asQuantity(2));
        click(alex, water, BlockFace.UP);
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        Interaction site = (Interaction) site(above);
        assertEquals(model("world/triops_eggs"), view(above, "alexsmobs.render"));
        // One site per cell; a right-click on it does nothing; a hit breaks it into eggs again.
        click(alex, water, BlockFace.UP);
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        assertFalse(new PlayerInteractEntityEvent(alex, site, EquipmentSlot.HAND).callEvent());
        assertFalse(new PrePlayerAttackEntityEvent(alex, site).callEvent());
        assertFalse(site.isValid());
        assertNotNull(dropped(above, "triops_eggs"));
        // A site whose water goes away is lost.
        click(alex, water, BlockFace.UP);
        assertTrue(site(above).isValid());
        water.setType(Material.DIRT);
        server.tick();
        assertNull(site(above));
        // Left in the water, eggs hatch two or three young triops within ten minutes.
        hold(alex, give(alex, "triops_eggs"));
        click(alex, block(1602, 62, 0), BlockFace.UP);
        server.tick(12_001);
        assertNull(site(block(1602, 63, 0)));
        assertTrue(animals(centre(block(1603, 62, 0)), 5, Species.TRIOPS).size() >= 2);
    }

    @Test
    void skunkSpraySites() {
        StandInPlayer alex = player("Sprayer", 2000);
        Block floor = block(2002, 62, 0), wall = block(2003, 63, 0), cell = block(2002, 63, 0);
        wall.setType(Material.STONE);
        hold(alex, give(alex, "stink_bottle").asQuantity(2));
        click(alex, floor, BlockFace.UP);
        server.tick(9);
        click(alex, wall, BlockFace.WEST);
        // Two faces of one air cell: one marker, two decals.
        assertEquals(1, tagged(centre(cell), "alexsmobs.skunk_spray"));
        assertEquals(2, tagged(centre(cell), "alexsmobs.spray_view"));
        // The decals come back with the chunk.
        away(alex, 2002 >> 4, 0);
        server.world("world").chunkAt(2002 >> 4, 0);
        assertEquals(2, tagged(centre(cell), "alexsmobs.spray_view"));
        // A face whose block is gone loses its decal.
        wall.setType(Material.AIR);
        server.tick(5);
        assertEquals(1, tagged(centre(cell), "alexsmobs.spray_view"));
        // The spray fades within 3300 ticks.
        server.tick(3300);
        assertEquals(0, tagged(centre(cell), "alexsmobs.skunk_spray"));
        assertEquals(0, tagged(centre(cell), "alexsmobs.spray_view"));
    }

    @Test
    void straddleboard() {
        StandInPlayer rider = player("Rider", 2400), other = player("Other", 2400);
        pool(2403, -3, 7, 3, Material.LAVA);
        ItemStack board = give(rider, "straddleboard");
        board.addUnsafeEnchantment(enchantment("board_return"), 1);
        board.addUnsafeEnchantment(enchantment("lavawax"), 1);
        hold(rider, board);
        rider.teleport(new Location(rider.getWorld(), 2400.5, 63, 0.5, -90, 25));
        air(rider);
        assertTrue(rider.getInventory().getItemInMainHand().isEmpty());
        Entity seat = rider.getWorld().getNearbyEntities(new Location(rider.getWorld(), 2404.5, 63, 0.5), 2, 2, 2,
                e -> e.getScoreboardTags().contains(StraddleBoards.SEAT)).iterator().next();
        // Mounted, the rider is kept from the fire and steers forward.
        new PlayerInteractEntityEvent(rider, seat, EquipmentSlot.HAND).callEvent();
        assertEquals(seat, rider.getVehicle());
        server.tick();
        assertTrue(rider.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
        double x = seat.getX(), y = seat.getY();
        rider.setRotation(-90, 0);
        rider.setCurrentInput(new StandInPlayer.Keys(true, false, false, false, false, false));
        server.tick(10);
        assertTrue(seat.getX() > x + 0.5, seat.getX() + " " + x);
        // Holding jump charges, letting go leaps.
        rider.setCurrentInput(new StandInPlayer.Keys(false, false, false, false, true, false));
        server.tick(10);
        rider.setCurrentInput(new StandInPlayer.Keys(false, false, false, false, false, false));
        server.tick(2);
        assertTrue(seat.getY() > y + 1, seat.getY() + " " + y);
        server.tick(40);
        // Another player's blow breaks it; the return enchantment brings it back to the rider.
        DamageSource blow = DamageSource.builder(new DamageType(NamespacedKey.minecraft("player_attack")))
                .withCausingEntity(other).withDirectEntity(other).build();
        new EntityDamageByEntityEvent(other, seat, EntityDamageEvent.DamageCause.ENTITY_ATTACK, blow, 1, d -> d).callEvent();
        server.tick(6);
        assertFalse(seat.isValid());
        assertNull(rider.getVehicle());
        assertEquals(1, ItemsTest.count(rider, "straddleboard"));
        // The enchanting table keeps only the board's own enchantments on it, and none of them on other items.
        var offers = new java.util.HashMap<>(Map.of(enchantment("straddle_jump"), 2, Enchantment.UNBREAKING, 1));
        new EnchantItemEvent(board, offers).callEvent();
        assertEquals(Map.of(enchantment("straddle_jump"), 2), offers);
        offers = new java.util.HashMap<>(Map.of(enchantment("straddle_jump"), 2, Enchantment.UNBREAKING, 1));
        new EnchantItemEvent(ItemStack.of(Material.IRON_PICKAXE), offers).callEvent();
        assertEquals(Map.of(Enchantment.UNBREAKING, 1), offers);
    }

    @Test
    void rabbitsFollowMungalSpores() {
        StandInPlayer alex = player("Forager", 2800);
        Rabbit rabbit = alex.getWorld().spawn(new Location(alex.getWorld(), 2807.5, 63, 0.5), Rabbit.class, r -> { });
        hold(alex, give(alex, "mungal_spores"));
        for (int i = 0; i < 200 && rabbit.getLocation().distance(alex.getLocation()) > 3; i++) server.tick();
        assertTrue(rabbit.getLocation().distance(alex.getLocation()) <= 3, rabbit.getLocation().toString());
    }

    private static Location centre(Block block) {
        return block.getLocation().add(0.5, 0.5, 0.5);
    }

    private static boolean holds(org.bukkit.inventory.Inventory inventory, Material type) {
        return java.util.Arrays.stream(inventory.getContents()).anyMatch(stack -> stack != null && stack.getType() == type);
    }

    private static Enchantment enchantment(String id) {
        return Registry.ENCHANTMENT.get(Items.key(id));
    }

    /** The player walks away and the chunk unloads. */
    private static void away(Player player, int cx, int cz) {
        player.teleport(new Location(player.getWorld(), (cx << 4) + 300.5, 63, (cz << 4) + 0.5));
        assertTrue(server.world("world").unloadChunk(cx, cz));
    }

    /** The block is placed from the item as the server does: set, then BlockPlaceEvent. */
    private static void place(Player player, Block block, Material type, ItemStack item) {
        var before = block.getState();
        block.setType(type);
        new BlockPlaceEvent(block, before, block.getRelative(BlockFace.DOWN), item, player, true, EquipmentSlot.HAND).callEvent();
    }

    /** The player breaks the block as the server does: BlockBreakEvent, then the block goes and its drop is offered. */
    private static List<Item> breakBlock(Player player, Block block) {
        var event = new BlockBreakEvent(block, player);
        if (!event.callEvent()) return List.of();
        var state = block.getState();
        block.setType(Material.AIR);
        List<Item> drops = new ArrayList<>();
        if (!event.isDropItems()) return drops;
        Item drop = block.getWorld().createEntity(centre(block), Item.class);
        drop.setItemStack(ItemStack.of(state.getType()));
        drops.add(drop);
        new BlockDropItemEvent(block, state, player, drops).callEvent();
        return drops;
    }

    /** Pistons and explosions leave the block where it is. */
    private static void guarded(Player player, Block block) {
        assertFalse(new BlockPistonExtendEvent(block.getRelative(BlockFace.WEST), List.of(block), BlockFace.EAST).callEvent());
        List<Block> blast = new ArrayList<>(List.of(block));
        new EntityExplodeEvent(player, blast).callEvent();
        assertTrue(blast.isEmpty());
    }

    private static ItemStack model(String model) {
        ItemStack item = ItemStack.of(Material.PAPER);
        item.editMeta(meta -> meta.setItemModel(Items.key(model)));
        return item;
    }

    /** What the display with the tag at the block shows, or null with none there. */
    private static ItemStack view(Block block, String tag) {
        for (Entity entity : block.getWorld().getNearbyEntities(centre(block), 0.6, 0.6, 0.6))
            if (entity instanceof ItemDisplay display && entity.getScoreboardTags().contains(tag)) return display.getItemStack();
        return null;
    }

    private static Entity site(Block block) {
        for (Entity entity : block.getWorld().getNearbyEntities(centre(block), 0.6, 0.6, 0.6))
            if (entity.getScoreboardTags().contains("alexsmobs.triops_eggs") && entity.isValid()) return entity;
        return null;
    }

    /** An item lying by the block with the plug-in id (or any, for null). */
    private static Item dropped(Block block, String id) {
        for (Entity entity : block.getWorld().getNearbyEntities(centre(block), 1.5, 1.5, 1.5))
            if (entity instanceof Item item && (id == null || id.equals(id(item.getItemStack())))) return item;
        return null;
    }

    private static Item dropped(Block block, Material type) {
        for (Entity entity : block.getWorld().getNearbyEntities(centre(block), 1.5, 1.5, 1.5))
            if (entity instanceof Item item && item.getItemStack().getType() == type) return item;
        return null;
    }
}
