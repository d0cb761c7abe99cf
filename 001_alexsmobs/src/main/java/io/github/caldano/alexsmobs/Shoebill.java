/*
 * Drives a shoebill mob each tick, in this order of priority: fleeing and flying off while
 * panicking, playing a timed clip ("fish", "attack", "beakshake"), walking to a bank beside water,
 * then every 16 ticks striking a nearby fish entity, eating a dropped fish item, or searching for
 * a bank once the fishing cooldown reaches zero. Feeding one egg item raises luck and another
 * raises lure, each up to 10. Luck and lure are persisted in the mob's data together with the
 * cooldown. Lure shortens the cooldown and luck raises the luck passed to the fishing loot roll.
 * The current clip, phase and wing value are exposed to callers.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Fish;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

final class Shoebill {

  private static final NamespacedKey TIMER = Items.key("shoebill_timer");
  private static final NamespacedKey LUCK = Items.key("shoebill_luck");
  private static final NamespacedKey LURE = Items.key("shoebill_lure");
  private static final Set<Material> FISH =
      Set.of(
          Material.COD,
          Material.SALMON,
          Material.TROPICAL_FISH,
          Material.PUFFERFISH,
          Material.COOKED_COD,
          Material.COOKED_SALMON);
  private static final BlockFace[] SIDES =
      {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

  private final AnimalBrain brain;
  private int cooldown;
  private int luck;
  private int lure;
  private int phase;
  private String clip = "";
  private Location bank;
  private Location water;
  private Fish prey;
  private boolean flying;
  private float wings;

  Shoebill(AnimalBrain brain) {
    this.brain = brain;
    var data = brain.mob.getPersistentDataContainer();
    luck = Math.clamp(data.getOrDefault(LUCK, PersistentDataType.INTEGER, 0), 0, 10);
    lure = Math.clamp(data.getOrDefault(LURE, PersistentDataType.INTEGER, 0), 0, 10);
    // Lure is loaded first because next() uses it to size a fresh cooldown when none is stored.
    cooldown = data.getOrDefault(TIMER, PersistentDataType.INTEGER, next());
  }

  static boolean fish(ItemStack stack) {
    return FISH.contains(stack.getType());
  }

  static boolean lureFood(String item) {
    return "crocodile_egg".equals(item);
  }

  static boolean luckFood(String item) {
    return "terrapin_egg".equals(item);
  }

  /**
   * Random 1200–2399 ticks minus 120 per lure level, floored at 200; at lure 10 the range becomes
   * 0–1199, which the floor lifts to 200–1199.
   */
  private int next() {
    return Math.max(
        200, ThreadLocalRandom.current().nextInt(1200, 2400) - lure * 120);
  }

  String status() {
    return flying
        ? "улетает"
        : !clip.isEmpty()
            ? clip
            : bank != null ? "идёт к воде" : "рыбалка через " + cooldown + " т";
  }

  String clip() {
    return clip;
  }

  int phase() {
    return phase;
  }

  float wings() {
    return wings;
  }

  void store() {
    if (brain.exhibit()) {
      return;
    }
    var data = brain.mob.getPersistentDataContainer();
    data.set(TIMER, PersistentDataType.INTEGER, cooldown);
    data.set(LUCK, PersistentDataType.INTEGER, luck);
    data.set(LURE, PersistentDataType.INTEGER, lure);
  }

  /**
   * A terrapin egg raises luck, and a crocodile egg raises lure and also cuts 120 ticks off the
   * current cooldown. Returns false when the item is neither or the matching stat is already 10;
   * otherwise a beakshake clip starts and the new values are stored.
   */
  boolean feed(ItemStack held) {
    String item = brain.owner.items.id(held);
    if (luckFood(item) && luck < 10) {
      luck++;
    } else if (lureFood(item) && lure < 10) {
      lure++;
      cooldown = Math.max(0, cooldown - 120);
    } else {
      return false;
    }
    clip = "beakshake";
    phase = 0;
    store();
    return true;
  }

  /**
   * True while any behaviour this class runs is active: flight, panic, a bank walk, a prey target
   * or a clip.
   */
  boolean drive() {
    return flying || brain.panicking() || bank != null || prey != null || !clip.isEmpty();
  }

  void tick(Location here) {
    if (brain.exhibit() || !brain.mob.hasAI()) {
      return;
    }
    if (brain.panicking()) {
      bank = null;
      water = null;
      prey = null;
      clip = "";
      phase = 0;
      brain.halt();
      // Flees horizontally away from the panic origin and falls back to the facing direction when
      // there is no origin or the result is nearly zero.
      var escape =
          brain.panicOrigin() == null
              ? here.getDirection()
              : here.toVector().subtract(brain.panicOrigin().toVector());
      escape.setY(0);
      if (escape.lengthSquared() < .01) {
        escape = here.getDirection().setY(0);
      }
      if (escape.lengthSquared() > 1.0E-3) {
        escape.normalize();
      }
      var ahead = here.clone().add(escape.clone().multiply(.65)).add(0, .35, 0);
      // Takes off only below four blocks under the world's height limit, with the spot ahead
      // loaded and passable and clear 1.3 blocks higher; otherwise it just settles downward.
      if (here.getBlockY() < here.getWorld().getMaxHeight() - 4
          && EndFlight.loaded(ahead, .7)
          && ahead.getBlock().isPassable()
          && ahead.clone().add(0, 1.3, 0).getBlock().isPassable()) {
        flying = true;
        brain.mob.setGravity(false);
        brain.mob.setFallDistance(0);
        // For the first 65 panic ticks the bird skims slightly downward, then climbs at .13 per
        // tick while moving forward at .2.
        double lift = brain.panicTicks() > 65 ? .13 : -.085;
        brain.mob.setVelocity(escape.multiply(.2).setY(lift));
        brain.mob.setRotation(
            (float) Math.toDegrees(Math.atan2(-escape.getX(), escape.getZ())), 0);
      } else {
        brain.mob.setVelocity(new Vector(0, -.1, 0));
      }
    } else if (flying || !brain.mob.hasGravity()) {
      flying = false;
      brain.mob.setGravity(true);
      brain.mob.setFallDistance(0);
    }
    // Wings move .2 per tick toward 1 while flying and toward 0 otherwise, so they reach either
    // end in 5 ticks.
    wings = Math.clamp(wings + (flying ? .2f : -.2f), 0, 1);
    if (cooldown > 0) {
      cooldown--;
    }
    if (brain.ticks % 20 == 0) {
      store();
    }
    if (brain.panicking()) {
      return;
    }
    if (!clip.isEmpty()) {
      phase++;
      // A fish clip lasts 40 ticks and drops loot at phase 20 if the water block is still water.
      // Other clips last 20 ticks, and an attack deals 4 damage at phase 9 to a valid prey within
      // about 2.24 blocks that is still in sight.
      if ("fish".equals(clip) && phase == 20 && water != null
          && WaterHabitat.water(water.getBlock())) {
        fishLoot(water);
      }
      if ("attack".equals(clip)
          && phase == 9
          && prey != null
          && prey.isValid()
          && prey.getLocation().distanceSquared(here) < 5
          && brain.mob.hasLineOfSight(prey)) {
        prey.damage(4, brain.mob);
      }
      if (phase >= ("fish".equals(clip) ? 40 : 20)) {
        clip = "";
        phase = 0;
        prey = null;
        water = null;
      }
      return;
    }
    if (bank != null) {
      phase++;
      // A bank walk is abandoned after 280 ticks or when the target water is gone; the move order
      // is reissued every 15 ticks, at phases 1, 16, 31 and so on.
      if (phase > 280 || !WaterHabitat.water(water.getBlock())) {
        bank = null;
        water = null;
        phase = 0;
        return;
      }
      // Arriving within about 1.38 blocks turns the bird toward the water, starts the fish clip
      // and draws a new cooldown.
      if (here.distanceSquared(bank) < 1.9) {
        brain.halt();
        brain.mob.lookAt(water, 80, 40);
        bank = null;
        clip = "fish";
        phase = 0;
        cooldown = next();
        store();
      } else if (phase % 15 == 1) {
        brain.move(bank, 1.15);
      }
      return;
    }
    if (brain.ticks % 16 != 0 || brain.mob.isLeashed()) {
      return;
    }
    // Picks the nearest visible fish entity within 7 blocks horizontally and 2 vertically.
    prey =
        here.getWorld().getNearbyEntitiesByType(
                Fish.class, here, 7, 2, 7, f -> brain.mob.hasLineOfSight(f)).stream()
            .min(Comparator.comparingDouble(f -> here.distanceSquared(f.getLocation())))
            .orElse(null);
    if (prey != null) {
      brain.mob.lookAt(prey, 55, 35);
      // Within about 1.95 blocks it attacks. Otherwise it walks toward the fish and clears prey,
      // so drive() is not held true and the target is looked up again on the next 16-tick check.
      if (here.distanceSquared(prey.getLocation()) < 3.8) {
        brain.halt();
        clip = "attack";
        phase = 0;
      } else {
        brain.move(prey.getLocation(), 1.15);
        prey = null;
      }
      return;
    }
    for (var item : here.getWorld().getNearbyEntitiesByType(Item.class, here, 2, 1.4, 2)) {
      // Items tagged as the bird's own catch are skipped, so it does not eat the loot it just
      // fished.
      if (item.getScoreboardTags().contains("alexsmobs.shoebill_catch")
          || !fish(item.getItemStack())
          || !brain.mob.hasLineOfSight(item)) {
        continue;
      }
      var stack = item.getItemStack();
      stack.subtract(1);
      if (stack.isEmpty()) {
        item.remove();
      } else {
        item.setItemStack(stack);
      }
      clip = "beakshake";
      phase = 0;
      return;
    }
    if (cooldown == 0) {
      findBank(here);
    }
  }

  // picks the closest dry, standable block beside open water surface
  private void findBank(Location here) {
    var from = here.getBlock();
    double best = Double.POSITIVE_INFINITY;
    for (int x = -9; x <= 9; x++) {
      for (int z = -9; z <= 9; z++) {
        // Addition binds tighter than the shift, so this is the chunk of the block coordinate
        // from.getX() + x; unloaded chunks are skipped without being loaded.
        var chunkX = from.getX() + x >> 4;
        var chunkZ = from.getZ() + z >> 4;
        if (!here.getWorld().isChunkLoaded(chunkX, chunkZ)) {
          continue;
        }
        for (int y = -2; y <= 1; y++) {
          var pool = from.getRelative(x, y, z);
          // Only surface water counts: the block must be water with no water directly above it.
          if (!WaterHabitat.water(pool) || WaterHabitat.water(pool.getRelative(BlockFace.UP))) {
            continue;
          }
          for (var side : SIDES) {
            var support = pool.getRelative(side);
            var spot = support.getRelative(BlockFace.UP);
            var center = spot.getLocation().add(.5, 0, .5);
            double score = center.distanceSquared(here);
            // Checking the score first skips any spot no closer than the best so far. A spot must
            // stand on a solid side block, be loaded, passable, not liquid, and have passable
            // headroom.
            if (score >= best
                || !support.getType().isSolid()
                || !EndFlight.loaded(center, .75)
                || !spot.isPassable()
                || spot.isLiquid()
                || !spot.getRelative(BlockFace.UP).isPassable()) {
              continue;
            }
            best = score;
            bank = center;
            // The fishing target sits at the pool block's center, .6 above its base.
            water = pool.getLocation().add(.5, .6, .5);
          }
        }
      }
    }
    // Resets the walk timer. If no spot was found, bank stays null and, since the cooldown stays
    // at 0, the search repeats on the next 16-tick check.
    phase = 0;
  }

  private void fishLoot(Location at) {
    at.getWorld().playSound(at, Sound.ENTITY_GENERIC_SPLASH, .7f, 1.15f);
    // Half of luck is passed to the roll, so maximum luck gives 5. Drops appear at the bird's
    // position and are tagged so they are not eaten by the bird.
    FishingLoot.roll(
        at,
        luck * .5f,
        stack ->
            at
                .getWorld()
                .dropItemNaturally(
                    brain.mob.getLocation(),
                    stack,
                    item -> item.addScoreboardTag("alexsmobs.shoebill_catch")));
  }
}
