/*
 * Drives a skunk's flee-and-spray behaviour on top of an AnimalBrain. Each tick, pressure builds
 * while an attacker or a nearby feared entity is in range, and an adult with no cooldown starts a
 * timed spray once pressure passes 200. While spraying, overridesDrive keeps the mob halted, and
 * tick turns its rear toward the threat, fires mist beams and leaves an effect cloud on the last
 * tick. The spray cooldown lives in the mob's persistent data, so it survives reloads; it is
 * written every 20 ticks and when a spray starts.
 */
package io.github.caldano.alexsmobs;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.PolarBear;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Поведение скунса: убегает от угроз, а при высокой тревоге распыляет зловоние. */
final class Skunk {

    /* Ключ, под которым сохраняется перезарядка распыления. */
    private static final NamespacedKey COOLDOWN = Items.key("skunk_cooldown");
    /** Радиус, в котором скунс замечает угрозу. */
    private static final int FEAR = 10;
    private final AnimalBrain brain;
    /**
     * Dust colour and size shared by every spray particle.
     */
    private static final Particle.DustOptions MIST = new Particle.DustOptions(Color.fromRGB(0xA7AB56), 0.82F);
    /**
     * Nearest feared entity, rescanned every 4 ticks outside a spray; null when nothing qualifies.
     */
    private LivingEntity fear;
    /**
     * Last attacker; tick clears it as soon as the panic window has passed or it stops being
     * valid.
     */
    private LivingEntity hurtBy;
    /**
     * Position the spray aims at; refreshed only while a flee target is in range, so it can be
     * stale.
     */
    private Location threat;
    /** Тревога скунса; при значении выше 200 он начинает распылять. */
    private int pressure;
    /**
     * Ticks until another spray may start; counts down every tick, including during a spray.
     */
    private int cooldown;
    /**
     * Remaining ticks of the current spray; zero means not spraying.
     */
    private int spray;
    /**
     * Ticks since the current spray began, used to delay the beams.
     */
    private int elapsed;
    /**
     * Brain tick at which the panic from the last hit ends.
     */
    private int panicUntil;
    /**
     * Spray pose blend from 0 to 1, moving 0.2 per tick, so a full transition takes 5 ticks.
     */
    float pose;
    /**
     * Brain tick at which the flee path may be recomputed.
     */
    private int nextPath;

    Skunk(AnimalBrain brain) {
        this.brain = brain;
        // A stored value is clamped to 0..399, the range a fresh cooldown (200..399) or a partly
        // spent one can have.
        this.cooldown = Math.clamp(brain.mob.getPersistentDataContainer()
                .getOrDefault(COOLDOWN, PersistentDataType.INTEGER, 0), 0, 399);
    }

    void store() {
        brain.mob.getPersistentDataContainer().set(COOLDOWN, PersistentDataType.INTEGER, cooldown);
    }

    /** Что делает скунс прямо сейчас. */
    String status() {
        // Checked in priority order: spraying, then fleeing, then recovering, then calm.
        if (spray > 0) return "распыляет («Тошнота»)";
        if (fear != null || panicUntil > brain.ticks) return "убегает: тревога " + pressure;
        return cooldown > 0 ? "восстанавливается" : "спокоен";
    }

    /** Запоминает обидчика и на время заставляет убегать от него. */
    void hurt(LivingEntity source) {
        // Exhibited skunks ignore hits, and so do creative or spectator attackers.
        if (brain.exhibit() || !valid(source)) {
            return;
        }
        hurtBy = source;
        threat = source.getLocation();
        // Panic lasts 60 ticks from the hit.
        panicUntil = brain.ticks + 60;
        // Zeroing nextPath makes the next overridesDrive call re-path at once.
        nextPath = 0;
    }

    /**
     * Requires the same world as the skunk; players in creative or spectator never count.
     */
    private boolean valid(LivingEntity mob) {
        return mob != null && mob.isValid() && !mob.isDead() && mob.getWorld() == brain.mob.getWorld()
                && (!(mob instanceof Player player)
                || player.getGameMode() != GameMode.CREATIVE
                && player.getGameMode() != GameMode.SPECTATOR);
    }

