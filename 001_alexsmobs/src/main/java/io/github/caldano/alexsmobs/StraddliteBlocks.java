/*
 * Turns blackstone placed from the straddlite item into a custom block that exists only as a
 * record in its chunk's persistent data. The record is an int array of packed positions. For each
 * recorded block a non-persistent ItemDisplay showing the straddlite item is spawned over it.
 * These displays are rebuilt from the records at plugin start and on chunk load, and removed on
 * unload and stop. Event handlers keep the records in step with the world: placing adds a record,
 * breaking removes it, drops become the custom item, explosions skip these blocks and pistons may
 * not move them.
 */
package io.github.caldano.alexsmobs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.joml.Matrix4f;

final class StraddliteBlocks implements Listener {
    static final String ID = "straddlite_block";
    static final Material CARRIER = Material.BLACKSTONE;
    private static final NamespacedKey SITES = Items.key("straddlite_blocks");
    /**
     * Stands for "no records" so a chunk without the key reads as an empty array.
     */
    private static final int[] NONE = new int[0];

    private record Key(UUID world, int x, int z) {
        static Key of(Chunk chunk) {
            return new Key(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        }
    }

    private final AlexsMobsPaper plugin;
    private final Items items;
    /**
     * Spawned displays by chunk and packed position, so one chunk's displays can be removed
     * together on unload.
     */
    private final Map<Key, Map<Integer, ItemDisplay>> displays = new HashMap<>();

    StraddliteBlocks(AlexsMobsPaper plugin, Items items) {
        this.plugin = plugin;
        this.items = items;
    }

    /**
     * Packs a block into one int as height above the world minimum shifted left by 8, then
     * chunk-local z by 4, then x. With minimum -64, block (3, 64, 5) gives 128<<8 | 5<<4 | 3 =
     * 32851.
     */
    private static int index(Block block) {
        return ((block.getY() - block.getWorld().getMinHeight()) << 8)
            | ((block.getZ() & 15) << 4) | (block.getX() & 15);
    }

    private static int[] sites(Chunk chunk) {
        return chunk.getPersistentDataContainer()
            .getOrDefault(SITES, PersistentDataType.INTEGER_ARRAY, NONE);
    }

    /**
     * Chunk loading is checked before recorded, so the record is read only from a chunk already
     * loaded.
     */
    private boolean isCustom(Block block) {
        return block.getType() == CARRIER
            && block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
            && recorded(block);
    }

    private boolean recorded(Block block) {
        int coded = index(block);
        for (int site : sites(block.getChunk())) {
            if (site == coded) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every copy of the position from the record, deletes the key once nothing is left,
     * then removes any display for it and drops empty chunk maps.
     */
    private void forget(Chunk chunk, int coded) {
        int[] current = sites(chunk);
        int[] remaining = Arrays.stream(current).filter(site -> site != coded).toArray();
        if (remaining.length != current.length) {
            if (remaining.length == 0) {
                chunk.getPersistentDataContainer().remove(SITES);
            } else {
                chunk.getPersistentDataContainer()
                    .set(SITES, PersistentDataType.INTEGER_ARRAY, remaining);
            }
        }
        var key = Key.of(chunk);
        var chunkDisplays = displays.get(key);
        if (chunkDisplays == null) {
            return;
        }
        var display = chunkDisplays.remove(coded);
        if (display != null) {
            display.remove();
        }
        if (chunkDisplays.isEmpty()) {
            displays.remove(key);
        }
    }

    private void show(Chunk chunk, int coded) {
        // Unpacking reverses index; a negative code or a height at or above the world maximum
        // cannot be a block, so the record is dropped.
        int y = (coded >>> 8) + chunk.getWorld().getMinHeight();
        if (coded < 0 || y >= chunk.getWorld().getMaxHeight()) {
            forget(chunk, coded);
            return;
        }
        var block = chunk.getBlock(coded & 15, y, (coded >>> 4) & 15);
        // A record whose block is no longer blackstone is stale and is removed instead of shown.
        if (block.getType() != CARRIER) {
            forget(chunk, coded);
            return;
        }
        var chunkDisplays = displays.computeIfAbsent(Key.of(chunk), ignored -> new HashMap<>());
        var existing = chunkDisplays.get(coded);
        // A display that is still valid is kept, so repeated rebuilds do not stack duplicates.
        if (existing != null && existing.isValid()) {
            return;
        }
        chunkDisplays.put(coded, block.getWorld()
            .spawn(block.getLocation().add(0.5, 0.5, 0.5), ItemDisplay.class, display -> {
                display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                display.setItemStack(items.make(ID));
                display.setDisplayWidth(1.1f);
                display.setDisplayHeight(1.1f);
                display.setViewRange(0.9f);
                display.setBillboard(Display.Billboard.FIXED);
                // The scale of 1.003 makes the model a little larger than the block it covers.
                display.setTransformationMatrix(new Matrix4f().scaling(1.003f));
                display.addScoreboardTag("alexsmobs.straddlite_block");
                // Displays are not saved with the chunk; the records are the only saved state, and
                // rebuild recreates the displays from them.
                display.setPersistent(false);
                display.setInvulnerable(true);
                display.setGravity(false);
            }));
    }

    private void rebuild(World world, int chunkX, int chunkZ) {
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        var chunk = world.getChunkAt(chunkX, chunkZ);
        for (int site : sites(chunk)) {
            show(chunk, site);
        }
    }

    /**
     * Deferred to a scheduled task, then rebuilds every chunk loaded in every world.
     */
    void start() {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (var world : plugin.getServer().getWorlds()) {
                for (var chunk : world.getLoadedChunks()) {
                    rebuild(world, chunk.getX(), chunk.getZ());
                }
            }
        });
    }

