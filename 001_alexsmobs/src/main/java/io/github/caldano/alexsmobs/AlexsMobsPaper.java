/*
 * Paper plugin core that wires the custom mob herd, custom items and block systems together,
 * schedules their repeating tasks and routes Bukkit events to them. onEnable builds Items first
 * and then the helpers that take it (climbing, mimicream, loot, herd, boards, block managers). It
 * registers the listeners, feeds entities that are already loaded into the herd and the ender flu
 * tracker, starts the per-tick and sampling timers, and registers three commands. Most handlers
 * resolve the held item with items.id and the clicked entity with herd.brain, cancel the vanilla
 * event and hand off to the matching per-species component. onDisable stops the same systems and
 * strips transient player state.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.keys.tags.DamageTypeTagKeys;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameEvent;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Dispenser;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.event.world.GenericGameEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.BlockProjectileSource;
import org.bukkit.tag.DamageTypeTags;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;

/**
 * Serves as both the plugin and a listener; the handlers below use herd, items and climbing, which
 * onEnable assigns before it registers this object with the plugin manager.
 */
public final class AlexsMobsPaper extends JavaPlugin implements Listener {
    /**
     * Flat +0.1 movement speed applied while a wearer of roadrunner boots stands over sand; it is
     * looked up and removed by its key, so boots() and clearSpeed() can tell whether it is present
     * without holding a reference.
     */
    private static final AttributeModifier SAND_SPEED = new AttributeModifier(Items.key("sand_speed"), 0.1,
            AttributeModifier.Operation.ADD_NUMBER);
    /**
     * Permission node returned by AdminCommand.permission(), which gates every admin subcommand.
     */
    private static final String PERMISSION = "alexsmobs.admin";
    /**
     * Entity types whose targeting of a player is cancelled by pheromones() while the player has
     * the PHEROMONES field effect.
     */
    private static final Set<EntityType> ARTHROPODS = Set.of(EntityType.SPIDER, EntityType.CAVE_SPIDER,
            EntityType.BEE, EntityType.ENDERMITE, EntityType.SILVERFISH);
    /**
     * Timed custom player effects; unlike the other fields it is built with the object, so
     * effects() returns it even before onEnable has run.
     */
    private final FieldEffects effects = new FieldEffects();
    private Items items;
    private Mimicream mimicream;
    private StraddliteBlocks straddliteBlocks;
    private FeederBlocks feeders;
    private CapsidBlocks capsids;
    private StraddleBoards boards;
    private EntityLoot loot;
    private Herd herd;
    private Climbing climbing;
    /**
     * Per guarded task name, a two-slot array: [0] is the total failure count and [1] is the
     * wall-clock millisecond time of the last logged failure (0 means never logged).
     */
    private final Map<String, long[]> failures = new ConcurrentHashMap<>();

    /**
     * Null until onEnable reaches the FeederBlocks construction, and it stays null when the
     * version guard disables the plugin.
     */
    FeederBlocks feeders() {
        return feeders;
    }

    FieldEffects effects() {
        return effects;
    }

    /**
     * 20 * 50 = 1000 ticks, which is 50 seconds at the normal 20 ticks per second.
     */
    void orcaMight(Player player) {
        effects.grant(player, FieldEffects.Effect.ORCA_MIGHT, 20 * 50);
    }

    StraddleBoards boards() {
        return boards;
    }