    /** Опасность — игрок без приманки в руках, белый медведь или гризли, не выставленный в экспозиции. */
    private boolean feared(LivingEntity mob) {
        if (!valid(mob)) {
            return false;
        }
        if (mob instanceof Player player) {
            return !Species.SKUNK.tempts(brain.owner.items, player.getInventory().getItemInMainHand())
                    && !Species.SKUNK.tempts(brain.owner.items, player.getInventory().getItemInOffHand());
        }
        // Non-player mobs are feared only if they are polar bears or their brain has a grizzly
        // part and is not exhibited.
        AnimalBrain other = brain.owner.brain(mob);
        return mob instanceof PolarBear
                || other != null && other.grizzly != null && !other.exhibit();
    }

    private LivingEntity threatNear(Location eye) {
        // The box is 10 blocks wide each way but only 5 tall; the lambda then keeps only mobs
        // within a 10-block sphere and in line of sight, and the nearest wins.
        return eye.getWorld().getNearbyLivingEntities(eye, FEAR, FEAR / 2.0, FEAR,
                        mob -> feared(mob) && eye.distanceSquared(mob.getLocation()) <= FEAR * (double) FEAR
                                && brain.mob.hasLineOfSight(mob))
                .stream()
                .min(Comparator.comparingDouble(mob -> eye.distanceSquared(mob.getLocation())))
                .orElse(null);
    }

    /**
     * Пока идёт распыление, скунс стоит на месте; иначе убегает от обидчика или ближайшей угрозы.
     */
    boolean overridesDrive(Location eye) {
        // Returning true tells the caller the skunk's own behaviour has taken over this tick.
        if (spray > 0) {
            brain.halt();
            return true;
        }
        boolean panicking = panicUntil > brain.ticks && valid(hurtBy);
        LivingEntity flee = panicking ? hurtBy : fear;
        // An attacker is fled from within 16 blocks (256 squared), a plain threat within 10 (100
        // squared); these match the ranges tick uses for pressure.
        if (!valid(flee) || eye.distanceSquared(flee.getLocation()) > (panicking ? 256 : 100)) {
            return false;
        }
        // Re-paths every 12 ticks, or sooner if the pathfinder lost its path.
        if (brain.ticks >= nextPath || !brain.mob.getPathfinder().hasPath()) {
            nextPath = brain.ticks + 12;
            // Horizontal direction straight away from the flee target; panic flees at 1.5 and
            // plain fear at 1.3.
            Vector away = eye.toVector().subtract(flee.getLocation().toVector()).setY(0);
            brain.seekLand(eye, away, 4, 10, panicking ? 1.5 : 1.3);
        }
        return true;
    }

