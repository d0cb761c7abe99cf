// Stand-in server: the base of every entity — position, motion with block collisions, passengers, tags, data.
package standin.server.entity;

import io.papermc.paper.entity.TeleportFlag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.util.TriState;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.MapDataContainer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.bukkit.util.VoxelShape;
import standin.server.StandInServer;
import standin.server.world.StandInWorld;

public class BaseEntity implements Entity {
    protected StandInWorld world;
    protected final EntityType type;
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    protected float yaw, pitch;
    protected Vector velocity = new Vector();
    protected boolean onGround, horizontalCollision, removed;
    protected float fallDistance;
    protected int fireTicks, freezeTicks, ticksLived;
    private EntityRemoveEvent.Cause removeCause = EntityRemoveEvent.Cause.PLUGIN;
    private boolean glowing, invulnerable, invisible, silent, gravity = true, persistent = true, nameVisible;
    private TriState visualFire = TriState.NOT_SET;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private final MapDataContainer data = new MapDataContainer();
    final List<BaseEntity> passengers = new ArrayList<>();
    BaseEntity vehicle;

    public BaseEntity(StandInWorld world, EntityType type, Location at) {
        this.world = world;
        this.type = type;
        x = at.getX(); y = at.getY(); z = at.getZ();
        setRotation(at.getYaw(), at.getPitch());
    }

    // ---- contract --------------------------------------------------------------------------------------

    public StandInWorld world() { return world; }
    public boolean removed() { return removed; }
    /** Why the entity leaves its world; the world reads it when it fires EntityRemoveEvent. */
    public EntityRemoveEvent.Cause removalCause() { return removeCause; }

    /** One game tick: own logic, then movement, then the surroundings (fire, fluids, void). */
    public void tick() {
        if (removed) return;
        ticksLived++;
        if (vehicle != null && (vehicle.removed || vehicle.world != world)) leaveVehicle();
        update();
        if (removed) return;
        if (vehicle == null && moves()) physics();
        if (removed) return;
        environment();
        for (BaseEntity p : List.copyOf(passengers)) p.ride(this);
    }

    /** Per-type logic before movement (AI, timers). */
    protected void update() {}

    /** Whether the entity moves by itself (displays, markers and interactions do not). */
    protected boolean moves() { return true; }

    protected double gravityAccel() { return 0.04; }

    /** Free fall with drag; floats up slowly in water (items and orbs). */
    protected void physics() {
        if (isInWater()) velocity.multiply(0.99).setY(velocity.getY() + (velocity.getY() < 0.06 ? 5.0E-4 : 0));
        else if (hasGravity()) velocity.setY(velocity.getY() - gravityAccel());
        move(velocity.getX(), velocity.getY(), velocity.getZ());
        double f = onGround ? friction() * 0.98 : 0.98;
        velocity.setX(velocity.getX() * f).setY(velocity.getY() * 0.98).setZ(velocity.getZ() * f);
    }

    /** Slipperiness of the block under the entity. */
    protected double friction() {
        Material m = world.blockAt(floor(x), floor(y - 0.5), floor(z)).getType();
        return switch (m) { case ICE, PACKED_ICE -> 0.98; case BLUE_ICE -> 0.989; default -> 0.6; };
    }

    protected double stepHeight() { return 0; }

    /** Moves by the offset, stopped by block collision boxes (and stepping up low edges). */
    protected void move(double dx, double dy, double dz) {
        BoundingBox box = getBoundingBox();
        if (box.getWidthX() == 0 && box.getHeight() == 0) { x += dx; y += dy; z += dz; return; }
        double step = stepHeight();
        BoundingBox region = box.clone().expand(1.0E-7).union(box.clone().shift(dx, dy, dz)).union(box.clone().shift(0, step, 0));
        List<BoundingBox> boxes = blockBoxes(region);
        double[] d = collide(boxes, box, dx, dy, dz);
        boolean blocked = d[0] != dx || d[2] != dz;
        if (step > 0 && blocked && (onGround || dy < 0 && d[1] != dy)) {
            double up = clip(boxes, box, 1, step);
            BoundingBox raised = box.clone().shift(0, up, 0);
            double[] h = collide(boxes, raised, dx, 0, dz);
            double down = clip(boxes, raised.clone().shift(h[0], 0, h[2]), 1, -up + Math.min(0, dy));
            if (h[0] * h[0] + h[2] * h[2] > d[0] * d[0] + d[2] * d[2]) d = new double[] {h[0], up + down, h[2]};
        }
        horizontalCollision = d[0] != dx || d[2] != dz;
        boolean vertical = d[1] != dy;
        onGround = vertical && dy < 0;
        x += d[0]; y += d[1]; z += d[2];
        if (d[0] != dx) velocity.setX(0);
        if (d[2] != dz) velocity.setZ(0);
        if (vertical) velocity.setY(0);
        if (onGround) { if (fallDistance > 0) land(fallDistance); fallDistance = 0; }
        else if (d[1] < 0) fallDistance -= (float) d[1];
    }

