/*
 * Turns soul lanterns placed from a tagged item into hummingbird feeders. Each feeder's fill state
 * is stored in its chunk's persistent data, and each feeder is drawn as a non-persistent item
 * display with a model chosen by that state. Block events write or forget these chunk records, and
 * forget also keeps the in-memory display map in step with them. Startup and chunk loads rebuild
 * displays from the records, while a 40-tick timer and chunk unloads drop displays that should no
 * longer exist. Sugar and water bottles move a feeder from empty to filled, nearestFull finds
 * filled feeders, and empty resets one.
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.joml.Matrix4f;

final class FeederBlocks implements Listener {
    static final String ID = "hummingbird_feeder";
    static final Material CARRIER = Material.SOUL_LANTERN;
    /**
     * Chunk data key holding one int array per chunk, with one entry per feeder in that chunk.
     */
    private static final NamespacedKey SITES = Items.key("hummingbird_feeders");
    /**
     * Default returned when a chunk has no records, so callers can loop over it without a null
     * check.
     */
    private static final int[] NONE = new int[0];
    /**
     * State 0 is empty, 1 water, 2 sugar and 3 filled, matching the transitions in fill.
     */
    private static final String[] NAMES = {"empty", "water", "sugar", "filled"};

    private final AlexsMobsPaper plugin;
    private final Items items;

    /**
     * Identifies a chunk by world UUID and chunk coordinates, so the map never holds Chunk
     * objects.
     */
    private record Key(UUID world, int x, int z) {
        static Key of(Chunk chunk) { return new Key(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()); }
    }

    /**
     * Per chunk, maps a packed block index to the display entity spawned for that block.
     */
    private final Map<Key, Map<Integer, ItemDisplay>> displays = new HashMap<>();

    FeederBlocks(AlexsMobsPaper plugin, Items items) { this.plugin = plugin; this.items = items; }

    /**
     * Packs bits 0-3 as x within the chunk, bits 4-7 as z, and the rest as height above the world
     * minimum. For example, x=-3, y=64, z=18 with a minimum of -64 gives (128<<8)|(2<<4)|13 =
     * 32813.
     */
    private static int index(Block block) {
        return ((block.getY() - block.getWorld().getMinHeight()) << 8) | ((block.getZ() & 15) << 4) | (block.getX() & 15);
    }

    // Each site is stored as (index << 2) | state, state being an index into NAMES.
    private static int[] sites(Chunk chunk) {
        return chunk.getPersistentDataContainer().getOrDefault(SITES, PersistentDataType.INTEGER_ARRAY, NONE);
    }

    /**
     * Returns the stored state 0-3, or -1 if there is no record. An unloaded chunk is also
     * reported as -1 and is never read.
     */
    private int stored(Block block) {
        if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) return -1;
        int index = index(block);
        // The unsigned shift drops the two state bits and leaves the block index.
        for (int site : sites(block.getChunk())) if (site >>> 2 == index) return site & 3;
        return -1;
    }

    /**
     * The block must still be a soul lantern, so a leftover record under some other block counts
     * as no feeder.
     */
    int contents(Block block) { return block.getType() == CARRIER ? stored(block) : -1; }
    private boolean custom(Block block) { return contents(block) >= 0; }

    /**
     * Updates the entry for this block in place when one exists, otherwise appends one. In both
     * cases the array is written back to the chunk.
     */
    private void write(Block block, int state) {
        Chunk chunk = block.getChunk();
        int index = index(block);
        int encoded = (index << 2) | state;
        int[] array = sites(chunk);
        for (int i = 0; i < array.length; i++) if (array[i] >>> 2 == index) {
            array[i] = encoded;
            chunk.getPersistentDataContainer().set(SITES, PersistentDataType.INTEGER_ARRAY, array);
            return;
        }
        int[] grown = Arrays.copyOf(array, array.length + 1);
        grown[array.length] = encoded;
        chunk.getPersistentDataContainer().set(SITES, PersistentDataType.INTEGER_ARRAY, grown);
    }

    /**
     * Removes the record and the display for one index. The key is deleted outright once the last
     * record goes, and an empty per-chunk map is also dropped. forget never changes the caller's
     * array in place; it builds a new one.
     */
    private void forget(Chunk chunk, int index) {
        int[] array = sites(chunk);
        int[] kept = Arrays.stream(array).filter(site -> site >>> 2 != index).toArray();
        if (array.length != kept.length) {
            if (kept.length == 0) chunk.getPersistentDataContainer().remove(SITES);
            else chunk.getPersistentDataContainer().set(SITES, PersistentDataType.INTEGER_ARRAY, kept);
        }
        Key key = Key.of(chunk);
        Map<Integer, ItemDisplay> blocks = displays.get(key);
        if (blocks == null) return;
        ItemDisplay display = blocks.remove(index);
        if (display != null) display.remove();
        if (blocks.isEmpty()) displays.remove(key);
    }

    /**
     * Only a filled feeder (state 3) is reset to empty; any other state is left as it is.
     */
    void empty(Block block) {
        if (contents(block) == 3) {
            write(block, 0);
            show(block, 0);
        }
    }

    /**
     * Builds a paper item whose model is picked by state and hanging. For example, state 2 on a
     * hanging lantern gives "world/bird_feeder_sugar_hanging".
     */
    private void show(Block block, int state) {
        if (!(block.getBlockData() instanceof Lantern lantern) || block.getType() != CARRIER) return;
        String model = "world/bird_feeder_" + NAMES[state] + (lantern.isHanging() ? "_hanging" : "");
        ItemStack itemStack = ItemStack.of(Material.PAPER);
        itemStack.editMeta(meta -> meta.setItemModel(Items.key(model)));

        Map<Integer, ItemDisplay> blocks = displays.computeIfAbsent(Key.of(block.getChunk()), k -> new HashMap<>());
        int index = index(block);
        ItemDisplay live = blocks.get(index);
        // A display that was removed elsewhere is not valid, so a fresh one is spawned and
        // replaces the stale map entry.
        if (live != null && live.isValid()) {
            live.setItemStack(itemStack);
            return;
        }

        // Spawns at the block centre and configures the display inside the spawn callback.
        blocks.put(index, block.getWorld().spawn(block.getLocation().add(0.5, 0.5, 0.5), ItemDisplay.class, display -> {
            display.setItemStack(itemStack);
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            display.setBillboard(Display.Billboard.FIXED);
            display.setViewRange(0.9F);
            display.setDisplayHeight(1.15F);
            display.setDisplayWidth(1.1F);
            display.setTransformationMatrix(new Matrix4f().scaling(1.001F));
            display.addScoreboardTag("alexsmobs.hummingbird_feeder");
            // Not saved with the chunk; displays are rebuilt from the chunk records whenever the
            // chunk loads.
            display.setPersistent(false);
            display.setInvulnerable(true);
            display.setGravity(false);
        }));
    }

    /**
     * Scans every loaded chunk that overlaps the square of the given radius and considers only
     * filled feeders. Distance is measured to a point 0.55 above the block's base centre and must
     * be strictly below radius squared. The filter runs only for candidates closer than the
     * current best. For example, radius 8 at block x=5 covers chunk x from -1 to 0.
     */
    Block nearestFull(Location location, int radius, Predicate<Block> filter) {
        World world = location.getWorld();
        Block best = null;
        double bestDistance = radius * radius;
        for (int cx = (location.getBlockX() - radius) >> 4; cx <= (location.getBlockX() + radius) >> 4; cx++)
            for (int cz = (location.getBlockZ() - radius) >> 4; cz <= (location.getBlockZ() + radius) >> 4; cz++) {
                if (!world.isChunkLoaded(cx, cz)) continue;
                Chunk chunk = world.getChunkAt(cx, cz);
                for (int site : sites(chunk)) {
                    if ((site & 3) != 3) continue;
                    Block block = block(chunk, site >>> 2);
                    if (block == null || block.getType() != CARRIER) continue;
                    double distance = block.getLocation().add(0.5, 0.55, 0.5).distanceSquared(location);
                    if (distance < bestDistance && filter.test(block)) { best = block; bestDistance = distance; }
                }
            }
        return best;
    }

    /**
     * Reverses index. It returns null when the decoded height is at or above the world's maximum
     * height.
     */
    private static Block block(Chunk chunk, int index) {
        int y = (index >>> 8) + chunk.getWorld().getMinHeight();
        return y < chunk.getWorld().getMaxHeight() ? chunk.getBlock(index & 15, y, (index >>> 4) & 15) : null;
    }

    /**
     * Shows each stored site whose block is still a soul lantern and forgets the others. The loop
     * runs over the array read at the start, which forget leaves untouched.
     */
    private void rebuild(World world, int x, int z) {
        if (!world.isChunkLoaded(x, z)) return;
        Chunk chunk = world.getChunkAt(x, z);
        for (int site : sites(chunk)) {
            int index = site >>> 2;
            Block block = block(chunk, index);
            if (block != null && block.getType() == CARRIER) show(block, site & 3);
            else forget(chunk, index);
        }
    }

    /**
     * One tick after start, rebuilds displays in every loaded chunk that has records. After that,
     * every 40 ticks it forgets any displayed site whose block is no longer a soul lantern.
     */
    void start() {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (World world : plugin.getServer().getWorlds())
                for (Chunk chunk : world.getLoadedChunks())
                    if (sites(chunk).length > 0) rebuild(world, chunk.getX(), chunk.getZ());
        });
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Both the entry set and the key set are copied because forget removes from these maps
            // while the loop runs.
            for (var entry : new ArrayList<>(displays.entrySet())) {
                Key key = entry.getKey();
                World world = plugin.getServer().getWorld(key.world);
                if (world == null || !world.isChunkLoaded(key.x, key.z)) continue;
                Chunk chunk = world.getChunkAt(key.x, key.z);
                for (int index : new ArrayList<>(entry.getValue().keySet())) {
                    Block block = block(chunk, index);
                    if (block == null || block.getType() != CARRIER) forget(chunk, index);
                }
            }
        }, 40L, 40L);
    }

    /**
     * Removes every display entity; the chunk records are kept.
     */
    void stop() {
        displays.values().forEach(map -> map.values().forEach(Entity::remove));
        displays.clear();
    }

    @EventHandler
    public void load(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        World world = chunk.getWorld();
        int x = chunk.getX(), z = chunk.getZ();
        if (sites(chunk).length > 0) plugin.getServer().getScheduler().runTask(plugin, () -> rebuild(world, x, z));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void unload(ChunkUnloadEvent event) {
        Map<Integer, ItemDisplay> blocks = displays.remove(Key.of(event.getChunk()));
        if (blocks != null) blocks.values().forEach(Entity::remove);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        if (!event.canBuild()) return;
        Block block = event.getBlockPlaced();
        if (block.getType() == CARRIER && ID.equals(items.id(event.getItemInHand()))) {
            write(block, 0);
            plugin.getServer().getScheduler().runTask(plugin, () -> { if (contents(block) >= 0) show(block, contents(block)); });
        } else if (stored(block) >= 0) forget(block.getChunk(), index(block));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void fill(PlayerInteractEvent event) {
        // Only right-clicks on a block with a hand, by players not in spectator mode, are handled.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() == null
                || event.getPlayer().getGameMode() == GameMode.SPECTATOR) return;
        Block block = event.getClickedBlock();
        ItemStack hand = event.getItem();
        // Tagged custom items are ignored; only plain held items can fill a feeder.
        if (block == null || hand == null || items.id(hand) != null || !custom(block)) return;

        boolean sugar = hand.getType() == Material.SUGAR;
        boolean water = hand.getType() == Material.POTION
                && hand.getItemMeta() instanceof PotionMeta meta
                && meta.getBasePotionType() == PotionType.WATER && !meta.hasCustomEffects();
        if (!sugar && !water) return;

        int current = contents(block);
        // Sugar moves 0 to 2 and 1 to 3. Water moves 0 to 1 and 2 to 3. Every other pair gives -1.
        // For example, water on a sugar feeder (2) gives 3.
        int result = sugar ? (current == 0 ? 2 : current == 1 ? 3 : -1) : (current == 0 ? 1 : current == 2 ? 3 : -1);
        // The event is cancelled even when nothing changes, so a sugar or water click on a feeder
        // never falls through to normal interaction.
        event.setCancelled(true);
        if (result < 0) return;

        Player player = event.getPlayer();
        boolean consume = player.getGameMode() != GameMode.CREATIVE;
        AlexsMobsPaper.spend(player, event.getHand());
        // An empty bottle is handed back only outside creative mode. Whatever does not fit in the
        // inventory is dropped at the player's feet.
        if (water && consume) {
            player.getInventory().addItem(ItemStack.of(Material.GLASS_BOTTLE)).values()
                    .forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
        }
        write(block, result);
        show(block, result);
        player.swingHand(event.getHand());
        block.getWorld().playSound(block.getLocation().add(0.5, 0.45, 0.5),
                water ? Sound.ITEM_BOTTLE_EMPTY : Sound.BLOCK_LANTERN_PLACE, 0.7F, 1.15F);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void drops(BlockDropItemEvent event) {
        if (event.getBlockState().getType() != CARRIER || stored(event.getBlock()) < 0) return;
        for (Item item : event.getItems()) {
            if (item.getItemStack().getType() == CARRIER && items.id(item.getItemStack()) == null)
                item.setItemStack(items.make(ID).asQuantity(item.getItemStack().getAmount()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void broken(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!custom(block)) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4) && block.getType() != CARRIER)
                forget(block.getChunk(), index(block));
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void lostSupport(BlockPhysicsEvent event) {
        Block block = event.getBlock();
        if (block.getType() != CARRIER || !custom(block) || !(block.getBlockData() instanceof Lantern lantern) || lantern.isSupported(block))
            return;
        event.setCancelled(true);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
                    || !custom(block) || !(block.getBlockData() instanceof Lantern current)
                    || current.isSupported(block)) return;
            forget(block.getChunk(), index(block));
            // A waterlogged lantern leaves water behind; otherwise the block becomes air.
            block.setType(current.isWaterlogged() ? Material.WATER : Material.AIR);
            // The drop needs the gamerule to be exactly true; a null value also skips the drop.
            if (!Boolean.TRUE.equals(block.getWorld().getGameRuleValue(GameRules.BLOCK_DROPS))) return;
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), items.make(ID));
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blast(EntityExplodeEvent event) {
        // Feeders are taken out of the explosion's block list, so they survive the blast.
        event.blockList().removeIf(this::custom);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blast(BlockExplodeEvent event) {
        event.blockList().removeIf(this::custom);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void extend(BlockPistonExtendEvent event) {
        // The whole piston move is cancelled if any block it would push is a feeder.
        if (event.getBlocks().stream().anyMatch(this::custom)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void retract(BlockPistonRetractEvent event) {
        // Retraction follows the same rule: the move is cancelled if any pulled block is a feeder.
        if (event.getBlocks().stream().anyMatch(this::custom)) event.setCancelled(true);
    }
}
