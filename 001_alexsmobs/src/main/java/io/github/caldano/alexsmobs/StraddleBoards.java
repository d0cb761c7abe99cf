/*
 * Turns a leather-horse-armor item into a placeable, rideable board backed by a persistent
 * Interaction entity. A right-click ray-traces to a block or liquid, spawns the Interaction with a
 * serialized single copy of the item, and registers it in the live map. Entity add, load, unload
 * and remove events keep that map in step with the world. A per-tick task runs each Board's
 * steering, charged jump, friction, floating on lava, axis-by-axis collision clipping and Rig
 * rendering. A player's hit starts a short break countdown, after which the item goes to the last
 * rider (with the recall enchantment) or is dropped.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.DyedItemColor;
import io.papermc.paper.datacomponent.item.Enchantable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameEvent;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;

/**
 * Works only after start() has registered it; stop() releases riders and renders but leaves the
 * persistent seat entities in the world for the next start().
 */
final class StraddleBoards implements Listener {
    /**
     * ID is compared against items.id(...) to recognise the board item; SEAT is the scoreboard tag
     * put on every seat spawned by place.
     */
    static final String ID = "straddleboard", SEAT = "alexsmobs.straddleboard";
    static final Material CARRIER = Material.LEATHER_HORSE_ARMOR;

    /**
     * The presence of this byte-array key is what marks an Interaction as a board seat.
     */
    private static final NamespacedKey CONTENTS = Items.key("board_item");
    /**
     * Holds the UUID string of the most recent rider, read back by recover.
     */
    private static final NamespacedKey RIDER = Items.key("board_rider");
    private static final float WIDTH = 1.5F, HEIGHT = 0.35F;
    /**
     * PASSENGER_Y is where the rider's feet sit relative to the seat in fits; FLOAT_HEIGHT is how
     * far the seat floats above a surface and how far the hull reaches below it; STEP is the
     * longest distance moved in one collision substep.
     */
    private static final double PASSENGER_Y = -0.25000000596046446, FLOAT_HEIGHT = 0.26,
            STEP = 0.28;
    /**
     * Per tick: SPEED is forward acceleration, MAX_SPEED caps horizontal speed, FRICTION scales
     * velocity before input. With the later 0.98 carry-over on open ground, an unridden board
     * keeps 0.975 × 0.98 ≈ 0.956 of its speed each tick.
     */
    private static final double
            SPEED = 0.115,
            MAX_SPEED = 1.05,
            FRICTION = 0.975;
    /**
     * WAX_DURATION is twice WAX_INTERVAL, so each refresh of fire resistance lands before the
     * previous one runs out.
     */
    private static final int
            BREAK_TICKS = 5,
            CHARGE_MAX = 90,
            JUMP_BASE = 5,
            WAX_INTERVAL = 50,
            WAX_DURATION = 100;

    /**
     * Strips EQUIPPABLE, makes the item unstackable with 220 durability and no damage, and sets
     * enchantability to 1.
     */
    static void itemProperties(ItemStack item) {
        item.unsetData(DataComponentTypes.EQUIPPABLE);
        item.editMeta(Damageable.class, meta -> {
            meta.setMaxStackSize(1);
            meta.setMaxDamage(220);
        });
        item.setData(DataComponentTypes.DAMAGE, 0);
        item.setData(DataComponentTypes.ENCHANTABLE, Enchantable.enchantable(1));
    }

    // Проверяет, что это ванильный рецепт окрашивания брони.
    static boolean dyeRecipe(PrepareItemCraftEvent event) {
        // The DYED_COLOR this recipe produces is what Board later copies onto its rendered stacks.
        return event.getRecipe() instanceof Keyed keyed && keyed.getKey().equals(NamespacedKey.minecraft("armor_dye"));
    }