    /** Called when the entity lands after falling the distance. */
    protected void land(float distance) {}

    List<BoundingBox> blockBoxes(BoundingBox r) {
        List<BoundingBox> out = new ArrayList<>();
        int y0 = Math.max(world.getMinHeight(), floor(r.getMinY()) - 1), y1 = Math.min(world.getMaxHeight() - 1, floor(r.getMaxY()));
        for (int bx = floor(r.getMinX()); bx <= floor(r.getMaxX()); bx++)
            for (int bz = floor(r.getMinZ()); bz <= floor(r.getMaxZ()); bz++)
                for (int by = y0; by <= y1; by++) {
                    VoxelShape shape = world.blockAt(bx, by, bz).getCollisionShape();
                    if (shape != null) for (BoundingBox b : shape.getBoundingBoxes()) out.add(b.clone().shift(bx, by, bz));
                }
        return out;
    }

    static double[] collide(List<BoundingBox> boxes, BoundingBox box, double dx, double dy, double dz) {
        BoundingBox b = box.clone();
        dy = clip(boxes, b, 1, dy);
        b.shift(0, dy, 0);
        if (Math.abs(dx) >= Math.abs(dz)) {
            dx = clip(boxes, b, 0, dx); b.shift(dx, 0, 0); dz = clip(boxes, b, 2, dz);
        } else {
            dz = clip(boxes, b, 2, dz); b.shift(0, 0, dz); dx = clip(boxes, b, 0, dx);
        }
        return new double[] {dx, dy, dz};
    }

    private static double lo(BoundingBox b, int axis) { return axis == 0 ? b.getMinX() : axis == 1 ? b.getMinY() : b.getMinZ(); }
    private static double hi(BoundingBox b, int axis) { return axis == 0 ? b.getMaxX() : axis == 1 ? b.getMaxY() : b.getMaxZ(); }

    /** How far the box can move along the axis (0 x, 1 y, 2 z) before touching one of the boxes. */
    static double clip(List<BoundingBox> boxes, BoundingBox e, int axis, double d) {
        if (d == 0) return 0;
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        for (BoundingBox b : boxes) {
            if (hi(b, a1) <= lo(e, a1) + 1.0E-7 || lo(b, a1) >= hi(e, a1) - 1.0E-7
                    || hi(b, a2) <= lo(e, a2) + 1.0E-7 || lo(b, a2) >= hi(e, a2) - 1.0E-7) continue;
            if (d > 0 && lo(b, axis) >= hi(e, axis) - 1.0E-7) d = Math.min(d, lo(b, axis) - hi(e, axis));
            else if (d < 0 && hi(b, axis) <= lo(e, axis) + 1.0E-7) d = Math.max(d, hi(b, axis) - lo(e, axis));
        }
        return d;
    }

    /** Fire, lava, water and the void. */
    protected void environment() {
        if (y < world.getMinHeight() - 64) { outOfWorld(); return; }
        if (isInWater()) { fireTicks = 0; fallDistance = 0; }
        else if (fireTicks > 0 && isInRain()) fireTicks = 0;
        if (fireTicks > 0) fireTicks--;
    }

    protected void outOfWorld() { discard(EntityRemoveEvent.Cause.DISCARD); }

    static int floor(double v) { return (int) Math.floor(v); }

    /** Whether a block the entity's box touches passes the test. */
    boolean touching(Predicate<Block> test) {
        BoundingBox b = getBoundingBox();
        double e = b.getWidthX() > 0.002 ? 0.001 : 0;
        for (int bx = floor(b.getMinX() + e); bx <= floor(b.getMaxX() - e); bx++)
            for (int by = floor(b.getMinY() + e); by <= floor(b.getMaxY() - e); by++)
                for (int bz = floor(b.getMinZ() + e); bz <= floor(b.getMaxZ() - e); bz++)
                    if (by >= world.getMinHeight() && by < world.getMaxHeight() && test.test(world.blockAt(bx, by, bz))) return true;
        return false;
    }

    static boolean water(Block b) {
        return switch (b.getType()) {
            case WATER, BUBBLE_COLUMN, KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS -> true;
            case AIR -> false;
            default -> b.getBlockData() instanceof Waterlogged w && w.isWaterlogged();
        };
    }