    /**
     * Construction order matters: Items comes first because almost every helper takes it, and Herd
     * must exist before StraddleBoards, DeepGear, RidgeGear and the block managers that receive it
     * or its parts.
     */
    @Override
    public void onEnable() {
        // On any other server version the plugin disables itself and returns before a single field
        // is set, which is why onDisable checks each field for null.
        if (!getServer().getMinecraftVersion().equals("1.21.11")) {
            getLogger().severe("Эта сборка рассчитана только на Minecraft 1.21.11.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Writes the bundled config only when none exists; every getConfig() read below then falls
        // back to its in-code default when a key is missing.
        saveDefaultConfig();
        items = new Items();
        climbing = new Climbing(items);
        mimicream = new Mimicream(this, items);
        loot = new EntityLoot(items);
        herd = new Herd(this, items);
        // The board rig comes from herd.partRig, so the herd has to be built first.
        boards = new StraddleBoards(this, items, herd.partRig("straddleboard"));
        // Restores climbing state for players already online, for example after a plugin reload,
        // because they will not trigger PlayerJoinEvent.
        getServer().getOnlinePlayers().forEach(climbing::recover);
        items.register();
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(herd.hulls, this);
        DeepGear deepGear = new DeepGear(herd);
        getServer().getPluginManager().registerEvents(deepGear, this);
        // Returns deep-gear drops for each online player every 5 ticks, starting after a 4-tick
        // delay.
        getServer().getScheduler().runTaskTimer(this, () -> getServer().getOnlinePlayers()
                .forEach(deepGear::returnDrops), 4L, 5L);
        RidgeGear ridgeGear = new RidgeGear(herd);
        getServer().getPluginManager().registerEvents(ridgeGear, this);
        getServer().getScheduler().runTaskTimer(this, () ->
                ridgeGear.tick(getServer().getOnlinePlayers()), 1L, 1L);
        getServer().getPluginManager().registerEvents(herd.nests, this);
        herd.nests.start();
        // Defaults to true, so the vanilla armor advancement listener is registered unless the key
        // is set to false explicitly.
        if (getConfig().getBoolean("guard-vanilla-armor-advancement", true)) {
            getServer().getPluginManager().registerEvents(new VanillaArmorAdvancement(items), this);
        }
        // Custom biome namespaces come from a string list, and the include pattern defaults to "*"
        // and is passed under the single key "default".
        Species.configureCustomBiomes(getConfig().getStringList("biomes.custom-namespaces"),
                Map.of("default", getConfig().getString("biomes.custom-include", "*")));
        // Each block manager follows the same three steps (construct, register as a listener,
        // start); start() comes after registration in every case.
        feeders = new FeederBlocks(this, items);
        getServer().getPluginManager().registerEvents(feeders, this);
        feeders.start();
        straddliteBlocks = new StraddliteBlocks(this, items);
        getServer().getPluginManager().registerEvents(straddliteBlocks, this);
        straddliteBlocks.start();
        capsids = new CapsidBlocks(this, herd);
        getServer().getPluginManager().registerEvents(capsids, this);
        capsids.start();
        boards.start();
        // loadSaved is scheduled with runTask, so it runs on the first server tick after enabling
        // finishes rather than inside onEnable.
        QaZoo zoo = new QaZoo(this, herd);
        getServer().getPluginManager().registerEvents(zoo, this);
        getServer().getScheduler().runTask(this, zoo::loadSaved);
        // Entities in chunks that are already loaded never raise EntitiesLoadEvent, so they are
        // passed to the herd and the flu tracker by hand here.
        for (World world : getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                herd.load(entity);
                herd.flu.load(entity);
            }
        }
        // These four tick tasks go through guarded, so an exception in them is caught and logged
        // with a running count at most once a minute per task name instead of once per tick.
        getServer().getScheduler().runTaskTimer(this, () -> guarded("тик стада", herd::tick), 1L, 1L);
        getServer().getScheduler().runTaskTimer(this, () -> guarded("оболочки тел",
                () -> herd.hulls.tick(getServer().getOnlinePlayers())), 1L, 1L);
        getServer().getScheduler().runTaskTimer(this, () -> guarded("эндер-грипп",
                herd.flu::tick), 1L, 1L);
        getServer().getScheduler().runTaskTimer(this, () -> guarded("полевые эффекты",
                () -> herd.fieldTick(getServer().getOnlinePlayers())), 1L, 1L);
        // The Hemolymph, field-effect and climbing ticks are not wrapped in guarded.
        getServer().getScheduler().runTaskTimer(this, () -> getServer().getOnlinePlayers()
                .forEach(player -> Hemolymph.tick(player, items)), 1L, 1L);
        getServer().getScheduler().runTaskTimer(this, () -> effects.tick(getServer().getOnlinePlayers()), 1L, 1L);
        // The spawn sampling period is clamped to 20..12000 ticks: a configured 5 becomes 20, and
        // a missing key gives 300 ticks (15 seconds), used as both the initial delay and the
        // period.
        long interval = Math.clamp(getConfig().getLong("spawning.interval-ticks", 300L), 20, 12000);
        getServer().getScheduler().runTaskTimer(this, herd::sample, interval, interval);
        // Boot speed is re-evaluated every 2 ticks for each online player.
        getServer().getScheduler().runTaskTimer(this, () -> getServer().getOnlinePlayers().forEach(this::boots),
                2L, 2L);
        getServer().getScheduler().runTaskTimer(this, () -> climbing.tick(getServer().getOnlinePlayers()), 1L, 1L);
        // Commands are registered through Paper's lifecycle COMMANDS event, each with a name, a
        // description, aliases and a BasicCommand implementation.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            event.registrar().register("alexsmobs", "Управление Alex’s Mobs Paper", List.of("am", "мобы"),
                    new AdminCommand());
            event.registrar().register("alexqa", "Кит и зоопарк для проверки Alex’s Mobs",
                    List.of("мобтест"), new QaCommand(items, loot, zoo));
            event.registrar().register("alexguide", "Открыть словарь животных",
                    List.of("справочник"), new GuideCommand());
        });
        getLogger().info("Загружено видов: " + Species.values().length
                + ". Для моделей нужен ресурс-пак той же версии.");
    }

    /**
     * Runs the task and swallows any RuntimeException or Error; the count in state[0] always
     * grows, but a log line with the stack trace is written only on the first failure or when more
     * than 60 000 ms have passed since the last one. A task that fails every tick for three
     * minutes therefore logs about four times, each message carrying the current total.
     */
    private void guarded(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | Error error) {
            // computeIfAbsent creates the zeroed counter pair the first time a given task name
            // fails.
            long[] state = failures.computeIfAbsent(name, key -> new long[2]);
            state[0]++;
            long now = System.currentTimeMillis();
            // state[1] == 0 marks "never logged", so the very first failure is always reported.
            if (state[1] == 0L || now - state[1] > 60_000L) {
                state[1] = now;
                getLogger().log(Level.SEVERE, "Задача «" + name + "» упала (всего " + state[0] + " раз)", error);
            }
        }
    }

    /**
     * Stops the systems in a fixed order, saving the flu state before herd.stop(); every field may
     * be null when the version guard ended onEnable early.
     */
    @Override
    public void onDisable() {
        if (herd != null) { herd.flu.save(); herd.stop(); }
        if (straddliteBlocks != null) straddliteBlocks.stop();
        if (feeders != null) feeders.stop();
        if (boards != null) boards.stop();
        if (capsids != null) capsids.stop();
        if (items != null) items.unregister();
        // Removes the transient per-player state (sand speed, ridge gear, field effects, climbing
        // grip) from everyone still online.
        getServer().getOnlinePlayers().forEach(player -> {
            clearSpeed(player);
            RidgeGear.reset(player);
            effects.leave(player);
            if (climbing != null) climbing.release(player, false);
        });
    }

    /**
     * Passes every entity in a freshly loaded chunk to both the herd and the flu tracker.
     */
    @EventHandler
    public void load(EntitiesLoadEvent event) {
        event.getEntities().forEach(entity -> {
            herd.load(entity);
            herd.flu.load(entity);
        });
    }

    /**
     * The flu tracker sees every added entity, but the herd only gets rabbits, or Animals whose
     * data container carries the Herd.SPECIES key; && binds tighter than ||, so the tag check
     * applies to Animals only.
     */
    @EventHandler
    public void add(EntityAddToWorldEvent event) {
        herd.flu.load(event.getEntity());
        if (event.getEntity() instanceof Rabbit
                || event.getEntity() instanceof Animals animals
                && animals.getPersistentDataContainer().has(Herd.SPECIES))
            herd.load(event.getEntity());
    }

    /**
     * Mirror of load(): both trackers forget the entities of an unloading chunk.
     */
    @EventHandler
    public void unload(EntitiesUnloadEvent event) {
        event.getEntities().forEach(entity -> {
            herd.unload(entity);
            herd.flu.unload(entity);
        });
    }

    /**
     * A nest counts as removed only when the cause is not UNLOAD, so a nest in an unloading chunk
     * is not treated as destroyed; herd.unload and flu.unload run for every cause.
     */
    @EventHandler
    public void remove(EntityRemoveEvent event) {
        if (event.getCause() != EntityRemoveEvent.Cause.UNLOAD
                && ReptileNests.isNest(event.getEntity()))
            herd.nests.removed(event.getEntity());
        herd.unload(event.getEntity());
        herd.flu.unload(event.getEntity());
    }

    /**
     * On join the player's climbing state and flu state are restored, plugin items in the
     * inventory are upgraded, and the animal dictionary is handed out once.
     */
    @EventHandler
    public void join(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        climbing.recover(player);
        herd.flu.load(player);
        PlayerInventory inventory = player.getInventory();
        // getContents() returns a snapshot array, so each upgraded stack is written back with
        // setItem to reach the real inventory; slots whose item has no plugin id are skipped.
        ItemStack[] contents = inventory.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (items.id(contents[i]) == null) continue;
            items.upgrade(contents[i]);
            inventory.setItem(i, contents[i]);
        }
        // The received_dictionary flag is set only when addItem returned no leftovers, so a player
        // with a full inventory is offered the book again on their next join.
        if (getConfig().getBoolean("give-dictionary", true)
                && !player.getPersistentDataContainer().has(Items.key("received_dictionary"))
                && player.getInventory().addItem(items.dictionary(null)).isEmpty())
            player.getPersistentDataContainer().set(Items.key("received_dictionary"),
                    PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Releases any grove-component passenger riding the leaving player, then clears climbing, sand
     * speed, field effects and flu tracking for them.
     */
    @EventHandler
    public void quit(PlayerQuitEvent event) {
        for (Entity entity : event.getPlayer().getPassengers()) {
            AnimalBrain brain = herd.brain(entity);
            if (brain != null && brain.grove != null) brain.grove.release(event.getPlayer(), false);
        }
        climbing.release(event.getPlayer(), false);
        clearSpeed(event.getPlayer());
        effects.leave(event.getPlayer());
        herd.flu.unload(event.getPlayer());
    }

    /**
     * Only successful loads are logged, and at FINE level, so nothing appears at the default log
     * level.
     */
    @EventHandler
    public void packStatus(PlayerResourcePackStatusEvent event) {
        if (event.getStatus() != PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) return;
        getLogger().fine("Клиент загрузил ресурс-пак: " + event.getID());
    }

    /**
     * Decides whether the player is "running on sand" and toggles SAND_SPEED to match. The result
     * is false for dead or spectating players and anyone not wearing roadrunner boots.
     */
    private void boots(Player player) {
        AttributeInstance speed = player.getAttribute(Attribute.MOVEMENT_SPEED);
        boolean wears = "roadrunner_boots".equals(items.id(player.getInventory().getBoots()));
        boolean runs = false;
        if (wears && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR) {
            Location location = player.getLocation();
            Block under = location.getBlock();
            // Walks down from the block at the player's feet through air until it reaches a solid
            // block or the world's minimum height. A player jumping two blocks above sand still
            // counts, because both air blocks are skipped before the sand tag is checked.
            while (under.getY() > location.getWorld().getMinHeight() && under.getType().isAir()) {
                under = under.getRelative(0, -1, 0);
            }
            runs = Tag.SAND.isTagged(under.getType());
        }
        if (speed == null) return;
        // The modifier is added only when it should be present and is not, and removed only in the
        // reverse case, so repeated calls are idempotent.
        boolean current = speed.getModifier(SAND_SPEED.getKey()) != null;
        if (runs && !current) speed.addTransientModifier(SAND_SPEED);
        if (current && !runs) speed.removeModifier(SAND_SPEED.getKey());
    }

    /**
     * Runs at MONITOR and skips cancelled teleports, so a grip is released only for teleports that
     * actually happen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleportGrip(PlayerTeleportEvent event) {
        climbing.release(event.getPlayer(), false);
    }

    /**
     * Removes the sand speed modifier if present; used on quit and on disable.
     */
    private static void clearSpeed(Player player) {
        AttributeInstance speed = player.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed != null && speed.getModifier(SAND_SPEED.getKey()) != null)
            speed.removeModifier(SAND_SPEED.getKey());
    }

    /**
     * Handles right-clicks with the animal dictionary and with land spawn eggs; fluid-spawned
     * species are left to fluidEgg().
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void itemUse(PlayerInteractEvent event) {
        if (!event.getAction().isRightClick() || event.getHand() == null) return;
        Player player = event.getPlayer();
        String id = items.id(event.getItem());
        if ("animal_dictionary".equals(id)) {
            // Clicking an interactable block without sneaking lets vanilla use the block;
            // otherwise the book opens for the species under the crosshair, or with a null species
            // when nothing is hit.
            if (event.getClickedBlock() != null && event.getClickedBlock().getType().isInteractable()
                    && !player.isSneaking()) return;
            event.setCancelled(true);
            openDictionary(player, dictionaryTarget(player));
            return;
        }
        // Spawn eggs act only on a clicked block whose use was not denied by an earlier handler.
        if (id == null || !id.startsWith("spawn_egg_") || event.getClickedBlock() == null
                || event.useInteractedBlock() == Event.Result.DENY) return;
        // The species code is the id minus the "spawn_egg_" prefix, so "spawn_egg_triops" parses
        // "triops"; unknown codes and fluidEgg species return here.
        Species species = Species.parse(id.substring("spawn_egg_".length()));
        if (species == null || species.fluidEgg()) return;
        Block target = event.getClickedBlock();
        // The event is cancelled before the spawner and spectator checks, so an egg used on a
        // spawner or by a spectator does nothing at all, neither vanilla nor custom.
        event.setCancelled(true);
        if (target.getType() == Material.SPAWNER || target.getType() == Material.TRIAL_SPAWNER
                || player.getGameMode() == GameMode.SPECTATOR) return;
        Block side = target.getRelative(event.getBlockFace());
        boolean triopsInWater = "spawn_egg_triops".equals(id) && WaterHabitat.water(side);
        boolean lavaEgg = "spawn_egg_stradpole".equals(id) && LavaHabitat.lava(side);
        // The mob appears in the block next to the clicked face, which must be passable and not
        // liquid; the exceptions are a triops egg aimed into water and a stradpole egg aimed into
        // lava.
        if (!side.isPassable() || side.isLiquid()) {
            if (!triopsInWater && !lavaEgg) return;
        }
        // Water and lava spawns are lifted by 0.08 above the block floor and centred on it, facing
        // the player's yaw.
        Location location = side.getLocation().add(0.5, triopsInWater || lavaEgg ? 0.08 : 0.0, 0.5);
        location.setYaw(player.getLocation().getYaw());
        // The egg is consumed only when herd.spawn reports success.
        if (herd.spawn(species, location, false, false, false, CreatureSpawnEvent.SpawnReason.SPAWNER_EGG))
            spend(player, event.getHand());
    }

    /**
     * A right-click with the falconry glove releases the first passenger whose grove component
     * accepts release(player, true), and cancels the click when one does; clicks on interactable
     * blocks are ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void releaseFalcon(PlayerInteractEvent event) {
        if (!event.getAction().isRightClick() || !"falconry_glove".equals(items.id(event.getItem()))) return;
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR || event.getClickedBlock() != null
                && event.getClickedBlock().getType().isInteractable()) return;
        for (Entity passenger : player.getPassengers()) {
            AnimalBrain brain = herd.brain(passenger);
            if (brain != null && brain.grove != null && brain.grove.release(player, true)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void groveStone(ProjectileHitEvent event) {
        GroveFauna.stone(event, herd);
    }

    /**
     * Locator items respect DENY results from earlier handlers and leave interactable blocks to
     * vanilla unless the player is sneaking.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void echoTool(PlayerInteractEvent event) {
        if (!event.getAction().isRightClick()) return;
        String id = items.id(event.getItem());
        if (!OceanGear.isLocator(id)) return;
        Block clicked = event.getClickedBlock();
        if (event.useItemInHand() == Event.Result.DENY || clicked != null
                && (event.useInteractedBlock() == Event.Result.DENY
                || clicked.getType().isInteractable() && !event.getPlayer().isSneaking())) return;
        event.setCancelled(true);
        herd.oceanGear.ping(event, id);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void toothShot(EntityShootBowEvent event) { herd.oceanGear.shot(event); }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void toothHit(EntityDamageByEntityEvent event) { herd.oceanGear.hit(event); }

    /**
     * Runs at MONITOR, overriding the burn time other plugins set; ambergris burns for 12800 ticks
     * (640 seconds).
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void whaleFuel(FurnaceBurnEvent event) {
        if ("ambergris".equals(items.id(event.getFuel()))) event.setBurnTime(12800);
    }

    /**
     * Spawns species flagged fluidEgg, picking the spawn block by ray trace and checking space
     * with a per-species hitbox.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void fluidEgg(PlayerInteractEvent event) {
        String id = items.id(event.getItem());
        if (!event.getAction().isRightClick() || event.getHand() == null
                || id == null || !id.startsWith("spawn_egg_")) return;
        Species species = Species.parse(id.substring("spawn_egg_".length()));
        if (species == null || !species.fluidEgg()) return;
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (player.getGameMode() == GameMode.SPECTATOR || event.useItemInHand() == Event.Result.DENY
                || clicked != null && event.useInteractedBlock() == Event.Result.DENY) return;
        // As in itemUse, the event is cancelled before the spawner check, so eggs used on spawners
        // are swallowed.
        event.setCancelled(true);
        if (clicked != null && (clicked.getType() == Material.SPAWNER
                || clicked.getType() == Material.TRIAL_SPAWNER)) return;
        Location eye = player.getEyeLocation();
        // The ray trace reaches 4.5 blocks and stops only on fluid source blocks; if it finds a
        // wet block (per LavaHabitat.wet) that block is used, otherwise the block beside the
        // clicked face, and with neither the method returns.
        RayTraceResult ray = player.getWorld().rayTraceBlocks(eye, eye.getDirection(), 4.5,
                FluidCollisionMode.SOURCE_ONLY, false);
        Block target = ray == null || ray.getHitBlock() == null || !LavaHabitat.wet(ray.getHitBlock())
                ? (clicked == null ? null : clicked.getRelative(event.getBlockFace())) : ray.getHitBlock();
        if (target == null || !target.isPassable()) return;
        // Spawns in a wet block are lifted 0.18 so the mob sits inside the fluid rather than on
        // its floor.
        Location location = target.getLocation().add(0.5, LavaHabitat.wet(target) ? 0.18 : 0.0, 0.5);
        location.setYaw(player.getLocation().getYaw());
        // Hitbox radius by species: a crocodile gets 0.54 and height 0.86, while a warped toad
        // first gets 0.35, is then set to 0.45 and gets height 1.4; ocean species replace both
        // values from OceanWater.
        double radius = species == Species.LAVIATHAN ? 1.65 : species == Species.SKELEWAG ? 0.79
                : species == Species.CROCODILE ? 0.54 : species == Species.BONE_SERPENT ? 0.6 : 0.35;
        if (species == Species.WARPED_TOAD) radius = 0.45;
        double height = species == Species.LAVIATHAN ? Laviathan.HEIGHT
                : species == Species.BONE_SERPENT || species == Species.WARPED_TOAD || species == Species.SKELEWAG
                ? 1.4 : 0.86;
        if (species.ocean()) {
            radius = OceanWater.radius(species);
            height = OceanWater.height(species);
            // Ocean species other than the mudskipper and the cachalot whale need the target block
            // to be water.
            if (!WaterHabitat.water(target) && species != Species.MUDSKIPPER
                    && species != Species.CACHALOT_WHALE) return;
        }
        // The egg is spent only when LavaHabitat.room finds space for the hitbox and the spawn
        // succeeds.
        if (LavaHabitat.room(location, radius, height)
                && herd.spawn(species, location, false, false, false,
                CreatureSpawnEvent.SpawnReason.SPAWNER_EGG)) spend(player, event.getHand());
    }

    /**
     * For the four bucket kinds the click is always cancelled so vanilla bucket logic never runs;
     * the release happens only when a block was clicked and neither use result was DENY.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void customBucketUse(PlayerInteractEvent event) {
        Species swimmer = OceanFauna.bucketSpecies(items.id(event.getItem()));
        if (swimmer != null && event.getAction().isRightClick()) {
            boolean release = event.getClickedBlock() != null
                    && event.useItemInHand() != Event.Result.DENY
                    && event.useInteractedBlock() != Event.Result.DENY;
            event.setCancelled(true);
            if (release) OceanFauna.release(herd, swimmer, event);
            return;
        }
        if (event.getAction().isRightClick() && "terrapin_bucket".equals(items.id(event.getItem()))) {
            boolean release = event.getClickedBlock() != null
                    && event.useItemInHand() != Event.Result.DENY
                    && event.useInteractedBlock() != Event.Result.DENY;
            event.setCancelled(true);
            if (release) AmphibianBucket.releaseTerrapin(herd, event);
            return;
        }
        if (event.getAction().isRightClick() && "platypus_bucket".equals(items.id(event.getItem()))) {
            boolean release = event.getClickedBlock() != null
                    && event.useItemInHand() != Event.Result.DENY
                    && event.useInteractedBlock() != Event.Result.DENY;
            event.setCancelled(true);
            if (release) Platypus.release(herd, event);
            return;
        }
        EquipmentSlot hand = event.getHand();
        Block clicked = event.getClickedBlock();
        if (!event.getAction().isRightClick() || hand == null
                || !"cosmic_cod_bucket".equals(items.id(event.getItem()))) return;
        // The cosmic cod bucket also leaves interactable blocks to vanilla unless the player
        // sneaks, although the event is still cancelled.
        boolean release = clicked != null && event.useItemInHand() != Event.Result.DENY
                && event.useInteractedBlock() != Event.Result.DENY
                && (!clicked.getType().isInteractable() || event.getPlayer().isSneaking());
        event.setCancelled(true);
        if (!release) return;
        CosmicCod.release(herd, event.getPlayer(), hand, event.getItem(), clicked, event.getBlockFace());
    }

    /**
     * Stops the custom buckets from scooping up fluid like an empty vanilla bucket.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void customBucketFill(PlayerBucketFillEvent event) {
        String id = items.id(event.getPlayer().getInventory().getItem(event.getHand()));
        if ("cosmic_cod_bucket".equals(id) || "platypus_bucket".equals(id)
                || "terrapin_bucket".equals(id) || OceanFauna.bucketSpecies(id) != null)
            event.setCancelled(true);
    }

    /**
     * Stops the custom buckets from capturing an entity the way a vanilla bucket would.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void customBucketCapture(PlayerBucketEntityEvent event) {
        String id = items.id(event.getPlayer().getInventory().getItem(event.getHand()));
        if ("cosmic_cod_bucket".equals(id) || "platypus_bucket".equals(id)
                || "terrapin_bucket".equals(id) || OceanFauna.bucketSpecies(id) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void stradpoleItemUse(PlayerInteractEvent event) {
        EquipmentSlot hand = event.getHand();
        ItemStack item = event.getItem();
        if (hand == null || !event.getAction().isRightClick()
                || !"stradpole_bucket".equals(items.id(item))) return;
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (event.useItemInHand() == Event.Result.DENY
                || clicked != null && event.useInteractedBlock() == Event.Result.DENY) return;
        event.setCancelled(true);
        Stradpole.release(herd, player, hand, item, clicked, event.getBlockFace());
    }

    /**
     * Triops eggs place a brood site and a triops bucket releases an adult; both need water, found
     * either at the clicked block or by ray trace.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void triopsItemUse(PlayerInteractEvent event) {
        EquipmentSlot hand = event.getHand();
        if (!event.getAction().isRightClick() || hand == null) return;
        String id = items.id(event.getItem());
        if (!"triops_eggs".equals(id) && !"triops_bucket".equals(id)) return;
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (player.getGameMode() == GameMode.SPECTATOR || event.useItemInHand() == Event.Result.DENY
                || clicked != null && event.useInteractedBlock() == Event.Result.DENY) return;
        event.setCancelled(true);
        boolean adult = "triops_bucket".equals(id);
        // The adult bucket shares the vanilla water bucket cooldown and does nothing while it
        // runs.
        if (adult && player.hasCooldown(Material.WATER_BUCKET)) return;
        if (clicked == null || !WaterHabitat.water(clicked)) {
            Location eye = player.getEyeLocation();
            // FluidCollisionMode.ALWAYS lets the 4.5-block ray stop on flowing water as well as
            // source blocks.
            RayTraceResult ray = player.getWorld().rayTraceBlocks(eye, eye.getDirection(), 4.5,
                    FluidCollisionMode.ALWAYS, false);
            if (ray == null || ray.getHitBlock() == null || !WaterHabitat.water(ray.getHitBlock())) return;
            clicked = ray.getHitBlock();
        }
        if (adult) {
            Triops.release(herd, player, hand, event.getItem(), clicked.getLocation().add(0.5, 0.12, 0.5));
            return;
        }
        // Eggs look for a water surface from the clicked block with a range argument of 2 and are
        // spent only when herd.brood.place succeeds.
        Block water = WaterHabitat.surface(clicked.getLocation(), 2);
        if (water != null && herd.brood.place(water)) spend(player, hand);
    }

    /**
     * Applies to every GLASS_BOTTLE item: a stink bottle adds stink to the clicked face, and a
     * plain bottle (no plugin id) takes stink back from it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void stinkBottle(PlayerInteractEvent event) {
        EquipmentSlot hand = event.getHand();
        ItemStack item = event.getItem();
        if (!event.getAction().isRightClick() || hand == null || item == null
                || item.getType() != Material.GLASS_BOTTLE) return;
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        boolean isStinkBottle = "stink_bottle".equals(items.id(item));
        // A plain bottle that cannot act is left uncancelled so vanilla bottle use, such as
        // filling from water, still works; a stink bottle is always cancelled.
        if (clicked == null || event.useInteractedBlock() == Event.Result.DENY
                || event.useItemInHand() == Event.Result.DENY) {
            if (isStinkBottle) event.setCancelled(true);
            return;
        }
        if (player.hasCooldown(Material.GLASS_BOTTLE)) {
            if (isStinkBottle) event.setCancelled(true);
            return;
        }
        BlockFace face = event.getBlockFace();
        boolean changed;
        if (isStinkBottle) {
            event.setCancelled(true);
            changed = herd.spray.addFace(clicked, face);
        } else {
            // Only a bottle without a plugin id may collect stink, and the event is cancelled only
            // if takeFace changed something.
            changed = items.id(item) == null && herd.spray.takeFace(clicked, face);
            if (changed) event.setCancelled(true);
        }
        if (!changed) return;
        ItemStack returned = isStinkBottle ? ItemStack.of(Material.GLASS_BOTTLE)
                : items.make("stink_bottle");
        // Outside creative, a single bottle is swapped in place for the returned item; otherwise
        // one item is spent and the returned one added, with any overflow dropped at the player's
        // feet. In creative, spend() keeps the held item, so the player gains the returned one as
        // well.
        if (player.getGameMode() != GameMode.CREATIVE && item.getAmount() == 1) {
            player.getInventory().setItem(hand, returned);
        } else {
            spend(player, hand);
            player.getInventory().addItem(returned)
                    .values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        }
        // An 8-tick cooldown on all glass bottles stops a held click from repeating every tick.
        player.setCooldown(Material.GLASS_BOTTLE, 8);
        player.getWorld().playSound(clicked.getLocation().add(0.5, 0.5, 0.5),
                isStinkBottle ? "minecraft:block.frogspawn.place" : "minecraft:item.bottle.fill", 0.85f, 1f);
    }

    /**
     * Stops a triops bucket from being emptied like a water bucket.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void protectTriopsBucket(PlayerBucketEmptyEvent event) {
        if ("triops_bucket".equals(items.id(event.getPlayer().getInventory().getItem(event.getHand()))))
            event.setCancelled(true);
    }

    /**
     * Attacks on reptile nests are cancelled outright; attacks on brood sites are cancelled and
     * turned into herd.brood.breakBy.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBrood(PrePlayerAttackEntityEvent event) {
        if (ReptileNests.isNest(event.getAttacked())) {
            event.setCancelled(true);
            return;
        }
        if (BroodSites.isSite(event.getAttacked())) {
            event.setCancelled(true);
            herd.brood.breakBy(event.getPlayer(), event.getAttacked());
        }
    }

    /**
     * Places crocodile or caiman eggs as nests; spectators and adventure-mode players cannot, and
     * interactable blocks keep their vanilla use unless the player sneaks.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void reptileEgg(PlayerInteractEvent event) {
        String id = items.id(event.getItem());
        if (!"crocodile_egg".equals(id) && !"caiman_egg".equals(id)
                || event.getHand() == null || !event.getAction().isRightClick()) return;
        Block block = event.getClickedBlock();
        Player player = event.getPlayer();
        if (block == null || player.getGameMode() == GameMode.SPECTATOR
                || player.getGameMode() == GameMode.ADVENTURE
                || event.useInteractedBlock() == Event.Result.DENY
                || event.useItemInHand() == Event.Result.DENY
                || block.getType().isInteractable() && !player.isSneaking()) return;
        event.setCancelled(true);
        Species reptile = "crocodile_egg".equals(id) ? Species.CROCODILE : Species.CAIMAN;
        if (herd.nests.placeBy(player, event.getHand(), event.getItem(), block,
                event.getBlockFace(), reptile)) {
            spend(player, event.getHand());
            player.swingHand(event.getHand());
        }
    }

    /**
     * Throws a cockroach ootheca as a snowball that hatch() later recognises.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void throwOotheca(PlayerInteractEvent event) {
        if (!event.getAction().isRightClick() || event.getHand() == null
                || !"cockroach_ootheca".equals(items.id(event.getItem()))) return;
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (player.getGameMode() == GameMode.SPECTATOR || event.useItemInHand() == Event.Result.DENY
                || clicked != null && clicked.getType().isInteractable() && !player.isSneaking()) return;
        event.setCancelled(true);
        // The item and the "alexsmobs.ootheca" tag are set in the launch callback, before the
        // projectile enters the world; the tag is what hatch() checks for.
        Snowball ootheca = player.launchProjectile(Snowball.class,
                player.getEyeLocation().getDirection().multiply(1.3), ball -> {
                    ball.setItem(items.make("cockroach_ootheca"));
                    ball.addScoreboardTag("alexsmobs.ootheca");
                });
        // The ootheca is consumed and the sound played only if the projectile is still valid, i.e.
        // its launch was not cancelled.
        if (ootheca.isValid()) {
            spend(player, event.getHand());
            player.getWorld().playSound(player.getLocation(), "alexsmobs:ootheca_throw",
                    SoundCategory.PLAYERS, 0.6f, 1f);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void emuEgg(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        EquipmentSlot hand = event.getHand();
        if (!event.getAction().isRightClick() || hand == null
                || !"emu_egg".equals(items.id(event.getItem()))
                || player.getGameMode() == GameMode.SPECTATOR) return;
        if (event.useItemInHand() == Event.Result.DENY || clicked != null
                && (event.useInteractedBlock() == Event.Result.DENY
                || clicked.getType().isInteractable() && !player.isSneaking())) return;
        event.setCancelled(true);
        EmuEggs.launch(player, hand, event.getItem());
    }

    /**
     * Handles snowball hits for several custom projectiles; the first handler that claims the hit
     * ends the method.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void hatch(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        if (!(projectile instanceof Snowball snowball)) return;
        if (OceanFauna.splatter(event, herd) || EmuEggs.egg(event, herd)) return;
        if (Hemolymph.hit(snowball, event.getHitEntity(), herd)) return;
        if (snowball.getScoreboardTags().contains("alexsmobs.mosquito_spit")) {
            Mosquito.spitHit(snowball, event.getHitEntity(), herd);
            return;
        }
        // Accepts either a hand-thrown tagged ootheca, or an untagged snowball shot by a block
        // source (such as a dispenser) whose item has the cockroach_ootheca id.
        if (!projectile.getScoreboardTags().contains("alexsmobs.ootheca")
                && (!(snowball.getShooter() instanceof BlockProjectileSource)
                || !"cockroach_ootheca".equals(items.id(snowball.getItem())))) return;
        Location location = projectile.getLocation();
        // On a block hit, roaches spawn in the cell next to the struck face, 0.03 above its floor.
        if (event.getHitBlock() != null && event.getHitBlockFace() != null)
            location = event.getHitBlock().getRelative(event.getHitBlockFace())
                    .getLocation().add(0.5, 0.03, 0.5);
        if (!location.getBlock().isPassable() || location.getBlock().isLiquid()) return;
        // Free room is the configured world cap, clamped to 0..150 (default 64), minus the number
        // of herd mobs already loaded in that world; a world at or over the cap gets a count of
        // zero or less and spawns none.
        int room = Math.clamp(getConfig().getInt("spawning.max-loaded-per-world", 64), 0, 150)
                - herd.worldCount(location.getWorld());
        // nextInt(3) yields 0 to 2 roaches; with two, the offsets (i - 0.5) * 0.24 place them at x
        // -0.12 and +0.12.
        int count = Math.min(ThreadLocalRandom.current().nextInt(3), room);
        for (int i = 0; i < count; i++) {
            herd.spawn(Species.COCKROACH, location.clone().add((i - 0.5) * 0.24, 0.0, 0.0),
                    true, false, false, CreatureSpawnEvent.SpawnReason.EGG);
        }
    }

    /**
     * Jukebox start and stop game events are passed to every herd mob with a wildlife component
     * within a 15-block box around the jukebox centre, with true meaning that music started.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void music(GenericGameEvent event) {
        if (event.getEvent() != GameEvent.JUKEBOX_PLAY
                && event.getEvent() != GameEvent.JUKEBOX_STOP_PLAY) return;
        Block jukebox = event.getLocation().getBlock();
        Location center = jukebox.getLocation().add(0.5, 0.5, 0.5);
        for (Entity entity : event.getWorld().getNearbyEntities(center, 15, 15, 15)) {
            AnimalBrain brain = herd.brain(entity);
            if (brain != null && brain.wildlife != null) {
                brain.wildlife.music(jukebox, event.getEvent() == GameEvent.JUKEBOX_PLAY);
            }
        }
    }

    /**
     * Blocks eating or drinking items that Hemolymph.weapon classifies as weapons.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void preventWeaponConsumption(PlayerItemConsumeEvent event) {
        if (Hemolymph.weapon(items.id(event.getItem()))) event.setCancelled(true);
    }

    /**
     * Runs at MONITOR after consumption is final and applies each custom drink or food effect.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void drink(PlayerItemConsumeEvent event) {
        String id = items.id(event.getItem());
        // Pheromones last 180 * 20 = 3600 ticks, or 480 * 20 = 9600 ticks for the "long_" variant.
        if ("bug_pheromones".equals(id) || "long_bug_pheromones".equals(id))
            effects.grant(event.getPlayer(), FieldEffects.Effect.PHEROMONES, id.startsWith("long_") ? 480 * 20 : 180 * 20);
        if ("poison_resistance".equals(id)) {
            effects.grant(event.getPlayer(), FieldEffects.Effect.POISON_GUARD, 180 * 20);
            event.getPlayer().removePotionEffect(PotionEffectType.POISON);
        }
        // 24000 ticks is 20 minutes.
        if ("mosquito_repellent_stew".equals(id))
            effects.grant(event.getPlayer(), FieldEffects.Effect.MOSQUITO_REPELLENT, 24000);
        // A positive knockbackTicks value marks a bear-guard item; ids starting with "strong_"
        // grant the level II effect.
        int bearGuard = Items.knockbackTicks(id);
        if (bearGuard > 0) {
            effects.grant(event.getPlayer(), id.startsWith("strong_")
                    ? FieldEffects.Effect.BEAR_GUARD_II : FieldEffects.Effect.BEAR_GUARD, bearGuard);
        }
        Player player = event.getPlayer();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Cosmic cod gives ender flu with 15% chance, chorus fruit clears it for an infected
        // player with 1 in 3 chance, and milk clears field effects, flu and bleeding together.
        if ("cosmic_cod".equals(id) && random.nextFloat() < 0.15f) herd.flu.apply(player, false);
        if (event.getItem().getType() == Material.CHORUS_FRUIT && herd.flu.has(player)
                && random.nextInt(3) == 0) herd.flu.clear(player);
        if (event.getItem().getType() == Material.MILK_BUCKET) {
            effects.clear(player);
            herd.flu.clear(player);
            OceanFauna.clearBleed(player);
        }
    }

    /**
     * Death drops the climbing grip and clears field effects and bleeding.
     */
    @EventHandler
    public void death(PlayerDeathEvent event) {
        climbing.release(event.getPlayer(), false);
        effects.clear(event.getPlayer());
        OceanFauna.clearBleed(event.getPlayer());
    }

    /**
     * Body parts can never be targeted; arthropods are stopped from targeting a player with
     * pheromones unless the reason is retaliation for an attack on them or a nearby entity.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void pheromones(EntityTargetLivingEntityEvent event) {
        if (herd.part(event.getTarget())) { event.setCancelled(true); return; }
        if (!(event.getTarget() instanceof Player player)
                || !ARTHROPODS.contains(event.getEntityType())
                || event.getReason() == EntityTargetEvent.TargetReason.TARGET_ATTACKED_ENTITY
                || event.getReason() == EntityTargetEvent.TargetReason.TARGET_ATTACKED_NEARBY_ENTITY) return;
        if (effects.has(player, FieldEffects.Effect.PHEROMONES)) event.setCancelled(true);
    }

    /**
     * Maraca and bear dust play their sound with a 3-tick per-item cooldown; the event is
     * cancelled even while the cooldown blocks the sound.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void soundItem(PlayerInteractEvent event) {
        String id = items.id(event.getItem());
        if (!event.getAction().isRightClick() || event.getHand() == null
                || !"maraca".equals(id) && !"bear_dust".equals(id)) return;
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (player.getGameMode() == GameMode.SPECTATOR || event.useItemInHand() == Event.Result.DENY
                || clicked != null && clicked.getType().isInteractable() && !player.isSneaking()) return;
        ItemStack item = event.getItem();
        event.setCancelled(true);
        if (player.hasCooldown(item)) return;
        boolean dust = id.equals("bear_dust");
        player.setCooldown(item, 3);
        // ITEM_INTERACT_START is raised at the player's position so listeners of game events, such
        // as sculk sensors, can detect the use.
        player.getWorld().sendGameEvent(player, GameEvent.ITEM_INTERACT_START,
                player.getLocation().toVector());
        // Bear dust plays at volume 0.75 with pitch 0.9 to 1.1, the maraca at 0.5 with pitch 0.8
        // to 1.2.
        player.getWorld().playSound(player.getLocation(), "alexsmobs:" + id,
                SoundCategory.PLAYERS, dust ? 0.75f : 0.5f,
                dust ? ThreadLocalRandom.current().nextFloat(0.9f, 1.1f)
                        : ThreadLocalRandom.current().nextFloat(0.8f, 1.2f));
        player.swingHand(event.getHand());
    }

    /**
     * Routes right-clicks on entities: each earlier check that matches returns, so the order
     * decides which behaviour wins.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityUse(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItem(event.getHand());
        String id = items.id(item);
        // Body parts are never interacted with directly: the click is cancelled and forwarded to
        // the parent's dictionary, bear, laviathan or reptile handling.
        if (herd.part(event.getRightClicked())) {
            event.setCancelled(true);
            AnimalBrain brain = herd.parentOf(event.getRightClicked());
            if (brain == null) return;
            if ("animal_dictionary".equals(id)) openDictionary(player, brain.species);
            else if (brain.grizzly != null) useBear(brain, player, event.getHand(), item);
            else if (brain.laviathan != null) brain.laviathan.interact(player, event.getHand(), item);
            else if (brain.reptile != null) brain.reptile.interact(player, event.getHand(), item);
            return;
        }
        // Seat entities and nest or brood markers just swallow the click.
        if (Laviathan.isSeat(event.getRightClicked()) || Cosmaw.isSeat(event.getRightClicked())
                || VoidFauna.isSeat(event.getRightClicked())) { event.setCancelled(true); return; }
        if (BroodSites.isSite(event.getRightClicked())
                || ReptileNests.isNest(event.getRightClicked())) {
            event.setCancelled(true);
            return;
        }
        AnimalBrain brain = herd.brain(event.getRightClicked());
        // Cosmic cod and terrapin buckets never interact with entities.
        if ("cosmic_cod_bucket".equals(id) || "terrapin_bucket".equals(id)) {
            event.setCancelled(true);
            return;
        }
        // A plain vanilla bucket (no plugin id) scoops up a mob with a cod component.
        if (brain != null && brain.cod != null
                && item.getType() == Material.BUCKET && id == null) {
            event.setCancelled(true);
            brain.cod.capture(player, event.getHand(), item);
            return;
        }
        // A plain chorus fruit fed to a flu-infected non-player living entity (not an endergrade)
        // is spent and clears the flu with 40% chance.
        if ((brain == null || brain.species != Species.ENDERGRADE)
                && !(event.getRightClicked() instanceof Player)
                && event.getRightClicked() instanceof LivingEntity entity
                && herd.flu.has(entity) && id == null && item.getType() == Material.CHORUS_FRUIT
                && player.getGameMode() != GameMode.SPECTATOR) {
            event.setCancelled(true);
            spend(player, event.getHand());
            player.swingHand(event.getHand());
            entity.getWorld().playSound(entity.getLocation(), "minecraft:entity.generic.eat",
                    1f, 1f);
            if (ThreadLocalRandom.current().nextFloat() < 0.4f) herd.flu.clear(entity);
            return;
        }
        // A plain water bucket captures a mob with a triops component.
        if (brain != null && brain.triops != null && item.getType() == Material.WATER_BUCKET
                && id == null) {
            event.setCancelled(true);
            brain.triops.capture(player, event.getHand());
            return;
        }
        // A spawn egg clicked on a herd mob of its own species spawns a young one at that mob's
        // position; any other combination is cancelled without spending the egg.
        if (id != null && id.startsWith("spawn_egg_")) {
            if (player.getGameMode() == GameMode.SPECTATOR) { event.setCancelled(true); return; }
            event.setCancelled(true);
            if (brain != null && brain.species.hasYoung() && id.equals(brain.species.eggId())
                    && herd.spawn(brain.species, brain.mob.getLocation(), true, false, false,
                    CreatureSpawnEvent.SpawnReason.SPAWNER_EGG)) {
                spend(player, event.getHand());
            }
            return;
        }
        // A warped mixture is spent only if mosquito.sicken() succeeds, and the empty glass bottle
        // is dropped at the mob.
        if ("warped_mixture".equals(id)) {
            event.setCancelled(true);
            if (brain != null && brain.mosquito != null
                    && player.getGameMode() != GameMode.SPECTATOR
                    && brain.mosquito.sicken()) {
                spend(player, event.getHand());
                brain.mob.getWorld().dropItemNaturally(brain.mob.getLocation(), ItemStack.of(Material.GLASS_BOTTLE));
                player.swingHand(event.getHand());
            }
            return;
        }
        // Mungal spores turn a vanilla rabbit (one with no brain) into a fungus rabbit, when
        // spores are enabled.
        if (brain == null && "mungal_spores".equals(id)
                && event.getRightClicked() instanceof Rabbit rabbit && herd.sporesEnabled()) {
            event.setCancelled(true);
            if (player.getGameMode() != GameMode.SPECTATOR && herd.fungusRabbit(rabbit)) {
                spend(player, event.getHand());
                player.swingHand(event.getHand());
            }
            return;
        }
        if (brain == null) return;
        // Leads (except on mosquitoes and moscos) and name tags are left to vanilla; anything else
        // from here on cancels the event.
        if ((item.getType() == Material.LEAD && brain.mosquito == null && brain.mosco == null)
                || item.getType() == Material.NAME_TAG) return;
        event.setCancelled(true);
        if ("animal_dictionary".equals(id)) { openDictionary(player, brain.species); return; }
        // An empty off hand on a cockroach returns without acting, so only the main-hand click is
        // handled.
        if (brain.species == Species.COCKROACH && item.isEmpty()
                && event.getHand() != EquipmentSlot.HAND) return;
        // Only the first present component handles the click; the boolean-returning handlers
        // return when they act, while feed-style handlers write the possibly changed stack back to
        // the hand.
        if (brain.voyager != null) brain.voyager.interact(player, event.getHand(), item);
        else if (brain.cosmaw != null) brain.cosmaw.interact(player, event.getHand(), item);
        else if (brain.toad != null) brain.toad.interact(player, event.getHand(), item);
        else if (brain.laviathan != null) brain.laviathan.interact(player, event.getHand(), item);
        else if (brain.grizzly != null) useBear(brain, player, event.getHand(), item);
        else if (brain.reptile != null) brain.reptile.interact(player, event.getHand(), item);
        else if (brain.land != null) brain.land.interact(player, event.getHand(), item);
        else if (brain.ocean != null) brain.ocean.interact(player, event.getHand(), item);
        else if (brain.grove != null) brain.grove.interact(player, event.getHand(), item);
        else if (brain.ridge != null) brain.ridge.interact(player, event.getHand(), item);
        else if (brain.mungus != null && brain.mungus.interact(player, event.getHand(), item)) return;
        else if (brain.bun != null && brain.bun.interact(player, event.getHand(), item)) return;
        else if (brain.fish != null && brain.fish.slime(player, event.getHand(), item)) return;
        else if (brain.stradpole != null && brain.stradpole.interact(player, event.getHand(), item)) return;
        else if (brain.platypus != null && brain.platypus.interact(player, event.getHand(), item)) return;
        else if (brain.shell != null && brain.shell.interact(player, event.getHand(), item)) return;
        else if (brain.bird != null && brain.bird.interact(player, event.getHand(), item)) return;
        else if (brain.shore != null && brain.shore.interact(player, event.getHand(), item)) return;
        else if (brain.species == Species.RACCOON && CanopyBird.bond(brain, player, event.getHand(), item)) return;
        else if (brain.anteater != null && brain.anteater.feed(player, item)) player.getInventory().setItem(event.getHand(), item);
        else if (brain.anaconda != null && brain.anaconda.feed(player, item)) player.getInventory().setItem(event.getHand(), item);
        else if (brain.tarantulaHawk != null && brain.tarantulaHawk.interact(player, item)) player.getInventory().setItem(event.getHand(), item);
        else if (brain.flutter != null && brain.flutter.interact(player, item)) player.getInventory().setItem(event.getHand(), item);
        else if (brain.leafcutter != null && brain.leafcutter.feed(player, item)) player.getInventory().setItem(event.getHand(), item);
        else {
            // The material is captured before feed(), which can change the stack, so the toucan's
            // 4-tick cooldown applies to the item type that was fed.
            Material kind = item.getType();
            if (brain.feed(player, item)) {
                player.getInventory().setItem(event.getHand(), item);
                if (brain.species == Species.TOUCAN) player.setCooldown(kind, 4);
            }
        }
    }

    /**
     * Leads, name tags and spawn eggs do nothing on a bear; otherwise the grizzly component gets
     * first choice, then ordinary feeding, with the changed stack written back.
     */
    private void useBear(AnimalBrain brain, Player player, EquipmentSlot hand, ItemStack item) {
        String id = items.id(item);
        if (item.getType() == Material.LEAD || item.getType() == Material.NAME_TAG
                || id != null && id.startsWith("spawn_egg_")) return;
        if (brain.grizzly.interact(player, hand, item)) return;
        if (brain.feed(player, item)) player.getInventory().setItem(hand, item);
    }

    /**
     * Ray traces along the player's view for up to their entity interaction range (3.0 if the
     * attribute is absent), skipping fluids and passable blocks and accepting only living entities
     * other than the player; returns the species of the mob or of the part's parent, or null.
     */
    private Species dictionaryTarget(Player player) {
        Location eye = player.getEyeLocation();
        AttributeInstance attribute = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE);
        RayTraceResult hit = player.getWorld().rayTrace(eye, eye.getDirection(),
                attribute == null ? 3.0 : attribute.getValue(), FluidCollisionMode.NEVER, true, 0.0,
                entity -> entity instanceof LivingEntity && entity != player);
        if (hit == null || hit.getHitEntity() == null) return null;
        return herd.speciesOrPart(hit.getHitEntity());
    }

    /**
     * The book opens one tick later, and only if the player is still online then.
     */
    private void openDictionary(Player player, Species species) {
        getServer().getScheduler().runTask(this, () -> {
            if (player.isOnline()) player.openBook(items.dictionary(species));
        });
    }

    /**
     * Consumes one item from the given hand; creative players keep it, and subtract() on a single
     * item leaves an empty stack.
     */
    static void spend(Player player, EquipmentSlot hand) {
        if (player.getGameMode() == GameMode.CREATIVE) return;
        PlayerInventory inventory = player.getInventory();
        inventory.setItem(hand, inventory.getItem(hand).subtract());
    }

    /** Shears from a dispenser can shear a mungus in front of it and then wear down like a used tool. */
    @EventHandler(ignoreCancelled = true)
    public void dispense(BlockDispenseEvent event) {
        ItemStack dispensed = event.getItem();
        Block dispenserBlock = event.getBlock();
        // Only true dispensers firing shears are handled here; the block data supplies the facing
        // and the block state supplies the inventory.
        if (dispenserBlock.getType() == Material.DISPENSER
                && dispensed.getType() == Material.SHEARS
                && dispenserBlock.getBlockData() instanceof Dispenser dispenser
                && dispenserBlock.getState() instanceof org.bukkit.block.Dispenser inventoryHolder) {
            Block front = dispenserBlock.getRelative(dispenser.getFacing());
            // A box from the front block to itself covers exactly that one block.
            BoundingBox hitBox = BoundingBox.of(front, front);
            Inventory inventory = inventoryHolder.getInventory();
            int slot = -1;
            // The first slot holding a stack similar to the dispensed item is taken as its source,
            // because the event carries a copy; with no match, shearing is skipped.
            for (int i = 0; i < inventory.getSize(); i++) {
                if (dispensed.isSimilar(inventory.getItem(i))) { slot = i; break; }
            }
            if (slot >= 0) {
                // The first mungus whose dispenseShear accepts the shears cancels the vanilla
                // dispense, and the shears then wear down in that slot.
                for (Entity entity : dispenserBlock.getWorld().getNearbyEntities(hitBox)) {
                    AnimalBrain brain = herd.brain(entity);
                    if (brain == null || brain.mungus == null
                            || !brain.mungus.dispenseShear(dispenserBlock, dispensed)) continue;
                    event.setCancelled(true);
                    ItemStack current = inventory.getItem(slot);
                    if (current == null || !current.isSimilar(dispensed)) return;
                    Damageable damageMeta = (Damageable) current.getItemMeta();
                    if (damageMeta.isUnbreakable()) return;
                    int unbreaking = current.getEnchantmentLevel(Enchantment.UNBREAKING);
                    // With Unbreaking n the shears take damage only when nextInt(n + 1) is 0:
                    // Unbreaking III gives a 1 in 4 chance, and no enchantment always damages.
                    if (ThreadLocalRandom.current().nextInt(unbreaking + 1) != 0) return;
                    int damage = damageMeta.getDamage() + 1;
                    // The durability limit is the meta's own max damage when set, else the
                    // material's; once damage reaches it the slot is emptied.
                    int maximum = damageMeta.hasMaxDamage()
                            ? damageMeta.getMaxDamage()
                            : current.getType().getMaxDurability();
                    if (damage >= maximum) inventory.setItem(slot, null);
                    else {
                        damageMeta.setDamage(damage);
                        current.setItemMeta(damageMeta);
                        inventory.setItem(slot, current);
                    }
                    return;
                }
            }
        }
        // Reached when no mungus was sheared; dispensers may not fire these plugin items, which
        // have custom use behaviour.
        String id = items.id(dispensed);
        if (id != null && (id.startsWith("spawn_egg_") || id.equals("acacia_blossom")
                || id.equals("triops_eggs") || id.equals("triops_bucket")
                || id.equals("stradpole_bucket") || id.equals("stink_bottle")
                || id.equals("cosmic_cod_bucket") || id.equals("platypus_bucket")))
            event.setCancelled(true);
    }

    /**
     * Acacia blossoms are items that can never be placed as blocks.
     */
    @EventHandler(ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        if ("acacia_blossom".equals(items.id(event.getItemInHand()))) event.setCancelled(true);
    }

    /**
     * Mimicream and straddleboard dye recipes are handled first, then plugin recipes pass; any
     * other recipe result is cleared when any plugin item sits in the grid, so custom items are
     * not used as their vanilla base material.
     */
    @EventHandler
    public void craft(PrepareItemCraftEvent event) {
        if (mimicream.prepare(event.getInventory())) return;
        if (StraddleBoards.dyeRecipe(event)
                && "straddleboard".equals(items.id(event.getInventory().getResult()))) return;
        if (event.getRecipe() instanceof Keyed recipe && items.ourRecipe(recipe.getKey())) return;
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (items.id(item) != null) { event.getInventory().setResult(null); return; }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void takeCreamCopy(InventoryClickEvent event) { mimicream.take(event); }

    /**
     * Lets roadrunner boots, centipede leggings and crocodile chestplates be repaired only with
     * their own plugin material, and blocks iron ingots for them.
     */
    @EventHandler
    public void anvil(PrepareAnvilEvent event) {
        ItemStack first = event.getInventory().getFirstItem();
        ItemStack repair = event.getInventory().getSecondItem();
        String id = items.id(first);
        if (!"roadrunner_boots".equals(id) && !"centipede_leggings".equals(id)
                && !"crocodile_chestplate".equals(id) || repair == null || repair.isEmpty()) return;
        String repairId = items.id(repair);
        if (repair.getType() == Material.IRON_INGOT) { event.setResult(null); return; }
        String repairMaterial = "roadrunner_boots".equals(id) ? "roadrunner_feather"
                : "crocodile_chestplate".equals(id) ? "crocodile_scute" : "centipede_leg";
        if (!repairMaterial.equals(repairId)
                || !(first.getItemMeta() instanceof Damageable damageMeta)
                || damageMeta.getDamage() == 0) return;
        // Each material repairs a quarter of max damage. With max 400 and damage 250: units = 100,
        // ceil(250 / 100) = 3 are needed, so five feathers use three, damage becomes max(0, -50) =
        // 0, and the repair costs 3 items and 3 levels.
        int units = damageMeta.getMaxDamage() / 4;
        int used = Math.min(repair.getAmount(), (damageMeta.getDamage() + units - 1) / units);
        damageMeta.setDamage(Math.max(0, damageMeta.getDamage() - used * units));
        ItemStack result = first.clone();
        result.setItemMeta(damageMeta);
        event.setResult(result);
        event.getView().setRepairItemCountCost(used);
        event.getView().setRepairCost(used);
    }

    /**
     * Adds rare blossom or banana drops to acacia or jungle leaves broken by a player without
     * shears or Silk Touch.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void cutLeaves(BlockDropItemEvent event) {
        Material leaves = event.getBlockState().getType();
        String dropped = leaves == Material.ACACIA_LEAVES && getConfig().getBoolean("acacia-blossoms", true)
                ? "acacia_blossom"
                : leaves == Material.JUNGLE_LEAVES && getConfig().getBoolean("bananas-drop-from-leaves", true)
                ? "banana" : null;
        if (dropped == null) return;
        ItemStack tool = event.getPlayer().getInventory().getItemInMainHand();
        if (tool.getType() == Material.SHEARS
                || tool.containsEnchantment(Enchantment.SILK_TOUCH)) return;
        // The chance is 1 in odds, with base 130 for blossoms and the configured banana chance
        // (default 200, at least 0); each Fortune level removes base / 10. Fortune III on bananas:
        // 200 - 3 * 20 = 140, i.e. 1 in 140; the long cast keeps the product from overflowing and
        // odds never drop below 1.
        int base = dropped.equals("banana") ? Math.clamp(getConfig().getInt("banana-chance", 200), 0, Integer.MAX_VALUE) : 130;
        int fortune = tool.getEnchantmentLevel(Enchantment.FORTUNE);
        int odds = (int) Math.max(1, base - (long) fortune * (base / 10));
        if (ThreadLocalRandom.current().nextInt(odds) == 0) {
            Block block = event.getBlock();
            block.getWorld().dropItemNaturally(block.getLocation().add(.5, .5, .5), items.make(dropped));
        }
    }

    /**
     * Cancels or scales damage by species, matching either the Bukkit cause or the damage type key
     * path such as "cactus" or "falling_anvil".
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void immunity(EntityDamageEvent event) {
        Species species = herd.species(event.getEntity());
        if (species == null) return;
        EntityDamageEvent.DamageCause cause = event.getCause();
        String type = event.getDamageSource().getDamageType().getKey().getKey();
        switch (species) {
            case ROADRUNNER -> {
                if (cause == EntityDamageEvent.DamageCause.FALL || type.equals("cactus")
                        || type.equals("falling_anvil")) event.setCancelled(true);
            }
            case SNOW_LEOPARD -> { if (cause == EntityDamageEvent.DamageCause.FALL
                    || cause == EntityDamageEvent.DamageCause.FREEZE) event.setCancelled(true); }
            case DROPBEAR -> { if (cause == EntityDamageEvent.DamageCause.FALL || type.equals("in_wall")
                    || type.equals("on_fire") || type.equals("in_fire") || type.equals("lava")
                    || type.equals("hot_floor")) event.setCancelled(true); }
            case SKREECHER -> { if (cause == EntityDamageEvent.DamageCause.FALL) event.setCancelled(true); }
            // Underminers ignore every damage type except those DeepFauna.ghostDamage accepts.
            case UNDERMINER -> { if (!DeepFauna.ghostDamage(type)) event.setCancelled(true); }
            case SPECTRE -> {
                // Spectres take only magic and void damage, damage tagged as bypassing
                // invulnerability, or damage caused by a creative-mode player.
                if (!type.equals("magic") && !type.equals("out_of_world")
                        && !DamageTypeTags.BYPASSES_INVULNERABILITY.isTagged(event.getDamageSource().getDamageType())
                        && !(event.getDamageSource().getCausingEntity() instanceof Player player
                        && player.getGameMode() == GameMode.CREATIVE)) event.setCancelled(true);
            }
            case FRILLED_SHARK, HAMMERHEAD_SHARK, GIANT_SQUID, MANTIS_SHRIMP, MIMIC_OCTOPUS,
                    MUDSKIPPER, DEVILS_HOLE_PUPFISH ->
                    { if (cause == EntityDamageEvent.DamageCause.DROWNING) event.setCancelled(true); }
            case TRIOPS, LOBSTER, BLOBFISH, FLYING_FISH, COMB_JELLY, CATFISH, SKELEWAG ->
                    { if (cause == EntityDamageEvent.DamageCause.DROWNING) event.setCancelled(true); }
            case CRIMSON_MOSQUITO -> {
                switch (cause) {
                    case FALL, DROWNING, SUFFOCATION, LAVA, FIRE, FIRE_TICK, HOT_FLOOR -> {
                        event.setCancelled(true);
                        return;
                    }
                    default -> { }
                }
            }
            case STRADPOLE, STRADDLER -> {
                switch (cause) {
                    case DROWNING -> { if (species == Species.STRADPOLE) event.setCancelled(true); }
                    case LAVA, FIRE, FIRE_TICK, HOT_FLOOR -> event.setCancelled(true);
                    default -> { }
                }
            }
            case WARPED_TOAD, SOUL_VULTURE -> {
                switch (cause) {
                    case FALL, LAVA, FIRE, FIRE_TICK, HOT_FLOOR -> event.setCancelled(true);
                    case DROWNING -> { if (species == Species.WARPED_TOAD) event.setCancelled(true); }
                    default -> { }
                }
            }
            // The laviathan ignores drowning and every damage type in the fire tag, looked up
            // through the damage type registry.
            case LAVIATHAN -> {
                if (cause == EntityDamageEvent.DamageCause.DROWNING
                        || Registry.DAMAGE_TYPE.getTag(DamageTypeTagKeys.IS_FIRE)
                        .contains(TypedKey.create(RegistryKey.DAMAGE_TYPE,
                                event.getDamageSource().getDamageType().getKey())))
                    event.setCancelled(true);
            }
            case BONE_SERPENT -> {
                switch (cause) {
                    case FALL, DROWNING, SUFFOCATION, LAVA, FIRE, FIRE_TICK, HOT_FLOOR, WITHER ->
                            event.setCancelled(true);
                    default -> { if (Registry.DAMAGE_TYPE.getTag(DamageTypeTagKeys.IS_FIRE)
                            .contains(TypedKey.create(RegistryKey.DAMAGE_TYPE,
                                    event.getDamageSource().getDamageType().getKey())))
                        event.setCancelled(true); }
                }
            }
            case WARPED_MOSCO -> {
                switch (cause) {
                    case FALL, LAVA, FIRE, FIRE_TICK, HOT_FLOOR -> event.setCancelled(true);
                    default -> { }
                }
            }
            case RAIN_FROG, CENTIPEDE_HEAD -> {
                if (cause == EntityDamageEvent.DamageCause.SUFFOCATION) event.setCancelled(true);
            }
            case COCKROACH -> {
                if (cause == EntityDamageEvent.DamageCause.FALL || cause == EntityDamageEvent.DamageCause.DROWNING
                        || cause == EntityDamageEvent.DamageCause.SUFFOCATION
                        || cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                        || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                        || type.equals("falling_anvil")) event.setCancelled(true);
            }
            case COSMIC_COD, COSMAW, ENDERIOPHAGE, ENDERGRADE, JERBOA, FLY, BUNFUNGUS, HUMMINGBIRD,
                    TOUCAN, BLUE_JAY, SEAGULL ->
                    { if (cause == EntityDamageEvent.DamageCause.FALL) event.setCancelled(true); }
            default -> { }
        }
        // Shoebills are immune to falls; this sits outside the switch, which has no shoebill case.
        if (species == Species.SHOEBILL && cause == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
            return;
        }
        // A crimson mosquito hurt by the entity it is riding takes a third of the damage.
        if (species == Species.CRIMSON_MOSQUITO
                && event instanceof EntityDamageByEntityEvent attacked
                && event.getEntity().getVehicle() == attacked.getDamager()) {
            event.setDamage(event.getDamage() / 3.0);
            return;
        }
        if (species != Species.GRIZZLY_BEAR) return;
        // Grizzlies ignore suffocation and stings; a tamed grizzly hit by a non-player living
        // attacker, not through an arrow, takes (d + 1) / 3, so 8 damage becomes 3.
        if (cause == EntityDamageEvent.DamageCause.SUFFOCATION || type.equals("sting"))
            event.setCancelled(true);
        else if (herd.brain(event.getEntity()) != null && herd.brain(event.getEntity()).grizzly.tamed()
                && event.getDamageSource().getCausingEntity() instanceof LivingEntity attacker
                && !(attacker instanceof Player)
                && !(event.getDamageSource().getDirectEntity() instanceof AbstractArrow)) {
            event.setDamage((event.getDamage() + 1.0) / 3.0);
        }
    }

    /**
     * Only newly applied effects are blocked: wither on bone serpents, and poison on rattlesnakes
     * and on players with POISON_GUARD.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void venomImmunity(EntityPotionEffectEvent event) {
        if (event.getNewEffect() != null && PotionEffectType.WITHER.equals(event.getModifiedType())
            && herd.species(event.getEntity()) == Species.BONE_SERPENT) {
            event.setCancelled(true);
        }
        if (event.getNewEffect() != null && PotionEffectType.POISON.equals(event.getModifiedType())
                && (herd.species(event.getEntity()) == Species.RATTLESNAKE
                || event.getEntity() instanceof Player player
                && effects.has(player, FieldEffects.Effect.POISON_GUARD)))
            event.setCancelled(true);
    }

    /** Damage dealt to a body part is passed on to the parent mob. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void hurtSegment(EntityDamageEvent event) {
        // Every hit on a body part is cancelled; only non-environmental damage above zero is
        // forwarded to the parent mob.
        if (!herd.part(event.getEntity())) return;
        event.setCancelled(true);
        AnimalBrain parent = herd.parentOf(event.getEntity());
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (parent == null || event.getDamage() <= 0.0
                || cause == EntityDamageEvent.DamageCause.SUFFOCATION
                || cause == EntityDamageEvent.DamageCause.FIRE
                || cause == EntityDamageEvent.DamageCause.FIRE_TICK
                || cause == EntityDamageEvent.DamageCause.LAVA
                || cause == EntityDamageEvent.DamageCause.DROWNING) return;
        // Health plus absorption is recorded first so the code can tell whether the forwarded hit
        // actually hurt the parent; a deep parent's own head takes half damage.
        double health = parent.mob.getHealth() + parent.mob.getAbsorptionAmount();
        parent.mob.damage(event.getDamage() * (parent.deep != null && parent.deep.ownsHead(event.getEntity()) ? 0.5 : 1.0), event.getDamageSource());
        // Only a spectral arrow that really lowered the parent's health applies its glowing to the
        // parent, and a non-piercing one is then removed.
        if (parent.mob.getHealth() + parent.mob.getAbsorptionAmount() < health
                && event.getDamageSource().getDirectEntity() instanceof SpectralArrow arrow) {
            if (!parent.mob.isDead() && arrow.getGlowingTicks() > 0)
                parent.mob.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, arrow.getGlowingTicks(), 0));
            if (arrow.getPierceLevel() == 0) arrow.remove();
        }
    }

    /**
     * Reacts at MONITOR to damage that will land, for owner defence and the hurt reactions of herd
     * mobs.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void hurt(EntityDamageEvent event) {
        if (event.getFinalDamage() <= 0) return;
        AnimalBrain brain = herd.brain(event.getEntity());
        LivingEntity causer = event.getDamageSource().getCausingEntity()
                instanceof LivingEntity living ? living : null;
        // Entity-on-entity hits not aimed at a body part make herd pets defend a player who is
        // hurt, or join in against whatever a player hits.
        if (event instanceof EntityDamageByEntityEvent && !herd.part(event.getEntity())) {
            if (event.getEntity() instanceof Player owner && causer != null)
                herd.defendOwner(owner, causer);
            if (causer instanceof Player owner && event.getEntity()
                    instanceof LivingEntity victim)
                herd.defendOwner(owner, victim);
        }
        if (brain == null) return;
        // Marks the mob as hurt for the next 10 of its own ticks.
        brain.hurtUntil = brain.ticks + 10;
        if (brain.deep != null) brain.deep.hurt(causer);
        if (brain.cod != null && event.getFinalDamage() < brain.mob.getHealth()) brain.cod.hurt();
        // Exhibit mobs skip the wildlife, mungus and scare reactions; the hurt sound plays only
        // when the hit leaves the mob alive.
        if (!brain.exhibit() && brain.wildlife != null)
            brain.wildlife.roachInjury(brain.mob.getHealth() - event.getFinalDamage());
        if (!brain.exhibit() && brain.mungus != null) {
            brain.mungus.hurt();
            herd.alertBunfungus(brain, causer);
        }
        if (event.getFinalDamage() < brain.mob.getHealth())
            AnimalBrain.play(brain.mob.getLocation(), brain.species.hurtSound(), 1f);
        if (event instanceof EntityDamageByEntityEvent && !brain.exhibit()) herd.scare(brain, causer);
    }

    /**
     * On the death of herd mobs and parts, the custom name is cleared and hidden; a dying mungus
     * is also told it died.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void mungusDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (herd.species(entity) != null || herd.part(entity)) {
            entity.customName(null);
            entity.setCustomNameVisible(false);
        }
        AnimalBrain brain = herd.brain(entity);
        if (brain != null && brain.mungus != null) brain.mungus.died();
    }

    /**
     * Replaces vanilla drops of herd mobs with plugin loot; parts drop nothing at all.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void drops(EntityDeathEvent event) {
        herd.flu.clear(event.getEntity());
        if (herd.part(event.getEntity())) {
            event.getDrops().clear();
            event.setDroppedExp(0);
            return;
        }
        Species species = herd.species(event.getEntity());
        if (species != null) {
            LivingEntity entity = event.getEntity();
            // Vanilla drops are cleared even when the mobDrops gamerule is off, and in that case
            // nothing is added back.
            event.getDrops().clear();
            AnimalBrain.play(entity.getLocation(), species.deathSound(), 1f);
            if (!Boolean.TRUE.equals(entity.getWorld().getGameRuleValue(GameRules.MOB_DROPS))) return;
            AnimalBrain brain = herd.brain(entity);
            if (brain != null && brain.shore != null) brain.shore.drops(event.getDrops());
            if (brain != null && brain.ridge != null) brain.ridge.drops(event.getDrops());
            if (brain != null && brain.deep != null) brain.deep.drops(event.getDrops());
            if (brain != null && brain.voyager != null) brain.voyager.drops(event.getDrops());
            // Component drops are added for all ages, but young mobs get no loot table drops.
            if (entity instanceof Ageable ageable && !ageable.isAdult()) return;
            Entity cause = event.getDamageSource().getCausingEntity();
            AnimalBrain causerBrain = cause == null ? null : herd.brain(cause);
            // A cosmic cod killed by a wild cosmaw drops no loot table items and no experience.
            if (species == Species.COSMIC_COD && causerBrain != null && causerBrain.cosmaw != null
                    && !causerBrain.cosmaw.tamed()) {
                event.setDroppedExp(0);
                return;
            }
            Player killer = entity.getKiller();
            String type = species.id;
            // The loot key is derived from species.id: a mosquito that came from a fly gets
            // "_fly", one holding blood also "_full", and both together give both suffixes in that
            // order.
            if (species == Species.CRIMSON_MOSQUITO && brain != null && brain.mosquito != null) {
                if (brain.mosquito.fromFly) type += "_fly";
                if (brain.mosquito.blood > 0) type += "_full";
            }
            if (species == Species.LAVIATHAN && Laviathan.obsidian(entity)) type = "laviathan_obsidian";
            if (species == Species.SOUL_VULTURE && brain != null && brain.vulture.heart())
                type = "soul_vulture_heart";
            loot.drop(event, type);
            if (species == Species.LAVIATHAN) {
                if (Laviathan.has(entity, Laviathan.SADDLE))
                    event.getDrops().add(items.make(Laviathan.SADDLE.item));
                if (Laviathan.has(entity, Laviathan.TACK))
                    event.getDrops().add(items.make(Laviathan.TACK.item));
            }
            if (species == Species.COCKROACH && brain != null && brain.wildlife.maraca())
                event.getDrops().add(items.make("maraca"));
            // Fixed experience for these species is paid only when a player did the kill; -1 keeps
            // the vanilla amount.
            int xp = switch (species) {
                case ENDERIOPHAGE, SKELEWAG, CRIMSON_MOSQUITO, STRADDLER, SOUL_VULTURE,
                        BONE_SERPENT, MIMICUBE -> 5;
                case CENTIPEDE_HEAD -> 13;
                case WARPED_MOSCO -> 30;
                default -> -1;
            };
            if (xp >= 0) event.setDroppedExp(killer == null ? 0 : xp);
            return;
        }
    }

    /**
     * Maps the Russian subcommand aliases to their English names after lowercasing with the root
     * locale; any other word, including the English names, is returned unchanged.
     */
    private static String verb(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "призвать" -> "spawn";
            case "выдать" -> "give";
            case "место" -> "habitat";
            case "группа" -> "sample";
            case "осмотр" -> "inspect";
            case "каталог" -> "list";
            case "эффект" -> "effect";
            case "рецепт" -> "recipe";
            default -> name;
        };
    }

    /**
     * Only these words may follow the species in the spawn subcommand.
     */
    private static final Set<String> FLAGS =
            Set.of("baby", "meep", "still", "детёныш", "мип", "показ");

    /**
     * Opens a field guide article as a written book for the executing player; console senders get
     * a message instead.
     */
    private final class GuideCommand implements BasicCommand {
        @Override
        public void execute(CommandSourceStack commandSource, String[] arguments) {
            if (!(commandSource.getExecutor() instanceof Player player)) {
                commandSource.getSender().sendMessage("Справочник открывается только в игре.");
                return;
            }
            // "original" or its Russian form counts as a flag only as the last of at least two
            // arguments, so a single "original" is looked up as a topic.
            boolean original = arguments.length > 1
                    && (arguments[arguments.length - 1].equalsIgnoreCase("original")
                    || arguments[arguments.length - 1].equalsIgnoreCase("оригинал"));
            // With no arguments the "index" article opens; otherwise the arguments, minus the
            // flag, are joined with spaces, and the Russian word for "all" is mapped to "all".
            String topic = arguments.length == 0 ? "index" :
                    String.join(" ", Arrays.copyOf(arguments,
                            arguments.length - (original ? 1 : 0)));
            if (topic.equals("все")) topic = "all";
            List pages = FieldBook.view(topic, original);
            if (pages.isEmpty()) {
                player.sendMessage("Нет такой статьи. Откройте список: /справочник все");
                return;
            }
            player.openBook(items.guide(pages));
        }

        /**
         * Completes only the first word, matching suggestions by prefix against the lowercased
         * input.
         */
        @Override
        public Collection<String> suggest(CommandSourceStack commandSource, String[] arguments) {
            if (arguments.length > 1) return List.of();
            String word = arguments.length == 0 ? "" : arguments[0].toLowerCase(Locale.ROOT);
            return Stream.concat(Stream.of("все"), FieldBook.suggestions().stream())
                    .filter(suggestion -> suggestion.startsWith(word)).toList();
        }
    }

    /**
     * Admin subcommands; Paper checks PERMISSION before execute runs.
     */
    private final class AdminCommand implements BasicCommand {
        @Override
        public String permission() {
            return PERMISSION;
        }

        @Override
        public void execute(CommandSourceStack commandSource, String[] arguments) {
            CommandSender sender = commandSource.getSender();
            if (arguments.length == 0) {
                sender.sendMessage("/мобы каталог · /мобы призвать <вид> [детёныш] [мип] [показ] · "
                        + "/мобы выдать <код> [число] · /мобы место · /мобы группа [вид] · /мобы осмотр");
                return;
            }
            // The location is the command source's, so "execute at" moves where spawning, habitat
            // checks and inspection happen.
            Location location = commandSource.getLocation();
            switch (verb(arguments[0])) {
                case "spawn" -> {
                    // Every argument after the species must be a known flag; otherwise the usage
                    // line is sent.
                    Species species = arguments.length >= 2 ? Species.parse(arguments[1]) : null;
                    if (species == null || Stream.of(arguments).skip(2)
                            .anyMatch(flag -> !FLAGS.contains(flag))) {
                        sender.sendMessage("Синтаксис: /мобы призвать <вид> [детёныш] [мип] [показ]. Список: /мобы каталог");
                        return;
                    }
                    List<String> flags = List.of(arguments);
                    // The meep flag is only valid for roadrunners and the baby flag only for
                    // species with young.
                    boolean meep = flags.contains("meep") || flags.contains("мип");
                    if (meep && species != Species.ROADRUNNER) {
                        sender.sendMessage("Мип — вариант кукушки.");
                        return;
                    }
                    boolean baby = flags.contains("baby") || flags.contains("детёныш");
                    if (baby && !species.hasYoung()) {
                        sender.sendMessage("У этого вида нет детёнышей.");
                        return;
                    }
                    sender.sendMessage(herd.spawn(species, location, baby, meep,
                            flags.contains("still") || flags.contains("показ"),
                            CreatureSpawnEvent.SpawnReason.CUSTOM)
                            ? "Призвано: " + species.nameRu() + " (alexsmobs:" + species.id + ")"
                            : "Призыв отменён сервером.");
                }
                case "habitat" -> {
                    Species species = arguments.length == 2 ? Species.parse(arguments[1]) : null;
                    if (arguments.length > 2 || arguments.length == 2 && species == null) {
                        sender.sendMessage("Синтаксис: /am habitat [вид]");
                        return;
                    }
                    // Reports the biome, light level and the type of the block below, then the
                    // generator's biome at the same point, followed by biome and terrain fit for
                    // one species or all of them.
                    Block block = location.getBlock();
                    sender.sendMessage("Биом: " + block.getBiome().getKey()
                            + " · свет: " + block.getLightLevel()
                            + " · поверхность: " + block.getRelative(0, -1, 0).getType().getKey());
                    World world = location.getWorld();
                    sender.sendMessage("Биом генератора: "
                            + Mungus.biomeSource(world)
                            .getBiome(world, block.getX(), block.getY(), block.getZ()).getKey());
                    for (Species candidate : Species.values()) {
                        if (species != null && species != candidate) continue;
                        boolean biome = herd.biomeAllowed(candidate, location);
                        boolean terrain = candidate.groundAllowed(location);
                        sender.sendMessage(candidate.id + ": биом=" + Ru.yes(biome)
                                + " место=" + Ru.yes(terrain) + " подходит=" + Ru.yes(biome && terrain));
                    }
                }
                case "sample" -> {
                    Species species = arguments.length == 2 ? Species.parse(arguments[1]) : null;
                    if (arguments.length > 2 || arguments.length == 2 && species == null) {
                        sender.sendMessage("Синтаксис: /мобы группа [вид]");
                        return;
                    }
                    // herd.group returns the number spawned and receives sendMessage as a callback
                    // for its own progress lines.
                    sender.sendMessage("Особей появилось: "
                            + herd.group(location, species, sender::sendMessage));
                }
                case "effect" -> {
                    // Effects need a living executor; ender_flu and exsanguination are applied
                    // directly or described with "query", and any other name must match a
                    // Skyward.Kind.
                    if (!(commandSource.getExecutor() instanceof LivingEntity target)) {
                        sender.sendMessage("Выполните от сущности: /execute as <сущность> run am effect "
                                + "<эффект|list> [сек] [уровень]");
                        return;
                    }
                    if (arguments.length < 2 || arguments[1].equalsIgnoreCase("list")
                            || arguments[1].equals("список")) {
                        sender.sendMessage(herd.effectList(target));
                        return;
                    }
                    if (arguments[1].equalsIgnoreCase("ender_flu")
                            || arguments[1].equalsIgnoreCase("exsanguination")) {
                        if (arguments.length > 2 && (arguments[2].equalsIgnoreCase("query")
                                || arguments[2].equals("проверить"))) {
                            String description = arguments[1].equalsIgnoreCase("ender_flu")
                                    ? herd.flu.describe(target) : OceanFauna.describeBleed(target);
                            sender.sendMessage("Эффект: " + description);
                            return;
                        }
                        if (arguments[1].equalsIgnoreCase("ender_flu")) herd.flu.apply(target, false);
                        else OceanFauna.inflictBleed(target);
                        sender.sendMessage("Наложен эффект: " + (arguments[1].equalsIgnoreCase("ender_flu")
                                ? "Эндер-грипп" : "Кровотечение") + " · проверьте query");
                        return;
                    }
                    Skyward.Kind kind;
                    try {
                        kind = Skyward.Kind.valueOf(arguments[1].toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException reason) {
                        sender.sendMessage("Неизвестный эффект: " + arguments[1] + ". Список: "
                                + Arrays.stream(Skyward.Kind.values())
                                .map(value -> value.name().toLowerCase(Locale.ROOT)).toList());
                        return;
                    }
                    // Seconds default to 10 and must be within 1..3600; the amplifier is clamped
                    // to 0..9 and shown plus one, so 30 seconds at level 2 becomes 600 ticks with
                    // amplifier 1.
                    int seconds = 10;
                    int amplifier = 0;
                    try {
                        if (arguments.length > 2) seconds = Integer.parseInt(arguments[2]);
                        if (arguments.length > 3) amplifier = Integer.parseInt(arguments[3]);
                    } catch (NumberFormatException reason) {
                        sender.sendMessage("Секунды и уровень — целые числа.");
                        return;
                    }
                    if (seconds < 1 || seconds > 3600) {
                        sender.sendMessage("Секунды: от 1 до 3600.");
                        return;
                    }
                    herd.grant(target, kind.name().toLowerCase(Locale.ROOT),
                            seconds * 20, amplifier = Math.max(0, Math.min(9, amplifier)));
                    sender.sendMessage("Наложен эффект: " + kind.title + " · " + seconds
                            + " с · уровень " + (amplifier + 1));
                }
                case "give" -> {
                    // A non-player living executor receives a single item in its main hand and any
                    // amount argument is ignored.
                    if (commandSource.getExecutor() instanceof LivingEntity target
                            && !(target instanceof Player)) {
                        if (arguments.length < 2 || !items.ids().contains(arguments[1])) {
                            sender.sendMessage("Коды предметов: " + items.ids().stream().sorted().toList());
                            return;
                        }
                        ItemStack stack = items.make(arguments[1]);
                        if (target.getEquipment() != null) target.getEquipment().setItemInMainHand(stack);
                        sender.sendMessage("Выдано в руку: " + items.label(arguments[1])
                                + " → " + target.getType());
                        return;
                    }
                    if (!(commandSource.getExecutor() instanceof Player target)) {
                        sender.sendMessage("Выполните от игрока или сущности: /execute as <игрок|сущность> run am give …");
                        return;
                    }
                    if (arguments.length < 2 || arguments.length > 3 || !items.ids().contains(arguments[1])) {
                        sender.sendMessage("Коды предметов: " + items.ids().stream().sorted().toList());
                        return;
                    }
                    int amount = 1;
                    try {
                        if (arguments.length == 3) amount = Integer.parseInt(arguments[2]);
                    } catch (NumberFormatException reason) {
                        sender.sendMessage("Количество должно быть целым числом от 1 до 64.");
                        return;
                    }
                    if (amount < 1 || amount > 64) {
                        sender.sendMessage("Количество должно быть от 1 до 64.");
                        return;
                    }
                    // The amount is split into stacks of the item's max stack size: 64 of an item
                    // that stacks to 16 gives four stacks, and leftovers that do not fit are
                    // dropped at the player.
                    for (int remaining = amount; remaining > 0; ) {
                        ItemStack stack = items.make(arguments[1]);
                        int size = Math.min(remaining, stack.getMaxStackSize());
                        stack.setAmount(size);
                        remaining -= size;
                        target.getInventory().addItem(stack).values().forEach(left ->
                                target.getWorld().dropItemNaturally(target.getLocation(), left));
                    }
                    sender.sendMessage("Выдано: " + items.label(arguments[1]) + " × " + amount + " → " + target.getName());
                }
                case "list" -> {
                    // The total of 90 species is a fixed number in these messages;
                    // Species.pending() lists those not present in this build.
                    sender.sendMessage("Видов в этой сборке: " + Species.values().length + " из 90.");
                    if (arguments.length == 2 && arguments[1].equals("pending")) {
                        sender.sendMessage(Species.pending().isEmpty()
                                ? "Все 90 видов эталона на месте."
                                : "Ещё не перенесены: " + String.join(" · ", Species.pending()));
                        return;
                    }
                    if (arguments.length == 2 && !arguments[1].equals("all")) {
                        sender.sendMessage("Синтаксис: /мобы каталог [all|pending]");
                        return;
                    }
                    for (Species species : Species.values())
                        sender.sendMessage(species.nameRu() + " («" + species.id + "»)");
                    if (arguments.length == 2) {
                        sender.sendMessage(Species.pending().isEmpty()
                                ? "Все 90 видов эталона на месте."
                                : "Ещё не перенесены: " + String.join(" · ", Species.pending()));
                    }
                }
                case "recipe" -> {
                    if (arguments.length < 2) {
                        sender.sendMessage("Синтаксис: /am recipe <id|список>");
                        return;
                    }
                    if (arguments[1].equalsIgnoreCase("список") || arguments[1].equalsIgnoreCase("list")) {
                        sender.sendMessage("Рецептов Alex's Mobs: " + items.recipeCount());
                        return;
                    }
                    // Looks up the recipe under the plugin's key namespace built by Items.key and
                    // reports its result type and amount.
                    Recipe recipe = Bukkit.getRecipe(Items.key(arguments[1]));
                    sender.sendMessage(recipe == null ? "Рецепта нет: " + arguments[1]
                            : "Рецепт есть: " + arguments[1] + " → " + recipe.getResult().getType()
                            + " × " + recipe.getResult().getAmount());
                }
                case "inspect" -> {
                    // Shows the world's herd count, then one line per herd mob within a 12 x 10 x
                    // 12 half-extent box; the root locale keeps the decimal point a dot.
                    sender.sendMessage("Загружено особей Alex’s Mobs в мире: " + herd.worldCount(location.getWorld()));
                    for (Entity entity : location.getWorld().getNearbyEntities(location, 12, 10, 12,
                            entity -> herd.brain(entity) != null)) {
                        AnimalBrain brain = herd.brain(entity);
                        sender.sendMessage(String.format(Locale.ROOT,
                                "%s · %s: здоровье=%.1f; скорость=%.3f; детёныш=%s; модель=%s; состояние=%s · %s",
                                brain.species.id, brain.species.nameRu(), brain.mob.getHealth(),
                                brain.mob.getAttribute(Attribute.MOVEMENT_SPEED).getBaseValue(),
                                Ru.yes(!brain.mob.isAdult()), Ru.yes(brain.rig.drawn()),
                                brain.behavior(), entity.getUniqueId()));
                    }
                }
                default -> sender.sendMessage("Неизвестная подкоманда. Справка: /мобы");
            }
        }

        /**
         * Lists the keys of server recipes in the "alexsmobs" namespace, for completing the recipe
         * subcommand.
         */
        private List<String> recipeNames() {
            if (!Bukkit.recipeIterator().hasNext()) return List.of();
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(
                            Bukkit.recipeIterator(), 0), false)
                    .filter(recipe -> recipe instanceof Keyed keyed
                            && keyed.getKey().getNamespace().equals("alexsmobs"))
                    .map(recipe -> ((Keyed) recipe).getKey().getKey()).toList();
        }

        /**
         * The first word offers both alias sets, the second word depends on the resolved verb, and
         * later words only complete spawn flags.
         */
        @Override
        public Collection<String> suggest(CommandSourceStack commandSource, String[] arguments) {
            if (arguments.length == 1) {
                return List.of("призвать", "выдать", "место", "группа", "осмотр", "каталог", "эффект",
                        "spawn", "give", "habitat", "sample", "inspect", "list", "effect", "recipe");
            }
            if (arguments.length == 2) {
                return switch (verb(arguments[0])) {
                    case "spawn", "sample" -> Arrays.stream(Species.values()).map(species -> species.id).toList();
                    case "give" -> items.ids().stream().sorted().toList();
                    case "list" -> List.of("all", "pending");
                    case "effect", "эффект" -> Arrays.stream(Skyward.Kind.values())
                            .map(value -> value.name().toLowerCase(Locale.ROOT)).toList();
                    case "recipe" -> Stream.concat(Stream.of("список", "list"), recipeNames().stream()).toList();
                    default -> List.of();
                };
            }
            if (arguments.length > 2 && verb(arguments[0]).equals("spawn"))
                return List.of("детёныш", "мип", "показ", "baby", "meep", "still");
            return List.of();
        }
    }
}
