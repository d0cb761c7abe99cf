/*
 * Keeps the per-bear state of a grizzly mob driven by an AnimalBrain host: ownership and commands,
 * honey and snow coats, a fur-drop timer, meals and taming, anger targets, attack clips and a
 * separate upper-body Cat entity used while the bear stands. Every timer compares against
 * host.ticks, and tick advances the counters, eating, riding, hit frames and the sit and stand
 * blends. overridesDrive checks in a fixed priority order whether the bear's own behaviour
 * replaces the generic walker, and the first match claims the tick. The constructor reads and
 * clamps the state from the mob's persistent data, and store writes it back. interact, defend and
 * hurt are the outside entry points that set snow, commands, mounting and retaliation.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameEvent;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.Beehive;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Grizzly bears: snow, honey, salmon taming, siding with their owner, and the two-part stance. */
final class Grizzly {
    /**
     * Keys under which the bear's state lives in the mob's persistent data container; store writes
     * them and the constructor reads them back.
     */
    private static final NamespacedKey OWNER = Items.key("bear_owner");
    private static final NamespacedKey ORDER = Items.key("bear_order");
    private static final NamespacedKey HONEY = Items.key("bear_honey");
    private static final NamespacedKey FUR = Items.key("bear_fur_wait");
    private static final NamespacedKey MEAL = Items.key("bear_meal");
    private static final NamespacedKey EAT = Items.key("bear_eat_left");
    private static final NamespacedKey TAMER = Items.key("bear_meal_player");
    private static final NamespacedKey SNOW = Items.key("bear_snow");

    /**
     * SWEET meals coat the bear in honey and heal more; FOOD is every item type the bear will pick
     * up and eat, and a persisted meal outside FOOD is dropped on load.
     */
    private static final Set<Material> SWEET = Set.of(Material.HONEY_BOTTLE, Material.HONEY_BLOCK,
        Material.HONEYCOMB, Material.HONEYCOMB_BLOCK);
    private static final Set<Material> FOOD = Set.of(Material.HONEY_BOTTLE, Material.HONEY_BLOCK,
        Material.HONEYCOMB, Material.HONEYCOMB_BLOCK, Material.SALMON, Material.BEE_NEST,
        Material.BEETROOT);

    private final AnimalBrain host;
    private final ThreadLocalRandom rng = ThreadLocalRandom.current();

    /**
     * owner is the taming player's id, null while wild; mealPlayer is the thrower of the salmon
     * being eaten and the only candidate tamer.
     */
    private UUID owner;
    private UUID mealPlayer;
    /**
     * order cycles 0 roam, 1 follow, 2 stay; honey counts ticks down from 700; fur counts ticks to
     * the next fur drop; eating counts a meal down from 101; snow is 0 bare, 1 from weather, 2
     * packed by a player.
     */
    private int order;
    private int honey;
    private int fur;
    private int eating;
    private int snow;
    private boolean following;
    private Material meal;
    private ItemStack held;
    /**
     * quarry is the current chase target, retaliate the entity the bear is angry at, and swipe the
     * target of the running attack clip, cleared when the clip ends.
     */
    private Item morsel;
    private LivingEntity quarry;
    private LivingEntity retaliate;
    private LivingEntity swipe;
    private Bee angryBee;
    private Block hive;
    /**
     * Extra Cat entity that stands in for the raised upper body while the bear stands, removed by
     * close.
     */
    private Cat upper;
    /**
     * animation names the running clip, phase counts its ticks and clipLength ends it; stand and
     * sit are 0 to 1 blends stepped by 0.1 per tick.
     */
    private String animation;
    private int phase;
    private int clipLength;
    float stand;
    float sit;

    /**
     * Deadlines in host.ticks: the scan fields throttle searches, walkAt throttles movement
     * commands and nextInteract debounces clicks, while idleSit and standLeft count down.
     */
    private int nextInteract;
    private int idleSit;
    private int nextSnow;
    private int scanFood;
    private int scanEnemies;
    private int scanHive;
    private int scanBees;
    private int keepAnger;
    private int walkAt;
    private int standLeft;
    private int hiveWork;

    Grizzly(AnimalBrain host) {
        this.host = host;
        PersistentDataContainer data = host.mob.getPersistentDataContainer();
        owner = uuid(data.get(OWNER, PersistentDataType.STRING));
        // An unowned bear always loads with order 0, so a stale stay command cannot survive
        // without an owner.
        order = owner == null ? 0 : Math.clamp(
            data.getOrDefault(ORDER, PersistentDataType.INTEGER, 0), 0, 2);
        honey = Math.clamp(data.getOrDefault(HONEY, PersistentDataType.INTEGER, 0), 0, 700);
        // A missing fur timer defaults to a random 24000 to 47999 ticks; a stored 0 or negative is
        // raised to 1 so the drop comes on the next tick.
        fur = Math.clamp(data.getOrDefault(FUR, PersistentDataType.INTEGER,
            rng.nextInt(24000, 48000)), 1, 48000);
        snow = Math.clamp(data.getOrDefault(SNOW, PersistentDataType.INTEGER, 0), 0, 2);
        // A missing meal reads as minecraft:air, which is not in FOOD, so meal stays null and
        // eating stays 0.
        meal = Material.matchMaterial(data.getOrDefault(MEAL, PersistentDataType.STRING, "minecraft:air"));
        if (meal == null || !FOOD.contains(meal)) {
            meal = null;
        } else {
            held = ItemStack.of(meal);
            // A stored meal without a countdown restarts the full 101-tick meal.
            eating = Math.clamp(data.getOrDefault(EAT, PersistentDataType.INTEGER, 101), 1, 101);
            mealPlayer = meal == Material.SALMON
                ? uuid(data.get(TAMER, PersistentDataType.STRING)) : null;
        }
        // A bear that is mid-meal or ordered to stay starts at full sit instead of easing in from
        // 0.
        sit = eating > 0 || order == 2 ? 1.0F : 0.0F;
        // Writes the normalized values back, so a stored honey of 900 is saved as 700.
        store();
    }

