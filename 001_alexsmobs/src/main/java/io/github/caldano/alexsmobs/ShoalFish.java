/*
 * Runs a water mob's per-tick behaviour: an air counter that drains on land and refills in water,
 * a slime coat that stops a blobfish drying out, and random swimming toward nearby goals reachable
 * through water. The owning brain calls tick with the mob's location each tick, hurt opens a panic
 * window that speeds up swimming, and close gives back gravity only if this class turned it off.
 * Air and the slime flag live in the mob's persistent data so they survive reloads.
 */
package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

final class ShoalFish {

  private static final NamespacedKey AIR = Items.key("fish_air");
  private static final NamespacedKey SLIME = Items.key("blobfish_slimed");

  private final AnimalBrain brain;
  private int air;
  /**
   * Air value restored in water and the upper clamp for stored air: blobfish 2000, flying fish
   * 1000, every other species 300.
   */
  private final int wetAir;
  private boolean slimed;
  private Location goal;
  /**
   * Set only when this class disabled gravity, so close restores gravity in that case and leaves
   * gravity disabled by other code alone.
   */
  private boolean ownedGravity;
  private int panic;
  /**
   * Brain tick at which a new swim goal is picked in water, or a lobster's next land move is
   * started.
   */
  private int next;

  ShoalFish(AnimalBrain brain) {
    this.brain = brain;
    wetAir =
        switch (brain.species) {
          case BLOBFISH -> 2_000;
          case FLYING_FISH -> 1_000;
          default -> 300;
        };
    slimed =
        brain.species == Species.BLOBFISH
            && brain.mob.getPersistentDataContainer().has(SLIME, PersistentDataType.BYTE);
    // The lower clamp of -19 sits one decrement above the -20 dry-out threshold, so a reloaded
    // fish can take damage on its first dry tick but never starts past the threshold.
    air =
        Math.clamp(
            brain.mob.getPersistentDataContainer().getOrDefault(AIR, PersistentDataType.INTEGER, 300),
            -19,
            wetAir);
  }

  void store() {
    if (brain.species != Species.LOBSTER && !brain.mob.isDead() && !brain.exhibit()) {
      brain.mob.getPersistentDataContainer().set(AIR, PersistentDataType.INTEGER, air);
    }
  }

  boolean slimed() {
    return slimed;
  }

  /**
   * Refuses non-blobfish, a fish already slimed, exhibits, spectators, and anything but a plain
   * slime ball; an item with a plugin id is refused even if it is a slime ball. On success air is
   * refilled, the flag and air are persisted and one item is spent from the hand.
   */
  boolean slime(Player player, EquipmentSlot hand, ItemStack held) {
    if (brain.species != Species.BLOBFISH
        || slimed
        || brain.exhibit()
        || player.getGameMode() == GameMode.SPECTATOR
        || held.getType() != Material.SLIME_BALL
        || brain.owner.items.id(held) != null) {
      return false;
    }
    slimed = true;
    air = wetAir;
    brain.mob.getPersistentDataContainer().set(SLIME, PersistentDataType.BYTE, (byte) 1);
    store();
    brain
        .mob
        .getWorld()
        .spawnParticle(
            Particle.ITEM,
            brain.mob.getLocation().add(0, 0.28, 0),
            8,
            0.15,
            0.16,
            0.15,
            0.05,
            held.asOne());
    AlexsMobsPaper.spend(player, hand);
    return true;
  }

  String status(boolean inWater) {
    return slimed
        ? "под слизью"
        : inWater ? "в воде"
            : brain.species == Species.LOBSTER ? "на суше" : "на суше; воздух=" + air;
  }

  void hurt(LivingEntity attacker) {
    panic = 55;
    goal = null;
    next = 0;
  }