    void tick(Location eye) {
        if (brain.exhibit()) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        pose = Math.clamp(pose + (spray > 0 ? 0.2f : -0.2f), 0f, 1f);
        if (cooldown > 0) {
            cooldown--;
        }
        // Persists the cooldown once a second of brain ticks.
        if (brain.ticks % 20 == 0) {
            store();
        }

        if (spray > 0) {
            // A missing threat, or one in another world, cancels the spray on the spot.
            if (threat == null || threat.getWorld() != eye.getWorld()) {
                spray = 0;
                return;
            }
            /* Угроза уточняется по живому обидчику или по близкой опасности. */
            if (valid(hurtBy) && panicUntil > brain.ticks) {
                threat = hurtBy.getLocation();
            } else if (valid(fear) && eye.distanceSquared(fear.getLocation()) < 8 * 8) {
                threat = fear.getLocation();
            }
            // If the threat is level with or directly above the skunk, it falls back to the
            // reverse of its look direction, then to +Z.
            Vector toThreat = threat.toVector().subtract(eye.toVector()).setY(0);
            if (toThreat.lengthSquared() < 0.001) {
                toThreat = eye.getDirection().setY(0).multiply(-1);
            }
            if (toThreat.lengthSquared() < 0.001) {
                toThreat = new Vector(0, 0, 1);
            }
            toThreat.normalize();
            /* Поворот к угроже не больше чем на 15 градусов за тик. */
            float want = (float) Math.toDegrees(Math.atan2(toThreat.getX(), -toThreat.getZ()));
            // IEEEremainder yields the shortest signed turn. With body 170 and want -170, the
            // difference is -340, the remainder is 20, clamped to 15, so the yaw becomes 185.
            float yaw = brain.mob.getBodyYaw() + Math.clamp(
                    (float) Math.IEEEremainder(want - brain.mob.getBodyYaw(), 360.0), -15f, 15f);
            brain.mob.setRotation(yaw, 0f);
            brain.mob.setBodyYaw(yaw);
            // Plays the spray sound whenever the remaining count is a multiple of 6.
            if (spray % 6 == 0) {
                AnimalBrain.play(eye, "alexsmobs:skunk_spray", 0.75f);
            }
            elapsed++;
            // Beams start only after a 14-tick wind-up and then fire every other tick.
            if (elapsed > 14 && elapsed % 2 == 0) {
                emit(eye, yaw, random);
            }
            spray--;
            // The cloud is spawned once, on the tick the spray runs out.
            if (spray == 0) {
                cloud(eye, yaw);
            }
            return;
        }

        if (brain.ticks % 4 == 0) {
            fear = threatNear(eye);
        }
        boolean panicking = panicUntil > brain.ticks && valid(hurtBy);
        if (!panicking) {
            hurtBy = null;
        }
        LivingEntity flee = panicking ? hurtBy : fear;
        if (valid(flee) && eye.distanceSquared(flee.getLocation()) <= (panicking ? 256 : 100)) {
            threat = flee.getLocation();
            // Pressure rises 9 per tick while panicking and 3 while merely afraid, capped at 201,
            // and otherwise decays by 1. From zero it passes 200 after 23 panic ticks (207 capped
            // to 201) or 67 fear ticks.
            pressure = Math.min(201, pressure + (panicking ? 9 : 3));
        } else {
            pressure = Math.max(0, pressure - 1);
        }

        // Spray lasts 60..119 ticks and cooldown 200..399. Because the cooldown counts down during
        // the spray, at least 81 ticks of it remain afterwards.
        if (pressure > 200 && cooldown == 0 && brain.mob.isAdult() && threat != null
                && eye.getWorld() == threat.getWorld()) {
            elapsed = 0;
            pressure = 0;
            spray = random.nextInt(60, 120);
            cooldown = random.nextInt(200, 400);
            brain.halt();
            store();
        } else if (random.nextInt(900) == 0) {
            AnimalBrain.play(eye, "alexsmobs:skunk_idle", 0.65f);
        }
    }

    /** Направление назад от тела при заданном повороте. */
    private Vector rear(float yaw) {
        // Unit horizontal vector behind the body; yaw 0 gives (0,0,-1).
        return new Vector(Math.sin(Math.toRadians(yaw)), 0, -Math.cos(Math.toRadians(yaw)));
    }

    /* Запасной поиск твёрдого блока вдоль луча, когда rayTraceBlocks ничего не нашёл. */
    private static RayTraceResult probe(Location from, Vector direction) {
        World world = from.getWorld();
        // Samples every 0.25 along the direction from 0.4 to 5.0, which is in blocks when the
        // direction is a unit vector, and stops at the first solid block.
        for (double stop = 0.4; stop <= 5.0; stop += 0.25) {
            Block block = from.clone().add(direction.clone().multiply(stop)).getBlock();
            if (block.getType().isAir() || !block.getType().isSolid()) {
                continue;
            }
            // The hit position is the centre of the first air neighbour found, checked in the
            // order north, south, west, east, up, down; a solid block with no air neighbour is
            // skipped.
            for (BlockFace face : new BlockFace[] {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST,
                    BlockFace.EAST, BlockFace.UP, BlockFace.DOWN}) {
                Block open = block.getRelative(face);
                if (open.getType().isAir()) {
                    return new RayTraceResult(new Vector(open.getX() + 0.5, open.getY() + 0.5,
                            open.getZ() + 0.5), block, face.getOppositeFace());
                }
            }
        }
        return null;
    }