    private final AlexsMobsPaper plugin;
    private final Items items;
    private final Rig rig;
    /**
     * One mover shared by all boards; it applies each tick's computed destination to the seat.
     */
    private final InteractionMotion movement = new InteractionMotion();
    private final BoardEnchantments enchants;
    /**
     * Keys are seat UUIDs. A seat is present only while it is loaded and its stored item
     * deserialized as exactly one board item.
     */
    private final Map<UUID, Board> live = new HashMap<>();
    /**
     * Kept squared so draw can compare against distanceSquared directly.
     */
    private final double renderDistanceSq;

    StraddleBoards(AlexsMobsPaper plugin, Items items, Rig rig) {
        this.plugin = plugin;
        this.items = items;
        this.rig = Objects.requireNonNull(rig);
        enchants = new BoardEnchantments(items);
        // Неположительное значение снимает ограничение дальности.
        double distance = plugin.getConfig().getDouble("render-distance", 48.0);
        // The default of 48 gives 2304; infinity makes every player in the world count as near.
        renderDistanceSq = distance <= 0.0 ? Double.POSITIVE_INFINITY : distance * distance;
    }

    /**
     * Existing seats are loaded before the timer starts, so the first tick already sees them; the
     * timer then runs every tick after a one-tick delay.
     */
    void start() {
        Server server = plugin.getServer();
        server.getPluginManager().registerEvents(this, plugin);
        server.getPluginManager().registerEvents(enchants, plugin);
        // Подхватываем доски в уже загруженных мирах.
        server.getWorlds().forEach(world -> world.getEntitiesByClass(Interaction.class).forEach(this::load));
        server.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /**
     * Riders are ejected and renders closed, but the seat entities stay and are picked up again by
     * a later start().
     */
    void stop() {
        for (Board board : List.copyOf(live.values())) {
            board.seat.eject();
            board.render.close();
        }
        live.clear();
    }

    private static boolean marked(Entity entity) {
        return entity instanceof Interaction
                && entity.getPersistentDataContainer().has(CONTENTS, PersistentDataType.BYTE_ARRAY);
    }

    /**
     * The same seat can be reported by start, chunk load, add-to-world and place, so an
     * already-known UUID is skipped. A bad or foreign stored item is only logged, and the entity
     * stays unmanaged.
     */
    private void load(Entity entity) {
        if (!marked(entity) || !entity.isValid() || live.containsKey(entity.getUniqueId())) {
            return;
        }

        Interaction seat = (Interaction) entity;
        try {
            ItemStack item = ItemStack.deserializeBytes(
                    seat.getPersistentDataContainer().get(CONTENTS, PersistentDataType.BYTE_ARRAY));
            if (!ID.equals(items.id(item)) || item.getAmount() != 1) {
                throw new IllegalArgumentException("не тот предмет");
            }
            live.put(seat.getUniqueId(), new Board(seat, item));
        } catch (RuntimeException error) {
            plugin.getLogger().warning("Не прочитан предмет страддлборда " + seat.getUniqueId()
                    + ": " + error.getClass().getSimpleName());
        }
    }

    /**
     * Only forgets the board and closes its render; the entity itself is not touched.
     */
    private void unload(Entity entity) {
        Board board = live.remove(entity.getUniqueId());
        if (board != null) {
            board.render.close();
        }
    }

    /**
     * Both add-to-world and chunk-load can fire for one seat; load's duplicate check makes this
     * harmless.
     */
    @EventHandler public void add(EntityAddToWorldEvent event) {
        load(event.getEntity());
    }

    @EventHandler public void load(EntitiesLoadEvent event) {
        event.getEntities().forEach(this::load);
    }

    @EventHandler public void unload(EntitiesUnloadEvent event) {
        event.getEntities().forEach(this::unload);
    }

    @EventHandler public void remove(EntityRemoveEvent event) {
        unload(event.getEntity());
    }

    /**
     * Runs at HIGHEST so that denials by earlier handlers are visible through useItemInHand and
     * useInteractedBlock.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void place(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        EquipmentSlot hand = event.getHand();
        if (hand == null || !event.getAction().isRightClick() || !ID.equals(items.id(item))) {
            return;
        }

        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (event.useItemInHand() == Event.Result.DENY
                || clicked != null && event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }

        // Clicking an interactable block such as a door uses the block unless the player sneaks.
        boolean interactive = clicked != null && clicked.getType().isInteractable();
        if (interactive && !player.isSneaking()) {
            return;
        }

        if (player.getGameMode() == GameMode.SPECTATOR
                || player.getGameMode() == GameMode.ADVENTURE || player.isInsideVehicle()) {
            return;
        }

        // Дальность луча ограничена пятью блоками.
        AttributeInstance reach = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE);
        // A missing attribute falls back to 4.5, and larger values are capped, e.g. a reach of 6.0
        // becomes 5.0.
        double range = reach == null ? 4.5 : Math.min(5.0, reach.getValue());
        Location eye = player.getEyeLocation();
        World world = player.getWorld();
        // FluidCollisionMode.ALWAYS lets the ray stop on any liquid surface, which is what allows
        // placing on water or lava by clicking air.
        RayTraceResult hit = world.rayTraceBlocks(
                eye, eye.getDirection(), range, FluidCollisionMode.ALWAYS, false);
        if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) {
            return;
        }

        Block target = hit.getHitBlock();
        // Клик в воздух ставит доску только на жидкость.
        if (clicked == null && !target.isLiquid()) {
            return;
        }

        // The event is cancelled before the remaining checks, so the item's normal use does not
        // happen even if placement later fails.
        event.setCancelled(true);
        Location location = hit.getHitPosition().toLocation(world, player.getYaw(), 0.0F);
        // On lava the seat height is moved to the fluid's top, so that adding FLOAT_HEIGHT matches
        // what surface() returns and the board starts exactly grounded.
        if (LavaHabitat.lava(target)) {
            location.setY(lavaTop(target));
        }
        location.add(0.0, FLOAT_HEIGHT, 0.0);

        BoundingBox footprint = hull(location);
        if (!loaded(location, footprint)) {
            return;
        }

        // Не ставим доску в игрока, в блоки или поверх другой доски.
        if (footprint.overlaps(player.getBoundingBox()) || player.wouldCollideUsing(footprint)
                || !world.getNearbyEntities(footprint, entity -> entity instanceof Interaction && marked(entity))
                .isEmpty()) {
            return;
        }

        // The entity is only created here and enters the world at spawnAt, so a cancelled
        // EntityPlaceEvent leaves nothing to remove.
        Interaction seat = world.createEntity(location, Interaction.class);
        seat.setInteractionWidth(WIDTH);
        seat.setInteractionHeight(HEIGHT);
        seat.setResponsive(true);
        seat.setPersistent(true);
        seat.setGravity(false);
        seat.addScoreboardTag(SEAT);
        // Сохраняем ровно один экземпляр предмета.
        seat.getPersistentDataContainer().set(
                CONTENTS, PersistentDataType.BYTE_ARRAY, item.asOne().serializeAsBytes());
        if (!new EntityPlaceEvent(seat, player, target, hit.getHitBlockFace(), hand).callEvent()) {
            return;
        }

        if (!sameHand(player, hand, item)) {
            return; // Плагины могли изменить руку после EntityPlaceEvent.
        }
        if (seat.spawnAt(location) && seat.isValid()) {
            // Spawning can run other plugins' handlers that change the hand; removing the seat
            // then prevents both the item and the board from existing.
            if (!sameHand(player, hand, item)) {
                seat.remove();
                return;
            }
            // Creative players keep the item.
            if (player.getGameMode() != GameMode.CREATIVE) {
                player.getInventory().setItem(hand, player.getInventory().getItem(hand).subtract());
            }
            // Registers the board right away; a later add-to-world event is ignored by load's
            // duplicate check.
            load(seat);
            world.sendGameEvent(player, GameEvent.ENTITY_PLACE, location.toVector());
            player.swingHand(hand);
        }
    }

    /**
     * isSimilar ignores amount, so a stack that only changed size still counts as the same item.
     */
    private static boolean sameHand(Player player, EquipmentSlot hand, ItemStack item) {
        ItemStack inHand = player.getInventory().getItem(hand);
        return !inHand.isEmpty() && inHand.isSimilar(item);
    }

    /**
     * Both interact events are handled and cancelled for seats, so neither passes through as a
     * normal entity interaction.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void useAt(PlayerInteractAtEntityEvent event) {
        use(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void useEntity(PlayerInteractEntityEvent event) {
        use(event);
    }

    /**
     * Every click on a seat is cancelled, even a refused mount. addPassenger in turn raises
     * EntityMountEvent, which mount checks again.
     */
    private void use(PlayerInteractEntityEvent event) {
        if (!marked(event.getRightClicked())) {
            return;
        }

        event.setCancelled(true);
        Player player = event.getPlayer();
        Board board = live.get(event.getRightClicked().getUniqueId());
        if (board == null || board.breakTicks > 0 || player.isSneaking()
                || player.isInsideVehicle() || player.getGameMode() == GameMode.SPECTATOR
                || !board.seat.getPassengers().isEmpty()
                || !fits(board.seat, board.seat.getLocation(), player)) {
            return;
        }

        if (board.seat.addPassenger(player)) {
            // Запоминаем наездника: ему вернётся доска с зачарованием возврата.
            board.seat.getPersistentDataContainer().set(
                    RIDER, PersistentDataType.STRING, player.getUniqueId().toString());
            // Clears jump charge and restarts the wax cycle for the new rider.
            board.charge = 0;
            board.waxTicks = 0;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void mount(EntityMountEvent event) {
        if (!marked(event.getMount())) {
            return;
        }
        Board board = live.get(event.getMount().getUniqueId());
        if (board == null || board.breakTicks > 0
                || !(event.getEntity() instanceof Player player)
                || player.getGameMode() == GameMode.SPECTATOR
                || !board.seat.getPassengers().isEmpty()
                || !fits(board.seat, board.seat.getLocation(), player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void hit(EntityDamageByEntityEvent event) {
        Board board = live.get(event.getEntity().getUniqueId());
        if (board == null || board.breakTicks > 0 || board.seat.isInvulnerable()
                || event.getFinalDamage() <= 0.0
                || !(event.getDamager() instanceof Player player)
                || player.getGameMode() == GameMode.SPECTATOR
                || board.seat.getPassengers().contains(player)) {
            return;
        }

        // Доска ломается через несколько тиков.
        board.breakTicks = BREAK_TICKS;
    }

    // Доска с зачарованием дружбы, на которой едет живой игрок.
    private boolean friendly(Board board) {
        return board != null && board.seat.isValid() && enchants.friend(board.item)
                && board.seat.getPassengers().stream()
                .anyMatch(entity -> entity instanceof Player player
                        && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR);
    }

    /**
     * True when the player's vehicle is a tracked board with the friend enchantment and a living,
     * non-spectator rider.
     */
    boolean serpentFriend(Player player) {
        Entity vehicle = player.getVehicle();
        return vehicle != null && friendly(live.get(vehicle.getUniqueId()));
    }

    /**
     * Searches friendly boards in the same world within 100 blocks (10,000 squared) and 15 blocks
     * vertically. Because the comparison is strict, the first board found wins a tie; null means
     * none qualified.
     */
    UUID nearestSerpentBoard(Location position) {
        UUID result = null;
        double best = 10_000.0;
        for (Board board : live.values()) {
            if (board.seat.getWorld() != position.getWorld() || !friendly(board)) {
                continue;
            }
            Location location = board.seat.getLocation();
            double distance = location.distanceSquared(position);
            if (Math.abs(location.getY() - position.getY()) > 15.0 || distance >= best) {
                continue;
            }
            best = distance;
            result = board.seat.getUniqueId();
        }
        return result;
    }

    /**
     * Re-checks a board found earlier against the same 100-block and 15-block limits. An unknown
     * or null id gives a null board, which friendly rejects.
     */
    Location serpentBoard(UUID id, Location position) {
        Board board = live.get(id);
        if (!friendly(board) || board.seat.getWorld() != position.getWorld()) {
            return null;
        }
        Location center = board.seat.getLocation();
        return center.distanceSquared(position) <= 10_000.0
                && Math.abs(center.getY() - position.getY()) <= 15.0 ? center : null;
    }

    /**
     * Iterates over a copy because unload and recover remove entries from live.
     */
    private void tick() {
        for (Board board : List.copyOf(live.values())) {
            if (!board.seat.isValid()) {
                unload(board.seat);
                continue;
            }
            board.tick();
        }
    }

    /**
     * Physics and visual state kept only in memory: vx and vz are blocks per tick, jump counts the
     * remaining upward ticks, charge counts held-jump ticks, and age drives the render animation.
     */
    private final class Board {
        final Interaction seat;
        final ItemStack item;
        final Rig.Instance render;
        double vx, vz;
        int age, jump, charge, waxTicks, breakTicks;
        float pitch, roll;
        UUID lastRider;

        Board(Interaction seat, ItemStack item) {
            this.seat = seat;
            this.item = item;
            // The color is read once. The transform clones each stack rather than editing the one
            // it is given.
            DyedItemColor color = item.getData(DataComponentTypes.DYED_COLOR);
            render = rig.new Instance(stack -> {
                if (color == null) {
                    return stack;
                }
                ItemStack copy = stack.clone();
                copy.setData(DataComponentTypes.DYED_COLOR, color);
                return copy;
            });
        }

        void tick() {
            age++;
            Location location = seat.getLocation();
            // Only the first passenger counts, and only if it is a player.
            Player player = !seat.getPassengers().isEmpty()
                    && seat.getPassengers().getFirst() instanceof Player rider ? rider : null;

            // On the first countdown tick the rider is ejected; if that fails, the break is called
            // off. The wobble follows sin(b·0.3π)·50: b=5 gives −50°, b=1 gives about 40°. When
            // recovery fails, the board stays with breakTicks at 0 and behaves normally again.
            if (breakTicks > 0) {
                if (breakTicks == BREAK_TICKS && player != null) {
                    if (!seat.removePassenger(player) || player.getVehicle() == seat) {
                        breakTicks = 0; // Наездника не удалось ссадить — доска не ломается.
                    }
                }
                if (breakTicks > 0) {
                    roll = (float) (Math.sin(breakTicks * 0.3 * Math.PI) * 50.0);
                    if (--breakTicks == 0 && recover(location)) {
                        return;
                    }
                    draw(location, false);
                    return;
                }
            }

            float yaw = location.getYaw();
            // surface is finite only near a lava top, so ground is 1 only while floating on lava.
            // Elsewhere vy is −1 and the board falls until clip stops it, and jumps can start only
            // while grounded.
            double surface = surface(location);
            int ground = Math.abs(location.getY() - surface) < 0.035 ? 1 : 0;
            float targetRoll = 0.0F;
            UUID rider = player == null ? null : player.getUniqueId();
            // A change of rider, including getting off, resets charge and wax and stores the new
            // rider for recall.
            if (!Objects.equals(lastRider, rider)) {
                lastRider = rider;
                charge = 0;
                waxTicks = 0;
                if (rider != null) {
                    seat.getPersistentDataContainer().set(
                            RIDER, PersistentDataType.STRING, rider.toString());
                }
            }

            vx *= FRICTION;
            vz *= FRICTION;
            if (player != null) {
                Input input = player.getCurrentInput();
                if (input.isJump()) {
                    charge = Math.min(CHARGE_MAX, charge + 1);
                } else if (charge > 0) {
                    if (ground != 0 && jump == 0) {
                        // For example, charge 5 gives power 0.5, charge 10 gives 1.0, and charge
                        // 90 gives about 0.80. At jump level 0, charge 10 gives 5 + (int)(100 ×
                        // 0.075) = 12 jump ticks; at level 2 it gives 5 + 17 = 22.
                        double power = charge < 10 ? charge * 0.1 : 0.8 + 0.2 / (charge - 9);
                        jump = JUMP_BASE + (int) (Math.floor(power * 100.0)
                                * (0.075 + 0.05 * enchants.jump(item)));
                    }
                    charge = 0;
                }
                // The effect is applied when waxTicks is 0, 50, 100 and so on, as an ambient
                // effect without particles.
                if (waxTicks++ % WAX_INTERVAL == 0 && enchants.wax(item)) {
                    player.addPotionEffect(new PotionEffect(
                            PotionEffectType.FIRE_RESISTANCE, WAX_DURATION, 0, true, false));
                }
                if (player.getFireTicks() > 0) {
                    player.setFireTicks(0);
                }
                player.setFallDistance(0.0F);

                // IEEEremainder brings the yaw difference into −180..180, and the board then turns
                // at most 6° per tick. For example, a board at 170° with the player at −170° gives
                // a difference of 20, so it turns 6° to 176°.
                float steering = Math.clamp((float) Math.IEEEremainder(
                        player.getYaw() - yaw, 360.0), -6.0F, 6.0F);
                yaw += steering;
                // Turning faster than 3° per tick banks the board toward the turn, up to ±25°.
                targetRoll = Math.abs(steering) > 3.0F
                        ? Math.clamp(roll + Math.signum(steering) * 10.0F, -25.0F, 25.0F) : 0.0F;
                if (input.isForward() && !input.isBackward()) {
                    double radians = Math.toRadians(yaw);
                    // Minecraft yaw 0 faces +z, hence −sin for x and +cos for z.
                    vx -= Math.sin(radians) * SPEED;
                    vz += Math.cos(radians) * SPEED;
                }
            }

            // Scales both components equally, e.g. (0.9, 0.9) with speed 1.27 becomes about (0.74,
            // 0.74).
            double speed = Math.hypot(vx, vz);
            if (speed > MAX_SPEED) {
                vx *= MAX_SPEED / speed;
                vz *= MAX_SPEED / speed;
            }
            double vy = ground != 0 ? 0.0 : -1.0;
            if (location.getY() < surface) {
                // Below the surface the board rises by at most 0.12 per tick.
                vy = Math.min(0.12, surface - location.getY());
            }
            if (jump > 0) {
                // The lift is 2.0 per tick while jump is 5 or more, then tapers off, e.g. jump 2
                // gives 0.8.
                vy += 2.0 * Math.min(1.0, jump / 5.0);
                jump--;
            }

            Location destination = location.clone();
            // Each substep moves at most STEP, e.g. a speed of 1.05 gives ceil(3.75) = 4 substeps.
            int substeps = Math.max(1, (int) Math.ceil(
                    Math.max(Math.hypot(vx, vz), Math.abs(vy)) / STEP));
            int nose = 0;
            for (int i = 0; i < substeps; i++) {
                // Оси по отдельности: доска скользит вдоль стены.
                clip(seat, destination, vx / substeps, 0.0, 0.0, player);
                clip(seat, destination, 0.0, 0.0, vz / substeps, player);
                double dy = vy / substeps;
                // While falling and not jumping, a surface within 0.16 below snaps the board
                // exactly onto it instead of passing through.
                double surfaceY = surface(destination);
                if (jump == 0 && dy <= 0.0 && surfaceY <= destination.getY() + 0.16
                        && destination.getY() + dy < surfaceY) {
                    dy = surfaceY - destination.getY();
                }
                double reduced = clip(seat, destination, 0.0, dy, 0.0, player);
                // nose records that a downward move was blocked by more than 2%.
                nose |= dy < -1e-4 && reduced < 0.98 ? 1 : 0;
                if (dy > 1e-3 && reduced < 0.98) {
                    jump = 0;
                }
                // Once blocked vertically with no horizontal motion, later substeps could not move
                // the board either.
                if (reduced < 0.98 && Math.abs(vx) + Math.abs(vz) < 1e-6) {
                    break;
                }
            }

            double outcome = 0.05; // Удар при спуске или вода гасят скорость.
            if (nose == 0 && destination.clone().subtract(0.0, FLOAT_HEIGHT, 0.0)
                    .getBlock().getType() != Material.WATER) {
                outcome = 0.98;
            }
            // Velocity is rebuilt from the distance actually travelled, so a wall cancels speed
            // along its axis.
            vx = (destination.getX() - location.getX()) * outcome;
            vz = (destination.getZ() - location.getZ()) * outcome;

            // Pitch follows the drop this tick, e.g. falling 0.5 gives about 14°, limited to ±40°
            // and eased by at most 5° per tick, like roll.
            float targetPitch = (float) Math.clamp((location.getY() - destination.getY()) * 28.65, -40.0, 40.0);
            pitch += Math.clamp(targetPitch - pitch, -5.0F, 5.0F);
            roll += Math.clamp(targetRoll - roll, -5.0F, 5.0F);
            destination.setYaw(yaw);

            // The seat is only moved when its position or yaw really changed.
            if (location.distanceSquared(destination) > 1e-8 || yaw != location.getYaw()) {
                movement.move(seat, destination);
            }
            draw(destination, player != null);
        }

        /**
         * The board is drawn while ridden or while any player in its world is within render
         * distance; otherwise an existing render is closed.
         */
        private void draw(Location location, boolean occupied) {
            boolean visible = occupied || location.getWorld().getPlayers().stream()
                    .anyMatch(player -> player.getLocation().distanceSquared(location) <= renderDistanceSq);
            if (visible) {
                render.drawBoard(location, age, pitch, roll, occupied);
            } else if (render.drawn()) {
                render.close();
            }
        }

        /**
         * The owner is the stored rider, looked up only for boards with recall; a malformed UUID
         * string leaves the owner null. With amount 1, addItem either takes the whole item or none
         * of it, so failure falls back to dropping it. If the drop also fails, the seat stays in
         * place.
         */
        private boolean recover(Location location) {
            Player owner = null;
            if (enchants.recall(item)) {
                String id = seat.getPersistentDataContainer()
                        .get(RIDER, PersistentDataType.STRING);
                if (id != null) {
                    try {
                        owner = Bukkit.getPlayer(UUID.fromString(id));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            boolean recovered = owner != null && owner.isOnline()
                    && owner.getInventory().addItem(item.clone()).isEmpty();
            if (!recovered) {
                recovered = location.getWorld().dropItem(
                        location.clone().add(0.0, 0.3, 0.0), item.clone()).isValid();
            }
            if (!recovered) {
                return false;
            }

            // Removes the entity and closes the render at once; any later remove event for it
            // finds nothing in live.
            seat.remove();
            unload(seat);
            return true;
        }
    }

    /**
     * A source block (level 0) gives a top 8/9 above the block's Y, level 3 gives 5/9, and level 8
     * or higher gives 8/9; lava directly above means the surface is the full block top.
     */
    private static double lavaTop(Block block) {
        if (LavaHabitat.lava(block.getRelative(BlockFace.UP))) {
            return block.getY() + 1.0; // Лава сверху: поверхность выше этого блока.
        }
        int level = block.getBlockData() instanceof Levelled levelled ? levelled.getLevel() : 0;
        return block.getY() + (level >= 8 ? 8 : 8 - level) / 9.0;
    }

    /**
     * Checks the block just below the seat and its upper and lower neighbours, top first, for a
     * lava block with no lava above it. The result is that top plus FLOAT_HEIGHT, or negative
     * infinity when there is none.
     */
    private static double surface(Location location) {
        Block center = location.clone().subtract(0.0, 0.259, 0.0).getBlock();
        for (int dy = 1; dy >= -1; dy--) {
            Block block = center.getRelative(0, dy, 0);
            if (LavaHabitat.lava(block) && !LavaHabitat.lava(block.getRelative(0, 1, 0))) {
                return lavaTop(block) + FLOAT_HEIGHT;
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    // Коробка доски: от днища под точкой посадки до верха interaction-сущности.
    private static BoundingBox hull(Location location) {
        double x = location.getX(), y = location.getY(), z = location.getZ(), radius = WIDTH / 2.0;
        return new BoundingBox(x - radius, y - FLOAT_HEIGHT, z - radius,
                x + radius, y + HEIGHT, z + radius);
    }

    /**
     * Rejects boxes outside the world's height range or a location outside the border, then
     * requires every chunk the box touches. For example, x from −0.75 to 0.75 covers chunk columns
     * −1 and 0.
     */
    private static boolean loaded(Location location, BoundingBox box) {
        World world = location.getWorld();
        if (box.getMinY() < world.getMinHeight() || box.getMaxY() > world.getMaxHeight()
                || !world.getWorldBorder().isInside(location)) {
            return false;
        }
        for (int x = (int) Math.floor(box.getMinX()) >> 4; x <= (int) Math.floor(box.getMaxX()) >> 4; x++) {
            for (int z = (int) Math.floor(box.getMinZ()) >> 4; z <= (int) Math.floor(box.getMaxZ()) >> 4; z++) {
                if (!world.isChunkLoaded(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The hull must be clear for the board entity. With a player, the player's current box, placed
     * at the seat plus PASSENGER_Y, must also be clear and stay below the build limit.
     */
    private static boolean fits(Interaction board, Location location, Player player) {
        BoundingBox hull = hull(location);
        if (!loaded(location, hull) || board.wouldCollideUsing(hull)) {
            return false;
        }
        if (player == null) {
            return true;
        }
        BoundingBox box = player.getBoundingBox();
        double x = location.getX(), y = location.getY() + PASSENGER_Y, z = location.getZ(),
                halfX = box.getWidthX() / 2.0, halfZ = box.getWidthZ() / 2.0;
        return y + box.getHeight() <= location.getWorld().getMaxHeight() && !player.wouldCollideUsing(
                new BoundingBox(x - halfX, y, z - halfZ,
                        x + halfX, y + box.getHeight(), z + halfZ));
    }

    /**
     * Returns the fraction of the move that was applied. A blocked move is binary-searched over 7
     * steps, to 1/128 of the move. For example, if only 0.4 fits, the tests 0.5, 0.25, 0.375,
     * 0.4375, 0.40625, 0.390625 and 0.3984375 settle on 0.3984375. Callers treat anything below
     * 0.98 as blocked.
     */
    private static double clip(Interaction board, Location location,
                               double dx, double dy, double dz, Player player) {
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) < 1e-6) {
            return 1.0;
        }
        if (fits(board, location.clone().add(dx, dy, dz), player)) {
            location.add(dx, dy, dz);
            return 1.0;
        }

        double allowed = 0.0;
        double rejected = 1.0;
        for (int i = 0; i < 7; i++) {
            double test = (allowed + rejected) / 2.0;
            if (fits(board, location.clone().add(dx * test, dy * test, dz * test), player)) {
                allowed = test;
            } else {
                rejected = test;
            }
        }
        location.add(dx * allowed, dy * allowed, dz * allowed);
        return allowed;
    }
}