  void tick(Location here) {
    if (brain.exhibit()) {
      return;
    }
    var random = ThreadLocalRandom.current();
    boolean wet = brain.mob.isInWaterOrBubbleColumn() || WaterHabitat.water(here.getBlock());
    boolean lobster = brain.species == Species.LOBSTER;
    if (!wet) {
      close();
      goal = null;
      if (!lobster && !slimed) {
        // out of water the air supply drains; once exhausted the fish dries out
        if (--air <= -20) {
          air = 0;
          double damage = brain.species == Species.BLOBFISH ? (random.nextBoolean() ? 1 : 0) : 2;
          if (damage > 0) {
            brain.mob.damage(
                damage, DamageSource.builder(DamageType.DRY_OUT).build());
          }
        }
        if (brain.ticks % 20 == 0) {
          store();
        }
        // A stranded fish with negative air hops every 15 ticks with a small random sideways push.
        if (brain.mob.hasAI()
            && brain.mob.isOnGround()
            && air < 0
            && brain.ticks % 15 == 0) {
          brain.mob.setVelocity(
              new Vector(random.nextDouble(-.10, .10), .19, random.nextDouble(-.10, .10)));
        }
      }
      // Lobsters are not affected by air; on land they seek dry ground again every 40 to 89 ticks.
      if (lobster && brain.mob.hasAI() && brain.ticks >= next) {
        next = brain.ticks + random.nextInt(40, 90);
        brain.seekLand(here, null, 2, 5, .7);
      }
      return;
    }
    // The check on tick 1 forces one store even when air already equals wetAir.
    if (air != wetAir || brain.ticks == 1) {
      air = wetAir;
      store();
    }
    if (!brain.mob.hasAI()) {
      close();
      return;
    }
    if (panic > 0) {
      panic--;
    }
    // Gravity is switched off in water so the velocity set below alone moves the mob.
    if (brain.mob.hasGravity()) {
      brain.mob.setGravity(false);
      ownedGravity = true;
    }
    brain.mob.setFallDistance(0);
    // Bottom dwellers sink at a fixed speed while more than .33 above the bottom found within 16
    // blocks and water lies just below, and they skip wandering until they settle.
    if (lobster || brain.species == Species.BLOBFISH) {
      Location depth = WaterHabitat.bottom(here, 16);
      if (depth != null
          && here.getY() - depth.getY() > .33
          && WaterHabitat.water(here.clone().subtract(0, .16, 0).getBlock())) {
        brain.mob.setVelocity(new Vector(0, -.105, 0));
        return;
      }
    }
    // A goal is replaced when the timer lapses, none is set, or the mob is within about .42 blocks
    // of it. Up to 7 random offsets of ±5 blocks horizontally and ±2 vertically are tried, with
    // lobsters kept level, and the first one with a water path wins.
    if (brain.ticks >= next
        || goal == null
        || here.distanceSquared(goal) < .18) {
      goal = null;
      next = brain.ticks + random.nextInt(26, 76);
      for (int attempt = 0; attempt < 7; attempt++) {
        Location candidate =
            here.clone()
                .add(
                    random.nextInt(-5, 6),
                    lobster ? 0 : random.nextInt(-2, 3),
                    random.nextInt(-5, 6));
        if (WaterHabitat.waterPath(here, candidate)) {
          goal = candidate;
          break;
        }
      }
    }
    if (goal == null) {
      brain.mob.setVelocity(new Vector());
      return;
    }
    var direction = goal.toVector().subtract(here.toVector());
    if (direction.lengthSquared() < 1.0E-5) {
      goal = null;
      return;
    }
    // Speed is .058 for lobsters and .098 for others; while panicking a fish moves at .098 × 1.45
    // ≈ .142 per tick.
    var velocity =
        direction.normalize().multiply((lobster ? .058 : .098) * (panic > 0 ? 1.45 : 1));
    // The point 2.3 ticks of travel ahead must still be reachable through water; otherwise the
    // goal is dropped and the mob stops, and a new goal is sought next tick.
    if (WaterHabitat.waterPath(here, here.clone().add(velocity.clone().multiply(2.3)))) {
      brain.mob.setVelocity(velocity);
      float yaw = here.clone().setDirection(velocity).getYaw();
      brain.mob.setRotation(yaw, 0);
      brain.mob.setBodyYaw(yaw);
    } else {
      goal = null;
      brain.mob.setVelocity(new Vector());
    }
  }

  void close() {
    if (ownedGravity && !brain.mob.isDead()) {
      brain.mob.setGravity(true);
    }
    ownedGravity = false;
  }
}