    /**
     * Parses a stored id, returning null for absent or malformed text instead of throwing.
     */
    private static UUID uuid(String value) {
        if (value == null) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private boolean ownedBy(Player player) {
        return owner != null && owner.equals(player.getUniqueId());
    }

    boolean tamed() {
        return owner != null;
    }

    boolean foodForPair(ItemStack item) {
        // interact declines such salmon from the owner, returning false so other handling can use
        // it.
        return tamed() && plain(item) && item.getType() == Material.SALMON;
    }

    /** Leaves, bamboo, apples and sugar cane tempt a grizzly. */
    static boolean tempts(Material type) {
        return Tag.LEAVES.isTagged(type) || type == Material.BAMBOO
            || type == Material.APPLE || type == Material.SUGAR_CANE;
    }

    private boolean plain(ItemStack item) {
        // A plain item is a non-empty stack that items.id does not recognise as a custom item;
        // only plain items count as food, snow or shovels.
        return item != null && !item.isEmpty() && host.owner.items.id(item) == null;
    }

    ItemStack held() {
        return held;
    }

    String clip() {
        return animation;
    }

    int phase() {
        return phase;
    }

    String variant() {
        // Suffixes stack in a fixed order, so snow 1 and honey 300 give grizzly_bear_snow_honeyed.
        return "grizzly_bear" + (snow > 0 ? "_snow" : "") + (honey > 0 ? "_honeyed" : "");
    }

    String status() {
        // The first matching activity wins, in the order written; a cub fleeing its attacker
        // outranks swiping.
        String doing = eating > 0 ? "ест: " + meal.getKey().getKey()
            : !host.mob.isAdult() && retaliate != null ? "убегает от обидчика"
            : swipe != null ? "бьёт лапами"
            : hiveWork > 0 ? "разоряет улей"
            : quarry != null ? "преследует"
            : angryBee != null ? "избегает пчёл"
            : sit > 0.6F ? "сидит"
            : following ? "следует" : "бродит";
        return doing
            + (honey > 0 ? " · в меду " + honey + "т" : "")
            + (snow > 0 ? " · в снегу" : "")
            + (tamed() ? " · приручён, команда " + order : " · дикий")
            + (upper != null && upper.isValid()
            ? " · стойка " + (int) (stand * 100.0F + 0.5F) + "%" : "");
    }

    void store() {
        // A dead mob's data is left untouched.
        if (host.mob.isDead()) return;
        PersistentDataContainer data = host.mob.getPersistentDataContainer();
        if (owner == null) {
            data.remove(OWNER);
        } else {
            data.set(OWNER, PersistentDataType.STRING, owner.toString());
        }
        data.set(ORDER, PersistentDataType.INTEGER, order);
        data.set(HONEY, PersistentDataType.INTEGER, honey);
        data.set(FUR, PersistentDataType.INTEGER, fur);
        data.set(SNOW, PersistentDataType.INTEGER, snow);
        // Meal fields are saved only while a meal runs, so once eating reaches 0 they are removed
        // and a reload finds no meal.
        if (eating > 0 && meal != null) {
            data.set(MEAL, PersistentDataType.STRING, meal.getKey().toString());
            data.set(EAT, PersistentDataType.INTEGER, eating);
            if (mealPlayer != null) {
                data.set(TAMER, PersistentDataType.STRING, mealPlayer.toString());
            } else {
                data.remove(TAMER);
            }
        } else {
            data.remove(MEAL);
            data.remove(EAT);
            data.remove(TAMER);
        }
    }

    // ----- interaction -------------------------------------------------------------------

    boolean interact(Player player, EquipmentSlot slot, ItemStack item) {
        // Exhibit bears and spectators get false, meaning the click is not handled here.
        if (host.exhibit() || player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        // Any player, not just the owner, can pack snow onto a bare bear from either hand;
        // creative players keep the item.
        if (plain(item) && item.getType() == Material.SNOW && snow == 0) {
            nextInteract = host.ticks + 8;
            snow = 2;
            store();
            if (player.getGameMode() != GameMode.CREATIVE) {
                player.getInventory().setItem(slot, item.subtract(1));
            }
            AnimalBrain.play(host.mob.getLocation(), "minecraft:block.snow.place", 0.85F);
            return true;
        }
        if (plain(item) && Tag.ITEMS_SHOVELS.isTagged(item.getType()) && snow > 0) {
            nextInteract = host.ticks + 8;
            // Scraping pushes the weather check 200 ticks out so the weather cannot recoat the
            // bear at once; it costs one durability outside creative.
            nextSnow = host.ticks + 200;
            snow = 0;
            store();
            if (player.getGameMode() != GameMode.CREATIVE) {
                player.getInventory().setItem(slot, item.damage(1, player));
            }
            AnimalBrain.play(host.mob.getLocation(), "minecraft:block.snow.break", 0.85F);
            return true;
        }
        // From here on only the owner is handled; strangers and the owner's salmon fall through
        // with false.
        if (!ownedBy(player) || foodForPair(item)) {
            return false;
        }
        // Off-hand clicks and clicks within the 8-tick debounce are consumed with true but do
        // nothing.
        if (slot != EquipmentSlot.HAND || host.ticks < nextInteract) {
            return true;
        }
        nextInteract = host.ticks + 8;
        // Sneaking, or any click on a cub, cycles the command: order 2 becomes (2 + 1) % 3 = 0,
        // roaming.
        if (player.isSneaking() || !host.mob.isAdult()) {
            order = (order + 1) % 3;
            idleSit = 0;
            following = false;
            host.halt();
            store();
            String word = switch (order) {
                case 1 -> "следует за вами";
                case 2 -> "остаётся на месте";
                default -> "гуляет свободно";
            };
            player.sendActionBar(Species.GRIZZLY_BEAR.displayName()
                .append(Component.text(" · " + word, NamedTextColor.GREEN)));
        } else if (eating == 0 && host.mob.getPassengers().isEmpty()
            && !player.isInsideVehicle() && host.mob.addPassenger(player)) {
            // Once mounted the bear stops, drops its standing time and removes the upper part;
            // tick lets it stand only with no passengers.
            host.halt();
            standLeft = 0;
            close();
        }
        return true;
    }

    // ----- enmity ------------------------------------------------------------------------

    private boolean allied(LivingEntity entity) {
        // Allies are the owner, the owner's pets, grizzlies with the same owner, and entities on
        // the owner's scoreboard team when that team forbids friendly fire; a wild bear has none,
        // and the team test needs the owner online.
        if (owner == null) return false;
        if (entity.getUniqueId().equals(owner)) return true;
        if (entity instanceof Tameable tameable && owner.equals(tameable.getOwnerUniqueId())) return true;
        AnimalBrain brain = host.owner.brain(entity);
        if (brain != null && brain.grizzly != null && owner.equals(brain.grizzly.owner)) return true;
        Player player = Bukkit.getPlayer(owner);
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = player == null ? null : board.getEntityTeam(player);
        return team != null && team.equals(board.getEntityTeam(entity)) && !team.allowFriendlyFire();
    }

    private boolean valid(LivingEntity entity, double range) {
        // A usable target is alive, in the same world, not a creative or spectator player, not
        // allied, not a host part, not an exhibit, and within range, compared squared.
        return entity != null && entity != host.mob && entity.isValid() && !entity.isDead()
            && entity.getWorld() == host.mob.getWorld()
            && (!(entity instanceof Player p) || p.getGameMode() != GameMode.CREATIVE
            && p.getGameMode() != GameMode.SPECTATOR)
            && !allied(entity) && !host.owner.part(entity)
            && (host.owner.brain(entity) == null || !host.owner.brain(entity).exhibit())
            && entity.getLocation().distanceSquared(host.mob.getLocation()) <= range * range;
    }

    /** An adult bear turns on whoever attacks its owner. */
    void defend(Player player, LivingEntity attacker) {
        // Cubs do not defend, and only attackers within 26 blocks of the bear count.
        if (!ownedBy(player) || !host.mob.isAdult() || host.exhibit()
            || !valid(attacker, 26.0)) return;
        setAnger(attacker);
    }

    private void setAnger(LivingEntity entity) {
        retaliate = entity;
        // Anger lasts a random 400 to 779 ticks; tick clears retaliate once this passes or the
        // target stops being valid.
        keepAnger = host.ticks + rng.nextInt(400, 780);
        idleSit = 0;
    }

    void hurt(LivingEntity source) {
        // Any bear, cub or adult, grows angry at a valid attacker within 28 blocks.
        if (host.exhibit() || !valid(source, 28.0)) return;
        setAnger(source);
        if (host.mob.isAdult()) return;
        // Nearby adults with the same owner take the cub's side.
        for (LivingEntity neighbour : host.mob.getWorld().getNearbyLivingEntities(
            host.mob.getLocation(), 14.0, 7.0, 14.0)) {
            AnimalBrain brain = host.owner.brain(neighbour);
            // Objects.equals also matches two null owners, so wild adults take a wild cub's side
            // as well.
            if (brain != null && brain.grizzly != null && brain.mob.isAdult()
                && !brain.exhibit() && Objects.equals(owner, brain.grizzly.owner)
                && brain.grizzly.valid(source, 28.0)) {
                brain.grizzly.setAnger(source);
            }
        }
    }

    // ----- tick --------------------------------------------------------------------------

    void tick(Location at) {
        // Exhibit bears skip all behaviour.
        if (host.exhibit()) return;

        // Honey drains one tick per call and is stored right away on reaching 0 so the honeyed
        // variant ends; a full 700 lasts 700 ticks.
        if (honey > 0 && --honey == 0) {
            store();
        }
        // Only tamed adults grow fur; at 0 a bear_fur item drops if the mob-drops rule is on, then
        // a new 24000 to 47999 tick wait starts.
        if (tamed() && host.mob.isAdult() && --fur <= 0) {
            World world = at.getWorld();
            if (Boolean.TRUE.equals(world.getGameRuleValue(GameRules.MOB_DROPS))) {
                world.dropItemNaturally(at.clone().add(0, 0.65, 0),
                    host.owner.items.make("bear_fur"));
            }
            fur = rng.nextInt(24000, 48000);
            store();
        }
        // Persist the counters once a second.
        if (host.ticks % 20 == 0) store();
        // The weather check runs every 200 to 599 ticks and sets snow to 1 only in a storm, below
        // temperature 0.15 two blocks up, under full sky light, dry and not burning, else 0;
        // packed snow (2) is left alone.
        if (host.ticks >= nextSnow) {
            nextSnow = host.ticks + rng.nextInt(200, 600);
            if (snow != 2) {
                Block top = at.clone().add(0, 2, 0).getBlock();
                snow = at.getWorld().hasStorm() && top.getTemperature() < 0.15
                    && top.getLightFromSky() == 15 && !host.mob.isInWater()
                    && host.mob.getFireTicks() <= 0 ? 1 : 0;
            }
        }

        // Anger ends when the target leaves 28 blocks, becomes invalid or the anger timer runs
        // out.
        if (!valid(retaliate, 28.0) || keepAnger <= host.ticks) retaliate = null;

        // Ending a clip also clears swipe, which lets attack start the next one.
        if (animation != null && ++phase >= clipLength) {
            animation = null;
            swipe = null;
        }
        if (standLeft > 0) standLeft--;

        // Hits land on fixed frames of the attack clip.
        if (swipe != null && valid(swipe, host.mob.getWidth() + swipe.getWidth() + 2.5)
            && host.mob.hasLineOfSight(swipe)) {
            // phase is raised before this check, so a 20-tick maul hits on phases 5, 10 and 15,
            // and a swipe hits once on phase 7; each hit deals 8.
            boolean maul = "maul".equals(animation);
            if (maul && phase > 3 && phase % 5 == 0 || !maul && phase == 7) {
                swipe.damage(8.0, host.mob);
                if (!maul && !swipe.isDead()) {
                    // Swipes push the target sideways from the bear's facing, swipe_l and swipe_r
                    // to opposite sides.
                    double side = Math.toRadians(host.mob.getLocation().getYaw()
                        + ("swipe_l".equals(animation) ? 90 : -90));
                    swipe.knockback(0.5, Math.sin(side), -Math.cos(side));
                }
            }
        }

        // Only the owner steers; another passenger gets no control.
        Player rider = host.mob.getPassengers().stream()
            .filter(Player.class::isInstance).map(Player.class::cast)
            .filter(this::ownedBy).findFirst().orElse(null);
        if (rider != null) {
            ride(at, rider);
        }

        if (eating > 0) {
            // Every fifth tick of a meal sends the eat game event, plays a sound and sprays the
            // held item's particles 0.55 ahead and 1.12 up.
            if (eating % 5 == 0) {
                at.getWorld().sendGameEvent(host.mob, GameEvent.EAT, at.toVector());
                AnimalBrain.play(at, "minecraft:entity.generic.eat", 0.7F);
                Location mouth = at.clone().add(at.getDirection().multiply(0.55));
                at.getWorld().spawnParticle(Particle.ITEM, mouth.add(0, 1.12, 0),
                    4, 0.19, 0.10, 0.19, 0.02, held);
            }
            // A meal of 101 ticks ends on the tick that brings eating to 0.
            if (--eating == 0) {
                finishMeal(at);
            }
        }
        if (idleSit > 0) idleSit--;

        boolean engaged = quarry != null || retaliate != null || following || angryBee != null;
        // An idle, grounded bear has a 1-in-1500 chance per tick to sit for 300 to 549 ticks.
        if (idleSit == 0 && !engaged && host.mob.isOnGround() && rng.nextInt(1500) == 0) {
            // Now and then sit down for a long while.
            idleSit = rng.nextInt(300, 550);
        }
        // Sitting needs no passengers and then a meal, a stay order while unengaged, or idle
        // sitting while unengaged and not in love mode.
        boolean sitting = host.mob.getPassengers().isEmpty()
            && (eating > 0 || order == 2 && !engaged
            || idleSit > 0 && !engaged && !host.mob.isLoveMode());
        // Standing needs standLeft, which clips set, plus no passengers, adulthood, dry ground and
        // free space 0.93 above.
        boolean standing = !sitting && standLeft > 0
            && host.mob.getPassengers().isEmpty() && host.mob.isAdult()
            && !host.mob.isInWater()
            && !host.mob.collidesAt(at.clone().add(0, 0.93, 0));
        // With steps of 0.1, a full change between sitting and upright takes 10 ticks.
        sit = Math.clamp(sit + (sitting ? 0.1F : -0.1F), 0.0F, 1.0F);
        stand = Math.clamp(stand + (standing ? 0.1F : -0.1F), 0.0F, 1.0F);
        updateUpper(at, standing);

        // Sniffing is far likelier while standing (1 in 350 against 1 in 2500); its rest of 0 adds
        // no standing time.
        if (animation == null && eating == 0 && rng.nextInt(standing ? 350 : 2500) == 0) {
            startClip("sniff", 12, 0, null);
        }
        if (rng.nextInt(900) == 0) {
            AnimalBrain.play(at, "alexsmobs:grizzly_bear_idle", 0.85F);
        }
    }

    /**
     * Riding clears movement targets and idle sitting; while eating the bear ignores the rider's
     * input.
     */
    private void ride(Location at, Player rider) {
        host.halt();
        following = false;
        quarry = null;
        idleSit = 0;
        standLeft = 0;
        if (eating > 0) return;
        Input input = rider.getCurrentInput();
        // Backward runs at half speed; strafing adds 0.5 only while moving forward or back, and
        // left plus right cancel to 0.
        double forward = input.isForward() ? 1.0 : input.isBackward() ? -0.5 : 0.0;
        double side = forward == 0 ? 0 : (input.isLeft() ? 0.5 : 0.0)
            - (input.isRight() ? 0.5 : 0.0);
        float yaw = rider.getLocation().getYaw();
        host.mob.setRotation(yaw, rider.getLocation().getPitch() * 0.25F);
        host.mob.setBodyYaw(yaw);
        Vector velocity = host.mob.getVelocity();
        double facing = Math.toRadians(yaw);
        double speed = host.mob.isInWater() ? 0.145 : 0.21;
        // Input is turned by the rider's yaw: at yaw 0, forward gives x 0 and z 0.21 on land, so
        // the bear moves toward +z; the Y velocity is kept.
        velocity.setX((Math.cos(facing) * side - Math.sin(facing) * forward) * speed);
        velocity.setZ((Math.sin(facing) * side + Math.cos(facing) * forward) * speed);
        host.mob.setVelocity(velocity);
        // A ridden bear still attacks its retaliation target within 4.5 blocks in sight.
        if (animation == null && valid(retaliate, 4.5)
            && host.mob.hasLineOfSight(retaliate)) {
            attack(retaliate);
        }
    }

    /** True when the bear should not be left to the generic walker. */
    boolean overridesDrive(Location at) {
        // Eating or carrying a passenger holds the bear still and claims the tick before any other
        // behaviour.
        if (eating > 0 || !host.mob.getPassengers().isEmpty()) {
            host.halt();
            return true;
        }
        // Angry cubs flee their attacker at speed 2 rather than fight.
        if (!host.mob.isAdult() && valid(retaliate, 20.0)) {
            flee(at, retaliate, 2.0);
            return true;
        }
        // During an attack clip the bear stands and faces its target.
        if (swipe != null && valid(swipe, 6.0)) {
            host.halt();
            host.mob.lookAt(swipe, 45, 25);
            return true;
        }
        // The stay command idles the bear unless it is angry.
        if (order == 2 && retaliate == null) {
            quarry = null;
            following = false;
            host.halt();
            return true;
        }
        // Food is sought only when not angry and not in love mode.
        if (retaliate == null && !host.mob.isLoveMode() && findFood(at)) {
            quarry = null;
            following = false;
            return true;
        }
        if (host.ticks >= scanEnemies) {
            scanEnemies = host.ticks + 8;
            // Every 8 ticks the target is refreshed: the retaliation target first, otherwise prey,
            // and only for wild adults out of love mode.
            quarry = retaliate != null ? retaliate
                : host.mob.isAdult() && !tamed() && !host.mob.isLoveMode()
                ? prey(at) : null;
        }
        if (valid(quarry, 22.0) && host.mob.isAdult()) {
            host.mob.lookAt(quarry, 45, 30);
            idleSit = 0;
            following = false;
            // Cubs never chase; a wolf of width 0.6 gives reach 3.6, so the bear attacks within
            // 12.96 squared distance in sight and otherwise paths at 1.25.
            double reach = 3.0 + quarry.getWidth();
            if (at.distanceSquared(quarry.getLocation()) <= reach * reach
                && host.mob.hasLineOfSight(quarry)) {
                host.halt();
                attack(quarry);
            } else {
                path(quarry.getLocation(), 1.25);
            }
            return true;
        }
        // Then, in order: following, hive raids, avoiding bees for wild bears, and idle sitting.
        quarry = null;
        if (follow(at)) return true;
        if (!host.mob.isLoveMode() && visitHive(at)) return true;
        if (!tamed() && avoidBees(at)) return true;
        if (idleSit > 0 && !host.mob.isLoveMode()) {
            host.halt();
            return true;
        }
        return false;
    }

    /** The nearest visible fox, wolf, or close player while the bear has no honey. */
    private LivingEntity prey(Location at) {
        // Foxes and wolves count within 10 blocks, players only within 5 (25 squared) and only
        // while the bear has no honey; the nearest visible one wins.
        return at.getWorld().getNearbyLivingEntities(at, 10, 5, 10,
                entity -> valid(entity, 10)
                    && (entity instanceof Fox
                    || entity instanceof Wolf
                    || honey == 0 && entity instanceof Player
                    && at.distanceSquared(entity.getLocation()) <= 25)
                    && host.mob.hasLineOfSight(entity)).stream()
            .min(Comparator.comparingDouble(entity -> at.distanceSquared(entity.getLocation())))
            .orElse(null);
    }

    private void attack(LivingEntity target) {
        // A clip with a target already running blocks a new attack.
        if (swipe != null) return;
        // Rolls 0 and 1 pick swipe_r (15 ticks) or swipe_l (20 ticks) with 3 to 7 rest ticks;
        // rolls 2 and 3 pick a 20-tick maul with 21 rest ticks, so the bear stands through the
        // whole maul.
        int roll = rng.nextInt(4);
        startClip(roll == 0 ? "swipe_r" : roll == 1 ? "swipe_l" : "maul",
            roll == 0 ? 15 : 20, roll < 2 ? rng.nextInt(3, 8) : 21, target);
    }

    private void startClip(String name, int length, int rest, LivingEntity target) {
        // Restarts phase at 0; a null target, as for sniffing or the hive maul, means no hits
        // land.
        animation = name;
        phase = 0;
        clipLength = length;
        standLeft = rest;
        swipe = target;
    }

    // ----- food --------------------------------------------------------------------------

    private boolean foodEntity(Item item) {
        // Items reserved for a specific owner, custom items and non-FOOD types are ignored.
        return item.isValid() && item.getOwner() == null && plain(item.getItemStack())
            && FOOD.contains(item.getItemStack().getType());
    }

    private boolean findFood(Location at) {
        // Leashed bears do not seek food.
        if (host.mob.isLeashed()) return false;
        // Rescans every 15 ticks; in between the bear keeps heading for the remembered item while
        // it is still edible.
        if (host.ticks >= scanFood) {
            scanFood = host.ticks + 15;
            morsel = at.getWorld().getNearbyEntitiesByType(Item.class, at, 9, 4, 9,
                    item -> foodEntity(item) && host.mob.hasLineOfSight(item)).stream()
                .min(Comparator.comparingDouble(item -> at.distanceSquared(item.getLocation())))
                .orElse(null);
        }
        if (morsel == null || !foodEntity(morsel)) return false;
        Location where = morsel.getLocation();
        // The bear eats only within about 1.41 blocks (2.0 squared) and with sight, otherwise it
        // walks there at 1.1.
        if (at.distanceSquared(where) >= 2.0 || !host.mob.hasLineOfSight(morsel)) {
            path(where, 1.1);
            return true;
        }
        ItemStack stack = morsel.getItemStack();
        // The pickup event reports one fewer item remaining; foodEntity is checked again
        // afterwards in case the event changed or removed the item.
        EntityPickupItemEvent event = new EntityPickupItemEvent(host.mob, morsel,
            stack.getAmount() - 1);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !foodEntity(morsel)) {
            morsel = null;
            return false;
        }
        stack = morsel.getItemStack();
        meal = stack.getType();
        held = stack.asOne();
        // One item is taken and eaten over 101 ticks, and hive work, idle sitting and standing
        // stop.
        eating = 101;
        hiveWork = 0;
        idleSit = 0;
        standLeft = 0;
        // Salmon can tame only a honeyed bear, and only when thrown by an online player.
        UUID thrower = morsel.getThrower();
        // A salmon thrown while the bear is not honeyed, or by an offline player, records no
        // tamer.
        mealPlayer = meal == Material.SALMON && honey > 0 && thrower != null
            && Bukkit.getPlayer(thrower) != null ? thrower : null;
        // Removes the item entity for the last item, otherwise shrinks the stack by one.
        if (stack.getAmount() == 1) {
            morsel.remove();
        } else {
            morsel.setItemStack(stack.subtract(1));
        }
        morsel = null;
        host.halt();
        store();
        return true;
    }

    private void finishMeal(Location at) {
        // A sweet meal coats the bear for 700 ticks, drops its chase and heals 10; any other meal
        // heals 4.
        if (SWEET.contains(meal)) {
            honey = 700;
            quarry = null;
            host.mob.heal(10.0, EntityRegainHealthEvent.RegainReason.EATING);
        } else {
            host.mob.heal(4.0, EntityRegainHealthEvent.RegainReason.EATING);
        }
        // Taming needs a wild bear and a recorded tamer, then succeeds with a 30% chance unless
        // the tame event is cancelled; hearts or smoke show the result.
        if (meal == Material.SALMON && owner == null && mealPlayer != null) {
            boolean tamed = rng.nextFloat() < 0.3F;
            if (tamed) {
                EntityTameEvent event = new EntityTameEvent(host.mob,
                    Bukkit.getOfflinePlayer(mealPlayer));
                Bukkit.getPluginManager().callEvent(event);
                tamed = !event.isCancelled();
            }
            if (tamed) {
                owner = mealPlayer;
                order = 0;
                quarry = null;
                retaliate = null;
            }
            at.getWorld().spawnParticle(tamed ? Particle.HEART : Particle.SMOKE,
                at.clone().add(0, 1.55, 0), 7, 0.4, 0.25, 0.4, 0.01);
        }
        // A honey bottle meal leaves an empty glass bottle.
        if (meal == Material.HONEY_BOTTLE) {
            at.getWorld().dropItemNaturally(at.clone().add(0, 0.75, 0),
                ItemStack.of(Material.GLASS_BOTTLE)).setPickupDelay(10);
        }
        meal = null;
        held = null;
        mealPlayer = null;
        // eating is already 0 here, so store removes the meal keys.
        store();
    }

    // ----- following ---------------------------------------------------------------------

    private boolean follow(Location at) {
        Player player = owner == null ? null : Bukkit.getPlayer(owner);
        // Following starts beyond 5 blocks (25 squared) but, once on, continues until within 2
        // blocks (4 squared); at 3 blocks a following bear keeps coming while a resting one stays
        // put.
        following = order == 1 && player != null && player.getWorld() == at.getWorld()
            && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR
            && !host.mob.isLeashed() && !host.mob.isLoveMode()
            && (following ? at.distanceSquared(player.getLocation()) > 4
            : at.distanceSquared(player.getLocation()) > 25);
        if (!following) return false;
        // From 12 blocks (144 squared) away, with the owner on the ground and dry, up to 8 random
        // spots within 3 blocks of the owner are tried, skipping any under 2 blocks away and any
        // that collide or are liquid.
        if (at.distanceSquared(player.getLocation()) >= 144.0 && host.ticks >= walkAt
            && !player.isFlying() && !player.isInWater()) {
            for (int attempt = 0; attempt < 8; attempt++) {
                Location near = player.getLocation().add(rng.nextInt(-3, 4),
                    rng.nextInt(-1, 2), rng.nextInt(-3, 4));
                if (near.distanceSquared(player.getLocation()) < 4.0) continue;
                Location stand = Herd.standPosition(near, 2);
                if (stand == null || host.mob.collidesAt(stand) || stand.getBlock().isLiquid())
                    continue;
                if (host.mob.teleport(stand)) {
                    // A teleport delays the next path command by 10 ticks.
                    walkAt = host.ticks + 10;
                    host.halt();
                    return true;
                }
            }
        }
        path(player.getLocation(), 1.2);
        return true;
    }

    private void flee(Location at, LivingEntity threat, double speed) {
        // Flight is reissued at most every 14 ticks, heading horizontally away from the threat.
        if (host.ticks < walkAt) return;
        walkAt = host.ticks + 14;
        host.seekLand(at, at.toVector().subtract(threat.getLocation().toVector()).setY(0),
            5, 13, speed);
    }

    private void path(Location to, double speed) {
        // Movement commands go out at most every 9 ticks; calls within that window do nothing.
        if (host.ticks < walkAt) return;
        walkAt = host.ticks + 9;
        host.move(to, speed);
    }

    private boolean avoidBees(Location at) {
        // Every 17 ticks the nearest angry bee in sight within 14 blocks across and 8 up or down
        // is picked.
        if (host.ticks >= scanBees) {
            scanBees = host.ticks + 17;
            angryBee = at.getWorld().getNearbyEntitiesByType(Bee.class, at, 14, 8, 14,
                    bee -> bee.getAnger() > 0 && host.mob.hasLineOfSight(bee)).stream()
                .min(Comparator.comparingDouble(bee -> at.distanceSquared(bee.getLocation())))
                .orElse(null);
        }
        // A bee that calms down or despawns ends the flight at once.
        if (angryBee == null || !angryBee.isValid() || angryBee.getAnger() <= 0) {
            angryBee = null;
            return false;
        }
        flee(at, angryBee, 0.7);
        return true;
    }

    // ----- hives -------------------------------------------------------------------------

    private static int hiveLevel(Block block) {
        // Honey level of a bee nest or beehive block, 0 for any other block.
        return block.getBlockData() instanceof Beehive beehive ? beehive.getHoneyLevel() : 0;
    }

    private boolean hiveAllowed(Location at) {
        // Raids need an adult, unleashed, dry bear, hiveRaids enabled and the mob-griefing rule
        // on.
        return host.mob.isAdult() && !host.mob.isLeashed() && !host.mob.isInWater()
            && host.owner.hiveRaids()
            && Boolean.TRUE.equals(at.getWorld().getGameRuleValue(GameRules.MOB_GRIEFING));
    }

    private Block findHive(Location at) {
        World world = at.getWorld();
        Block best = null;
        double bestDistance = 32.0 * 32.0;
        // Covers the chunks spanning 32 blocks each way: at x 100, (68 >> 4) = 4 to (132 >> 4) =
        // 8; unloaded chunks are skipped.
        for (int x = at.getBlockX() - 32 >> 4; x <= at.getBlockX() + 32 >> 4; x++) {
            for (int z = at.getBlockZ() - 32 >> 4; z <= at.getBlockZ() + 32 >> 4; z++) {
                if (!world.isChunkLoaded(x, z)) continue;
                for (BlockState state : world.getChunkAt(x, z).getTileEntities(block ->
                    (block.getType() == Material.BEE_NEST
                        || block.getType() == Material.BEEHIVE)
                        && Math.abs(block.getY() - at.getBlockY()) <= 8, false)) {
                    // Only hives with honey count, within 8 blocks vertically, and the nearest
                    // centre closer than 32 blocks wins.
                    if (state instanceof org.bukkit.block.Beehive
                        && hiveLevel(state.getBlock()) != 0) {
                        double distance = at.distanceSquared(
                            state.getLocation().add(0.5, 0.5, 0.5));
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = state.getBlock();
                        }
                    }
                }
            }
        }
        return best;
    }

