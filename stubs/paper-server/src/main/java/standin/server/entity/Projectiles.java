// Stand-in server: projectiles — flight with gravity and drag, hits on blocks and entities (ProjectileHitEvent).
package standin.server.entity;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.server.world.StandInWorld;

/**
 * Base traces each tick's flight against blocks and nearby entities, moves to the first hit, fires
 * ProjectileHitEvent and passes the hit to the subclass, then applies drag and gravity. Arrows
 * stick and can be picked up, a trident hits once, and a snowball ends on any hit.
 */
public final class Projectiles {
    private Projectiles() {}

    /** Each tick: the path to the next position is traced; the first living entity or block on it is hit. */
    public abstract static class Base extends BaseEntity implements Projectile {
        private ProjectileSource shooter;
        private boolean leftOwner;

        protected Base(StandInWorld w, EntityType t, Location at) { super(w, t, at); }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { shooter = source; leftOwner = false; }

        abstract double launchSpeed();
        @Override protected double gravityAccel() { return 0.03; }
        double waterDrag() { return 0.8; }

        /** Faces along the velocity. */
        void aim() {
            double h = Math.hypot(velocity.getX(), velocity.getZ());
            if (velocity.lengthSquared() > 1.0E-8)
                setRotation((float) Math.toDegrees(Math.atan2(-velocity.getX(), velocity.getZ())), (float) -Math.toDegrees(Math.atan2(velocity.getY(), h)));
        }

        /**
         * Only living entities can be hit here, unlike vanilla, where projectiles also hit things
         * such as boats, minecarts and end crystals.
         */
        boolean canHit(Entity e) {
            if (e == this || !(e instanceof LivingEntity) || e.isDead() || e instanceof Player p && p.getGameMode() == GameMode.SPECTATOR) return false;
            return e != shooter || leftOwner;
        }

        @Override protected void physics() {
            if (stuck()) return;
            if (!leftOwner && !(shooter instanceof Entity s && s.getBoundingBox().overlaps(getBoundingBox().expand(1)))) leftOwner = true;
            Vector from = new Vector(x, y, z), step = velocity.clone();
            double len = step.length();
            RayTraceResult blockHit = len < 1.0E-7 ? null
                    : world.rayTraceBlocks(getLocation(), step.clone().multiply(1 / len), len, FluidCollisionMode.NEVER, true);
            Vector end = blockHit != null ? blockHit.getHitPosition() : from.clone().add(step);
            Entity hit = null;
            double best = Double.MAX_VALUE;
            Vector seg = end.clone().subtract(from);
            BoundingBox sweep = getBoundingBox().union(getBoundingBox().shift(seg)).expand(1);
            for (Entity e : world.getNearbyEntities(sweep, this::canHit)) {
                double t = clip(e.getBoundingBox().expand(0.3), from, seg);
                if (t >= 0 && t < best) { best = t; hit = e; }
            }
            if (hit != null) end = from.clone().add(seg.multiply(best));
            moveTo(end.getX(), end.getY(), end.getZ());
            if (hit != null) {
                // The event's cancelled state is not read, so a listener that cancels it does not
                // stop the hit, unlike Paper, where a cancelled ProjectileHitEvent skips the hit.
                new ProjectileHitEvent(this, hit, null, null).callEvent();
                if (!removed) hitEntity(hit);
            } else if (blockHit != null) {
                new ProjectileHitEvent(this, null, blockHit.getHitBlock(), blockHit.getHitBlockFace()).callEvent();
                if (!removed) hitBlock(blockHit.getHitBlock(), blockHit.getHitBlockFace());
            }
            if (removed || stuck()) return;
            velocity.multiply(isInWater() ? waterDrag() : 0.99);
            if (hasGravity()) velocity.setY(velocity.getY() - gravityAccel());
            aim();
        }

        boolean stuck() { return false; }
        abstract void hitEntity(Entity e);
        abstract void hitBlock(Block block, BlockFace face);

        /** Where (0..1 of the segment) the segment first enters the box, or -1. */
        static double clip(BoundingBox b, Vector from, Vector seg) {
            double t0 = 0, t1 = 1;
            double[] o = {from.getX(), from.getY(), from.getZ()}, d = {seg.getX(), seg.getY(), seg.getZ()};
            double[] lo = {b.getMinX(), b.getMinY(), b.getMinZ()}, hi = {b.getMaxX(), b.getMaxY(), b.getMaxZ()};
            for (int i = 0; i < 3; i++) {
                if (Math.abs(d[i]) < 1.0E-12) { if (o[i] < lo[i] || o[i] > hi[i]) return -1; continue; }
                double a = (lo[i] - o[i]) / d[i], c = (hi[i] - o[i]) / d[i];
                t0 = Math.max(t0, Math.min(a, c));
                t1 = Math.min(t1, Math.max(a, c));
                if (t0 > t1) return -1;
            }
            return t0;
        }

        Entity owner() { return shooter instanceof Entity e ? e : null; }
    }

    /** Arrows deal ceil(speed × damage), stick in blocks (and fall when the block goes), despawn a minute after sticking. */
    public abstract static class ArrowBase extends Base implements AbstractArrow {
        private ItemStack item;
        private ItemStack weapon;
        private double damage = 2;
        private int pierceLevel, stuckTicks;
        private PickupStatus pickup = PickupStatus.DISALLOWED;
        private final Set<Entity> pierced = new HashSet<>();
        private boolean inBlock;

        protected ArrowBase(StandInWorld w, EntityType t, Location at, Material item) { super(w, t, at); this.item = ItemStack.of(item); }

