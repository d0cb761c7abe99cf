/*
 * Runs hunting and defence for two species, chosen once by isSnake. For the rattlesnake, tick
 * picks prey or a player to bite, a player or roadrunner to rattle at, or an idle curl. For the
 * roadrunner, tick hunts rattlesnakes. drive steers towards the target and opens a strike when it
 * is in reach, at most once per 20 ticks. Later calls to tick advance attackTick and land the hit
 * mid-animation through landStrike. interrupt clears all combat state.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.entity.Pathfinder;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Охота и защита: гремучая змея охотится, кусает и предупреждает треском; дорожный бегун охотится на змей. */
final class Predation {
    private final AnimalBrain animal;
    private final boolean snake;
    private LivingEntity target;
    private LivingEntity warning;
    /**
     * The entity a strike is aimed at; it is set by drive and cleared when the animation finishes.
     */
    private LivingEntity strike;
    private int attackTick;
    /**
     * The earliest animal tick for the next strike.
     */
    private int nextAttack;
    private int idleCurl;
    private int nextRattle;
    private int tongueTicks;
    /**
     * Until this tick, a player target is kept at up to 16 blocks instead of 2.
     */
    private int revengeUntil;
    /**
     * curl and peck are 0..1 animation blends; rattling mirrors whether a warning target exists.
     */
    float curl;
    float peck;
    boolean rattling;

    Predation(AnimalBrain brain) {
        animal = brain;
        snake = brain.species.isSnake();
    }

    int biteTick() {
        // -1 means no snake bite animation is running.
        return snake && strike != null ? attackTick : -1;
    }

    boolean tongue() {
        return tongueTicks > 0;
    }

    String state() {
        if (strike != null) return (snake ? "кусает: " : "клюёт: ") + attackTick;
        if (target != null) {
            Species s = animal.owner.species(target);
            return "преследует: " + (s != null ? s.nameRu()
                    : target instanceof Rabbit ? "кролик"
                    : target instanceof Player ? "игрок" : target.getType().getKey().getKey());
        }
        if (rattling) return "предупреждает";
        return idleCurl > 0 ? "свернулась" : "спокойна";
    }

    /** Змея какое-то время преследует того, кто её ударил. */
    void revenge(LivingEntity attacker) {
        // Resets the curl and warning so the snake switches straight to chasing.
        if (!snake || !valid(attacker, 16)) return;
        target = attacker;
        revengeUntil = animal.ticks + 160;
        warning = null;
        idleCurl = 0;
    }

    void interrupt() {
        target = null;
        warning = null;
        strike = null;
        attackTick = 0;
        rattling = false;
    }

    /**
     * Null-safe check: same world, strictly within range, not creative or spectator, and not an
     * exhibited animal.
     */
    private boolean valid(LivingEntity entity, double range) {
        Animals mob = animal.mob;
        if (entity == null || entity == mob || !entity.isValid() || entity.isDead()
                || entity.getWorld() != mob.getWorld()
                || entity.getLocation().distanceSquared(mob.getLocation()) >= range * range) return false;
        if (entity instanceof Player player && (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR)) return false;
        var other = animal.owner.brain(entity);
        return other == null || !other.exhibit();
    }

    /**
     * Returns the closest valid player within range, or null.
     */
    private Player nearPlayer(Location loc, double range, boolean sight) {
        return loc.getWorld().getNearbyPlayers(loc, range).stream()
                // при sight — только игроки в прямой видимости
                .filter(p -> valid(p, range) && (!sight || animal.mob.hasLineOfSight(p)))
                .min(Comparator.comparingDouble(p -> loc.distanceSquared(p.getLocation())))
                .orElse(null);
    }

