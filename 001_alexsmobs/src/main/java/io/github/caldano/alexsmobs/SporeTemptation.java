/*
 * A Paper mob goal that walks a rabbit toward the nearest player within 10 blocks who holds mungal
 * spores, claiming both movement and looking. register adds it at priority 3 only when the rabbit
 * lacks it, so repeated calls do not stack. shouldActivate picks the target, shouldStayActive
 * keeps it while that player still qualifies within 10 blocks, and stop clears it and delays the
 * next search by 20 checks.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;
import com.destroystokyo.paper.entity.ai.MobGoals;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;

/**
 * Makes a rabbit follow the nearest player within 10 blocks who holds mungal spores in either hand.
 */
final class SporeTemptation implements Goal<Rabbit> {
    private static final GoalKey<Rabbit> KEY = GoalKey.of(Rabbit.class,
        Items.key("mungal_spore_tempt"));
    private final Rabbit rabbit;
    private final Items items;
    private Player target;
    private int wait;

    private SporeTemptation(Rabbit rabbit, Items items) {
        this.rabbit = rabbit;
        this.items = items;
    }

    static void register(Rabbit rabbit, Items items) {
        MobGoals goals = Bukkit.getMobGoals();
        if (!goals.hasGoal(rabbit, KEY))
            goals.addGoal(rabbit, 3, new SporeTemptation(rabbit, items));
    }

    static void remove(Rabbit rabbit) {
        Bukkit.getMobGoals().removeGoal(rabbit, KEY);
    }

    private boolean holding(Player player) {
        // The same-world check must come before any distance test, because
        // Location.distanceSquared throws for locations in different worlds.
        return player.isValid() && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR
            && player.getWorld() == rabbit.getWorld() && ("mungal_spores".equals(items.id(player.getInventory().getItemInMainHand()))
                || "mungal_spores".equals(items.id(player.getInventory().getItemInOffHand())));
    }

    @Override
    public boolean shouldActivate() {
        // wait is decremented on every check, so the nearby-player query runs only once every 3 to
        // 7 checks, or after 20 following stop.
        if (wait-- > 0 || rabbit.isLeashed()) return false;
        wait = ThreadLocalRandom.current().nextInt(3, 8);
        Location place = rabbit.getLocation();
        target = place.getWorld().getNearbyPlayers(place, 10, this::holding).stream()
            .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(place)))
            .orElse(null);
        return target != null;
    }

    @Override
    public boolean shouldStayActive() {
        return !rabbit.isLeashed() && target != null && holding(target)
            && rabbit.getLocation().distanceSquared(target.getLocation()) <= 100;
    }

    @Override
    public void tick() {
        if (target == null) return;
        rabbit.lookAt(target, 30, 30);
        // 6.25 is 2.5 squared: within 2.5 blocks the rabbit stops, farther away it paths toward
        // the player at speed 1.0.
        if (rabbit.getLocation().distanceSquared(target.getLocation()) <= 6.25)
            rabbit.getPathfinder().stopPathfinding();
        else rabbit.getPathfinder().moveTo(target, 1.0);
    }

    @Override
    public void stop() {
        target = null;
        rabbit.getPathfinder().stopPathfinding();
        wait = 20;
    }

    @Override
    public GoalKey<Rabbit> getKey() { return KEY; }

    @Override
    public EnumSet<GoalType> getTypes() { return EnumSet.of(GoalType.MOVE, GoalType.LOOK); }
}