    /**
     * Removes every spawned display; records in chunk data are left alone.
     */
    void stop() {
        for (var chunkDisplays : displays.values()) {
            chunkDisplays.values().forEach(Entity::remove);
        }
        displays.clear();
    }

    @EventHandler
    public void load(ChunkLoadEvent event) {
        var chunk = event.getChunk();
        var world = chunk.getWorld();
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        // Only chunks with records schedule a rebuild. Rebuild runs later and checks again that
        // the chunk is still loaded.
        if (sites(chunk).length > 0) {
            plugin.getServer().getScheduler().runTask(plugin, () -> rebuild(world, chunkX, chunkZ));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void unload(ChunkUnloadEvent event) {
        // Displays leave with their chunk and come back from the records on the next load.
        var chunkDisplays = displays.remove(Key.of(event.getChunk()));
        if (chunkDisplays != null) {
            chunkDisplays.values().forEach(Entity::remove);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        if (!event.canBuild()) {
            return;
        }
        var block = event.getBlockPlaced();
        var chunk = block.getChunk();
        int coded = index(block);
        // Only blackstone placed from an item whose id is ID gets a record, added once. Its
        // display appears in a later task.
        if (block.getType() == CARRIER && ID.equals(items.id(event.getItemInHand()))) {
            if (!recorded(block)) {
                int[] current = sites(chunk);
                int[] updated = Arrays.copyOf(current, current.length + 1);
                updated[current.length] = coded;
                chunk.getPersistentDataContainer()
                    .set(SITES, PersistentDataType.INTEGER_ARRAY, updated);
            }
            plugin.getServer().getScheduler().runTask(plugin,
                () -> rebuild(block.getWorld(), block.getX() >> 4, block.getZ() >> 4));
        } else if (recorded(block)) {
            forget(chunk, coded);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void drops(BlockDropItemEvent event) {
        // The record is still present here because breakBlock removes it only in a later task.
        // Plain blackstone drops are swapped for the custom item in the same amount.
        if (event.getBlockState().getType() != CARRIER || !recorded(event.getBlock())) {
            return;
        }
        for (var item : event.getItems()) {
            if (item.getItemStack().getType() == CARRIER && items.id(item.getItemStack()) == null) {
                item.setItemStack(items.make(ID).asQuantity(item.getItemStack().getAmount()));
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        var block = event.getBlock();
        if (!isCustom(block)) {
            return;
        }
        // The record is removed a tick later and only if the block is no longer blackstone, so a
        // break undone by another plugin keeps its record.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
                && block.getType() != CARRIER) {
                forget(block.getChunk(), index(block));
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blast(EntityExplodeEvent event) {
        // Custom blocks are taken out of an explosion's block list, so they survive it.
        event.blockList().removeIf(this::isCustom);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blast(BlockExplodeEvent event) {
        event.blockList().removeIf(this::isCustom);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void extend(BlockPistonExtendEvent event) {
        // Any push that would move a custom block is cancelled, since its record and display are
        // tied to the position.
        if (event.getBlocks().stream().anyMatch(this::isCustom)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void retract(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(this::isCustom)) {
            event.setCancelled(true);
        }
    }
}
