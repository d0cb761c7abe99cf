// Stand-in server: entities that are not alive — dropped items, experience orbs, effect clouds, displays, markers.
package standin.server.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Matrix4f;
import standin.server.world.StandInWorld;

public final class Things {
    private Things() {}

    /** A dropped stack: players within reach pick it up once the delay is over; it despawns after 5 minutes. */
    public static class ItemImpl extends BaseEntity implements Item {
        private ItemStack stack = ItemStack.empty();
        private int pickupDelay = 10, age;
        private UUID owner, thrower;

        public ItemImpl(StandInWorld w, Location at) { super(w, EntityType.ITEM, at); }

        @Override public ItemStack getItemStack() { return stack; }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack == null ? ItemStack.empty() : stack.clone(); }
        @Override public int getPickupDelay() { return pickupDelay; }
        @Override public void setPickupDelay(int ticks) { pickupDelay = Math.min(ticks, Short.MAX_VALUE); }
        @Override public void setOwner(UUID owner) { this.owner = owner; }
        @Override public UUID getOwner() { return owner; }
        @Override public UUID getThrower() { return thrower; }
        /** Who dropped the stack. */
        public void setThrower(UUID thrower) { this.thrower = thrower; }

        @Override protected void update() {
            if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
            if (stack.isEmpty() || ++age >= 6000) { discard(EntityRemoveEvent.Cause.DISCARD); return; }
            if (pickupDelay != 0) return;
            for (Player p : world.getPlayers()) {
                if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR || owner != null && !owner.equals(p.getUniqueId())
                        || !p.getBoundingBox().expand(1, 0.5, 1).overlaps(getBoundingBox())) continue;
                // Only EntityPickupItemEvent fires here, and its remaining count is always 0,
                // while the server passes the amount that will not fit in the inventory.
                if (!new EntityPickupItemEvent(p, this, 0).callEvent()) continue;
                Map<Integer, ItemStack> left = p.getInventory().addItem(stack.clone());
                if (left.isEmpty()) { discard(EntityRemoveEvent.Cause.DISCARD); return; }
                stack.setAmount(left.get(0).getAmount());
            }
        }
    }

    /** Drifts toward the nearest player within 8 blocks and is collected on touch; despawns after 5 minutes. */
    public static class OrbImpl extends BaseEntity implements ExperienceOrb {
        private int experience, age;

        public OrbImpl(StandInWorld w, Location at) { super(w, EntityType.EXPERIENCE_ORB, at); }

        public int getExperience() { return experience; }
        @Override public void setExperience(int experience) { this.experience = experience; }
        @Override protected double gravityAccel() { return 0.03; }

        @Override protected void update() {
            if (++age >= 6000) { discard(EntityRemoveEvent.Cause.DISCARD); return; }
            Player nearest = null;
            double best = 64;
            for (Player p : world.getPlayers()) {
                double d = p.getLocation().distanceSquared(getLocation());
                if (d < best && !p.isDead() && p.getGameMode() != GameMode.SPECTATOR) { best = d; nearest = p; }
            }
            if (nearest == null) return;
            // Touch only removes the orb. No experience reaches the player and no exp-change event
            // fires, unlike the server, which adds the orb's experience on pickup.
            if (nearest.getBoundingBox().overlaps(getBoundingBox())) { discard(EntityRemoveEvent.Cause.DISCARD); return; }
            Vector to = new Vector(nearest.getX() - x, nearest.getY() + ((LivingEntity) nearest).getEyeHeight() / 2 - y, nearest.getZ() - z);
            double e = 1 - Math.sqrt(best) / 8;
            if (to.lengthSquared() > 1.0E-6) velocity.add(to.normalize().multiply(e * e * 0.1));
        }
    }

    /** Applies its effects every 5 ticks to living entities inside its radius (each at most once per 20 ticks). */
    public static class CloudImpl extends BaseEntity implements AreaEffectCloud {
        private float radius = 3, radiusOnUse, radiusPerTick;
        private int waitTime = 20, duration = 600;
        private ProjectileSource source;
        private final List<PotionEffect> effects = new ArrayList<>();
        private final Map<UUID, Integer> victims = new HashMap<>();

        public CloudImpl(StandInWorld w, Location at) { super(w, EntityType.AREA_EFFECT_CLOUD, at); }

        @Override public void setSource(ProjectileSource source) { this.source = source; }
        @Override public void setRadius(float radius) { this.radius = radius; }
        @Override public void setRadiusOnUse(float radius) { radiusOnUse = radius; }
        @Override public void setRadiusPerTick(float radius) { radiusPerTick = radius; }
        @Override public void setWaitTime(int ticks) { waitTime = ticks; }
        @Override public void setDuration(int ticks) { duration = ticks; }

        @Override public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i).getType() != effect.getType()) continue;
                if (!overwrite) return false;
                effects.set(i, effect);
                return true;
            }
            return effects.add(effect);
        }

        public ProjectileSource getSource() { return source; }
        @Override public double getWidth() { return radius * 2; }
        @Override protected boolean moves() { return false; }

        @Override protected void update() {
            if (ticksLived >= waitTime + duration) { discard(EntityRemoveEvent.Cause.DISCARD); return; }
            if (ticksLived < waitTime) return;
            radius += radiusPerTick;
            if (radius < 0.5f) { discard(EntityRemoveEvent.Cause.DISCARD); return; }
            if (ticksLived % 5 != 0) return;
            victims.values().removeIf(until -> ticksLived >= until);
            if (effects.isEmpty()) return;
            for (Entity e : world.getNearbyEntities(getBoundingBox())) {
                if (!(e instanceof LivingEntity living) || e.isDead() || victims.containsKey(e.getUniqueId())) continue;
                double dx = e.getX() - x, dz = e.getZ() - z;
                if (dx * dx + dz * dz > radius * radius) continue;
                victims.put(e.getUniqueId(), ticksLived + 20);
                // Effects are applied with no AreaEffectCloudApplyEvent. Bukkit fires that event
                // before a cloud applies its effects, so listeners can change or cancel the
                // targets.
                for (PotionEffect effect : effects) living.addPotionEffect(effect);
                if (radiusOnUse != 0) {
                    radius += radiusOnUse;
                    if (radius < 0.5f) { discard(EntityRemoveEvent.Cause.DISCARD); return; }
                }
            }
        }
    }

    /** Display state only: what and how a watching client would draw. */
    public static class DisplayBase extends BaseEntity implements Display {
        private Billboard billboard = Billboard.FIXED;
        private Brightness brightness;
        private float shadowRadius, shadowStrength = 1, viewRange = 1, width, height;
        private Matrix4f transformation = new Matrix4f();
        private int interpolationDelay, interpolationDuration, teleportDuration;

        public DisplayBase(StandInWorld w, EntityType t, Location at) { super(w, t, at); }

        @Override protected boolean moves() { return false; }
        @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
        @Override public void setBrightness(Brightness brightness) { this.brightness = brightness; }
        @Override public void setShadowRadius(float radius) { shadowRadius = radius; }
        @Override public void setShadowStrength(float strength) { shadowStrength = strength; }
        @Override public void setViewRange(float range) { viewRange = range; }
        @Override public void setDisplayWidth(float width) { this.width = width; }
        @Override public void setDisplayHeight(float height) { this.height = height; }
        /**
         * Here the display width and height double as the entity size and shape getBoundingBox. On
         * the server a display entity's hitbox has zero size whatever its display size.
         */
        @Override public double getWidth() { return width; }
        @Override public double getHeight() { return height; }

        /** Translation, left rotation, scale, right rotation, composed into one matrix. */
        @Override public void setTransformation(Transformation t) {
            transformation = new Matrix4f().translation(t.getTranslation()).rotate(t.getLeftRotation()).scale(t.getScale()).rotate(t.getRightRotation());
        }

        @Override public void setTransformationMatrix(Matrix4f matrix) { transformation = new Matrix4f(matrix); }
        public Matrix4f getTransformationMatrix() { return new Matrix4f(transformation); }
        @Override public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }
        @Override public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }
        /**
         * Out-of-range values are clamped to 0..59 here. The server's display rejects them with an
         * IllegalArgumentException.
         */
        @Override public void setTeleportDuration(int ticks) { teleportDuration = Math.max(0, Math.min(59, ticks)); }
        @Override public BoundingBox getBoundingBox() { return new BoundingBox(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    }

    public static class ItemDisplayImpl extends DisplayBase implements ItemDisplay {
        private ItemStack item = ItemStack.empty();
        private ItemDisplayTransform transform = ItemDisplayTransform.NONE;
        public ItemDisplayImpl(StandInWorld w, Location at) { super(w, EntityType.ITEM_DISPLAY, at); }
        @Override public ItemStack getItemStack() { return item.clone(); }
        @Override public void setItemStack(ItemStack item) { this.item = item == null ? ItemStack.empty() : item.clone(); }
        @Override public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
    }

    public static class TextDisplayImpl extends DisplayBase implements TextDisplay {
        private Component text = Component.empty();
        private boolean shadowed;
        public TextDisplayImpl(StandInWorld w, Location at) { super(w, EntityType.TEXT_DISPLAY, at); }
        @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
        public Component text() { return text; }
        @Override public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    }

    /** A marker: a point with data, never moved by physics. */
    public static class MarkerImpl extends BaseEntity implements Marker {
        public MarkerImpl(StandInWorld w, Location at) { super(w, EntityType.MARKER, at); }
        @Override protected boolean moves() { return false; }
    }
}
