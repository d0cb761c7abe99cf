/*
 * Keeps crocodile and caiman egg nests in the world and hatches them over time. Each nest is a
 * persistent Marker or Interaction entity whose data holds kind, egg count, stage and next-stage
 * time. It sits on a fully cracked turtle-egg carrier block that a per-chunk byte stamp marks as
 * owned, and a non-persistent ItemDisplay draws it. Listeners cancel or redirect anything that
 * would change an owned carrier, while plain turtle eggs of the same shape get their own overlay.
 * tick() drains queued chunk scans and cell refreshes, then advances each nest.
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.TurtleEgg;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Marker;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;

final class ReptileNests implements Listener {
	private static final NamespacedKey KIND = Items.key("reptile_nest");
	private static final NamespacedKey COUNT = Items.key("reptile_eggs");
	private static final NamespacedKey STAGE = Items.key("reptile_stage");
	private static final NamespacedKey NEXT = Items.key("reptile_next_stage");
	private static final String TAG_NAME = "alexsmobs.reptile_nest";
	private static final String CELL_PREFIX = "reptile_cell_";
	/**
	 * Carrier states at hatch 2 with one or four eggs, the only shapes reserved() accepts.
	 */
	private final BlockData one = Bukkit.createBlockData("minecraft:turtle_egg[eggs=1,hatch=2]");
	private final BlockData many = Bukkit.createBlockData("minecraft:turtle_egg[eggs=4,hatch=2]");
	private final Herd herd;

	/**
	 * Block position keyed by world UID, so it stays usable as a map key after its chunk unloads.
	 */
	private record Cell(UUID world, int x, int y, int z) {
		static Cell at(Block block) {
			return new Cell(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
		}
		Sector sector() { return new Sector(world, x >> 4, z >> 4); }
		/**
		 * Returns null when the world is gone or the chunk is not loaded, so callers never force a
		 * chunk load.
		 */
		Block loaded() {
			World world = Bukkit.getWorld(this.world);
			return world != null && world.isChunkLoaded(x >> 4, z >> 4) ? world.getBlockAt(x, y, z) : null;
		}
	}
	private record Sector(UUID world, int x, int z) {
		static Sector at(Chunk chunk) {
			return new Sector(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
		}
		Chunk loaded() {
			World world = Bukkit.getWorld(this.world);
			return world != null && world.isChunkLoaded(x, z) ? world.getChunkAt(x, z) : null;
		}
	}
	/**
	 * Runtime view of one nest; the marker's data container is the stored record and eggs mirrors
	 * its COUNT value.
	 */
	private static final class Nest {
		final Entity marker;
		final ItemDisplay view;
		final Species kind;
		int eggs;
		Nest(Entity marker, ItemDisplay view, Species kind, int eggs) {
			this.marker = marker;
			this.view = view;
			this.kind = kind;
			this.eggs = eggs;
		}
	}

	/**
	 * Registered nests by carrier cell, filled by load() and emptied by unload().
	 */
	private final Map<Cell, Nest> nests = new HashMap<>();
	/**
	 * Overlays for plain turtle eggs in carrier shape; vanillaCells indexes the same cells by
	 * chunk so chunkUnload can drop them.
	 */
	private final Map<Cell, ItemDisplay> turtleViews = new HashMap<>();
	private final Map<Sector, Set<Cell>> vanillaCells = new HashMap<>();
	/**
	 * Cells to re-check on the next tick, kept in insertion order without duplicates.
	 */
	private final Set<Cell> refresh = new LinkedHashSet<>();
	/**
	 * Chunks waiting for discover(), drained at most eight per tick.
	 */
	private final Set<Sector> scan = new LinkedHashSet<>();
	/**
	 * Cells where placeBy is firing its own place event, so placed() does not queue them.
	 */
	private final Set<Cell> placing = new HashSet<>();

	ReptileNests(Herd herd) { this.herd = herd; }

	/**
	 * Queues every chunk that is already loaded, since chunkLoad only sees chunks loaded later.
	 */
	void start() {
		for (World world : Bukkit.getWorlds())
			for (Chunk chunk : world.getLoadedChunks()) scan.add(Sector.at(chunk));
	}

	/**
	 * Blocks a nest may rest on: sand, dirt, terracotta and overworld stone tags, plus mud and
	 * muddy mangrove roots.
	 */
	static boolean substrate(Material material) {
		return Tag.SAND.isTagged(material) || Tag.DIRT.isTagged(material)
			|| Tag.TERRACOTTA.isTagged(material) || Tag.BASE_STONE_OVERWORLD.isTagged(material)
			|| material == Material.MUD || material == Material.MUDDY_MANGROVE_ROOTS;
	}
	private static boolean supported(Block block) {
		return substrate(block.getRelative(BlockFace.DOWN).getType());
	}
	/**
	 * Both Marker and Interaction entities count as nests when they carry the tag and a KIND
	 * string.
	 */
	static boolean isNest(Entity entity) {
		return (entity instanceof Marker || entity instanceof Interaction)
			&& entity.getScoreboardTags().contains(TAG_NAME)
			&& entity.getPersistentDataContainer().has(KIND, PersistentDataType.STRING);
	}
	/**
	 * Game time 1200 to 2400 ticks ahead inclusive, since nextInt excludes its upper bound.
	 */
	private static long next(Block block) {
		return block.getWorld().getGameTime() + ThreadLocalRandom.current().nextInt(1200, 2401);
	}
	// Chunk-local key: height above the world floor, then z and x within the chunk.
	private static NamespacedKey cellKey(Block block) {
		// Example: with a floor of -64, block (3, 70, 5) gives (134 << 8) | (5 << 4) | 3 = 34387,
		// key suffix 8653 in hex.
		int index = (block.getY() - block.getWorld().getMinHeight()) << 8
			| ((block.getZ() & 15) << 4) | (block.getX() & 15);
		return Items.key(CELL_PREFIX + Integer.toHexString(index));
	}
	// Egg count of a carrier-shaped turtle egg (fully cracked, one or four eggs), otherwise 0.
	private static int reserved(BlockData data) {
		// A two- or three-egg block, or one not yet at hatch 2, gives 0 and is never a carrier.
		return data instanceof TurtleEgg egg && egg.getHatch() == 2
			&& (egg.getEggs() == 1 || egg.getEggs() == 4) ? egg.getEggs() : 0;
	}
	/**
	 * Reads the owner stamp for this cell from the chunk, 0 when none is stored.
	 */
	private static int stamp(Block block) {
		return block.getChunk().getPersistentDataContainer()
			.getOrDefault(cellKey(block), PersistentDataType.BYTE, (byte) 0);
	}
	/**
	 * A carrier-shaped egg without a stamp equal to its egg count is not owned, so plain turtle
	 * eggs of that shape stay vanilla.
	 */
	private static boolean owns(Block block) {
		if (block.getType() != Material.TURTLE_EGG) return false;
		int count = reserved(block.getBlockData());
		return count != 0 && stamp(block) == count;
	}
	/**
	 * Counts 2 to 4 all use the four-egg state and stamp 4, so owns() still matches; the real
	 * count lives only in the marker. Physics is off so neighbours are not updated, and any
	 * overlay on the cell is dropped.
	 */
	private void writeCarrier(Block block, int count) {
		block.getChunk().getPersistentDataContainer().set(cellKey(block), PersistentDataType.BYTE, (byte)
			(count == 1 ? 1 : 4));
		block.setBlockData(count == 1 ? one : many, false);
		clearTurtle(Cell.at(block));
	}
	/**
	 * Only an owned block becomes air, but the stamp is removed either way.
	 */
	private static void clearCarrier(Block block) {
		if (owns(block)) block.setType(Material.AIR, false);
		block.getChunk().getPersistentDataContainer().remove(cellKey(block));
	}

	boolean free(Block block) {
		return block.getType().isAir() && supported(block) && !nests.containsKey(Cell.at(block));
	}
	/**
	 * Caps new nests at 256 registered; load() itself applies no cap.
	 */
	private boolean canLay(Block block, Species kind, int count) {
		return kind.crocodilian() && nests.size() < 256 && free(block) && count >= 1 && count <= 4;
	}
	boolean lay(Block block, Species kind, int count) {
		if (!canLay(block, kind, count)) return false;
		return install(block, kind, count);
	}
	/**
	 * All marker data is set inside the spawn callback, so the entity enters the world complete;
	 * load() then validates it and writes the carrier.
	 */
	private boolean install(Block block, Species kind, int count) {
		Location location = block.getLocation().add(0.5, 0.0, 0.5);
		Marker marker = block.getWorld().spawn(location, Marker.class, visual -> {
			visual.setPersistent(true);
			visual.addScoreboardTag(TAG_NAME);
			PersistentDataContainer data = visual.getPersistentDataContainer();
			data.set(KIND, PersistentDataType.STRING, kind.id);
			data.set(COUNT, PersistentDataType.INTEGER, count);
			data.set(STAGE, PersistentDataType.INTEGER, 0);
			data.set(NEXT, PersistentDataType.LONG, next(block));
		});
		// A cancelled spawn leaves the marker invalid.
		if (!marker.isValid()) return false;
		load(marker);
		// load() deletes the marker when the cell fails validation, for example a cell that is
		// neither air nor the nest's own carrier.
		if (!marker.isValid()) return false;
		location.getWorld().playSound(location, Sound.ENTITY_TURTLE_LAY_EGG, 0.65f, 1.0f);
		return true;
	}

	/**
	 * Clicking a registered nest adds one egg to it; otherwise a one-egg nest goes on the clicked
	 * face. Returns false without change when the checks fail, the eggs would overlap the player,
	 * or the place event is refused.
	 */
	boolean placeBy(Player player, EquipmentSlot slot, ItemStack item, Block replaced,
			BlockFace face, Species kind) {
		Nest existing = nests.get(Cell.at(replaced));
		Block block = existing == null ? replaced.getRelative(face) : replaced;
		int count = existing == null ? 1 : existing.eggs + 1;
		if (existing != null ? (existing.kind != kind || count > 4 || !owns(block)
				|| !supported(block)) : !canLay(block, kind, 1)) return false;
		BlockData eggs = count == 1 ? one : many;
		// Boxes follow the one-egg and four-egg carrier shapes, shifted to the target block.
		BoundingBox egg = (count == 1 ? new BoundingBox(.1875, 0, .1875, .75, .4375, .75)
			: new BoundingBox(.0625, 0, .0625, .9375, .4375, .9375))
			.shift(block.getX(), block.getY(), block.getZ());
		if (player.getBoundingBox().overlaps(egg)) return false;
		BlockState state = block.getState();
		Cell cell = Cell.at(block);
		boolean placed;
		// The eggs are set only for the event, so protection listeners judge the real placement;
		// finally always restores the old state, and the nest is built after approval.
		placing.add(cell);
		try {
			block.setBlockData(eggs, false);
			BlockPlaceEvent event = new BlockPlaceEvent(block, state, replaced, item, player, true, slot);
			placed = event.callEvent() && event.canBuild();
		} finally {
			state.update(true, false);
			placing.remove(cell);
		}
		if (!placed) return false;
		// install() goes through load(), which writes the carrier again.
		if (existing == null) return install(block, kind, 1);
		setCount(block, existing, count);
		block.getWorld().playSound(block.getLocation(), Sound.ENTITY_TURTLE_LAY_EGG, 0.65f, 1.0f);
		return true;
	}

	private static ItemStack model(String id) {
		ItemStack item = ItemStack.of(Material.PAPER);
		item.editMeta(meta -> meta.setItemModel(Items.key("world/" + id)));
		return item;
	}
	private static ItemStack model(Species kind, int count, int stage) {
		return model(kind.id + "_nest_" + count + "_" + stage);
	}
	/**
	 * Clamps the stored stage to 0..2, so any stored value maps to an existing model.
	 */
	private static int stage(Entity marker) {
		return Math.clamp(marker.getPersistentDataContainer()
			.getOrDefault(STAGE, PersistentDataType.INTEGER, 0), 0, 2);
	}
	/**
	 * Displays sit half a block up and are not saved; load() and turtle() spawn them again as
	 * needed.
	 */
	private static ItemDisplay display(Location location, ItemStack item, String tag) {
		return location.getWorld().spawn(location.clone().add(0, .5, 0), ItemDisplay.class, display -> {
			display.setItemStack(item);
			display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
			display.setDisplayWidth(1);
			display.setDisplayHeight(1);
			display.setViewRange(1);
			display.setPersistent(false);
			display.addScoreboardTag(tag);
		});
	}

	/**
	 * A second marker for a cell that is already registered is deleted; one with a bad kind or
	 * count, no support, or a cell that is neither air nor owned is deleted with any owned
	 * carrier.
	 */
	void load(Entity entity) {
		if (!isNest(entity)) return;
		Location location = entity.getLocation();
		Block block = location.getBlock();
		Cell cell = Cell.at(block);
		Nest existing = nests.get(cell);
		PersistentDataContainer data = entity.getPersistentDataContainer();
		String raw = data.get(KIND, PersistentDataType.STRING);
		// Any other KIND string leaves kind null, which discards the entity below.
		Species kind = "crocodile".equals(raw) ? Species.CROCODILE
			: "caiman".equals(raw) ? Species.CAIMAN : null;
		int count = data.getOrDefault(COUNT, PersistentDataType.INTEGER, 0);
		if (existing != null) {
			if (!existing.marker.equals(entity)) entity.remove();
			return;
		}
		if (kind == null || count < 1 || count > 4 || !supported(block)
				|| !(block.getType().isAir() || owns(block))) {
			if (owns(block)) clearCarrier(block);
			entity.remove();
			return;
		}
		// Interaction nests are shrunk to zero and made unresponsive so they catch no clicks.
		if (entity instanceof Interaction interaction) {
			interaction.setInteractionWidth(0);
			interaction.setInteractionHeight(0);
			interaction.setResponsive(false);
		}
		writeCarrier(block, count);
		ItemDisplay view = display(location, model(kind, count, stage(entity)), "alexsmobs.render");
		nests.put(cell, new Nest(entity, view, kind, count));
	}
	/**
	 * Drops the registry entry and display but keeps the marker and carrier, so the nest can load
	 * again; ignored when another marker holds the cell.
	 */
	void unload(Entity entity) {
		if (!isNest(entity)) return;
		Cell cell = Cell.at(entity.getLocation().getBlock());
		Nest nest = nests.get(cell);
		if (nest == null || !nest.marker.equals(entity)) return;
		nests.remove(cell);
		nest.view.remove();
	}
	/**
	 * Clears the carrier only when this marker is the registered one and its chunk is loaded, then
	 * unregisters.
	 */
	void removed(Entity entity) {
		if (!isNest(entity)) return;
		Cell cell = Cell.at(entity.getLocation().getBlock());
		Nest nest = nests.get(cell);
		Block block = cell.loaded();
		if (nest != null && nest.marker.equals(entity) && block != null) clearCarrier(block);
		unload(entity);
	}
	/**
	 * Full teardown: carrier, registry entry, display and marker.
	 */
	private void remove(Block block, Nest nest) {
		clearCarrier(block);
		unload(nest.marker);
		nest.marker.remove();
	}
	/**
	 * Zero means the last egg is gone, so the whole nest is deleted; otherwise count, carrier and
	 * model are updated together.
	 */
	private void setCount(Block block, Nest nest, int count) {
		if (count == 0) {
			remove(block, nest);
			return;
		}
		nest.eggs = count;
		nest.marker.getPersistentDataContainer().set(COUNT, PersistentDataType.INTEGER, count);
		writeCarrier(block, count);
		nest.view.setItemStack(model(nest.kind, count, stage(nest.marker)));
	}

	/**
	 * Breaking an owned carrier is always cancelled; survival and creative players take one egg
	 * instead, and in survival the held item loses one durability whether or not anything drops.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void broken(BlockBreakEvent event) {
		Block block = event.getBlock();
		if (!owns(block)) {
			watch(block);
			return;
		}
		Nest nest = nests.get(Cell.at(block));
		Player player = event.getPlayer();
		event.setCancelled(true);
		if (nest == null || player.getGameMode() == GameMode.SPECTATOR
				|| player.getGameMode() == GameMode.ADVENTURE) return;
		Location location = nest.marker.getLocation();
		setCount(block, nest, nest.eggs - 1);
		location.getWorld().playSound(location, Sound.ENTITY_TURTLE_EGG_BREAK, 0.7f, 1.0f);
		if (player.getGameMode() == GameMode.CREATIVE) return;
		// An egg item drops only with silk touch, event drops enabled and the block drops game
		// rule on.
		if (event.isDropItems() && Boolean.TRUE.equals(block.getWorld().getGameRuleValue(GameRules.BLOCK_DROPS))
				&& player.getInventory().getItemInMainHand().containsEnchantment(Enchantment.SILK_TOUCH))
			location.getWorld().dropItem(location.add(0, .2, 0), herd.items.make(nest.kind.id + "_egg"));
		player.damageItemStack(EquipmentSlot.HAND, 1);
	}
	/**
	 * Keeps owned carriers from fading; other turtle eggs are queued for an overlay check.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void fade(BlockFadeEvent event) {
		if (owns(event.getBlock())) event.setCancelled(true);
		else watch(event.getBlock());
	}
	/**
	 * Vanilla egg growth on an owned carrier is cancelled; a growing plain egg is queued, since
	 * its new shape may match a carrier.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void grow(BlockGrowEvent event) {
		if (owns(event.getBlock())) event.setCancelled(true);
		else if (event.getNewState().getType() == Material.TURTLE_EGG) refresh.add(Cell.at(event.getBlock()));
	}
	/**
	 * Stepping on an owned carrier or right-clicking it with a turtle egg is cancelled; not
	 * ignoreCancelled, so it runs on events already cancelled.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void trampling(PlayerInteractEvent event) {
		Block block = event.getClickedBlock();
		if (block == null || block.getType() != Material.TURTLE_EGG) return;
		if (event.getAction() == Action.PHYSICAL || (event.getAction() == Action.RIGHT_CLICK_BLOCK
				&& event.getMaterial() == Material.TURTLE_EGG)) {
			if (owns(block)) event.setCancelled(true);
			else watch(block);
		}
	}
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void trampling(EntityInteractEvent event) {
		if (owns(event.getBlock())) event.setCancelled(true);
		else watch(event.getBlock());
	}
	/**
	 * Runs last, at MONITOR, and skips cells placeBy is testing so its temporary eggs are not
	 * queued.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void placed(BlockPlaceEvent event) {
		Block block = event.getBlock();
		if (!placing.contains(Cell.at(block))) watch(block);
	}
	/**
	 * Cancels when the piston head would enter an owned carrier, or a moved block is a carrier or
	 * would land on one.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void extend(BlockPistonExtendEvent event) {
		BlockFace direction = event.getDirection();
		if (owns(event.getBlock().getRelative(direction)) || event.getBlocks().stream()
				.anyMatch(block -> owns(block) || owns(block.getRelative(direction)))) event.setCancelled(true);
	}
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void retract(BlockPistonRetractEvent event) {
		if (event.getBlocks().stream().anyMatch(ReptileNests::owns)) event.setCancelled(true);
	}
	/**
	 * Owned carriers are taken out of the blast list so the explosion does not break them, and the
	 * nest is deleted without drops; other turtle eggs are queued.
	 */
	private void blast(List<Block> affected) {
		Iterator<Block> iterator = affected.iterator();
		while (iterator.hasNext()) {
			Block block = iterator.next();
			if (!owns(block)) {
				watch(block);
				continue;
			}
			iterator.remove();
			Nest nest = nests.get(Cell.at(block));
			if (nest != null) remove(block, nest);
			else clearCarrier(block);
		}
	}
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void explode(BlockExplodeEvent event) { blast(event.blockList()); }
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void explode(EntityExplodeEvent event) { blast(event.blockList()); }

	private void watch(Block block) {
		if (block.getType() == Material.TURTLE_EGG) refresh.add(Cell.at(block));
	}
	private void clearTurtle(Cell cell) {
		ItemDisplay view = turtleViews.remove(cell);
		if (view != null) view.remove();
		Set<Cell> cells = vanillaCells.get(cell.sector());
		if (cells != null) {
			cells.remove(cell);
			if (cells.isEmpty()) vanillaCells.remove(cell.sector());
		}
	}
	/**
	 * Unloaded, owned or non-carrier cells lose their overlay; the item is only reset when its
	 * model changes, so the periodic recheck leaves a matching display alone.
	 */
	private void turtle(Cell cell) {
		Block block = cell.loaded();
		int count = block == null || owns(block) ? 0 : reserved(block.getBlockData());
		if (count == 0) {
			clearTurtle(cell);
			return;
		}
		ItemStack item = model("vanilla_turtle_egg_" + count);
		ItemDisplay existing = turtleViews.get(cell);
		if (existing != null && existing.isValid()) {
			if (!existing.getItemStack().equals(item)) existing.setItemStack(item);
			return;
		}
		turtleViews.put(cell, display(block.getLocation().add(.5, 0, .5), item,
			"alexsmobs.turtle_visual"));
		vanillaCells.computeIfAbsent(cell.sector(), ignored -> new HashSet<>()).add(cell);
	}
	/**
	 * Palette checks skip chunks holding neither carrier state; after that, empty sections are
	 * skipped and each carrier-shaped egg goes to turtle(), which ignores owned ones.
	 */
	private void discover(Sector sector) {
		Chunk chunk = sector.loaded();
		if (chunk == null || (!chunk.contains(one) && !chunk.contains(many))) return;
		ChunkSnapshot snapshot = chunk.getChunkSnapshot(false, false, false, false);
		int bottom = chunk.getWorld().getMinHeight();
		int top = chunk.getWorld().getMaxHeight();
		for (int base = bottom; base < top; base += 16)
			if (!snapshot.isSectionEmpty(base - bottom >> 4))
				for (int y = base; y < Math.min(base + 16, top); y++)
					for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
						if (snapshot.getBlockType(x, y, z) == Material.TURTLE_EGG
							&& reserved(snapshot.getBlockData(x, y, z)) > 0)
							turtle(new Cell(sector.world, sector.x << 4 | x, y, sector.z << 4 | z));
	}
	@EventHandler public void chunkLoad(ChunkLoadEvent event) {
		scan.add(Sector.at(event.getChunk()));
	}
	/**
	 * Drops the chunk's queued scan and overlays; chunkLoad queues the chunk again when it
	 * returns.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void chunkUnload(ChunkUnloadEvent event) {
		Sector sector = Sector.at(event.getChunk());
		scan.remove(sector);
		Set<Cell> cells = vanillaCells.remove(sector);
		if (cells != null) for (Cell cell : cells) {
			ItemDisplay view = turtleViews.remove(cell);
			if (view != null) view.remove();
		}
	}

	/**
	 * Each call does up to eight chunk scans, every queued refresh, a full overlay recheck on
	 * server ticks divisible by 40, then one step per nest.
	 */
	void tick() {
		for (int i = 0; i < 8 && !scan.isEmpty(); i++) {
			Iterator<Sector> iterator = scan.iterator();
			Sector sector = iterator.next();
			iterator.remove();
			discover(sector);
		}
		if (!refresh.isEmpty()) {
			List<Cell> cells = new ArrayList<>(refresh);
			refresh.clear();
			cells.forEach(this::turtle);
		}
		if (!turtleViews.isEmpty() && herd.plugin().getServer().getCurrentTick() % 40 == 0)
			new ArrayList<>(turtleViews.keySet()).forEach(this::turtle);
		if (nests.isEmpty()) return;
		// Iterates a copy because unload() and remove() change nests inside the loop.
		for (Nest nest : new ArrayList<>(nests.values())) {
			Entity marker = nest.marker;
			Location location = marker.getLocation();
			World world = location.getWorld();
			Block block = location.getBlock();
			if (!marker.isValid()) {
				unload(marker);
				continue;
			}
			// A carrier changed by anything the listeners missed, or one left without support,
			// deletes the nest.
			if (!owns(block) || !supported(block)) {
				remove(block, nest);
				continue;
			}
			if (herd.frozen(marker)) continue;
			PersistentDataContainer data = marker.getPersistentDataContainer();
			// A missing NEXT reads as Long.MAX_VALUE, so such a nest never advances.
			if (world.getGameTime() < data.getOrDefault(NEXT, PersistentDataType.LONG, Long.MAX_VALUE))
				continue;
			int stage = stage(marker);
			// Stages 0 and 1 each take one wait, so a nest hatches after three waits, 3600 to 7200
			// ticks after laying.
			if (stage < 2) {
				data.set(STAGE, PersistentDataType.INTEGER, stage + 1);
				data.set(NEXT, PersistentDataType.LONG, next(block));
				nest.view.setItemStack(model(nest.kind, nest.eggs, stage + 1));
				world.playSound(location, Sound.ENTITY_TURTLE_EGG_CRACK, 0.7f, 1);
				continue;
			}
			// When herd.available for the world is below the egg count, hatching is put off for
			// another interval.
			if (herd.available(world) < nest.eggs) {
				data.set(NEXT, PersistentDataType.LONG, next(block));
				continue;
			}
			// Hatchlings imprint on the closest living non-spectator player within 20 blocks, if
			// any.
			Player nearest = world.getNearbyPlayers(location, 20, player -> !player.isDead()
				&& player.getGameMode() != GameMode.SPECTATOR).stream()
				.min(Comparator.comparingDouble(player -> player.getLocation().distanceSquared(location)))
				.orElse(null);
			int hatched = 0;
			for (int i = 0; i < nest.eggs; i++) {
				// Hatchlings spread along x in steps of 0.18: eggs 0 to 3 sit at -0.18, 0, 0.18
				// and 0.36.
				Animals animal = herd.create(nest.kind,
					location.clone().add((i - 1) * .18, 0, 0), true, false, false);
				if (nearest != null) Crocodilians.imprint(animal, nearest);
				if (herd.add(animal, CreatureSpawnEvent.SpawnReason.EGG)) hatched++;
			}
			// Only eggs whose hatchling was added are removed; when all were, setCount deletes the
			// nest and its marker.
			if (hatched > 0) {
				setCount(block, nest, nest.eggs - hatched);
				world.playSound(location, Sound.ENTITY_TURTLE_EGG_HATCH, 0.8f, 1);
			}
			// Skipped when the nest was deleted; a partial or failed hatch tries again after a new
			// interval.
			if (marker.isValid()) data.set(NEXT, PersistentDataType.LONG, next(block));
		}
	}
	/**
	 * Removes only the displays; markers, carriers and stamps stay saved in the world.
	 */
	void stop() {
		for (Nest nest : nests.values()) nest.view.remove();
		turtleViews.values().forEach(Entity::remove);
		nests.clear();
		turtleViews.clear();
		vanillaCells.clear();
		scan.clear();
		refresh.clear();
	}
}
