/*
 * Drives a flying worm mob made of a head entity and a persisted chain of four to eight trailing
 * segments. tick steers the head toward the nearest eligible living target within 32 blocks and
 * bites when close, or drifts on a slowly wandering yaw when none is found. follow then lays the
 * segments out behind the head, keeps a Cat part per segment in place with health matched to the
 * head, and draws or hides each segment's rig view. close removes every segment's view and part.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Cat;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

final class VoidWorm {
  private static final NamespacedKey LENGTH = Items.key("void_worm_segments");
  private static final int MIN = 4;
  private static final int MAX = 8;

  private final AnimalBrain brain;
  private final Link[] chain;
  private final ThreadLocalRandom random = ThreadLocalRandom.current();
  private Location lastHead;
  private float yaw;
  private float pitch;
  private int nextIdleSound;
  private int nextBite;
  private int jawUntil;
  private boolean hunting;

  VoidWorm(AnimalBrain brain) {
    this.brain = brain;
    // Segment count is persisted so the worm keeps its length across reloads.
    int saved = brain.mob.getPersistentDataContainer().getOrDefault(LENGTH, PersistentDataType.INTEGER, random.nextInt(MIN, MAX + 1));
    // Clamping guards against an out-of-range saved value, and the write-back stores the random
    // pick on first spawn so later loads reuse it. Link 0 uses the head rig, the last link the
    // tail rig, the rest the body rig.
    int count = Math.clamp(saved, MIN, MAX);
    brain.mob.getPersistentDataContainer().set(LENGTH, PersistentDataType.INTEGER, count);
    chain = new Link[count];
    for (int i = 0; i < count; i++) {
      boolean tail = i == count - 1;
      String part = i == 0 ? "void_worm" : tail ? "void_worm_tail" : "void_worm_body";
      chain[i] = new Link(brain.owner.partRig(part).new Instance(), tail);
    }
  }

  private static final class Link {
    final Rig.Instance view;
    final boolean tail;
    Location at;
    Cat box;
    int retry;

    Link(Rig.Instance view, boolean tail) {
      this.view = view;
      this.tail = tail;
    }
  }

  /**
   * Falls from 1 to 0 over the 8 ticks after a bite: with jawUntil at ticks+8 it reads 1.0 at the
   * bite, 0.5 four ticks later, and 0 after that.
   */
  float jaw() {
    return Math.clamp((jawUntil - brain.ticks) / 8.0F, 0.0F, 1.0F);
  }

  boolean hunting() {
    return hunting;
  }

  /**
   * The bite label wins while the jaw window is open; otherwise hunting, then water, then the
   * default.
   */
  String status() {
    if (brain.ticks < jawUntil) {
      return "кусает";
    }
    return hunting ? "кружит вокруг цели" : brain.mob.isInWater() ? "плывёт" : "парит";
  }

  void tick(Location root) {
    if (brain.exhibit() || !brain.mob.hasAI()) {
      return;
    }
    brain.mob.getPathfinder();
    // hunting is recomputed on every call, so it reflects only the latest search.
    LivingEntity target = nearest(root, 32);
    hunting = target != null;
    if (target != null) {
      brain.mob.lookAt(target, 90.0F, 60.0F);
      // Beyond 3 blocks the head flies at 0.28 per tick toward a point 60% up the target's height;
      // the length check avoids normalizing a near-zero vector.
      if (root.distance(target.getLocation()) > 3.0) {
        var delta = target.getLocation().add(0.0, target.getHeight() * 0.6, 0.0).toVector().subtract(root.toVector());
        if (delta.lengthSquared() > 0.0001) {
          brain.mob.setVelocity(delta.normalize().multiply(0.28));
        }
      } else {
        // In range it slows by 30% per tick and bites for 5 damage, then waits a random 30 to 49
        // ticks before the next bite.
        brain.mob.setVelocity(brain.mob.getVelocity().multiply(0.7));
        if (brain.ticks >= nextBite) {
          target.damage(5.0D, brain.mob);
          nextBite = brain.ticks + random.nextInt(30, 50);
          jawUntil = brain.ticks + 8;
          AnimalBrain.play(root, "alexsmobs:void_worm_hurt", 0.7F);
        }
      }
    } else {
      // The heading is re-rolled every 80 ticks within 40 degrees of the current yaw; the small
      // negative y makes the worm sink slowly, which the floor check below counters.
      if (brain.ticks % 80 == 0) {
        yaw = brain.mob.getYaw() + random.nextFloat(-40.0F, 40.0F);
      }
      var drift = new Vector(Math.sin(Math.toRadians(yaw)) * 0.14, -0.02, Math.cos(Math.toRadians(yaw)) * 0.14);
      brain.mob.setVelocity(drift);
    }
    brain.mob.setGravity(false);
    brain.mob.setFallDistance(0.0F);
    // Push back up when sinking close to the bottom of the world.
    if (brain.mob.getLocation().getY() < brain.mob.getWorld().getMinHeight() + 6) {
      brain.mob.setVelocity(brain.mob.getVelocity().setY(0.12));
    }
    // After a sound at least 400 ticks pass, and from then on each tick has a 1 in 400 chance.
    if (!brain.exhibit() && brain.ticks >= nextIdleSound && random.nextInt(400) == 0) {
      AnimalBrain.play(root, "alexsmobs:void_worm_idle", 0.9F);
      nextIdleSound = brain.ticks + 400;
    }
  }

  /**
   * Excludes the worm itself, segment parts, entities with their own brain, and players in
   * creative or spectator; returns the closest by squared distance, or null.
   */
  private LivingEntity nearest(Location center, int radius) {
    return center.getWorld().getNearbyEntitiesByType(LivingEntity.class, center, radius, radius, radius, entity ->
      entity != brain.mob && entity.isValid() && !entity.isDead() && !brain.owner.part(entity)
        && brain.owner.brain(entity) == null
        && (!(entity instanceof Player hostile) || (hostile.getGameMode() != GameMode.CREATIVE && hostile.getGameMode() != GameMode.SPECTATOR))).stream()
      .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(center))).orElse(null);
  }

  void follow(Location root, boolean visible) {
    // Segments are updated every other tick.
    if ((brain.ticks & 1) != 0) return;
    // Reset the chain after a teleport or a jump too large to trail smoothly.
    if (lastHead == null || lastHead.getWorld() != root.getWorld() || lastHead.distanceSquared(root) > 25.0) {
      for (Link link : chain) link.at = null;
    }
    lastHead = root.clone();
    var leader = root;
    var heading = root.getDirection();
    for (int i = 0; i < chain.length; i++) {
      Link link = chain[i];
      var back = heading.clone().multiply(-1);
      if (link.at != null) {
        var seg = link.at.toVector().subtract(leader.toVector());
        // A segment blends 80% toward its previous spot and 20% straight back, so the body bends
        // smoothly; the blend is skipped when the old spot sits on the leader or lies more than
        // about 107 degrees off straight back.
        if (seg.lengthSquared() > 0.005 && seg.normalize().dot(back) > -0.3) {
          back.multiply(0.2).add(seg.multiply(0.8)).normalize();
        }
      }
      double gap = link.tail ? 1.15 : 1.22;
      double size = link.tail ? 1.35 : 1.5;
      var at = leader.clone().add(back.clone().multiply(gap));
      at.setDirection(back);
      // The next link trails along the line from this link to its leader, so each follows the link
      // before it rather than the head.
      heading = leader.toVector().subtract(at.toVector()).normalize();
      link.at = at;
      syncBox(link, at, size, i);
      if (visible) {
        link.view.drawVoidWormPart(brain, at.clone(), root.getYaw(), root.getPitch(), i, link.tail);
      } else if (link.view.drawn()) {
        link.view.close();
      }
      leader = at;
    }
  }

  private void syncBox(Link link, Location at, double size, int index) {
    // A dead part, or one left in another world, is dropped so a fresh one is spawned.
    if (link.box != null && (!link.box.isValid() || link.box.getWorld() != at.getWorld())) {
      brain.owner.removePart(link.box);
      link.box = null;
    }
    if (link.box == null) {
      // If partAt yields null, another spawn is tried no sooner than 10 ticks later.
      if (brain.ticks >= link.retry) {
        link.retry = brain.ticks + 10;
        link.box = brain.owner.partAt(brain, at, size, index);
      }
      return;
    }
    if (link.box.getLocation().distanceSquared(at) > 0.0001) {
      link.box.teleport(at);
    }
    // Health is mirrored from the head, but not once the head's health reaches zero.
    if (link.box.getHealth() != brain.mob.getHealth() && brain.mob.getHealth() > 0.0) {
      link.box.setHealth(brain.mob.getHealth());
    }
  }

  /**
   * Clears position, view and part from index onward, so the next follow rebuilds those links from
   * scratch.
   */
  private void discardFrom(int index) {
    for (int i = index; i < chain.length; i++) {
      Link link = chain[i];
      link.at = null;
      link.view.close();
      if (link.box != null) {
        brain.owner.removePart(link.box);
        link.box = null;
      }
    }
  }

  void close() {
    discardFrom(0);
  }
}
