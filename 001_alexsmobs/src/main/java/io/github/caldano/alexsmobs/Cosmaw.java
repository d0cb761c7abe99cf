/*
 * Drives one tamable flying mob's behaviour each tick, with its state saved in the entity's
 * persistent data. tick() runs the steps in a fixed order of priority: the meal countdown,
 * catching a falling owner, the sit mode, breeding, eating thrown fish, following the owner,
 * hunting prey and finally wandering. The first step that acts returns, so later steps wait for a
 * later tick. A rescue spawns a tagged Interaction seat that carries the owner; close() is the one
 * place that removes it. Feeding starts a 31-tick meal whose end heals the mob and can tame it for
 * the player who threw the fish.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class Cosmaw {
    static final NamespacedKey OWNER = Items.key("cosmaw_owner");
    static final NamespacedKey COMMAND = Items.key("cosmaw_command");
    private static final NamespacedKey MEAL = Items.key("cosmaw_meal");
    private static final NamespacedKey THROWER = Items.key("cosmaw_thrower");
    private static final String SEAT_TAG = "alexsmobs.cosmaw_rescue";

    private final AnimalBrain brain;
    private UUID owner;
    private UUID thrower;
    private int command;
    private int meal;
    private int bite;
    private int lastCommand = -10;
    private int choose;
    private int retarget;
    private int courtship;
    private int rescueCooldown;
    private ItemStack foodModel;
    private AnimalBrain prey;
    private Location goal;
    private Location home;
    private Location release;
    private Interaction seat;

    Cosmaw(AnimalBrain brain) {
        this.brain = brain;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        owner = uuid(data.get(OWNER, PersistentDataType.STRING));
        // Stored values are clamped, so a corrupt or out-of-range command still indexes MODES and
        // a meal never counts down from more than 31.
        command = Math.clamp(data.getOrDefault(COMMAND, PersistentDataType.INTEGER, 0), 0, 2);
        meal = Math.clamp(data.getOrDefault(MEAL, PersistentDataType.INTEGER, 0), 0, 31);
        // The thrower is only read back while a meal is in progress, since swallow() needs it for
        // taming.
        if (meal > 0) thrower = uuid(data.get(THROWER, PersistentDataType.STRING));
    }

    private static UUID uuid(String text) {
        if (text == null) return null;
        try { return UUID.fromString(text); } catch (IllegalArgumentException bad) { return null; }
    }

    boolean tamed() { return owner != null; }
    int command() { return owner == null ? 0 : command; }
    boolean clutching() { return seat != null; }
    /**
     * bite counts down from 16 after a bite starts; the result rises over four ticks and fades
     * over five. For example, bite 14 gives min((16-14)/4, 14/5) = 0.5, bite 12 gives 1, and bite
     * 2 gives 0.4.
     */
    float biting() { return bite == 0 ? 0F : Math.min(1F, Math.min((16 - bite) / 4F, bite / 5F)); }

    ItemStack held() {
        if (meal == 0) return null;
        // The model stack is built once and reused for every later call during the meal.
        if (foodModel == null) foodModel = brain.owner.items.make("cosmic_cod");
        return foodModel;
    }

    private static final String[] MODES = {"гуляет", "следует", "сидит"};

    String status() {
        return (owner == null ? "дикая" : "владелец=" + owner + "; " + MODES[command])
                + (meal > 0 ? "; ест" : "") + (seat != null ? "; спасает" : prey != null ? "; охотится" : "");
    }

    static boolean isSeat(Entity entity) {
        return entity instanceof Interaction && entity.getScoreboardTags().contains(SEAT_TAG);
    }

    /**
     * A bred child of a tamed parent gets the same owner and starts in command 1, which makes it
     * follow the owner.
     */
    static void inherit(AnimalBrain parent, Animals child) {
        if (parent.cosmaw == null || !parent.cosmaw.tamed()) return;
        PersistentDataContainer data = child.getPersistentDataContainer();
        data.set(OWNER, PersistentDataType.STRING, parent.cosmaw.owner.toString());
        data.set(COMMAND, PersistentDataType.INTEGER, 1);
    }

    private void save() {
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        if (owner != null) {
            data.set(OWNER, PersistentDataType.STRING, owner.toString());
            data.set(COMMAND, PersistentDataType.INTEGER, command);
        }
        // The meal and thrower keys are removed once eating ends, so a reload doesn't resume a
        // finished meal.
        if (meal > 0) data.set(MEAL, PersistentDataType.INTEGER, meal);
        else data.remove(MEAL);
        if (meal > 0 && thrower != null) data.set(THROWER, PersistentDataType.STRING, thrower.toString());
        else data.remove(THROWER);
    }

    private void startMeal(UUID by) {
        meal = 31;
        thrower = by;
        prey = null;
        save();
    }

    /**
     * A cosmic cod is ignored while a meal is in progress. An untamed or hurt mob, or one that
     * brain.feed refuses, starts a meal and spends the item. Otherwise the stack is written back
     * into the hand slot.
     */
    void interact(Player player, EquipmentSlot hand, ItemStack held) {
        if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR) return;
        if ("cosmic_cod".equals(brain.owner.items.id(held))) {
            if (meal != 0) return;
            if (owner == null || brain.mob.getHealth() < brain.species.health || !brain.feed(player, held)) {
                startMeal(player.getUniqueId());
                AlexsMobsPaper.spend(player, hand);
            } else {
                player.getInventory().setItem(hand, held);
            }
            player.swingHand(hand);
            return;
        }
        // With lastCommand at -10, the five-tick gap test already passes on the first click for
        // any tick count of -5 or more. Each click cycles the command through 0, 1, 2 and back to
        // 0, and is ignored while carrying the owner.
        if (player.getUniqueId().equals(owner) && hand == EquipmentSlot.HAND && brain.mob.isAdult()
                && held.isEmpty() && brain.ticks - lastCommand >= 5 && seat == null) {
            lastCommand = brain.ticks;
            command = (command + 1) % 3;
            goal = null;
            prey = null;
            save();
            player.sendActionBar(Component.text("Космопасть: " + MODES[command], NamedTextColor.GOLD));
        }
    }

    private void swallow(Location at) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Player feeder = thrower == null ? null : Bukkit.getPlayer(thrower);
        // Heals 4 but caps at species health: at 10 of 12 health it sets 12, and at full health
        // nothing is set.
        double health = Math.min(brain.species.health, brain.mob.getHealth() + 4);
        if (health > brain.mob.getHealth()) brain.mob.setHealth(health);
        at.getWorld().playSound(at, Sound.ENTITY_DOLPHIN_EAT, 0.85F, 1F);
        // Taming needs an untamed mob and a thrower who is online in the same world. It has a 30%
        // chance, and the tame event must not be cancelled.
        if (owner == null && feeder != null && feeder.getWorld() == at.getWorld()) {
            boolean tame = random.nextFloat() < 0.3F && new EntityTameEvent(brain.mob, feeder).callEvent();
            if (tame) {
                owner = thrower;
                command = 1;
                prey = null;
            }
            at.getWorld().spawnParticle(tame ? Particle.HEART : Particle.SMOKE,
                    at.clone().add(0, 1.45, 0), 6, 0.4, 0.26, 0.4, 0);
        }
        thrower = null;
        save();
    }

    /**
     * Looks within 14 by 8 by 14 blocks for thrown cod stacks; once tamed, only stacks thrown by
     * the owner count. The nearest one in line of sight wins.
     */
    private Item thrownFish(Location at) {
        return at.getWorld().getNearbyEntities(at, 14, 8, 14, entity -> entity instanceof Item drop
                && drop.getThrower() != null && (owner == null || owner.equals(drop.getThrower()))
                && "cosmic_cod".equals(brain.owner.items.id(drop.getItemStack())))
                .stream().map(Item.class::cast).filter(brain.mob::hasLineOfSight)
                .min(Comparator.comparingDouble(drop -> drop.getLocation().distanceSquared(at))).orElse(null);
    }

    private void eatDrop(Item drop) {
        ItemStack stack = drop.getItemStack();
        UUID from = drop.getThrower();
        // The event is given the amount left after one fish is taken. The eating stops if a
        // listener cancels it or the drop disappears or changes.
        if (!new EntityPickupItemEvent(brain.mob, drop, stack.getAmount() - 1).callEvent()
                || !drop.isValid() || !stack.equals(drop.getItemStack())) return;
        if (stack.getAmount() == 1) drop.remove();
        else drop.setItemStack(stack.subtract());
        startMeal(from);
    }

    /**
     * Returns the owner only when they are online, alive, in this world and not a spectator;
     * otherwise null, which also stops rescues and following.
     */
    private Player keeper(Location at) {
        Player player = owner == null ? null : Bukkit.getPlayer(owner);
        return player == null || player.getWorld() != at.getWorld() || !player.isOnline()
                || player.isDead() || player.getGameMode() == GameMode.SPECTATOR ? null : player;
    }

    private static Location saddle(Location at) {
        return at.clone().add(0, 0.14, 0);
    }

    /**
     * The seat is not persistent and has no gravity, so it stays where it is moved. If mounting
     * fails it is removed at once, and a 20-tick cooldown delays the next attempt.
     */
    private boolean pickup(Player player, Location at) {
        if (!EndFlight.fit(player, saddle(at))) return false;
        seat = at.getWorld().spawn(saddle(at), Interaction.class, spawned -> {
            spawned.setInteractionWidth(0.45F);
            spawned.setInteractionHeight(0.02F);
            spawned.setResponsive(false);
            spawned.setPersistent(false);
            spawned.setGravity(false);
            spawned.addScoreboardTag(SEAT_TAG);
        });
        if (!seat.isValid() || !seat.addPassenger(player)) {
            close();
            rescueCooldown = 20;
            return false;
        }
        player.setFallDistance(0);
        return true;
    }

    // Catches the falling owner and carries them back to the last known ground.
    private boolean rescue(Player player, Location at) {
        if (seat == null) {
            // A rescue starts only for a real fall: downward speed beyond 0.075, more than 4
            // blocks fallen, within 42 blocks, not gliding unless below y -30, and with a home
            // that is still land.
            if (player.isInsideVehicle() || player.isOnGround() || player.isFlying() || player.isInWater()
                    || player.getVelocity().getY() >= -0.075 || player.isGliding() && player.getY() >= -30
                    || player.getFallDistance() <= 4 || player.getLocation().distanceSquared(at) > 42 * 42
                    || home == null || !EndFlight.land(home)) return false;
            Location dive = player.getLocation().add(0, -0.2, 0);
            // Farther than about 2.9 blocks (8.5 squared) from the point just under the player, it
            // only dives toward them this tick.
            if (dive.distanceSquared(at) >= 8.5) {
                EndFlight.move(brain, at, dive, 1.16, 0.98);
                return true;
            }
            if (!pickup(player, at)) return false;
            release = home.clone();
            prey = null;
            bite = 0;
        }
        if (!seat.isValid() || player.getVehicle() != seat) {
            close();
            rescueCooldown = 45;
            return false;
        }
        // If the drop-off spot stops being land, it falls back to home. If home is not land
        // either, it returns true and waits in place.
        if (!EndFlight.land(release)) {
            if (!EndFlight.land(home)) return true;
            release = home.clone();
        }
        Location hover = release.clone().add(0, 1.55, 0);
        // Drop-off happens within about 0.8 blocks of the point 1.55 above release, if the player
        // fits and the teleport succeeds. The player keeps their facing direction.
        if (at.distanceSquared(hover) <= 0.65 && EndFlight.fit(player, release)
                && player.teleport(release.clone().setDirection(player.getLocation().getDirection()),
                PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            player.setFallDistance(0);
            close();
            rescueCooldown = 65;
            return true;
        }
        // When more than 0.4 below the hover height, it climbs straight up first, then moves
        // across.
        Location glide = at.getY() < hover.getY() - 0.4
                ? new Location(at.getWorld(), at.getX(), hover.getY(), at.getZ()) : hover;
        Location before = at.clone();
        // Each candidate position must leave room for the player at the seat height. If the main
        // move fails, a short climb of 1.2 is tried instead.
        if (!EndFlight.move(brain, at, glide, 0.72, 0.81, candidate -> EndFlight.fit(player, saddle(candidate)))) {
            EndFlight.move(brain, at, at.clone().add(0, 1.2, 0), 0.57, 0.57,
                    candidate -> EndFlight.fit(player, saddle(candidate)));
        }
        // The seat is only moved when the mob has actually moved, keeping the rider at seat height
        // under it.
        if (!brain.mob.getLocation().equals(before)) brain.owner.seats.move(seat, saddle(brain.mob.getLocation()));
        player.setFallDistance(0);
        return true;
    }

    /**
     * seat is cleared before eject and remove, so a repeated call returns at the first check.
     */
    void close() {
        if (seat == null) return;
        Interaction hold = seat;
        seat = null;
        release = null;
        hold.eject();
        hold.remove();
    }

    void tick(Location at) {
        // A seat the rider has left or that has vanished is dropped, with a 40-tick wait before
        // another rescue.
        if (seat != null && (seat.isEmpty() || !seat.isValid())) {
            close();
            rescueCooldown = 40;
        }
        if (brain.exhibit() || !brain.mob.hasAI()) {
            close();
            return;
        }
        // The meal counts down one per tick and ends in swallow() at zero. While the meal lasts,
        // the count is saved each tick.
        if (meal > 0 && --meal == 0) swallow(at);
        else if (meal > 0) save();
        if (rescueCooldown > 0) rescueCooldown--;
        Player keeper = keeper(at);
        if (keeper == null && seat != null) close();
        // Home is refreshed every 13 ticks, or at once when unknown, but not while carrying.
        // Ground more than 24 blocks below is not accepted.
        if (keeper != null && (brain.ticks % 13 == 0 || home == null) && seat == null) {
            Location ground = EndFlight.floor(at.clone().add(0, 0.32, 0));
            if (ground != null && at.getY() - ground.getY() < 24) home = ground;
        }
        // Rescue is checked before the sit mode, but mode 2 blocks it; an active rescue takes the
        // whole tick.
        if (keeper != null && command != 2 && rescueCooldown == 0 && rescue(keeper, at)) return;
        if (command() == 2) {
            bite = 0;
            return;
        }
        if (brain.ticks % 280 == 0) AnimalBrain.play(at, "alexsmobs:cosmaw_idle", 0.65F);
        if (bite > 0) bite--;
        if (tamed() && brain.mob.isLoveMode()) {
            AnimalBrain mate = brain.owner.nearest(brain, 8, other -> other.cosmaw != null && other.cosmaw.tamed()
                    && other.cosmaw.command() != 2 && other.mob.isAdult() && other.mob.isLoveMode());
            if (mate != null) {
                Location partner = mate.mob.getLocation();
                if (partner.distanceSquared(at) > 3.8) {
                    courtship = 0;
                    EndFlight.move(brain, at, partner, 0.16, 0.12);
                } else if (brain.mob.getUniqueId().compareTo(mate.mob.getUniqueId()) < 0 && ++courtship >= 55) {
                    brain.breed(mate);
                    courtship = 0;
                }
                return;
            }
        }
        courtship = 0;
        // Thrown fish are searched every 5 ticks. Within about 2.2 blocks the fish is eaten;
        // otherwise the mob flies to it, and goal expires in 7 ticks.
        if (meal == 0 && brain.ticks % 5 == 0) {
            Item drop = thrownFish(at);
            if (drop != null) {
                if (drop.getLocation().distanceSquared(at) < 4.7) eatDrop(drop);
                else {
                    goal = drop.getLocation().add(0, 0.3, 0);
                    choose = brain.ticks + 7;
                    EndFlight.move(brain, at, goal, 0.36, 0.29);
                }
                return;
            }
        }
        // Follow mode moves only when the keeper is more than 5 blocks away, aiming 1.45 above
        // their feet.
        if (keeper != null && command == 1 && keeper.getLocation().distanceSquared(at) > 25) {
            prey = null;
            EndFlight.move(brain, at, keeper.getLocation().add(0, 1.45, 0), 0.39, 0.30);
            return;
        }
        // A new prey search runs at most every 16 ticks, over 28 by 15 by 28 blocks, for cosmic
        // cod that can be attacked and seen.
        if (meal == 0 && prey == null && brain.ticks >= retarget) {
            retarget = brain.ticks + 16;
            prey = at.getWorld().getNearbyLivingEntities(at, 28, 15, 28).stream()
                    .filter(target -> Targeting.attackable(brain, target)
                            && brain.owner.species(target) == Species.COSMIC_COD && brain.mob.hasLineOfSight(target))
                    .min(Comparator.comparingDouble(target -> target.getLocation().distanceSquared(at)))
                    .map(brain.owner::brain).orElse(null);
        }
        if (meal == 0 && prey != null) {
            // Prey is dropped beyond about 33 blocks (1100 squared), when it can no longer be
            // attacked, or when it is out of sight.
            if (!Targeting.attackable(brain, prey.mob) || prey.mob.getLocation().distanceSquared(at) > 1100
                    || !brain.mob.hasLineOfSight(prey.mob)) {
                prey = null;
            } else {
                Location target = prey.mob.getLocation();
                double distance = at.distanceSquared(target);
                // A bite starts at 16 within about 2.2 blocks. Seven ticks later bite is 9, and
                // the 1 damage lands only if the prey is still within about 2.8 blocks.
                if (bite == 9 && distance < 8) prey.mob.damage(1, brain.mob);
                if (distance < 5 && bite == 0) bite = 16;
                if (distance > 2.5) EndFlight.move(brain, at, target, 0.32, 0.25);
                return;
            }
        }
        // A new wander goal is picked when there is none, its time has run out, or the mob is
        // within about 0.8 blocks of it. The next choice comes 45 to 109 ticks later.
        if (goal == null || brain.ticks >= choose || at.distanceSquared(goal) < 0.65) {
            goal = EndFlight.drift(brain, at, 7, -0.85, 1.2);
            choose = brain.ticks + ThreadLocalRandom.current().nextInt(45, 110);
        }
        // A failed move clears goal, so the next tick picks a new one.
        if (!EndFlight.move(brain, at, goal, 0.121, 0.077)) goal = null;
    }
}