    /** Removes the entity for the reason: it leaves its world and passengers get off. */
    void discard(EntityRemoveEvent.Cause cause) {
        if (removed) return;
        boolean inside = inWorld();
        removed = true;
        removeCause = cause;
        eject();
        leaveVehicle();
        if (inside) world.removeEntity(this);
    }

    boolean inWorld() { return world.entityList().contains(this); }

    /** Puts the entity at the location, changing worlds when it names another one. */
    void place(Location to) {
        StandInWorld target = to.getWorld() instanceof StandInWorld w ? w : world;
        if (target != world) {
            boolean inside = inWorld();
            if (inside) { removeCause = EntityRemoveEvent.Cause.UNLOAD; world.removeEntity(this); }
            world = target;
            x = to.getX(); y = to.getY(); z = to.getZ();
            if (inside) target.addEntity(this);
            removeCause = EntityRemoveEvent.Cause.PLUGIN;
        } else { x = to.getX(); y = to.getY(); z = to.getZ(); }
        setRotation(to.getYaw(), to.getPitch());
    }

    /** Sets the position without events (the native setPos). */
    public void moveTo(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /** Sits on top of the vehicle. */
    void ride(BaseEntity v) {
        if (world != v.world) place(new Location(v.world, v.x, v.y + v.getHeight(), v.z, yaw, pitch));
        else moveTo(v.x, v.y + v.getHeight(), v.z);
        fallDistance = 0;
        velocity.zero();
    }

    // ---- Entity ----------------------------------------------------------------------------------------

    @Override public Server getServer() { return StandInServer.get(); }
    @Override public EntityType getType() { return type; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
    @Override public float getYaw() { return yaw; }
    @Override public float getPitch() { return pitch; }

    @Override public void setRotation(float yaw, float pitch) {
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) throw new IllegalArgumentException("rotation not finite");
        yaw %= 360;
        if (yaw >= 180) yaw -= 360; else if (yaw < -180) yaw += 360;
        this.yaw = yaw;
        this.pitch = Math.max(-90, Math.min(90, pitch));
    }

    @Override public boolean teleport(Location location) { return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    @Override public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags) {
        if (removed || isDead()) return false;
        boolean keep = Arrays.asList(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS);
        if (!passengers.isEmpty() && !keep) return false;
        Location to = new Location(location.getWorld() == null ? world : location.getWorld(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
        if (this instanceof Player p) {
            PlayerTeleportEvent event = new PlayerTeleportEvent(p, getLocation(), to, cause);
            if (!event.callEvent()) return false;
            to = event.getTo();
        }
        leaveVehicle();
        place(to);
        for (BaseEntity p : List.copyOf(passengers)) p.ride(this);
        return true;
    }

    /**
     * The teleport runs at once and the returned future is already complete. On Paper, the future
     * may complete later, after the target chunk has loaded.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location location) { return CompletableFuture.completedFuture(teleport(location)); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    /**
     * The vector is taken without a finiteness check. Bukkit rejects a velocity with a NaN or
     * infinite component.
     */
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }

    @Override public double getWidth() { return Entities.stats(type)[0]; }
    @Override public double getHeight() { return Entities.stats(type)[1]; }

    @Override public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(x - w, y, z - w, x + w, y + getHeight(), z + w);
    }

    @Override public boolean wouldCollideUsing(BoundingBox box) { return world.collides(box); }

    @Override public boolean collidesAt(Location at) {
        double w = getWidth() / 2;
        return wouldCollideUsing(new BoundingBox(at.getX() - w, at.getY(), at.getZ() - w, at.getX() + w, at.getY() + getHeight(), at.getZ() + w));
    }

    @Override public boolean isOnGround() { return onGround; }
    @Override public boolean isInWater() { return touching(BaseEntity::water); }
    @Override public boolean isInLava() { return touching(b -> b.getType() == Material.LAVA); }

    @Override public boolean isInRain() {
        if (!world.hasStorm() || world.getEnvironment() != World.Environment.NORMAL) return false;
        for (double at : new double[] {y, y + getHeight()}) {
            int bx = floor(x), by = floor(at), bz = floor(z);
            if (by < world.getMinHeight() || by >= world.getMaxHeight()) continue;
            double t = world.blockAt(bx, by, bz).getTemperature();
            if (world.getHighestBlockYAt(bx, bz, HeightMap.MOTION_BLOCKING) < by && t >= 0.15 && t <= 1.0) return true;
        }
        return false;
    }

    @Override public boolean isInWaterOrRain() { return isInWater() || isInRain(); }
    @Override public boolean isInWaterOrBubbleColumn() { return isInWater(); }
    @Override public boolean isInWaterOrRainOrBubbleColumn() { return isInWaterOrRain(); }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public void setVisualFire(TriState fire) { visualFire = fire; }
    @Override public int getFreezeTicks() { return freezeTicks; }
    /**
     * A negative value is clamped to 0 here. Bukkit throws an IllegalArgumentException for a
     * negative value instead.
     */
    @Override public void setFreezeTicks(int ticks) { freezeTicks = Math.max(0, ticks); }
    @Override public int getTicksLived() { return ticksLived; }
    @Override public boolean isDead() { return removed; }
    @Override public boolean isValid() { return !isDead() && inWorld(); }
    @Override public void remove() { discard(EntityRemoveEvent.Cause.PLUGIN); }
    @Override public boolean spawnAt(Location location) { return spawnAt(location, CreatureSpawnEvent.SpawnReason.CUSTOM); }

    @Override public boolean spawnAt(Location location, CreatureSpawnEvent.SpawnReason reason) {
        if (inWorld()) throw new IllegalStateException("Entity has already been spawned");
        if (removed) return false;
        place(location);
        if (this instanceof LivingEntity living && !(this instanceof Player) && !new CreatureSpawnEvent(living, reason).callEvent()) return false;
        world.addEntity(this);
        return true;
    }

    @Override public List<Entity> getPassengers() { return List.copyOf(passengers); }

    @Override public boolean addPassenger(Entity passenger) {
        if (passenger == this) throw new IllegalArgumentException("Entity cannot ride itself.");
        if (!(passenger instanceof BaseEntity p) || p.vehicle == this || p.removed || removed) return false;
        for (BaseEntity v = this; v != null; v = v.vehicle) if (v == p) return false;
        if (!new EntityMountEvent(p, this).callEvent()) return false;
        p.leaveVehicle();
        p.vehicle = this;
        passengers.add(p);
        p.ride(this);
        return true;
    }

    @Override public boolean removePassenger(Entity passenger) {
        return passenger instanceof BaseEntity p && p.vehicle == this && p.leaveVehicle();
    }

    @Override public boolean isEmpty() { return passengers.isEmpty(); }

    @Override public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (BaseEntity p : List.copyOf(passengers)) p.leaveVehicle();
        return true;
    }