        @Override double launchSpeed() { return 3; }
        @Override protected double gravityAccel() { return 0.05; }
        @Override double waterDrag() { return 0.6; }
        @Override public ItemStack getItemStack() { return item.clone(); }
        @Override public void setItemStack(ItemStack stack) { item = stack.clone(); }
        @Override public boolean isInBlock() { return inBlock; }
        @Override public void setDamage(double damage) { this.damage = damage; }
        @Override public int getPierceLevel() { return pierceLevel; }
        @Override public void setPierceLevel(int level) { if (level < 0 || level > 127) throw new IllegalArgumentException("Pierce level out of range"); pierceLevel = level; }
        @Override public void setWeapon(ItemStack weapon) { this.weapon = weapon == null ? null : weapon.clone(); }
        @Override public void setPickupStatus(PickupStatus status) { pickup = status; }
        @Override boolean stuck() { return inBlock; }

        String damageType() { return "arrow"; }
        double hitDamage() { return Math.ceil(Math.min(Integer.MAX_VALUE, velocity.length() * damage)); }

        @Override boolean canHit(Entity e) { return super.canHit(e) && !pierced.contains(e); }

        @Override void hitEntity(Entity e) {
            BaseLiving target = (BaseLiving) e;
            if (pierceLevel > 0) pierced.add(e);
            if (fireTicks > 0) target.setFireTicks(Math.max(target.getFireTicks(), 100));
            if (target.hurt(BaseLiving.source(damageType(), owner() == null ? this : owner(), this), hitDamage())) {
                struck(target);
                if (pierceLevel <= 0 || pierced.size() > pierceLevel) discard(EntityRemoveEvent.Cause.DISCARD);
            } else {
                velocity.multiply(-0.1);
                setRotation(yaw + 180, pitch);
            }
        }

        void struck(BaseLiving target) {}

        @Override void hitBlock(Block block, BlockFace face) {
            inBlock = true;
            velocity.zero();
            Vector back = getLocation().getDirection().multiply(0.05);
            moveTo(x - back.getX(), y - back.getY(), z - back.getZ());
        }

        @Override protected void update() {
            if (!inBlock) return;
            if (++stuckTicks >= 1200) { discard(EntityRemoveEvent.Cause.DISCARD); return; }
            Vector ahead = getLocation().getDirection().multiply(0.1);
            if (!world.collides(new BoundingBox(x, y, z, x + ahead.getX(), y + ahead.getY(), z + ahead.getZ()).expand(0.01))) {
                inBlock = false;
                stuckTicks = 0;
                return;
            }
            // CREATIVE_ONLY arrows are never picked up here, unlike vanilla, where creative
            // players can collect them.
            if (pickup != PickupStatus.ALLOWED) return;
            for (Player p : world.getPlayers()) {
                if (p.isDead() || !p.getBoundingBox().expand(1, 0.5, 1).overlaps(getBoundingBox())) continue;
                if (p.getGameMode() == GameMode.CREATIVE || p.getInventory().addItem(item.clone()).isEmpty()) {
                    discard(EntityRemoveEvent.Cause.DISCARD);
                    return;
                }
            }
        }
    }

    public static class ArrowImpl extends ArrowBase implements Arrow {
        public ArrowImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at, Material.ARROW); }
    }

    /** Makes what it hits glow for its glowing ticks (10 seconds). */
    public static class SpectralArrowImpl extends ArrowBase implements SpectralArrow {
        private final int glowingTicks = 200;
        public SpectralArrowImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at, Material.SPECTRAL_ARROW); }
        @Override public int getGlowingTicks() { return glowingTicks; }
        @Override void struck(BaseLiving target) { target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, glowingTicks, 0)); }
    }

    /** Deals 8 on its first hit, then drops back (it is not used up). */
    public static class TridentImpl extends ArrowBase implements Trident {
        private boolean dealt;
        public TridentImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at, Material.TRIDENT); }
        @Override public void setItem(ItemStack item) { setItemStack(item); }
        @Override double launchSpeed() { return 2.5; }
        @Override double waterDrag() { return 0.99; }
        @Override String damageType() { return "trident"; }
        @Override double hitDamage() { return 8; }
        @Override boolean canHit(Entity e) { return !dealt && super.canHit(e); }

        @Override void hitEntity(Entity e) {
            dealt = true;
            ((BaseLiving) e).hurt(BaseLiving.source(damageType(), owner() == null ? this : owner(), this), hitDamage());
            velocity.multiply(new Vector(-0.01, -0.1, -0.01));
        }
    }

    /** A thrown item: hitting anything ends it; a hit entity takes a 0-damage throw (knockback). */
    public static class SnowballImpl extends Base implements Snowball {
        private ItemStack item = ItemStack.of(Material.SNOWBALL);
        public SnowballImpl(StandInWorld w, EntityType t, Location at) { super(w, t, at); }
        @Override double launchSpeed() { return 1.5; }
        @Override public ItemStack getItem() { return item.clone(); }
        @Override public void setItem(ItemStack item) { this.item = item == null || item.isEmpty() ? ItemStack.of(Material.SNOWBALL) : item.asOne(); }

        /**
         * Every target takes 0 damage here, unlike vanilla, where a snowball deals 3 damage to
         * blazes.
         */
        @Override void hitEntity(Entity e) {
            ((BaseLiving) e).hurt(BaseLiving.source("thrown", owner() == null ? this : owner(), this), 0);
            discard(EntityRemoveEvent.Cause.DISCARD);
        }

        @Override void hitBlock(Block block, BlockFace face) { discard(EntityRemoveEvent.Cause.DISCARD); }
    }
}
