// Stand-in server: a mob — goals run each tick, a pathfinder that walks to a point, target, looking, age.
package standin.server.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;
import com.destroystokyo.paper.entity.ai.VanillaGoal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.util.Vector;
import standin.server.world.StandInWorld;

/**
 * A mob that picks and ticks goals, walks with a simple pathfinder, keeps a target and moves its
 * age toward zero on each update. Unlike a real Paper mob, it gets only two goals: a float goal
 * unless it is a water mob, and a melee goal for enemies, bees, wolves and polar bears. Vanilla
 * mobs also register many others, such as wandering, panicking and looking at players.
 */
public class BaseMob extends BaseLiving implements Mob {
    private final List<Goal<?>> goals = new ArrayList<>();
    private final List<Goal<?>> running = new ArrayList<>();
    private final Map<GoalType, Goal<?>> locks = new EnumMap<>(GoalType.class);
    private final Path path = new Path();
    private LivingEntity target;
    protected int age;

    public BaseMob(StandInWorld world, EntityType type, Location at) {
        super(world, type, at);
        if (!(this instanceof WaterMob)) goals.add(new FloatGoal());
        if (this instanceof Enemy || this instanceof Bee || type == EntityType.WOLF || type == EntityType.POLAR_BEAR) goals.add(new MeleeGoal());
    }

    // ---- goals -----------------------------------------------------------------------------------------

    /** The goals this mob holds, most important first (the goal API keeps them in priority order). */
    public List<Goal<?>> goals() { return goals; }

    /**
     * The goal selector: running goals that were removed or should no longer stay active are stopped; each idle goal whose
     * controls (MOVE, LOOK, JUMP) are free or held by a goal later in the list starts when shouldActivate(); running goals tick.
     */
    private void runGoals() {
        for (Goal<?> g : List.copyOf(running))
            if (!goals.contains(g) || !g.shouldStayActive()) stop(g);
        for (int i = 0; i < goals.size(); i++) {
            Goal<?> g = goals.get(i);
            if (running.contains(g)) continue;
            boolean free = true;
            for (GoalType t : g.getTypes()) {
                Goal<?> holder = locks.get(t);
                if (holder != null && goals.indexOf(holder) <= i) free = false;
            }
            if (!free || !g.shouldActivate()) continue;
            for (GoalType t : g.getTypes()) { Goal<?> holder = locks.get(t); if (holder != null) stop(holder); locks.put(t, g); }
            running.add(g);
        }
        for (Goal<?> g : List.copyOf(running)) if (running.contains(g)) g.tick();
    }

    private void stop(Goal<?> g) {
        running.remove(g);
        locks.values().removeIf(h -> h == g);
        g.stop();
    }

    /** Vanilla's float goal: swim up in water and lava. */
    final class FloatGoal implements Goal<Mob> {
        @Override public boolean shouldActivate() { return isInWater() || isInLava(); }
        @Override public void tick() { if (ThreadLocalRandom.current().nextFloat() < 0.8f) velocity.setY(velocity.getY() + 0.04); }
        @Override public GoalKey<Mob> getKey() { return VanillaGoal.FLOAT; }
        @Override public EnumSet<GoalType> getTypes() { return EnumSet.of(GoalType.JUMP); }
    }

