/*
 * Runs one mob's Bunfungus behaviour: a timed transformation from small to full size, daytime
 * naps, begging for and eating carrots, and hunting hostile mobs with lunges and two melee clips.
 * State lives in fields. store() mirrors the transform countdown, sleep flag, carroted flag and
 * eating frame into the entity's persistent data container, and the constructor reads them back,
 * so they survive reloads. tick(), given the mob's location, runs the transformation and returns
 * early while it lasts. Otherwise it heals, eases poses, resolves an enemy, handles begging and
 * sleep, then calls fight() or hops, and finally eat() unless an attack clip is running. The pose
 * getters, clip(), frame() and status() read that state for display.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * The Bunfungus animal personality: transformation growth, sleep, mycelium particles, belly bumps,
 * slam attacks, defence of protected Mungus, and carrot eating.
 */
final class Bunfungus {
    /**
     * Persistent keys: transform and eat hold integers, sleep and carroted hold a 0/1 byte.
     */
    private static final NamespacedKey TRANSFORM = Items.key("bunfungus_transform");
    private static final NamespacedKey SLEEP = Items.key("bunfungus_sleep");
    private static final NamespacedKey CARROTED = Items.key("bunfungus_carroted");
    private static final NamespacedKey EAT = Items.key("bunfungus_eat");
    /**
     * Length of the transformation countdown; transform runs from this value down to 0, which
     * modelScale maps to 0.3 and 1.0 respectively.
     */
    private static final int TRANSFORM_TICKS = 50;
    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * Kept as a UUID and resolved through Bukkit.getEntity on each tick, so a despawned enemy
     * simply resolves to null.
     */
    private UUID enemy;
    private boolean asleep;
    private boolean carroted;
    private boolean begging;
    private boolean lunging;
    private int transform;
    /**
     * nextTarget, enemyUntil, nextJump and nextPath are absolute values of brain.ticks, compared
     * with >=, not countdowns.
     */
    private int nextTarget;
    private int enemyUntil;
    private int nextJump;
    private int attackTick;
    /**
     * 0 when idle, otherwise the current eating frame 1 to 19.
     */
    private int eating;
    private int nextPath;
    /**
     * Pose weights kept in 0..1 and eased by 0.1 or 0.2 per tick in updatePoses.
     */
    private float sleepPose;
    private float begPose;
    private float jumpPose;
    private float reboundPose;
    /**
     * Current attack clip: "belly", "slam", or empty when not attacking.
     */
    private String attack = "";

    Bunfungus(AnimalBrain brain) {
        this.brain = brain;
        var data = brain.mob.getPersistentDataContainer();
        // Stored values are clamped so bad data cannot give a negative or oversized scale or an
        // eating frame past the clip.
        transform = Math.clamp(data.getOrDefault(TRANSFORM, PersistentDataType.INTEGER, 0), 0, TRANSFORM_TICKS);
        asleep = data.getOrDefault(SLEEP, PersistentDataType.BYTE, (byte) 0) != 0;
        carroted = data.getOrDefault(CARROTED, PersistentDataType.BYTE, (byte) 0) != 0;
        eating = Math.clamp(data.getOrDefault(EAT, PersistentDataType.INTEGER, 0), 0, 20);
        // The carrot placed in the hand is never dropped on death.
        brain.mob.getEquipment().setItemInMainHandDropChance(0);
        resize();
        store();
    }

    /**
     * Marks an animal as freshly transformed and shrinks it to the starting scale.
     */
    static void startTransform(Animals animal) {
        // Writes the full countdown directly so the constructor, reading it later, starts at scale
        // 0.3, the same size set on the next line.
        animal.getPersistentDataContainer().set(TRANSFORM, PersistentDataType.INTEGER, TRANSFORM_TICKS);
        animal.getAttribute(Attribute.SCALE).setBaseValue(Species.BUNFUNGUS.hitboxScale * .3);
    }

    /**
     * Model scale, reduced while the transformation is still running.
     */
    float modelScale() {
        // Float arithmetic avoids integer division; for transform 25 this gives 1 - 0.7 * 25 / 50
        // = 0.65.
        return 1F - .7F * transform / TRANSFORM_TICKS;
    }

    /**
     * Applies the current model scale to the hitbox.
     */
    private void resize() {
        brain.mob.getAttribute(Attribute.SCALE).setBaseValue(brain.species.hitboxScale * modelScale());
    }