    private boolean visitHive(Location at) {
        if (!hiveAllowed(at)) {
            hive = null;
            hiveWork = 0;
            return false;
        }
        // Every 100 to 180 ticks the hive is picked afresh and raid progress resets.
        if (host.ticks >= scanHive) {
            scanHive = host.ticks + rng.nextInt(100, 181);
            hive = findHive(at);
            hiveWork = 0;
        }
        // A hive that was emptied, unloaded or left in another world is dropped.
        if (hive == null || !hive.getWorld().equals(at.getWorld())
            || !at.getWorld().isChunkLoaded(hive.getX() >> 4, hive.getZ() >> 4)
            || hiveLevel(hive) == 0) {
            hive = null;
            hiveWork = 0;
            return false;
        }
        Location center = hive.getLocation().add(0.5, 0.5, 0.5);
        Location eye = host.mob.getEyeLocation();
        Vector toward = center.toVector().subtract(eye.toVector());
        // The bear must be within 2.25 blocks horizontally and 3 vertically, otherwise it walks
        // toward the centre.
        if (Math.hypot(at.getX() - center.getX(), at.getZ() - center.getZ()) > 2.25
            || Math.abs(hive.getY() - at.getY()) > 3.0) {
            hiveWork = 0;
            path(center, 1.0);
            return true;
        }
        // It also needs a ray from its eyes, passing just beyond the centre and ignoring fluids
        // and passable blocks, to hit the hive block itself.
        RayTraceResult trace = toward.lengthSquared() < 0.01 ? null
            : at.getWorld().rayTraceBlocks(eye, toward,
            toward.length() + 0.06, FluidCollisionMode.NEVER, true);
        if (trace == null || !hive.equals(trace.getHitBlock())) {
            hiveWork = 0;
            path(center, 1.0);
            return true;
        }
        host.halt();
        idleSit = 0;
        host.mob.lookAt(center, 45, 35);
        // The first work tick starts a targetless maul with 24 rest ticks, so the bear stands
        // through it.
        if (animation == null && hiveWork == 0) {
            startClip("maul", 20, 24, null);
        }
        // Five work ticks in reach and in sight trigger the raid, then scanning pauses 100 ticks.
        if (++hiveWork >= 5) {
            raid(hive);
            hiveWork = 0;
            hive = null;
            scanHive = host.ticks + 100;
        }
        return true;
    }

