/*
 * Behaviour for the enderiophage, driven by AnimalBrain calling tick with the mob's position. Each
 * tick counts down the birth, rest and flee timers, flees from an enderman it has just struck,
 * otherwise chases and clings to a target and strikes after enough attached ticks, and otherwise
 * wanders by walking or flying to random goals through EndFlight. The eye flag picks prey: with an
 * eye it hunts non-endermen that EnderFlu reports infected, without one it hunts endermen. Eye,
 * flee and birth counters live in persistent data so the constructor can restore them.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

final class Enderiophage {
    static final NamespacedKey EYE = Items.key("phage_missing_eye");
    static final NamespacedKey FLEE = Items.key("phage_flee");
    private static final NamespacedKey BIRTH = Items.key("phage_birth");

    private final AnimalBrain brain;
    private LivingEntity target;
    private LivingEntity avoid;
    private Location goal;
    /**
     * Consecutive ticks spent clinging within reach of the target; reset to 0 whenever the target
     * is out of reach.
     */
    private int attached;
    private int delay;
    private int flee;
    /**
     * Brain tick at which the current wander goal is replaced.
     */
    private int decide;
    /**
     * Ticks left of the newborn shrink: modelScale is 1-16/20=0.2 right after hatching and grows
     * to 1 at 0.
     */
    private int born;
    /**
     * Starts far enough in the past that the first takeoff plays its sound.
     */
    private int lastTakeoff = -150;
    private boolean missingEye;
    private boolean airborne;

    Enderiophage(AnimalBrain brain) {
        this.brain = brain;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        missingEye = data.has(EYE, PersistentDataType.BYTE);
        // Stored timers are clamped to the ranges hatch and strike write, 0..400 for fleeing and
        // 0..16 for birth.
        flee = Math.clamp(data.getOrDefault(FLEE, PersistentDataType.INTEGER, 0), 0, 400);
        born = Math.clamp(data.getOrDefault(BIRTH, PersistentDataType.INTEGER, 0), 0, 16);
    }

    /**
     * Newborns get 20 flee ticks, which block targeting with nothing to avoid, and the full
     * 16-tick birth shrink.
     */
    static void hatch(LivingEntity phage) {
        PersistentDataContainer data = phage.getPersistentDataContainer();
        data.set(FLEE, PersistentDataType.INTEGER, 20);
        data.set(BIRTH, PersistentDataType.INTEGER, 16);
        phage.addScoreboardTag("alexsmobs.flu_hatched");
    }

    String variant() {
        return switch (brain.mob.getWorld().getEnvironment()) {
            case THE_END -> "enderiophage";
            case NETHER -> "enderiophage_nether";
            default -> "enderiophage_overworld";
        };
    }

    boolean missingEye() {
        return missingEye;
    }

    boolean attached() {
        return attached > 0;
    }

    boolean flies() {
        return airborne;
    }

    float modelScale() {
        return 1 - born / 20.0F;
    }

    String status() {
        return (missingEye ? "без глаза" : "с глазом") + (attached > 0 ? "; захват=" + attached
                : flee > 0 ? "; бегство=" + flee : airborne ? "; полёт" : "; ходьба");
    }

    private void eye(boolean missing) {
        missingEye = missing;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        if (missing) {
            data.set(EYE, PersistentDataType.BYTE, (byte) 1);
        } else {
            data.remove(EYE);
        }
    }

    /**
     * Retaliation is ignored while fleeing or on exhibit, and only against the kind of mob the eye
     * state hunts; the clinging count restarts.
     */
    void revenge(LivingEntity attacker) {
        if (brain.exhibit() || flee != 0 || !Targeting.attackable(brain, attacker)) return;
        if (missingEye != attacker instanceof Enderman) return;
        target = attacker;
        attached = 0;
    }

    private void reset(int rest) {
        target = null;
        attached = 0;
        delay = rest;
        goal = null;
    }

    private boolean permitted(LivingEntity entity) {
        return Targeting.attackable(brain, entity) && missingEye == entity instanceof Enderman;
    }

    void tick(Location at) {
        if (brain.exhibit() || !brain.mob.hasAI()) return;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        // The stored birth counter is updated every tick so a reload resumes the shrink where it
        // was.
        if (born > 0) {
            born--;
            if (born == 0) {
                data.remove(BIRTH);
            } else {
                data.set(BIRTH, PersistentDataType.INTEGER, born);
            }
        }
        if (delay > 0) delay--;
        if (flee > 0) {
            flee--;
            if (flee == 0) {
                data.remove(FLEE);
                avoid = null;
            } else {
                data.set(FLEE, PersistentDataType.INTEGER, flee);
            }
            // The fled-from entity is dropped once it is invalid or in another world.
            if (avoid != null && (!avoid.isValid() || avoid.getWorld() != at.getWorld())) avoid = null;
            if (avoid != null) {
                Location source = avoid.getLocation();
                Vector away = at.toVector().subtract(source.toVector()).setY(0);
                // Flight only happens within about 13.8 blocks (squared 190) and when the
                // horizontal offset is not almost zero; the goal is 5 blocks straight away and 1.1
                // up.
                if (at.distanceSquared(source) < 190 && away.lengthSquared() > 0.1) {
                    fly(at, at.clone().add(away.normalize().multiply(5)).add(0, 1.1, 0), 0.32, 0.2);
                    return;
                }
            }
        }
        if (flee == 0 && delay == 0) {
            // A target that stops being permitted or moves beyond 32 blocks (squared 1024) is
            // dropped, with 12 ticks of rest.
            if (target != null && (!permitted(target) || target.getLocation().distanceSquared(at) > 1_024)) reset(12);
            // Every 12 ticks the nearest permitted, visible entity in a 15x11x15 box is chosen,
            // infected ones only while the eye is present.
            if (target == null && brain.ticks % 12 == 0) {
                target = at.getWorld().getNearbyLivingEntities(at, 15, 11, 15).stream()
                        .filter(entity -> permitted(entity) && (missingEye || brain.owner.flu.has(entity)) && brain.mob.hasLineOfSight(entity))
                        .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(at)))
                        .orElse(null);
            }
            if (target != null) {
                Location victim = target.getLocation();
                // Within about 2.12 blocks (squared 4.5) the phage holds a spot beside the target
                // along its yaw, half their widths plus 0.12 apart and at most 0.48 up.
                if (victim.distanceSquared(at) < 4.5 && brain.mob.hasLineOfSight(target)) {
                    double angle = Math.toRadians(victim.getYaw());
                    double distance = (target.getWidth() + brain.mob.getWidth()) * 0.5 + 0.12;
                    fly(at, victim.add(Math.cos(angle) * distance, Math.min(0.48, target.getHeight() * 0.25),
                            Math.sin(angle) * distance), 0.4, 0.32);
                    // Strikes on the 16th consecutive attached tick.
                    if (++attached > 15) strike(at);
                    return;
                }
                attached = 0;
                fly(at, victim.add(0, 0.36, 0), 0.31, 0.21);
                return;
            }
        }
        Block stand = at.getBlock();
        // Counts as on the ground only when a solid block is below, it is more than one block
        // above the minimum height and it is not fleeing.
        boolean ground = at.getY() > at.getWorld().getMinHeight() + 1
                && stand.getRelative(0, -1, 0).getType().isSolid() && flee == 0;
        // A new goal is chosen when there is none, the deadline passed or the goal is within about
        // 0.53 blocks.
        if (goal == null || brain.ticks >= decide || goal.distanceSquared(at) < 0.28) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            goal = null;
            // On the ground, four times in five it tries a standable, fitting spot within 4 blocks
            // to walk to.
            if (ground && random.nextInt(5) != 0) {
                Location near = at.clone().add(random.nextDouble(-4, 4), 0, random.nextDouble(-4, 4));
                Location landing = EndFlight.land(near) ? near : null;
                if (landing != null && EndFlight.fit(brain.mob, landing)) goal = landing;
            }
            if (goal == null) {
                // Otherwise it drifts up to 5 blocks sideways and from 1 block down (0.3 up when
                // grounded) to 2.6 up; when airborne and not fleeing, half the time it instead
                // settles on the floor beneath if that is less than 6 blocks below.
                goal = EndFlight.drift(brain, at, 5, ground ? 0.3 : -1, 2.6);
                if (!ground && flee == 0 && random.nextBoolean()) {
                    Location floor = EndFlight.floor(goal.clone().add(0, 0.4, 0));
                    if (floor != null && goal.getY() - floor.getY() < 6 && EndFlight.fit(brain.mob, floor)) goal = floor;
                }
            }
            // Goals last 40 to 94 ticks.
            decide = brain.ticks + random.nextInt(40, 95);
        }
        // It walks only when grounded and the goal is level within 0.06; a failed step clears the
        // goal.
        if (ground && Math.abs(goal.getY() - at.getY()) < 0.06) {
            airborne = false;
            if (brain.ticks % 22 == 0) AnimalBrain.play(at, "alexsmobs:enderiophage_walk", 0.45F);
            if (!EndFlight.move(brain, at, goal, 0.103, 0.09)) goal = null;
        } else if (!fly(at, goal, 0.136, 0.11)) {
            goal = null;
        }
    }

    private boolean fly(Location from, Location to, double horizontal, double vertical) {
        // The takeoff sound plays only when switching into flight and at least 35 ticks after the
        // last one.
        if (!airborne && brain.ticks - lastTakeoff >= 35) {
            lastTakeoff = brain.ticks;
            AnimalBrain.play(from, "alexsmobs:enderiophage_squish", 0.55F);
        }
        airborne = true;
        return EndFlight.move(brain, from, to, horizontal, vertical);
    }

    private void strike(Location at) {
        LivingEntity victim = target;
        // The 100-tick rest is set before any check, so even a cancelled strike pauses the hunt.
        reset(100);
        if (!permitted(victim)) return;
        double before = victim.getHealth() + victim.getAbsorptionAmount();
        // Deals 6 while the victim is above 20 percent of its maximum health, else 1.
        victim.damage(victim.getHealth() > victim.getAttribute(Attribute.MAX_HEALTH).getValue() * 0.2 ? 6 : 1, brain.mob);
        // If the victim survives and health plus absorption did not drop, the strike has no
        // further effect.
        if (!victim.isDead() && before <= victim.getHealth() + victim.getAbsorptionAmount()) return;
        // Biting an enderman restores the eye, heals, blinds it for 400 ticks and starts a
        // persisted 400-tick flight from it; other victims lose the phage its eye one time in
        // three and get their flu amplified.
        if (victim instanceof Enderman) {
            eye(false);
            heal();
            if (!victim.isDead()) victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 400, 0));
            flee = 400;
            avoid = victim;
            brain.mob.getPersistentDataContainer().set(FLEE, PersistentDataType.INTEGER, 400);
            at.getWorld().playSound(at, Sound.ENTITY_ENDER_EYE_DEATH, 0.75F, 1);
        } else if (ThreadLocalRandom.current().nextInt(3) == 0) {
            eye(true);
            heal();
            if (!victim.isDead()) brain.owner.flu.apply(victim, true);
            at.getWorld().playSound(at, Sound.ENTITY_ITEM_BREAK, 0.85F, 1);
        }
        at.getWorld().spawnParticle(Particle.PORTAL, at.clone().add(0, 0.95, 0), 12, 0.3, 0.5, 0.3, 0.08);
    }

    private void heal() {
        // Heals 5, capped at the species health.
        brain.mob.setHealth(Math.min(brain.species.health, brain.mob.getHealth() + 5));
    }
}
