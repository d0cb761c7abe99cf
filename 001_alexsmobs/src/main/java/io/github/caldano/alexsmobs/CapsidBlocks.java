/*
 * Turns tinted glass placed from the capsid item into cells that each hold one item stack, kept in
 * memory per chunk and saved immediately as serialized bytes in the chunk's persistent data.
 * Right-clicks put items in one at a time or throw the stack out, and a two-tick timer runs each
 * cell's work: moving the stack into a cell or container above, hatching an enderiophage from an
 * ender eye over an upright end rod, or turning cod and music discs into other items. Chunk load
 * rebuilds cells from saved data, unloads drop them from memory, and the break, explosion and
 * piston handlers keep cells from being lost. Item displays draw each cell's shell and floating
 * item; they are not saved, so they are spawned again whenever missing.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Display;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockCanBuildEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.joml.Matrix4f;

final class CapsidBlocks implements Listener {

    static final String ID = "capsid", DAZE = "music_disc_daze", ROCKET = "enderiophage_rocket";

    private static final Material HOST = Material.TINTED_GLASS;
    /**
     * SITES names the per-chunk container of saved cells; SHELL is the item model used for the
     * shell display.
     */
    private static final NamespacedKey SITES = Items.key("capsid_sites"), SHELL = Items.key("world/capsid");
    /**
     * A zero-length array saved for a cell means the cell exists but holds nothing; rebuild reads
     * it back as an empty cell.
     */
    private static final byte[] EMPTY = new byte[0];

    private final AlexsMobsPaper plugin;
    private final Herd herd;
    private final Items items;
    /**
     * Chunk key to block index to cell. Only chunks that have at least one cell get an entry,
     * because forget and unload drop empty maps.
     */
    private final Map<Key, Map<Integer, Cell>> loaded = new HashMap<>();
    /**
     * Players who already acted in the tick stored in stamp. It stops a second hand's interact
     * event in the same tick from also inserting, ejecting or placing.
     */
    private final Map<UUID, Integer> used = new HashMap<>();
    /**
     * stamp is the server tick that used belongs to; tick is an animation counter that update
     * advances by 2 on each run.
     */
    private int stamp, tick;

    CapsidBlocks(AlexsMobsPaper plugin, Herd herd) {
        this.plugin = plugin;
        this.herd = herd;
        items = herd.items;
    }

    /**
     * Packs the block's position inside its chunk into one int: height above the world minimum in
     * bits 8 and up, local z in bits 4-7, local x in bits 0-3. With minimum -64, y=64, local x=5
     * and z=3, it gives 128<<8 | 3<<4 | 5 = 32821. rebuild reverses this packing.
     */
    private static int index(Block block) {
        return block.getY() - block.getWorld().getMinHeight() << 8
            | (block.getZ() & 15) << 4 | block.getX() & 15;
    }

    private static NamespacedKey cellKey(int index) {
        return Items.key("b_" + index);
    }

    /**
     * True only inside the world's height range and in a loaded chunk. Callers check this before
     * reading blocks or chunk data so they never force a chunk to load.
     */
    private static boolean loadedAt(Block block) {
        return block.getY() >= block.getWorld().getMinHeight()
            && block.getY() < block.getWorld().getMaxHeight()
            && block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
    }

    /**
     * Returns a cell only if the block is still tinted glass. Every other handler uses a non-null
     * result here to mean "this block is a capsid".
     */
    private Cell get(Block block) {
        if (!loadedAt(block) || block.getType() != HOST) return null;
        Map<Integer, Cell> cells = loaded.get(Key.of(block));
        return cells == null ? null : cells.get(index(block));
    }

    /**
     * A null byte array removes the block's entry and anything else stores it. The container is
     * written back to the chunk after each change, and it is removed once it is empty, so chunks
     * without cells carry no SITES tag.
     */
    private static void persist(Block block, byte[] bytes) {
        PersistentDataContainer chunkData = block.getChunk().getPersistentDataContainer();
        PersistentDataContainer sites = chunkData.get(SITES, PersistentDataType.TAG_CONTAINER);
        if (sites == null) {
            if (bytes == null) return;
            sites = chunkData.getAdapterContext().newPersistentDataContainer();
        }
        NamespacedKey key = cellKey(index(block));
        if (bytes == null) {
            sites.remove(key);
        } else {
            sites.set(key, PersistentDataType.BYTE_ARRAY, bytes);
        }
        if (sites.isEmpty()) {
            chunkData.remove(SITES);
        } else {
            chunkData.set(SITES, PersistentDataType.TAG_CONTAINER, sites);
        }
    }

    private static byte[] bytes(ItemStack item) {
        return item.isEmpty() ? EMPTY : item.serializeAsBytes();
    }

    /**
     * Saves first, then replaces the item and clears any work in progress. The item display is
     * removed because drawItem only sets its item when it spawns, so the next update spawns one
     * showing the new item.
     */
    private void write(Cell cell, ItemStack item) {
        persist(cell.b, bytes(item));
        cell.item = item;
        cell.reset();
        cell.hideItem();
    }

    /**
     * Removes the entry only if the map still holds this exact cell, so a newer cell at the same
     * spot is not unregistered. The saved entry is only deleted while the chunk is loaded, and the
     * displays are always removed.
     */
    private void forget(Cell cell) {
        Key key = Key.of(cell.b);
        Map<Integer, Cell> cells = loaded.get(key);
        if (cells != null && cells.remove(index(cell.b), cell)) {
            if (loadedAt(cell.b)) persist(cell.b, null);
            if (cells.isEmpty()) loaded.remove(key);
        }
        cell.hide();
    }

    /**
     * Rebuilds cells from saved chunk data. If the chunk already has cells in memory, it does
     * nothing, so calling it twice is harmless.
     */
    private void rebuild(Chunk chunk) {
        Key key = Key.of(chunk);
        if (loaded.containsKey(key)) return;
        PersistentDataContainer sites = chunk.getPersistentDataContainer()
            .get(SITES, PersistentDataType.TAG_CONTAINER);
        if (sites == null || sites.isEmpty()) return;

        Map<Integer, Cell> cells = new HashMap<>();
        for (NamespacedKey k : sites.getKeys()) {
            // Skips keys that are not in this plugin's namespace or that are not a cell key of up
            // to seven digits. This keeps parseInt in range.
            if (!k.namespace().equals(SITES.namespace())
                || !k.value().matches("b_[0-9]{1,7}")) continue;
            int index = Integer.parseInt(k.value().substring(2));
            int y = chunk.getWorld().getMinHeight() + (index >>> 8);
            if (y >= chunk.getWorld().getMaxHeight()) continue;
            Block block = chunk.getBlock(index & 15, y, index >>> 4 & 15);
            // A saved entry with no tinted glass under it is stale, so it is deleted instead of
            // being loaded.
            if (block.getType() != HOST) {
                persist(block, null);
                continue;
            }
            byte[] bytes = sites.get(k, PersistentDataType.BYTE_ARRAY);
            Cell cell = new Cell(block, ItemStack.empty());
            cells.put(index, cell);
            // Bytes that are missing or of the wrong tag type, or that fail to deserialize, mark
            // the cell unreadable. Its saved bytes are never written over, because insert, break
            // and all cell work are refused for unreadable cells.
            try {
                if (bytes == null) throw new IllegalArgumentException("wrong tag type");
                if (bytes.length > 0) cell.item = ItemStack.deserializeBytes(bytes);
            } catch (RuntimeException exception) {
                cell.unreadable = true;
                plugin.getLogger().warning("Capsid with unreadable slot at "
                    + block.getLocation() + "; preserving the bytes");
            }
        }
        if (!cells.isEmpty()) {
            loaded.put(key, cells);
            cells.values().forEach(this::drawShell);
        }
    }

    void start() {
        // Loaded chunks are scanned one tick after start rather than at once. The cell timer runs
        // every 2 ticks, which matches the step of 2 that update adds to tick and process adds to
        // progress.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (World world : plugin.getServer().getWorlds()) {
                for (Chunk chunk : world.getLoadedChunks()) rebuild(chunk);
            }
        });
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::update, 2, 2);
    }

    void stop() {
        // Removes all displays and forgets all in-memory state. Saved chunk data is left as it is,
        // so a later start rebuilds the same cells.
        loaded.values().forEach(cells -> cells.values().forEach(Cell::hide));
        loaded.clear();
        used.clear();
    }

    @EventHandler
    public void load(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        // Only chunks that carry saved cells get a deferred rebuild. The task checks the chunk
        // again because it may have unloaded by the next tick.
        if (!chunk.getPersistentDataContainer().has(SITES, PersistentDataType.TAG_CONTAINER)) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (chunk.isLoaded()) rebuild(chunk);
        });
    }

    /**
     * No save is needed on unload because every change was already saved when it happened. Only
     * the memory entry and the displays go.
     */
    private void unload(Key key) {
        Map<Integer, Cell> cells = loaded.remove(key);
        if (cells != null) cells.values().forEach(Cell::hide);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void unload(ChunkUnloadEvent event) {
        unload(Key.of(event.getChunk()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void unloadWorld(WorldUnloadEvent event) {
        // Copies the keys first because unload removes entries from loaded while the loop runs.
        for (Key key : new ArrayList<>(loaded.keySet())) {
            if (key.world.equals(event.getWorld().getUID())) unload(key);
        }
    }

    /**
     * Does nothing while a valid shell exists. The paper item shows the SHELL model, scaled to
     * 1.003 so it sits just outside the glass faces.
     */
    private void drawShell(Cell cell) {
        if (cell.shell != null && cell.shell.isValid()) return;
        ItemStack shell = new ItemStack(Material.PAPER);
        ItemMeta meta = shell.getItemMeta();
        meta.setItemModel(SHELL);
        shell.setItemMeta(meta);
        cell.shell = cell.b.getWorld().spawn(cell.at(.5), ItemDisplay.class,
            shown -> {
                display(shown, "alexsmobs.capsid_shell", shell);
                shown.setTransformationMatrix(new Matrix4f().scaling(1.003F));
            });
    }

    /**
     * Shared display setup. The displays are not persistent, so they are never saved with the
     * chunk; rebuild and update draw them again after a reload.
     */
    private static void display(ItemDisplay shown, String tag, ItemStack item) {
        shown.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
        shown.setItemStack(item);
        shown.setDisplayWidth(1.25F);
        shown.setDisplayHeight(2.45F);
        shown.setViewRange(0.8F);
        shown.setBillboard(Display.Billboard.FIXED);
        shown.setPersistent(false);
        shown.setInvulnerable(true);
        shown.setGravity(false);
        shown.addScoreboardTag(tag);
    }

    /**
     * The item floats at 0.70 above the display origin and bobs by ±0.08. While lifting, it rises
     * by up to 0.86 as progress reaches 22: at progress 11, rise is 0.5, so it sits 0.43 higher.
     * Cod, disc and hatch work add a sideways wobble of up to ±0.065.
     */
    private void drawItem(Cell cell) {
        if (cell.item.isEmpty()) {
            cell.hideItem();
            return;
        }
        if (cell.visual == null || !cell.visual.isValid()) {
            cell.visual = cell.b.getWorld().spawn(cell.at(.5), ItemDisplay.class,
                shown -> {
                    display(shown, "alexsmobs.capsid_slot", cell.item.asOne());
                    shown.setInterpolationDuration(3);
                    shown.setBrightness(new Display.Brightness(12, 12));
                });
        }
        double rise = cell.work == Work.LIFT ? Math.min(1, cell.progress / 22F) : 0;
        float wobble = cell.work == Work.COD || cell.work == Work.DISC || cell.work == Work.HATCH
            ? (float) Math.sin(tick * 1.1F) * .065F : 0;
        // With interpolation over 3 ticks and a new transform every 2 ticks, motion stays smooth
        // between updates.
        cell.visual.setInterpolationDelay(0);
        cell.visual.setTransformationMatrix(new Matrix4f()
            .translation(wobble, (float) (0.70 + rise * .86 + Math.sin(tick * .115) * .08), 0)
            .rotateY(tick * .076F)
            .scale(.39F));
    }

    /**
     * Runs at HIGHEST so earlier listeners can deny the block or item use first. Only right-clicks
     * on a block with a known hand go further.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void use(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() == null
            || event.getClickedBlock() == null
            || event.useInteractedBlock() == org.bukkit.event.Event.Result.DENY) return;
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        EquipmentSlot hand = event.getHand();
        Cell cell = get(block);
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        ItemStack held = player.getInventory().getItem(hand);
        boolean placing = ID.equals(items.id(held));
        int tick = Bukkit.getCurrentTick();
        // The first event in a new server tick clears the per-tick record of players who acted.
        if (stamp != tick) {
            stamp = tick;
            used.clear();
        }
        if (used.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        // A plain right-click on a cell, not sneaking and not holding the capsid item, is always
        // handled here and never reaches vanilla. Unreadable cells take the click but do nothing
        // else.
        if (cell != null && !player.isSneaking() && !placing) {
            event.setCancelled(true);
            used.put(player.getUniqueId(), tick);
            if (cell.unreadable) return;

            ItemStack input = held.isEmpty() ? ItemStack.empty() : held.asOne();
            // Adds one of the held item if the cell is empty, or if it holds a similar stack below
            // its maximum. For 3 cod plus one more cod, the cell is written with 4.
            if (!input.isEmpty() && (cell.item.isEmpty() || cell.item.isSimilar(input)
                && cell.item.getAmount() < cell.item.getMaxStackSize())) {
                write(cell, input.asQuantity(cell.item.getAmount() + 1));
                AlexsMobsPaper.spend(player, hand);
                player.swingHand(hand);
                block.getWorld().playSound(cell.at(.65), Sound.BLOCK_AMETHYST_BLOCK_HIT, .46F, 1.55F);
            } else if (!cell.item.isEmpty()) {
                Item dropped = block.getWorld().dropItem(cell.at(1.04), cell.item.clone(),
                    item -> item.setPickupDelay(5));
                if (dropped.isValid()) {
                    write(cell, ItemStack.empty());
                    player.swingHand(hand);
                }
            }
            return;
        }

        // Placing needs the capsid item, permission to use it, and a player who is not in
        // adventure mode and not riding. Clicking an interactable block without sneaking is left
        // to vanilla, unless the clicked block is itself a cell.
        if (!placing || event.useItemInHand() == org.bukkit.event.Event.Result.DENY
            || player.getGameMode() == GameMode.ADVENTURE || player.isInsideVehicle()
            || block.getType().isInteractable() && !player.isSneaking() && cell == null) return;
        BlockFace face = event.getBlockFace();
        if (face == BlockFace.SELF) return;
        Block target = block.getRelative(face);
        // The target must be a loaded air block with its centre inside the world border and with
        // no living entity or vehicle in its space.
        if (!loadedAt(target) || !target.isEmpty()
            || !target.getWorld().getWorldBorder().isInside(target.getLocation().add(.5, .5, .5))
            || !target.getWorld().getNearbyEntities(BoundingBox.of(target),
                entity -> entity instanceof LivingEntity || entity instanceof Vehicle).isEmpty()) return;
        event.setCancelled(true);
        used.put(player.getUniqueId(), tick);
        // Sets the glass without physics and then fires the usual build and place events. If the
        // place is refused while the glass is still there, the previous block state is put back.
        BlockData data = HOST.createBlockData();
        BlockCanBuildEvent canBuild = new BlockCanBuildEvent(target, player, data, true, hand);
        Bukkit.getPluginManager().callEvent(canBuild);
        if (!canBuild.isBuildable()) return;
        BlockState previous = target.getState();
        target.setBlockData(data, false);
        BlockPlaceEvent place = new BlockPlaceEvent(target, previous, block, held.clone(),
            player, true, hand);
        if (place.callEvent() && place.canBuild()) {
            // Another listener may have changed the block during the place event; then no cell is
            // registered.
            if (target.getType() != HOST) return;
            Map<Integer, Cell> cells = loaded.computeIfAbsent(Key.of(target), key -> new HashMap<>());
            // Any old cell still mapped at this spot is replaced, and its displays are removed so
            // they are not left floating.
            Cell replaced = cells.put(index(target), new Cell(target, ItemStack.empty()));
            if (replaced != null) replaced.hide();
            Cell placed = cells.get(index(target));
            persist(target, EMPTY);
            drawShell(placed);
            AlexsMobsPaper.spend(player, hand);
            player.swingHand(hand);
            target.getWorld().playSound(placed.at(.5), Sound.BLOCK_GLASS_PLACE, .85F, .82F);
        } else if (target.getType() == HOST) {
            previous.update(true, false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void broken(BlockBreakEvent event) {
        Cell cell = get(event.getBlock());
        if (cell == null) return;
        if (cell.unreadable) {
            event.setCancelled(true);
            return;
        }
        // Contents drop when the event drops items or in creative. The capsid item itself drops
        // only when not in creative and the main hand holds a pickaxe.
        boolean drop = event.isDropItems() || event.getPlayer().getGameMode() == GameMode.CREATIVE;
        boolean item = event.isDropItems() && event.getPlayer().getGameMode() != GameMode.CREATIVE
            && event.getPlayer().getInventory().getItemInMainHand().getType().name()
            .endsWith("_PICKAXE");
        event.setDropItems(false);
        // breaking stops update from treating the missing glass as an unhandled removal before the
        // deferred task runs, which would drop the contents twice.
        cell.breaking = true;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            cell.breaking = false;
            // The break counts only if the event stayed uncancelled and the glass is really gone
            // by the next tick.
            if (event.isCancelled() || !loadedAt(cell.b) || cell.b.getType() == HOST) return;
            forget(cell);
            if (drop && Boolean.TRUE.equals(
                cell.b.getWorld().getGameRuleValue(GameRules.BLOCK_DROPS))) {
                if (item) cell.b.getWorld().dropItemNaturally(cell.at(.53), items.make(ID));
                if (!cell.item.isEmpty()) cell.b.getWorld().dropItemNaturally(cell.at(.55), cell.item);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blast(EntityExplodeEvent event) {
        event.blockList().removeIf(block -> get(block) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blast(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> get(block) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void piston(BlockPistonExtendEvent event) {
        if (event.getBlocks().stream().anyMatch(block -> get(block) != null)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void piston(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(block -> get(block) != null)) event.setCancelled(true);
    }

    /**
     * Both loops work on copies because forget, hatch and place can change the maps during the
     * pass.
     */
    private void update() {
        tick += 2;
        for (Map<Integer, Cell> cells : new ArrayList<>(loaded.values())) {
            for (Cell cell : new ArrayList<>(cells.values())) {
                if (!loadedAt(cell.b)) continue;
                if (cell.b.getType() != HOST) {
                    // The host block is gone without a handled break; drop the cell, its displays
                    // and its contents. An unreadable cell stays registered so its bytes survive.
                    if (cell.breaking || cell.unreadable) continue;
                    forget(cell);
                    if (!cell.item.isEmpty()) cell.b.getWorld().dropItemNaturally(cell.at(.55), cell.item);
                    continue;
                }
                // Unreadable cells are only kept, never worked or drawn.
                if (cell.unreadable) continue;
                if (!cell.item.isEmpty()) process(cell);
                // Work may have removed this cell (a hatch forgets it), so displays are only drawn
                // again for cells that are still registered.
                if (get(cell.b) == cell) {
                    drawShell(cell);
                    drawItem(cell);
                }
            }
        }
    }

    /**
     * Picks one job per update in this order: hatch, lift into a cell above, cod, disc, then lift
     * into a container above. Only plain items (no custom id) can hatch, turn to cod or play as a
     * disc. When the job changes, the timer restarts at zero.
     */
    private void process(Cell cell) {
        Block up = cell.b.getRelative(BlockFace.UP), down = cell.b.getRelative(BlockFace.DOWN);
        Cell above = get(up);
        Work work = Work.NONE;
        String base = items.id(cell.item);
        if (base == null && cell.item.getType() == Material.ENDER_EYE && upright(down)) {
            work = Work.HATCH;
        } else if (above != null) {
            work = Work.LIFT;
        } else if (base == null && cell.item.getType() == Material.COD) {
            work = Work.COD;
        } else if (base == null && cell.item.hasData(DataComponentTypes.JUKEBOX_PLAYABLE)) {
            work = Work.DISC;
        } else if (storable(up)) {
            work = Work.LIFT;
        }
        if (work != cell.work) {
            cell.progress = 0;
            cell.work = work;
        }
        if (work == Work.NONE) return;
        int needed = switch (work) {
            case LIFT, HATCH -> 22;
            case COD, DISC -> 122;
            case NONE -> 0;
        };
        // progress grows by 2 per run, the same as game ticks. A lift or hatch fires once it
        // reaches 22 (11 runs), and cod or disc work once it reaches 122 (61 runs).
        if ((cell.progress += 2) < needed) return;
        cell.progress = 0;
        switch (work) {
            case LIFT -> lift(cell, up, above);
            case HATCH -> hatch(cell, down);
            case COD -> transform(cell, "cosmic_cod");
            case DISC -> transform(cell, DAZE);
            case NONE -> { }
        }
    }

    /**
     * True only for an end rod pointing straight up or down in a loaded chunk.
     */
    private static boolean upright(Block block) {
        if (!loadedAt(block) || block.getType() != Material.END_ROD) return false;
        BlockFace face = ((Directional) block.getBlockData()).getFacing();
        return face == BlockFace.UP || face == BlockFace.DOWN;
    }

    /**
     * The enderiophage is made at the end rod's height, one block below the capsid. Both blocks
     * are only cleared after change-block events for each pass and after checking that the cell,
     * its item and the rod are all unchanged.
     */
    private void hatch(Cell cell, Block endRod) {
        ItemStack source = cell.item;
        Location at = cell.at(-1);
        Animals phage = herd.create(Species.ENDERIOPHAGE, at, false, false, false);
        BlockData air = Material.AIR.createBlockData();
        if (!new EntityChangeBlockEvent(phage, cell.b, air).callEvent()
            || !new EntityChangeBlockEvent(phage, endRod, air).callEvent()
            || get(cell.b) != cell || source != cell.item || !upright(endRod)) return;
        BlockData oldRod = endRod.getBlockData();
        cell.b.setBlockData(air, false);
        endRod.setBlockData(air, false);
        boolean added = false;
        // If the mob does not fit or is not added, the finally block restores the glass and the
        // rod, as long as those spots are still empty, and the cell keeps its item.
        try {
            if (!EndFlight.fit(phage, at)) return;
            phage.addScoreboardTag("alexsmobs.capsid_hatched");
            added = herd.add(phage, CreatureSpawnEvent.SpawnReason.CUSTOM);
        } finally {
            if (!added) {
                if (cell.b.isEmpty()) cell.b.setType(HOST, false);
                if (endRod.isEmpty()) endRod.setBlockData(oldRod, false);
            }
        }
        if (!added) return;
        forget(cell);
        cell.b.getWorld().spawnParticle(Particle.PORTAL, cell.at(.28), 38, .44, .62, .44, .09);
        cell.b.getWorld().playSound(cell.at(.42), Sound.BLOCK_GLASS_BREAK, .91F, .76F);
        // A hatch uses one eye; any extra eyes in the stack are dropped.
        if (source.getAmount() > 1) {
            cell.b.getWorld().dropItemNaturally(cell.at(.55), source.asQuantity(source.getAmount() - 1));
        }
    }

    /**
     * Extra items beyond one are dropped first, with a 10-tick pickup delay. If that drop does not
     * spawn, nothing changes, so no items are lost.
     */
    private void transform(Cell cell, String kind) {
        ItemStack product = items.make(kind);
        if (cell.item.getAmount() > 1) {
            Item excess = cell.b.getWorld().dropItem(cell.at(1.1),
                cell.item.asQuantity(cell.item.getAmount() - 1), item -> item.setPickupDelay(10));
            if (!excess.isValid()) return;
        }
        write(cell, product);
        cell.b.getWorld().spawnParticle(Particle.END_ROD, cell.at(1.1), 11, .22, .2, .22, .035);
        cell.b.getWorld().playSound(cell.at(.65), Sound.BLOCK_AMETHYST_BLOCK_CHIME, .82F, .63F);
    }

    private static boolean storable(Block block) {
        if (!loadedAt(block)) return false;
        return switch (block.getType()) {
            case CHEST, TRAPPED_CHEST, BARREL, HOPPER, DISPENSER, DROPPER -> true;
            default -> Tag.SHULKER_BOXES.isTagged(block.getType());
        };
    }

    /**
     * Returns the live inventory of a container above, or null. A shulker box refuses shulker box
     * items. A double chest is only used when the blocks on both of its sides are loaded, since
     * its other half is on one of them.
     */
    private static Inventory storage(Block block, ItemStack item) {
        if (!storable(block) || !(block.getState(false) instanceof Container container)) return null;
        if (container instanceof ShulkerBox
            && Tag.SHULKER_BOXES.isTagged(item.getType())) return null;
        if (container instanceof Chest
            && block.getBlockData() instanceof org.bukkit.block.data.type.Chest data
            && data.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE) {
            for (BlockFace face : new BlockFace[]{
                BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                if (face != data.getFacing() && face != data.getFacing().getOppositeFace()
                    && !loadedAt(block.getRelative(face))) return null;
            }
        }
        return container.getInventory();
    }

    /**
     * Works out the insertion on a copy of the contents and returns it only if the whole stack
     * fits; otherwise it returns null. For 10 cod with limit 64 and a slot holding 60 cod, the
     * first pass moves 4 and the second puts 6 in the first empty slot.
     */
    private static ItemStack[] fit(Inventory inventory, ItemStack item) {
        // First pass tops up matching stacks, second pass fills empty slots.
        ItemStack[] contents = inventory.getStorageContents();
        int remaining = item.getAmount();
        int limit = Math.min(inventory.getMaxStackSize(), item.getMaxStackSize());
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack current = contents[slot];
                boolean empty = current == null || current.isEmpty();
                // The first pass skips empty slots and the second skips filled ones. Filled slots
                // must also match the item.
                if (pass == 0 == empty || !empty && !item.isSimilar(current)) continue;
                int existing = empty ? 0 : current.getAmount();
                int move = Math.min(remaining, limit - existing);
                if (move > 0) {
                    contents[slot] = item.asQuantity(existing + move);
                    remaining -= move;
                }
            }
        }
        return remaining == 0 ? contents : null;
    }

    /**
     * An empty cell takes up to a full stack; a filled one takes a similar stack only if the total
     * stays within its maximum.
     */
    private static boolean canFit(Cell cell, ItemStack item) {
        return !cell.unreadable && (cell.item.isEmpty() && item.getAmount() <= item.getMaxStackSize()
            || cell.item.isSimilar(item) && cell.item.getAmount() + item.getAmount()
            <= cell.item.getMaxStackSize());
    }

    /**
     * Moves the whole stack or nothing. A cell above gets a throwaway 9-slot inventory so the move
     * event has a destination. The item is also put in a throwaway source inventory before the
     * event is fired.
     */
    private void lift(Cell cell, Block above, Cell aboveCell) {
        ItemStack item = cell.item;
        Inventory target = aboveCell == null
            ? storage(above, item) : new Slot(above).getInventory();
        if (target == null || (aboveCell == null
            ? fit(target, item) == null : !canFit(aboveCell, item))) return;
        Inventory own = new Slot(cell.b).getInventory();
        own.setItem(0, item.clone());
        InventoryMoveItemEvent move = new InventoryMoveItemEvent(own, item.clone(), target, true);
        // Listeners may cancel the move, change the item, or change the world. The move goes ahead
        // only if the item is unchanged and both cells are still the same ones.
        if (!move.callEvent() || !item.equals(move.getItem()) || get(cell.b) != cell
            || cell.item != item || get(above) != aboveCell) return;

        if (aboveCell != null) {
            if (!canFit(aboveCell, item)) return;
            write(aboveCell, item.asQuantity(item.getAmount() + aboveCell.item.getAmount()));
        } else {
            // The container is looked up and checked for space again after the event, and the
            // fitted copy is written back in one step.
            Inventory inventory = storage(above, item);
            if (inventory == null) return;
            ItemStack[] fitted = fit(inventory, item);
            if (fitted == null) return;
            inventory.setStorageContents(fitted);
        }
        write(cell, ItemStack.empty());
    }

    private enum Work { NONE, LIFT, HATCH, COD, DISC }

    /**
     * A chunk identity: world id plus chunk coordinates, so a block's x and z are shifted right by
     * 4.
     */
    private record Key(UUID world, int x, int z) {
        static Key of(Block block) {
            return new Key(block.getWorld().getUID(), block.getX() >> 4, block.getZ() >> 4);
        }

        static Key of(Chunk chunk) {
            return new Key(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        }
    }

    /**
     * State of one capsid: its block, the held stack (never null, empty when nothing is held), two
     * displays, the current job with its tick count, and the unreadable and breaking flags.
     */
    private static final class Cell {

        final Block b;
        ItemStack item;
        ItemDisplay shell, visual;
        Work work = Work.NONE;
        boolean unreadable, breaking;
        int progress;

        Cell(Block block, ItemStack item) {
            b = block;
            this.item = item;
        }

        /**
         * A point at the block's horizontal centre, the given height above its base.
         */
        Location at(double height) {
            return b.getLocation().add(.5, height, .5);
        }

        void reset() {
            work = Work.NONE;
            progress = 0;
        }

        void hideItem() {
            if (visual != null) {
                visual.remove();
                visual = null;
            }
        }

        void hide() {
            hideItem();
            if (shell != null) {
                shell.remove();
                shell = null;
            }
        }
    }

    /**
     * An inventory holder tied to a block position. Each getInventory call makes a new empty
     * 9-slot inventory, used only to fire move events.
     */
    private record Slot(Block block) implements BlockInventoryHolder {

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public Inventory getInventory() {
            return Bukkit.createInventory(this, 9);
        }
    }
}