    /** Empties the hive, drops its combs, releases the bees and sets nearby bees on the bear. */
    private void raid(Block hive) {
        // The block must be a beehive in both its state and its data; a level of 0 does nothing.
        if (!(hive.getState() instanceof org.bukkit.block.Beehive nest)
            || !(hive.getBlockData() instanceof Beehive data)) {
            return;
        }
        int honey = data.getHoneyLevel();
        if (honey == 0) return;
        data.setHoneyLevel(0);
        // The change event carries the emptied data; a cancel, or block data that changed since
        // the state was read, aborts before anything is written.
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(host.mob, hive, data);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !hive.getBlockData().matches(nest.getBlockData())) {
            return;
        }
        // Releases the bees, writes the emptied block, and drops honeycombs equal to the old level
        // (level 5 gives 5) 0.74 toward the bear, or along the hive's facing when the bear is
        // straight above.
        nest.releaseEntities();
        hive.setBlockData(data, true);
        Location center = hive.getLocation().add(0.5, 0.15, 0.5);
        World world = center.getWorld();
        Vector out = host.mob.getLocation().toVector()
            .subtract(center.toVector()).setY(0);
        if (out.lengthSquared() < 0.001) out = data.getFacing().getDirection();
        world.dropItem(center.clone().add(out.normalize().multiply(0.74)),
            ItemStack.of(Material.HONEYCOMB, honey)).setPickupDelay(10);
        AnimalBrain.play(center, "minecraft:block.beehive.shear", 0.9F);
        // Every bee within 15 blocks is angered, kept out of hives for 400 ticks and set on the
        // bear.
        for (Bee bee : world.getNearbyEntitiesByType(Bee.class, center, 15)) {
            bee.setAnger(100);
            bee.setCannotEnterHiveTicks(400);
            bee.setTarget(host.mob);
        }
    }

    // ----- the upper body part -----------------------------------------------------------

    private void updateUpper(Location at, boolean standing) {
        // The part exists only while standing; it is reused while valid, otherwise requested 0.79
        // above the bear.
        if (!standing) {
            close();
            return;
        }
        Location upperAt = at.clone().add(0, 0.79, 0);
        upperAt.setPitch(0);
        if (upper == null || !upper.isValid()) {
            upper = host.owner.partAt(host, upperAt, 2.8);
        }
        if (upper == null) return;
        // The part is moved only when more than about 0.003 blocks out of place; a failed teleport
        // removes it.
        if (upper.getLocation().distanceSquared(upperAt) > 1.0E-5 && !upper.teleport(upperAt)) {
            close();
            return;
        }
        double health = host.mob.getHealth();
        // Mirrors the bear's health onto the part.
        if (health > 0 && upper.getHealth() != health) upper.setHealth(health);
    }

    void close() {
        // Does nothing when no part exists, so repeated calls are harmless.
        if (upper != null) {
            host.owner.removePart(upper);
            upper = null;
        }
    }
}