    /**
     * Model variant for the current state.
     */
    String variant() {
        return asleep ? "bunfungus_sleeping" : "bunfungus";
    }

    /**
     * Sleep pose.
     */
    float sleeping() {
        return sleepPose;
    }

    /**
     * Carrot-begging pose.
     */
    float interested() {
        return begPose;
    }

    /**
     * Jump pose, less the landing rebound.
     */
    float jumping() {
        // For jumpPose 1 and reboundPose 0.3 this gives 0.7; the max keeps it from going negative.
        return Math.max(0F, jumpPose - reboundPose);
    }

    /**
     * Landing rebound pose.
     */
    float falling() {
        return reboundPose;
    }

    /**
     * Animation clip; eating takes precedence over attacks.
     */
    String clip() {
        return eating > 0 ? "eat" : attack;
    }

    /**
     * Frame within the current clip.
     */
    int frame() {
        // While eating, the frame is the eating counter, so the eat clip plays frames 1 to 19.
        return eating > 0 ? eating : attackTick;
    }

    ItemStack held() {
        return brain.mob.getEquipment().getItemInMainHand();
    }

    /**
     * Persists the state in the entity's data container.
     */
    void store() {
        // Exhibits and dead mobs keep whatever was already stored.
        if (brain.exhibit() || brain.mob.isDead()) return;
        var data = brain.mob.getPersistentDataContainer();
        data.set(TRANSFORM, PersistentDataType.INTEGER, transform);
        data.set(SLEEP, PersistentDataType.BYTE, (byte)(asleep ? 1 : 0));
        data.set(CARROTED, PersistentDataType.BYTE, (byte)(carroted ? 1 : 0));
        data.set(EAT, PersistentDataType.INTEGER, eating);
    }

    /**
     * Status line for display.
     */
    String status() {
        // The checks run in priority order, so a transforming mob always reports transformation
        // even if it is also asleep.
        if (transform > 0) return "превращается · " + transform + " тиков";
        if (eating > 0) return "ест морковь";
        if (!attack.isEmpty()) return attack.equals("slam") ? "удар" : "толкает животом";
        if (enemy != null) return "защищается";
        if (asleep) return "спит";
        return begging ? "просит морковь" : carroted ? "съел морковь" : "бодрствует";
    }

    /**
     * A plain (non-custom) carrot or golden carrot.
     */
    private static boolean carrot(Items items, ItemStack item) {
        // Items for which items.id returns a non-null id are rejected even when their material is
        // a carrot.
        return items.id(item) == null &&
                (item.getType() == Material.CARROT || item.getType() == Material.GOLDEN_CARROT);
    }