    @Override public Entity getVehicle() { return vehicle; }
    @Override public boolean isInsideVehicle() { return vehicle != null; }

    @Override public boolean leaveVehicle() {
        if (vehicle == null) return false;
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
    @Override public void setSilent(boolean silent) { this.silent = silent; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    /** Whether the entity is saved with its chunk (non-persistent ones are dropped when it unloads). */
    public boolean persistent() { return persistent; }
    @Override public Set<String> getScoreboardTags() { return tags; }

    @Override public boolean addScoreboardTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    @Override public boolean removeScoreboardTag(String tag) { return tags.remove(tag); }
    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Players in the same world within 64 blocks (horizontally) who do not hide the entity. */
    @Override public Set<Player> getTrackedBy() {
        // This stub uses a fixed 64-block horizontal range. The real server's tracking range
        // depends on the entity type and the server settings.
        Set<Player> out = new HashSet<>();
        if (!inWorld()) return out;
        for (Player p : world.getPlayers()) {
            double dx = p.getX() - x, dz = p.getZ() - z;
            if (p != this && dx * dx + dz * dz <= 64 * 64 && !(p instanceof StandInPlayer sp && sp.hides(this))) out.add(p);
        }
        return out;
    }

    // ---- CommandSender ---------------------------------------------------------------------------------

    /** The custom name, else the type's English name ("Zombie Villager"). */
    @Override public String getName() {
        if (customName != null) return plain(customName);
        StringBuilder sb = new StringBuilder();
        for (String w : type.name().toLowerCase(Locale.ROOT).split("_"))
            sb.append(sb.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return sb.toString();
    }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /**
     * Messages are printed to the server output here. On the real server, a non-player entity
     * drops any message it is sent.
     */
    @Override public void sendMessage(String message) { StandInServer.get().print(getName(), message); }
    @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
    @Override public void sendActionBar(Component message) { StandInServer.get().print(getName(), "[action bar] " + plain(message)); }
    /**
     * Always false in this stub. On Bukkit, a non-player entity still has the permissions whose
     * default is true.
     */
    @Override public boolean hasPermission(String name) { return false; }

    @Override public String toString() { return getClass().getSimpleName() + "{" + type + " " + uuid + " at " + x + "," + y + "," + z + "}"; }
}