    void tick(Location loc) {
        if (animal.exhibit()) return;
        var random = ThreadLocalRandom.current();
        Animals mob = animal.mob;
        // The allowed range depends on the case: roadrunner targets 10, snake prey 16, and player
        // targets 2 once revenge has expired. Because revengeUntil is 0 outside revenge, a player
        // bitten at close range is dropped as soon as they step 2 blocks away.
        if (!valid(target, !snake ? 10
                : target instanceof Player && animal.ticks >= revengeUntil ? 2 : 16)) {
            target = null; // цель ушла или стала недоступна; после мести игрок держится лишь вблизи
            revengeUntil = 0;
        }
        if (animal.panicking()) {
            // в панике охота замирает
            peck = Math.max(0, peck - .2f);
            return;
        }
        if (snake) {
            // When the tongue is idle, there is a 1 in 15 chance each tick to flick it for 10..29
            // ticks.
            if (tongueTicks > 0) tongueTicks--;
            else if (random.nextInt(15) == 0) tongueTicks = random.nextInt(10, 30);
            // The search runs on about 1 tick in 15 and never during love mode.
            if (target == null && !mob.isLoveMode() && random.nextInt(15) == 0) {
                // ближайший видимый кролик
                target = loc.getWorld().getNearbyEntitiesByType(Rabbit.class, loc, 16).stream()
                        .filter(rabbit -> valid(rabbit, 16) && mob.hasLineOfSight(rabbit))
                        .min(Comparator.comparingDouble(r -> loc.distanceSquared(r.getLocation())))
                        .orElse(null);
                // или тушканчик, если он ближе
                var jerboa = animal.owner.nearest(animal, Species.JERBOA, 16, o -> valid(o.mob, 16) && mob.hasLineOfSight(o.mob));
                // A jerboa replaces the rabbit only if it is strictly closer.
                if (jerboa != null && (target == null || loc.distanceSquared(jerboa.mob.getLocation())
                        < loc.distanceSquared(target.getLocation()))) target = jerboa.mob;
            }
            // игрока кусает только повзрослевшая: детёныш никогда его не атакует
            if (target == null && mob.isAdult() && !mob.isLoveMode()) {
                target = nearPlayer(loc, 2, true);
            }
            if (target != null) warning = null;
            else if (!valid(warning, 5)) {
                warning = null;
                if (random.nextInt(20) == 0) {
                    warning = nearPlayer(loc, 5, false);
                    var runner = animal.owner.nearest(animal, Species.ROADRUNNER, 5, o -> true);
                    if (runner != null && (warning == null || loc.distanceSquared(runner.mob.getLocation())
                            < loc.distanceSquared(warning.getLocation()))) warning = runner.mob;
                }
            }
            // Any target or warning cancels the idle curl; otherwise there is a 1 in 500 chance to
            // curl for 300..549 ticks.
            if (target != null || warning != null) idleCurl = 0;
            else if (idleCurl > 0) idleCurl--;
            else if (!mob.isLoveMode() && random.nextInt(500) == 0) idleCurl = random.nextInt(300, 550);
            boolean shows = warning != null;
            // Entering the rattling state makes the loop sound play at once, then every 51 ticks.
            if (shows && !rattling) nextRattle = animal.ticks;
            rattling = shows;
            if (rattling && nextRattle <= animal.ticks) {
                nextRattle = animal.ticks + 51;
                AnimalBrain.play(loc, "alexsmobs:rattlesnake_loop", .5f);
            }
            // The curl rises 0.1 per tick and falls 0.2, so uncurling is twice as fast.
            curl = Math.clamp(curl + (rattling || idleCurl > 0 ? .1f : -.2f), 0, 1);
        } else if (target == null && !mob.isLoveMode() && random.nextInt(55) == 0) {
            var rattler = animal.owner.nearest(animal, Species.RATTLESNAKE, 10,
                    o -> valid(o.mob, 10) && mob.hasLineOfSight(o.mob));
            if (rattler != null) target = rattler.mob;
        }
        if (strike != null) {
            attackTick++;
            if (snake && attackTick == 4) AnimalBrain.play(loc, "alexsmobs:rattlesnake_attack", 1);
            // The hit lands on frame 8 of 20 for the snake and frame 3 of 5 for the roadrunner.
            if (attackTick == (snake ? 8 : 3)) landStrike();
            if (attackTick >= (snake ? 20 : 5)) {
                strike = null;
                attackTick = 0;
            }
        }
        if (!snake) peck = Math.clamp(peck + (strike != null ? .2f : -.2f), 0, 1);
    }

    private void landStrike() {
        LivingEntity victim = strike;
        // The victim must still be the current target, within 2 (snake) or 1.3 blocks, and in
        // sight; otherwise the strike misses.
        if (victim != target || !valid(victim, snake ? 2 : 1.3) || !animal.mob.hasLineOfSight(victim)) return;
        if (!snake) {
            victim.damage(2, animal.mob);
            return;
        }
        // дорожный бегун получает слабый укус без яда
        boolean roadrunner = animal.owner.species(victim) == Species.ROADRUNNER;
        // An adult deals 2 damage and poison amplifier 2; a baby deals 4 damage and amplifier 4,
        // each for 300 ticks.
        int tier = animal.mob.isAdult() ? 1 : 2; // у детёныша укус и яд сильнее
        double before = victim.getHealth();
        victim.damage(roadrunner ? 1 : 2 * tier, animal.mob);
        // Poison is applied only if the bite actually lowered health.
        if (!roadrunner && !victim.isDead() && victim.getHealth() < before) {
            victim.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 300, 2 * tier));
        }
    }

    /** Движение охоты/обороны; true — навигацией управляет погоня или предупреждение. */
    boolean drive(Location loc) {
        Animals mob = animal.mob;
        Pathfinder pathfinder = mob.getPathfinder();
        if (target != null) {
            mob.lookAt(target, 30, 30);
            // The reach is compared as a squared distance: 1.95² for the snake and 1.27² for the
            // roadrunner.
            double reach = snake ? 1.95 : 1.27;
            if (loc.distanceSquared(target.getLocation()) < reach * reach && mob.hasLineOfSight(target)) {
                pathfinder.stopPathfinding();
                // A new strike waits for the previous animation to end and for the 20-tick
                // cooldown.
                if (strike == null && animal.ticks >= nextAttack) {
                    strike = target;
                    attackTick = 0;
                    nextAttack = animal.ticks + 20;
                }
            } else pathfinder.moveTo(target, 1);
            return true;
        }
        // A warning or an idle curl holds the mob still and keeps navigation.
        if (warning != null || idleCurl > 0) {
            pathfinder.stopPathfinding();
            if (warning != null) mob.lookAt(warning, 30, 30);
            return true;
        }
        return false;
    }
}