    /** Vanilla's melee attack goal: chase the target and hit it once a second when in reach. */
    final class MeleeGoal implements Goal<Mob> {
        private int cooldown;
        @Override public boolean shouldActivate() { return getTarget() != null; }
        @Override public void stop() { path.stopPathfinding(); }
        @Override public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            lookAt(t, 30, 30);
            if (ticksLived % 5 == 0) path.moveTo(t, 1.0);
            double reach = getWidth() * 2 * getWidth() * 2 + t.getWidth();
            if (--cooldown <= 0 && getLocation().distanceSquared(t.getLocation()) <= reach) { cooldown = 20; attack(t); }
        }
        @Override public GoalKey<Mob> getKey() { return GoalKey.of(Mob.class, NamespacedKey.minecraft("melee_attack")); }
        @Override public EnumSet<GoalType> getTypes() { return EnumSet.of(GoalType.MOVE, GoalType.LOOK); }
    }

    // ---- pathfinder ------------------------------------------------------------------------------------

    /** Walks straight toward the goal point at speed × MOVEMENT_SPEED, jumping up blocks in the way; gives up when stuck. */
    final class Path implements Pathfinder {
        private Location goal;
        private double speed, lastDistance;
        private int stuck;

        @Override public boolean hasPath() { return goal != null; }

        @Override public PathResult getCurrentPath() {
            if (goal == null) return null;
            Location end = goal.clone();
            return () -> {
                if (goal == null || goal.getWorld() != world) return null;
                Vector d = end.toVector().subtract(getLocation().toVector());
                if (d.lengthSquared() <= 1) return end.clone();
                Vector step = d.normalize();
                return new Location(world, floor(x + step.getX()) + 0.5, floor(y + step.getY() + 0.5), floor(z + step.getZ()) + 0.5);
            };
        }

        @Override public boolean moveTo(Location location, double speed) {
            if (isDead() || location.getWorld() != world) return false;
            goal = location.clone();
            this.speed = speed;
            stuck = 0;
            lastDistance = Double.MAX_VALUE;
            return true;
        }

        @Override public boolean moveTo(LivingEntity target, double speed) { return moveTo(target.getLocation(), speed); }
        @Override public void stopPathfinding() { goal = null; }

        /**
         * Paper's pathfinder follows a route planned around obstacles. This one only steers
         * straight at the point each tick, so a wall it cannot jump leaves it stuck until the
         * give-up check clears the goal.
         */
        void step() {
            if (goal == null) return;
            double dx = goal.getX() - x, dy = goal.getY() - y, dz = goal.getZ() - z, h = Math.sqrt(dx * dx + dz * dz);
            boolean swimmer = BaseMob.this instanceof WaterMob && isInWater();
            double reach = Math.max(0.5, getWidth() / 2);
            if (h < reach && (swimmer ? Math.abs(dy) < reach : Math.abs(dy) < 1.5)) { goal = null; return; }
            float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float turn = wrap(want - yaw);
            setRotation(yaw + Math.max(-90, Math.min(90, turn)), swimmer ? (float) -Math.toDegrees(Math.atan2(dy, h)) : pitch);
            bodyYaw = yaw;
            forward = speed * attr(Attribute.MOVEMENT_SPEED);
            if (horizontalCollision && onGround) velocity.setY(0.42);
            if (ticksLived % 20 == 0) {
                double distance = Math.sqrt(h * h + dy * dy);
                stuck = lastDistance - distance < 0.1 ? stuck + 1 : 0;
                lastDistance = distance;
                if (stuck >= 3) goal = null;
            }
        }
    }

    static float wrap(float degrees) {
        degrees %= 360;
        return degrees >= 180 ? degrees - 360 : degrees < -180 ? degrees + 360 : degrees;
    }

    @Override protected void swim(double accel) {
        if (!(this instanceof WaterMob) || path.goal == null) { super.swim(accel); return; }
        Vector d = path.goal.toVector().subtract(getLocation().toVector());
        if (d.lengthSquared() > 1.0E-6) velocity.add(d.normalize().multiply(forward * 0.1));
    }

    @Override public Pathfinder getPathfinder() { return path; }

    // ---- target and looking ----------------------------------------------------------------------------

    @Override public LivingEntity getTarget() { return target; }

    @Override public void setTarget(LivingEntity target) {
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(this, target, EntityTargetEvent.TargetReason.CUSTOM);
        if (event.callEvent()) this.target = target;
    }

    @Override public void lookAt(Entity entity, float headRotationSpeed, float maxHeadPitch) {
        Location at = entity instanceof LivingEntity l ? l.getEyeLocation() : entity.getLocation();
        lookAt(at, headRotationSpeed, maxHeadPitch);
    }

    /** Turns toward the point by at most the given degrees of yaw and pitch. */
    @Override public void lookAt(Location at, float headRotationSpeed, float maxHeadPitch) {
        // Paper hands the point to the mob's look control, which turns the head over the following
        // ticks. Here the whole rotation changes at once, clamped to the given degrees.
        Location eye = getEyeLocation();
        double dx = at.getX() - eye.getX(), dy = at.getY() - eye.getY(), dz = at.getZ() - eye.getZ();
        float wantYaw = (float) Math.toDegrees(Math.atan2(-dx, dz)), wantPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        float dYaw = Math.max(-headRotationSpeed, Math.min(headRotationSpeed, wrap(wantYaw - yaw)));
        float dPitch = Math.max(-maxHeadPitch, Math.min(maxHeadPitch, wantPitch - pitch));
        setRotation(yaw + dYaw, pitch + dPitch);
    }

    // ---- age (Ageable) ---------------------------------------------------------------------------------

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public boolean isAdult() { return age >= 0; }
    public void setAdult() { if (age < 0) age = 0; }
    public void setBaby() { if (age >= 0) age = -24000; }
    @Override protected double ageScale() { return age < 0 ? 0.5 : 1; }

    // ---- ticking ---------------------------------------------------------------------------------------

    @Override protected void update() {
        super.update();
        if (age < 0) age++; else if (age > 0) age--;
        if (target != null && (target.isDead() || target.getWorld() != world)) target = null;
        if (!ai || isDead()) return;
        runGoals();
        path.step();
    }

    @Override protected boolean movesNow() { return ai; }
}
