/*
 * Runs one mob's per-tick behaviour through its AnimalBrain. The mob stays invisible until a
 * non-spectator player has been within 9 blocks for 50 ticks, and then it targets the nearest
 * valid living entity. It charges a beam at a target more than 4 and less than 17 blocks away with
 * a clear line, or swings claws at targets within 4.2 blocks, and otherwise paths toward the
 * target. The emerged and angry flags are written to the mob's persistent data by store. emerge
 * and laser expose progress as fractions from 0 to 1.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/** Невидим, пока рядом не появится игрок; затем бьёт лучом издали и клешнями вблизи. */
final class Farseer {
  private static final NamespacedKey EMERGED = Items.key("farseer_emerged");
  private static final NamespacedKey ANGRY = Items.key("farseer_angry");
  private final AnimalBrain brain;
  private final ThreadLocalRandom random = ThreadLocalRandom.current();
  private boolean emerged;
  private boolean angry;
  /**
   * Countdown from 50 that only decreases while a player is near; if the player leaves, the
   * progress so far is kept.
   */
  private int emergeFor;
  /**
   * Beam charge in ticks; damage fires once it exceeds 10.
   */
  private int laserFor;
  private int laserCooldown;
  /**
   * Brain tick at or after which a new claw swing may start.
   */
  private int nextStrike;
  private int strikeHand;
  private int strikeFor;
  private LivingEntity laserTarget;

  Farseer(AnimalBrain brain) {
    this.brain = brain;
    // Emergence is restored from persistent data, so a mob that has already emerged stays visible
    // after reload.
    emerged = brain.mob.getPersistentDataContainer().has(EMERGED, PersistentDataType.BYTE);
    brain.mob.setInvisible(!emerged);
    if (!brain.exhibit() && brain.mob.hasAI() && !brain.mob.hasGravity())
      brain.mob.setGravity(true);
    if (!emerged) emergeFor = 50;
  }

  float emerge() {
    // Example: emergeFor 25 gives 1 − 25/50 = 0.5.
    return emerged ? 1 : 1 - Math.max(0, emergeFor) / 50F;
  }

  float laser() {
    // Example: a charge of 5 gives 0.5, and values above 10 are clamped to 1.
    return Math.clamp(laserFor / 10F, 0, 1);
  }

  String status() {
    if (!emerged) return "воплощается из тьмы";
    if (laserFor > 0) return "бьёт лучом";
    if (strikeFor > 0) return "замахивается клешнёй";
    return angry ? "разъярён" : "ждёт";
  }

  void store() {
    // Exhibit mobs never write their state.
    if (brain.exhibit()) return;
    var pdc = brain.mob.getPersistentDataContainer();
    if (emerged) pdc.set(EMERGED, PersistentDataType.BYTE, (byte) 1);
    else pdc.remove(EMERGED);
    if (angry) pdc.set(ANGRY, PersistentDataType.BYTE, (byte) 1);
    else pdc.remove(ANGRY);
  }

  void tick(Location origin) {
    if (brain.exhibit() || !brain.mob.hasAI()) return;
    /* Пока не воплотился, ждёт любого игрока рядом, кроме наблюдателей. */
    if (!emerged) {
      var near =
          brain.mob.getWorld().getNearbyPlayers(origin, 9).stream()
              .anyMatch(player -> player.getGameMode() != GameMode.SPECTATOR);
      if (near) {
        // The emerge sound plays only on the first tick of the countdown.
        if (emergeFor == 50) AnimalBrain.play(origin, "alexsmobs:farseer_emerge", 1);
        if (--emergeFor <= 0) {
          emerged = true;
          brain.mob.setInvisible(false);
          store();
        }
      }
      return;
    }
    if (brain.mob.getHealth() < brain.species.health * 0.5F && !angry) {
      angry = true;
      store();
    }

    var target = target(origin, 16);
    // Without a target the mob calms down and loses its beam charge, but the cooldown still runs
    // down.
    if (target == null) {
      angry = false;
      laserFor = 0;
      laserCooldown = Math.max(0, laserCooldown - 1);
      return;
    }
    angry = true;
    brain.mob.lookAt(target, 90, 60);
    var distance = origin.distance(target.getLocation());
    if (laserCooldown > 0) laserCooldown--;
    // The beam needs an expired cooldown, range strictly between 4 and 17, and an unobstructed
    // line.
    if (laserCooldown == 0 && distance > 4 && distance < 17 && hasLine(origin, target)) {
      if (laserFor == 0)
        AnimalBrain.play(origin, "alexsmobs:farseer_beam", 1);
      laserTarget = target;
      laserFor++;
      if (laserFor > 10) {
        // Damage grows with the target's max health, is at least 6, and adds 0 or 1 at random; the
        // cooldown is then set to 80–119 ticks.
        target.damage(Math.max(6, target.getMaxHealth() * 0.10000000149011612) + random.nextInt(2), brain.mob);
        laserFor = 0;
        laserCooldown = 80 + random.nextInt(40);
        laserTarget = null;
      }
      // The mob stands still while charging.
      brain.halt();
      return;
    }

    // When the beam conditions fail, the charge decays by one per tick instead of resetting.
    laserFor = Math.max(0, laserFor - 1);
    if (distance <= 4.2) {
      // Trace: a swing at tick t sets strikeFor to 5, which is decremented to 4 the same tick and
      // reaches 0 at t+4, dealing 5–9 damage; a new swing starts at t+5.
      if (brain.ticks >= nextStrike) {
        strikeHand = random.nextInt(4);
        strikeFor = 5;
        nextStrike = brain.ticks + 5;
      }
      if (strikeFor > 0 && --strikeFor == 0)
        target.damage(5 + random.nextInt(5), brain.mob);
      brain.halt();
    } else {
      var path = brain.mob.getPathfinder();
      // The path is recomputed when none exists, and every 20 ticks so it follows a moving target.
      if (!path.hasPath() || brain.ticks % 20 == 0) path.moveTo(target.getLocation(), 1);
    }
    if (brain.ticks % 160 == 0) AnimalBrain.play(origin, "alexsmobs:farseer_idle", 0.8F);
  }

  /** Луч возможен, только если между глазами моба и глазами цели нет блоков. */
  private boolean hasLine(Location origin, LivingEntity target) {
    // The eye height is taken at 80% of the mob's height. The ray stops at the target's eyes.
    var eye = origin.clone().add(0, brain.mob.getHeight() * 0.8, 0);
    // The direction runs from the mob's eye point to the target's eyes, and its length caps the
    // trace so blocks behind the target do not count.
    var direction = target.getEyeLocation().toVector().subtract(eye.toVector());
    return origin
            .getWorld()
            .rayTraceBlocks(
                origin.clone().add(0, brain.mob.getHeight() * 0.8, 0), direction, direction.length())
        == null;
  }

  /**
   * Returns the nearest entity by squared distance within range horizontally and 0.7 × range
   * vertically, ignoring the mob itself, its parts, other brain-driven mobs, and creative or
   * spectator players.
   */
  private LivingEntity target(Location origin, int range) {
    return origin.getWorld().getNearbyEntitiesByType(LivingEntity.class, origin, range, range * 0.7, range,
            entity ->
                entity != brain.mob
                    && entity.isValid()
                    && !entity.isDead()
                    && !brain.owner.part(entity)
                    && brain.owner.brain(entity) == null
                    && (!(entity instanceof Player player)
                        || player.getGameMode() != GameMode.CREATIVE
                            && player.getGameMode() != GameMode.SPECTATOR))
        .stream()
        .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(origin)))
        .orElse(null);
  }
}