    /* Один шлейф спрея: частицы, след на блоке и эффекты на задетых существах. */
    private void emit(Location eye, float yaw, ThreadLocalRandom random) {
        Location mouth = eye.clone().add(0, 0.42, 0);
        World world = mouth.getWorld();
        // The rear direction is jittered by up to 10 degrees of yaw and given a small vertical
        // tilt (-0.18..0.12) before normalising, so each beam scatters slightly.
        Vector beam = rear(yaw).rotateAroundY(Math.toRadians(random.nextDouble(-10, 10)))
                .setY(random.nextDouble(-0.18, 0.12)).normalize();
        Location end = mouth.clone().add(beam.clone().multiply(5));
        // The whole beam is dropped when its far end lies in an unloaded chunk.
        if (!world.isChunkLoaded(end.getBlockX() >> 4, end.getBlockZ() >> 4)) {
            return;
        }

        // Fluids are ignored, and passable blocks are skipped; the manual probe is used only when
        // this finds nothing.
        RayTraceResult hit = world.rayTraceBlocks(mouth, beam, 5.0, FluidCollisionMode.NEVER, true);
        if (hit == null) {
            hit = probe(mouth, beam);
        }
        if (hit != null) {
            end = hit.getHitPosition().toLocation(world);
            if (hit.getHitBlock() != null && hit.getHitBlockFace() != null) {
                brain.owner.spray.addFace(hit.getHitBlock(), hit.getHitBlockFace());
            }
        }
        // Two particles each at 15%, 42% and 75% of the way from mouth to beam end.
        for (double t : new double[] {0.15, 0.42, 0.75}) {
            world.spawnParticle(Particle.DUST, mouth.clone().add(
                    end.toVector().subtract(mouth.toVector()).multiply(t)), 2, 0.12, 0.08, 0.12, 0, MIST);
        }

        // Targets are living entities in a box spanning mouth to beam end (raised 1.1), grown by
        // 0.85. Other skunks, entities the owner marks as parts, and those out of sight are
        // skipped.
        for (Entity candidate : world.getNearbyEntities(BoundingBox.of(mouth, end.clone().add(0, 1.1, 0))
                .expand(0.85), target -> target instanceof LivingEntity)) {
            if (!(candidate instanceof LivingEntity target) || !valid(target)
                    || brain.owner.species(target) == Species.SKUNK
                    || brain.owner.part(target) || !brain.mob.hasLineOfSight(target)) {
                continue;
            }
            // Nausea for 300 ticks at amplifier 0; each target also receives a copy of every
            // effect currently on the skunk.
            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 6 * 50, 0));
            for (PotionEffect effect : brain.mob.getActivePotionEffects()) {
                target.addPotionEffect(effect);
            }
        }
    }

    /* Облако с эффектами скунса, остающееся позади после распыления. */
    private void cloud(Location eye, float yaw) {
        // The cloud carries only the skunk's own active effects, so none is spawned when it has
        // none.
        Collection<PotionEffect> dose = brain.mob.getActivePotionEffects();
        if (dose.isEmpty()) {
            return;
        }
        // Placed 2.5 blocks behind the body and 0.4 up.
        Location where = eye.clone().add(rear(yaw).multiply(2.5)).add(0, 0.4, 0);
        if (!where.getWorld().isChunkLoaded(where.getBlockX() >> 4, where.getBlockZ() >> 4)) {
            return;
        }
        where.getWorld().spawn(where, AreaEffectCloud.class, area -> {
            area.setSource(brain.mob);
            area.setRadius(2.5f);
            area.setWaitTime(20);
            area.setDuration(300);
            area.setRadiusOnUse(-0.25f);
            // The radius starts at 2.5 and shrinks by 2.5/300 per tick, reaching zero at the end
            // of the 300-tick duration; each use takes a further 0.25.
            area.setRadiusPerTick(-2.5f / 300f);
            for (PotionEffect effect : dose) {
                area.addCustomEffect(effect, true);
            }
        });
    }
}