    /**
     * Carrot feeding: the Bunfungus takes the carrot into its hand if it holds nothing yet.
     */
    boolean interact(Player player, EquipmentSlot hand, ItemStack item) {
        // Refuses while transforming or when the hand already holds something, so the mob holds at
        // most one carrot at a time.
        if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR || transform > 0 || !carrot(brain.owner.items, item) || !held().isEmpty()) {
            return false;
        }
        // Only one carrot is moved into the hand; eat() notices it on a later tick and starts the
        // eating clip.
        brain.mob.getEquipment().setItemInMainHand(item.asOne(), true);
        // item.subtract() lowers the player's stack by one; creative players keep the carrot.
        if (player.getGameMode() != GameMode.CREATIVE) player.getInventory().setItem(hand, item.subtract());
        player.swingHand(hand);
        asleep = false;
        store();
        return true;
    }

    /**
     * Wakes up and targets the attacker if it may be attacked.
     */
    void hurt(LivingEntity attacker) {
        // Any hit wakes the mob, but only an attackable attacker becomes the enemy, for 300 ticks.
        asleep = false;
        if (Targeting.attackable(brain, attacker)) {
            enemy = attacker.getUniqueId();
            enemyUntil = brain.ticks + 300;
            begging = false;
        }
        store();
    }

    void protectMungus(LivingEntity attacker) {
        // An existing enemy is never replaced here, and players only provoke a defence once this
        // Bunfungus has eaten a carrot.
        if (enemy == null && (carroted || !(attacker instanceof Player))) hurt(attacker);
    }

    /**
     * Hostile targets to hunt, ignoring creepers and water mobs that are in water.
     */
    private boolean hunts(LivingEntity candidate) {
        // A water mob that is out of water can still be hunted.
        return Targeting.attackable(brain, candidate) &&
                Targeting.hostile(brain, candidate) &&
                !(candidate instanceof Creeper) &&
                (!(candidate instanceof WaterMob) || !candidate.isInWater());
    }

    /**
     * States that take priority over ordinary drives.
     */
    boolean overridesDrive() {
        // True while any special state is active.
        return asleep || begging || transform > 0 || enemy != null || !attack.isEmpty() || eating > 0;
    }

    void tick(Location here) {
        if (brain.exhibit()) return;
        if (transform > 0) {
            brain.halt();
            // s is the scale after the next decrement; at transform 50 it is 1 - 0.7 * 49 / 50 =
            // 0.314.
            double s = 1 - .7 * (transform - 1) / TRANSFORM_TICKS;
            // Dividing by modelScale recovers the full-size dimensions, which s then scales to the
            // size the next step would reach.
            double width = brain.mob.getWidth() / modelScale() * s;
            double height = brain.mob.getHeight() / modelScale() * s;
            // The countdown only advances when the larger box fits, so growth pauses in cramped
            // spaces instead of pushing the mob into blocks.
            if (!brain.mob.wouldCollideUsing(new BoundingBox(
                    here.getX() - width / 2, here.getY(), here.getZ() - width / 2,
                    here.getX() + width / 2, here.getY() + height, here.getZ() + width / 2))) {
                transform--;
                resize();
            }
            if (brain.ticks % 3 == 0) here.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR,
                    here.clone().add(0, .35, 0), 8, .46, .4, .46, 0);
            // Stored on every transformation tick, and the return skips all other behaviour,
            // eating included.
            store();
            return;
        }
        var world = here.getWorld();
        // Passive regeneration of 1 health every 40 ticks, with the full state saved every 20.
        if (brain.ticks % 40 == 0) brain.mob.heal(1, EntityRegainHealthEvent.RegainReason.REGEN);
        if (brain.ticks % 20 == 0) store();
        updatePoses();
        if (brain.mob.hasAI()) {
            // A missing or non-living entity for the stored UUID becomes null.
            var enemyEntity = enemy == null ? null : Bukkit.getEntity(enemy) instanceof LivingEntity valid ? valid : null;
            // The enemy is dropped when it no longer passes attackable, its 300-tick window has
            // run out, or it is beyond 32 blocks, checked as squared distance 1024.
            if (!Targeting.attackable(brain, enemyEntity) || brain.ticks >= enemyUntil ||
                    enemyEntity.getLocation().distanceSquared(here) > 32 * 32) {
                enemy = null;
                enemyEntity = null;
                attack = "";
                attackTick = 0;
            }
            // Without an enemy, every 10 ticks the nearest huntable mob within 32 blocks
            // horizontally and 10 vertically becomes the new enemy.
            if (enemyEntity == null && brain.ticks >= nextTarget) {
                nextTarget = brain.ticks + 10;
                enemyEntity = world.getNearbyLivingEntities(here, 32, 10, 32, this::hunts).stream()
                        .min(Comparator.comparingDouble(entity -> here.distanceSquared(entity.getLocation()))).orElse(null);
                if (enemyEntity != null) {
                    enemy = enemyEntity.getUniqueId();
                    enemyUntil = brain.ticks + 300;
                }
            }
            if (enemyEntity != null) {
                asleep = false;
                begging = false;
            } else if (brain.ticks % 5 == 0) {
                var feeder = world.getNearbyPlayers(here, 10, player -> player.getGameMode() != GameMode.SPECTATOR &&
                        brain.mob.hasLineOfSight(player) &&
                        (carrot(brain.owner.items, player.getInventory().getItemInMainHand()) ||
                                carrot(brain.owner.items, player.getInventory().getItemInOffHand()))).stream()
                        .min(Comparator.comparingDouble(player -> here.distanceSquared(player.getLocation()))).orElse(null);
                begging = feeder != null;
                if (begging) {
                    asleep = false;
                    brain.mob.lookAt(feeder, 30, 30);
                    // Walks toward the nearest player holding a plain carrot in either hand and
                    // stops once within 2.5 blocks.
                    if (here.distanceSquared(feeder.getLocation()) > 2.5 * 2.5) {
                        brain.move(feeder.getLocation(), 1);
                    } else {
                        brain.halt();
                    }
                }
            }
            // Sleep only lasts in daytime out of water.
            if (!world.isDayTime() || brain.mob.isInWater()) asleep = false;
            // The chance is checked every 10 ticks at 1 in 300, so an idle mob falls asleep after
            // about 3000 ticks on average.
            if (!begging && enemyEntity == null && !brain.mob.isInWater() && world.isDayTime() &&
                    brain.ticks % 10 == 0 && random.nextInt(300) == 0) {
                asleep = true;
                brain.halt();
            }
            if (asleep && brain.ticks % 6 == 0) world.spawnParticle(Particle.MYCELIUM,
                    here.clone().add(0, .44, 0), 4, .75, .17, .65, 0);
            // Idle sound has a 50% chance every 100 ticks while awake.
            if (!asleep && brain.ticks % 100 == 0 && random.nextBoolean()) {
                AnimalBrain.play(here, "alexsmobs:bunfungus_idle", .8F);
            }

            // A running eating clip pauses fighting; the enemy is kept.
            if (enemyEntity != null && eating == 0) {
                fight(here, enemyEntity);
            } else if (enemyEntity == null && !begging && !asleep && brain.mob.isOnGround() &&
                    !brain.mob.isLeashed() && !brain.mob.isInWater() && brain.ticks >= nextJump &&
                    brain.mob.getPathfinder().hasPath()) {
                // Random hop while following a path: checked every 60 ticks with a 1 in 3 chance,
                // pushing 0.32 along the facing direction and 0.45 upward.
                nextJump = brain.ticks + 60;
                if (random.nextInt(3) == 0) {
                    brain.mob.setVelocity(here.getDirection().setY(0).multiply(.32).setY(.45));
                }
            }
        }
        // Runs even without AI, so a held carrot is still eaten.
        if (attack.isEmpty()) eat(here);
    }

    /**
     * Eases the jump, rebound, sleep and begging poses toward the current state.
     */
    private void updatePoses() {
        // Airborne, jumpPose climbs 0.1 per tick and reaches 1 after ten ticks; only then does
        // reboundPose rise. Landing or water decays both.
        if (brain.mob.isOnGround() || brain.mob.isInWater()) {
            jumpPose = Math.max(0, jumpPose - .2F);
            reboundPose = Math.max(0, reboundPose - .2F);
        } else if (jumpPose < 1) {
            jumpPose = Math.min(1, jumpPose + .1F);
            reboundPose = Math.max(0, reboundPose - .2F);
        } else {
            reboundPose = Math.min(1, reboundPose + .1F);
        }
        // The sleep pose also rises during the first 10 ticks of a slam, so that clip borrows it.
        sleepPose = Math.clamp(sleepPose + (!asleep && (!attack.equals("slam") || attackTick >= 10) ? -.2F : .2F), 0, 1);
        begPose = Math.clamp(begPose + (begging && eating == 0 ? .2F : -.2F), 0, 1);
    }

    private void fight(Location here, LivingEntity enemyEntity) {
        brain.mob.lookAt(enemyEntity, 45, 30);
        double distance = here.distance(enemyEntity.getLocation());
        // While a clip runs, the hit lands on frame 5 if within 3.5 blocks for belly or 2.5 for
        // slam; belly ends after 10 frames, slam after 20.
        if (!attack.isEmpty()) {
            attackTick++;
            if (attackTick == 5 && distance < (attack.equals("belly") ? 3.5 : 2.5) &&
                    brain.mob.hasLineOfSight(enemyEntity)) strike(here, enemyEntity);
            if (attackTick >= (attack.equals("belly") ? 10 : 20)) {
                attack = "";
                attackTick = 0;
            }
            return;
        }
        // A leashed mob finishes a running clip but starts no new attack, lunge or chase.
        if (brain.mob.isLeashed()) return;
        // Account for the target's width when judging melee range.
        if (distance - enemyEntity.getWidth() < 2 && brain.mob.hasLineOfSight(enemyEntity)) {
            // Landing a lunge while still airborne deals a flat 10 damage before a random clip is
            // picked.
            if (lunging && !brain.mob.isOnGround()) enemyEntity.damage(10, brain.mob);
            lunging = false;
            brain.halt();
            attack = random.nextBoolean() ? "belly" : "slam";
            return;
        }
        // Beyond 5 blocks, not counting the target's width, the mob lunges instead of walking, if
        // the spot 2.2 blocks ahead passes Herd.standPosition.
        if (brain.mob.isOnGround() && distance - enemyEntity.getWidth() >= 5 && brain.ticks >= nextJump &&
                !brain.mob.isInWater() && brain.mob.hasLineOfSight(enemyEntity)) {
            Vector forward = enemyEntity.getLocation().toVector().subtract(here.toVector()).setY(0);
            // Skips a zero horizontal offset, which could not be normalized.
            if (forward.lengthSquared() > .001) {
                Location landing = here.clone().add(forward.clone().normalize().multiply(2.2));
                if (Herd.standPosition(landing, 2) != null) {
                    brain.halt();
                    brain.mob.setVelocity(forward.normalize().multiply(.9).setY(.6));
                    lunging = true;
                    // The 16-tick cooldown stops a new lunge from starting right after landing.
                    nextJump = brain.ticks + 16;
                    return;
                }
            }
        }
        if (brain.mob.isOnGround()) lunging = false;
        // Path requests are limited to one every 5 ticks.
        if (brain.ticks >= nextPath) {
            brain.move(enemyEntity.getLocation(), 1);
            nextPath = brain.ticks + 5;
        }
    }

    private void strike(Location here, LivingEntity primary) {
        boolean struck = false;
        // Hits every qualifying mob within 2 blocks of its hitbox; the primary target is hit even
        // when not hostile, others only if hostile.
        for (var nearby : here.getWorld().getNearbyEntities(brain.mob.getBoundingBox().expand(2))) {
            if (!(nearby instanceof LivingEntity victim) || victim instanceof Creeper ||
                    !Targeting.attackable(brain, victim) ||
                    (victim != primary && !Targeting.hostile(brain, victim)) ||
                    !brain.mob.hasLineOfSight(victim)) {
                continue;
            }
            var forward = victim.getLocation().toVector().subtract(here.toVector()).setY(0);
            victim.damage(brain.mob.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), brain.mob);
            // Belly launch: horizontal push scales by 6 to 8 over the squared distance, at least
            // 1. At 2 blocks with factor 7 that is 7 / 4 * 2 = 3.5, with a fresh upward speed of
            // 0.6 to 1.3.
            if (attack.equals("belly") && victim.isOnGround() && forward.lengthSquared() > .01) {
                victim.setVelocity(victim.getVelocity().add(forward
                        .multiply((6 + random.nextDouble(2)) / Math.max(1, forward.lengthSquared()))
                        .setY(.6 + random.nextDouble(.7))));
            } else if (forward.lengthSquared() > .001) {
                // The direction is negated because knockback pushes opposite to the direction it
                // is given, so the victim moves away from the Bunfungus.
                victim.knockback(.2, -forward.getX(), -forward.getZ());
            }
            struck = true;
        }
        // One attack sound per strike, however many mobs were hit.
        if (struck) AnimalBrain.play(here, "alexsmobs:bunfungus_attack", 1f);
    }

    /**
     * Eats a held carrot over 20 ticks; the effects apply at tick 18.
     */
    private void eat(Location here) {
        var carrot = held();
        // Once started, the clip runs to frame 20 even if the carrot is gone.
        if (eating == 0 && !carrot(brain.owner.items, carrot)) return;
        brain.halt();
        // Sound and crumbs play on frames 0, 4, 8, 12 and 16 while the carrot is still held.
        if (carrot(brain.owner.items, carrot) && eating % 4 == 0) {
            here.getWorld().playSound(here, Sound.ENTITY_GENERIC_EAT, SoundCategory.NEUTRAL, .8f, 1);
            here.getWorld().spawnParticle(Particle.ITEM, here.clone().add(0, 1.35, 0), 3,
                    .26, .18, .28, .03, carrot);
        }
        if (++eating == 18 && carrot(brain.owner.items, carrot)) {
            brain.mob.getEquipment().setItemInMainHand(carrot.subtract(), true);
            brain.mob.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 1000, 0));
            brain.mob.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 1000, 1));
            brain.mob.heal(8, EntityRegainHealthEvent.RegainReason.EATING);
            carroted = true;
            store();
        }
        // Frames 19 and 20 finish the clip, then the counter resets and is saved.
        if (eating >= 20) {
            eating = 0;
            store();
        }
    }
}
