/*
 * Runs one stradpole mob in one of two modes: a launched projectile, or a lava swimmer that hops
 * when it is on land. The constructor reads life, bounces, parent and motion back from the mob's
 * persistent data. tick counts down life and calls fly or swim, and store writes the state back,
 * so a reload resumes a projectile in mid-flight. launch creates a new projectile tagged with the
 * UUID of the mob that shot it, and fly uses that UUID to credit damage and to spare the shooter.
 * interact feeds larvae or scoops the mob into a lava bucket that keeps its health and name, and
 * the static release pours such a bucket back out.
 */
package io.github.caldano.alexsmobs;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class Stradpole {

    private static final NamespacedKey LIFE = Items.key("stradpole_life");
    private static final NamespacedKey MOTION = Items.key("stradpole_motion");
    private static final NamespacedKey PARENT = Items.key("stradpole_parent");
    private static final NamespacedKey BOUNCES = Items.key("stradpole_bounces");
    private static final NamespacedKey BUCKET = Items.key("stradpole_from_bucket");
    private static final NamespacedKey HP = Items.key("stradpole_bucket_hp");

    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    private final UUID parent;
    private int life; // оставшиеся тики снаряда, -1 — без ограничения
    private int bounces;  // отскоки снаряда
    /**
     * Value of brain.ticks at which swim picks a new goal, even if the current goal is still
     * reachable.
     */
    private int nextChoice;
    private Location goal;
    private Vector motion;
    /**
     * Body pitch, eased each tick toward a target derived from vertical speed and exposed through
     * tilt().
     */
    private float tilt;

    Stradpole(AnimalBrain brain) {
        this.brain = brain;
        PersistentDataContainer tag = brain.mob.getPersistentDataContainer();
        // If LIFE is absent it reads as -1, which means no expiry, so ordinary stradpoles never
        // time out. Stored values are clamped to -1..101, where 101 is what launch writes.
        this.life = Math.clamp(tag.getOrDefault(LIFE, PersistentDataType.INTEGER, -1), -1, 101);
        // Clamped to 0..21, one past the bounce limit of 20 that fly enforces.
        this.bounces = Math.clamp(tag.getOrDefault(BOUNCES, PersistentDataType.INTEGER, 0), 0, 21);
        UUID parentId = null;
        try {
            // An absent or malformed id throws IllegalArgumentException and leaves parent null.
            // With no parent, fly's ray trace accepts no entity.
            parentId = UUID.fromString(tag.getOrDefault(PARENT, PersistentDataType.STRING, ""));
        } catch (IllegalArgumentException ignored) {
        }
        this.parent = parentId;
        int[] motion = tag.get(MOTION, PersistentDataType.INTEGER_ARRAY);
        // Flight resumes only while life is positive and the array holds exactly three values.
        // Otherwise motion stays null and the mob swims.
        if (life > 0 && motion != null && motion.length == 3) {
            // Inverse of encoded: a stored 150000 becomes 1.5 blocks per tick.
            this.motion = new Vector(motion[0] / 1e5, motion[1] / 1e5, motion[2] / 1e5);
            // Ограничиваем сохранённую скорость снаряда
            if (this.motion.lengthSquared() > 12) {
                // A squared length above 12 (a speed of about 3.46) is rescaled to length 2. For
                // example, (3,3,0) has a squared length of 18 and becomes about (1.41,1.41,0).
                this.motion.normalize().multiply(2);
            }
            // fly applies its own drop each tick, so engine gravity and collisions stay off while
            // motion is set.
            brain.mob.setCollidable(false);
            brain.mob.setGravity(false);
        }
    }

    /**
     * Spawns a fresh stradpole at `at` with life 101, the velocity in fixed point and this mob's
     * UUID as parent. The tags are written before owner.add, so the fish already carries them when
     * the herd accepts it. Returns false, without setting a velocity, if add refuses the fish.
     */
    static boolean launch(AnimalBrain brain, Location at, Vector velocity) {
        Animals fish = brain.owner.create(Species.STRADPOLE, at, false, false, false);
        PersistentDataContainer tag = fish.getPersistentDataContainer();
        tag.set(LIFE, PersistentDataType.INTEGER, 101);
        tag.set(MOTION, PersistentDataType.INTEGER_ARRAY, encoded(velocity));
        tag.set(PARENT, PersistentDataType.STRING, brain.mob.getUniqueId().toString());
        // Marks the fish as in flight; stopFlying removes this tag.
        fish.addScoreboardTag("alexsmobs.stradpole_launched");
        fish.setGravity(false);
        fish.setCollidable(false);
        if (!brain.owner.add(fish, CreatureSpawnEvent.SpawnReason.CUSTOM)) {
            return false;
        }
        fish.setVelocity(velocity);
        return true;
    }

    // Скорость в фиксированной точке с шагом 1e-5
    private static int[] encoded(Vector velocity) {
        // The int cast truncates toward zero, so 0.000019 encodes as 1 and -0.000019 encodes as
        // -1.
        return new int[]{(int) (velocity.getX() * 1e5), (int) (velocity.getY() * 1e5), (int) (velocity.getZ() * 1e5)};
    }

    void store() {
        // Exhibits and dead mobs are never written back.
        if (brain.exhibit() || brain.mob.isDead()) {
            return;
        }
        PersistentDataContainer tag = brain.mob.getPersistentDataContainer();
        tag.set(LIFE, PersistentDataType.INTEGER, life);
        tag.set(BOUNCES, PersistentDataType.INTEGER, bounces);
        if (motion != null) {
            tag.set(MOTION, PersistentDataType.INTEGER_ARRAY, encoded(motion));
        } else {
            // Dropping MOTION after landing stops the constructor from relaunching the fish on
            // reload.
            tag.remove(MOTION);
        }
    }

    String status() {
        if (motion != null) {
            return "снаряд · отскоки: " + bounces;
        }
        return LavaHabitat.wet(brain.mob.getLocation().getBlock()) ? "плавает" : "подпрыгивает";
    }

    float tilt() {
        return tilt;
    }

    boolean flying() {
        return motion != null;
    }

    boolean interact(Player player, EquipmentSlot hand, ItemStack item) {
        if (brain.exhibit() || !brain.mob.isValid() || player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        // Feeding a larva always consumes it outside creative, and it triggers grow with a 45%
        // chance.
        if ("mosquito_larva".equals(brain.owner.items.id(item))) {
            if (player.getGameMode() != GameMode.CREATIVE) {
                // subtract lowers the stack by one, and the smaller stack is written back into the
                // hand.
                player.getInventory().setItem(hand, item.subtract());
            }
            if (random.nextFloat() < 0.45F) {
                grow();
            }
            player.swingHand(hand);
            return true;
        }
        // Only a lava bucket with no custom item id can scoop. Custom items, a filled stradpole
        // bucket among them, fall through with false.
        if (item.getType() != Material.LAVA_BUCKET || brain.owner.items.id(item) != null) {
            return false;
        }
        ItemStack bucket = brain.owner.items.make("stradpole_bucket");
        bucket.editMeta(meta -> {
            meta.getPersistentDataContainer().set(HP, PersistentDataType.DOUBLE, brain.mob.getHealth());
            Component name = brain.mob.customName();
            if (name != null && !name.equals(Species.STRADPOLE.displayName())) {
                meta.customName(name);
            }
        });
        var capture = new PlayerBucketEntityEvent(player, brain.mob, item, bucket, hand);
        // A cancelled capture, or a mob that vanished during the event, still counts as handled
        // but catches nothing.
        if (!capture.callEvent() || !brain.mob.isValid()) {
            return true;
        }
        // The event's bucket is used because listeners can replace it.
        ItemStack caught = capture.getEntityBucket();
        if (player.getGameMode() != GameMode.CREATIVE) {
            player.getInventory().setItem(hand, caught);
        } else {
            // In creative the lava bucket stays in hand and the caught bucket is added; anything
            // that does not fit is dropped at the player's feet.
            player.getInventory().addItem(caught).values()
                    .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        }
        brain.mob.getWorld().playSound(brain.mob.getLocation(),
                Sound.ITEM_BUCKET_FILL_FISH, SoundCategory.NEUTRAL, 1, 1);
        // release checks this cooldown, so the same click cannot pour the fish straight back out.
        player.setCooldown(Material.LAVA_BUCKET, 8);
        brain.mob.remove();
        return true;
    }

    /**
     * Needs free space for the adult's box, 1.65 wide and 2.57 tall around the feet. If the space
     * is blocked, the larva is spent with no effect.
     */
    private void grow() {
        Location at = brain.mob.getLocation();
        // Место под хитбокс взрослого страддлера
        var box = new BoundingBox(
                at.getX() - 0.825, at.getY(), at.getZ() - 0.825,
                at.getX() + 0.825, at.getY() + 2.57, at.getZ() + 0.825);
        if (brain.mob.wouldCollideUsing(box)) {
            return;
        }
        Animals adult = brain.owner.create(Species.STRADDLER, at, false, false, false);
        // The order matters: first the transform event, then a check that the stradpole still
        // exists, then adding the adult. The stradpole is removed only if all three succeed.
        if (!new EntityTransformEvent(brain.mob, List.of(adult),
                EntityTransformEvent.TransformReason.METAMORPHOSIS).callEvent()
                || !brain.mob.isValid()
                || !brain.owner.add(adult, CreatureSpawnEvent.SpawnReason.METAMORPHOSIS)) {
            return;
        }
        brain.mob.remove();
    }

    static boolean release(Herd herd, Player player, EquipmentSlot hand,
                           ItemStack hauled, Block clicked, BlockFace face) {
        if (player.hasCooldown(Material.LAVA_BUCKET) || player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        // Если кликнули не по лаве, ищем лаву на линии взгляда
        if (clicked == null || !LavaHabitat.lava(clicked)) {
            Location eye = player.getEyeLocation();
            RayTraceResult hit = player.getWorld().rayTraceBlocks(eye, eye.getDirection(), 4.5D,
                    FluidCollisionMode.ALWAYS, false);
            if (hit != null && hit.getHitBlock() != null && LavaHabitat.lava(hit.getHitBlock())) {
                clicked = hit.getHitBlock();
                face = hit.getHitBlockFace();
            }
        }
        if (clicked == null || face == null) {
            return false;
        }
        // The target is the clicked lava itself, or otherwise the block against the clicked face.
        Block target = LavaHabitat.lava(clicked) ? clicked : clicked.getRelative(face);
        Location at = target.getLocation().add(0.5, 0.14, 0.5);
        if (!LavaHabitat.loaded(at) || !at.getWorld().getWorldBorder().isInside(at)) {
            return false;
        }
        boolean moved = !LavaHabitat.lava(target);
        // && binds tighter than ||, so a new placement needs an empty target block, and every
        // placement, lava included, needs a passable block above.
        if (moved && !target.isEmpty() || !target.getRelative(BlockFace.UP).isPassable()) {
            return false;
        }
        BlockData captured = target.getBlockData();
        var empty = new PlayerBucketEmptyEvent(player, target, clicked, face, Material.LAVA_BUCKET,
                ItemStack.of(Material.BUCKET), hand);
        // Aborts if a listener changed the target block or swapped the item in the player's hand.
        if (!empty.callEvent() || !target.getBlockData().equals(captured)
                || !hauled.equals(player.getInventory().getItem(hand))) {
            return false;
        }
        at.setYaw(player.getLocation().getYaw());
        Animals fish = herd.create(Species.STRADPOLE, at, false, false, false);

        PersistentDataContainer tag = fish.getPersistentDataContainer();
        tag.set(BUCKET, PersistentDataType.BYTE, (byte) 1);
        // A missing HP value gives full health, and a non-finite value resets to full. Any other
        // value is clamped to .01 through max health, so a stored 0 becomes 0.01.
        double health = hauled.getPersistentDataContainer().getOrDefault(HP, PersistentDataType.DOUBLE, (double) Species.STRADPOLE.health);
        fish.setHealth(Double.isFinite(health) ? Math.clamp(health, .01D, Species.STRADPOLE.health) : Species.STRADPOLE.health);
        Component name = hauled.getItemMeta().customName();
        if (name != null) {
            fish.customName(name);
        }
        if (moved) {
            // Lava is placed without physics so it does not flow before the spawn outcome is
            // known.
            target.setType(Material.LAVA, false);
        }
        // Если спавн отменён — возвращаем прежний блок
        if (!herd.add(fish, CreatureSpawnEvent.SpawnReason.BUCKET)) {
            // The old block comes back only if the target is still lava.
            if (moved && LavaHabitat.lava(target)) {
                target.setBlockData(captured, false);
            }
            return false;
        }
        // Теперь применяем физику к залитой лаве
        if (moved) {
            // Re-applies the block with physics so the new lava can start to flow.
            target.getState().update(true, true);
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            player.getInventory().setItem(hand, empty.getItemStack());
        }
        player.setCooldown(Material.BUCKET, 8);
        player.setCooldown(Material.LAVA_BUCKET, 8);
        player.getWorld().playSound(at, Sound.ITEM_BUCKET_EMPTY_LAVA, SoundCategory.NEUTRAL, 1, 1);
        return true;
    }

    void tick(Location at) {
        if (brain.exhibit()) {
            return;
        }
        // Burning is cleared every tick.
        if (brain.mob.getFireTicks() > 0) {
            brain.mob.setFireTicks(0);
        }
        // Only finite lives count down. A launched fish vanishes with a puff 101 ticks after
        // launch, even if it has landed by then.
        if (life >= 0 && --life <= 0) {
            at.getWorld().spawnParticle(Particle.POOF, at.clone().add(0, .25, 0), 6, .16, .18, .16, .02);
            brain.mob.remove();
            return;
        }
        if (motion != null) {
            fly(at);
        } else {
            swim(at);
        }
        // Fish with a finite life save every tick; others save every 40 ticks.
        if (life >= 0 || brain.ticks % 40 == 0) {
            store();
        }
        // The target tilt is minus the vertical speed, scaled by 0.6 in flight or 2.5 when
        // swimming, clamped to ±1.05 and eased 45% toward each tick. A swimmer falling at 0.2
        // targets 0.5, so a tilt of 0 moves to 0.225.
        double turn = -brain.mob.getVelocity().getY() * (motion != null ? 0.6 : 2.5);
        float targetTilt = (float) Math.clamp(turn, -1.05, 1.05);
        tilt += ((targetTilt - tilt) * 0.45F) ;
    }

    /**
     * Hands the mob over to swim, which resets gravity on its next tick.
     */
    private void stopFlying() {
        motion = null;
        brain.mob.setCollidable(true);
        brain.mob.removeScoreboardTag("alexsmobs.stradpole_launched");
    }

    private void fly(Location at) {
        brain.mob.setGravity(false);
        brain.mob.setFallDistance(0);
        // Drag of 0.985 and a drop of 0.079 per tick: (1,0,0) becomes (0.985,-0.079,0).
        Vector v = motion.clone().multiply(0.985).add(new Vector(0, -0.079, 0));
        Location eye = at.clone().add(0, 0.22, 0);
        // If the next position is in an unloaded chunk, the fish holds still this tick but keeps
        // motion, so it resumes later.
        if (!LavaHabitat.loaded(eye.clone().add(v))) {
            brain.mob.setVelocity(new Vector());
            return;
        }
        // The owner is looked up again every tick and is null if it is not alive or is in another
        // world.
        LivingEntity owner = parent != null && Bukkit.getEntity(parent) instanceof LivingEntity alive
                && alive.getWorld() == at.getWorld() ? alive : null;
        // Traces one step from 0.22 above the feet with a 0.23 ray size, ignoring fluids and
        // passable blocks. Entities qualify only if an owner is known, the entity is not the
        // owner, and it is attackable and not a straddler.
        RayTraceResult hit = at.getWorld().rayTrace(eye, v, v.length(), FluidCollisionMode.NEVER, true,
                0.23, candidate -> {
                    if (owner == null || candidate == owner || !(candidate instanceof LivingEntity target)) {
                        return false;
                    }
                    if (!Targeting.attackable(brain, target)) {
                        return false;
                    }
                    return brain.owner.species(candidate) != Species.STRADDLER;
                });
        if (hit != null && hit.getHitEntity() instanceof LivingEntity victim && owner != null) {
            var source = DamageSource.builder(DamageType.MOB_PROJECTILE)
                    .withDirectEntity(brain.mob).withCausingEntity(owner).build();
            double health = victim.getHealth() + victim.getAbsorptionAmount();
            victim.damage(3D, source);
            // Knockback is applied only when health plus absorption actually fell.
            if (health > victim.getHealth() + victim.getAbsorptionAmount()) {
                victim.knockback(0.7, owner.getX() - at.getX(), owner.getZ() - at.getZ());
            }
            stopFlying();
            // After a hit the fish drops out of flight with 20% of its speed and a slight upward
            // push.
            brain.mob.setVelocity(v.multiply(0.2).setY(0.04));
            return;
        }
        // Отражение от грани блока с потерей скорости
        if (hit != null && hit.getHitBlockFace() != null) {
            var normal = hit.getHitBlockFace().getDirection();
            // Reflects as v − 2(v·n)n, then keeps 87% of the speed. For example, (0.5,-0.3,0)
            // hitting a top face becomes (0.435,0.261,0).
            v.subtract(normal.multiply(2 * v.dot(normal))).multiply(0.87);
            // Flight ends on the 21st bounce, or once speed falls below about 0.141.
            if (++bounces > 20 || v.lengthSquared() < 0.02) {
                stopFlying();
                brain.mob.setVelocity(v);
                return;
            }
        }
        motion = v;
        brain.mob.setVelocity(v);
        brain.mob.setBodyYaw(at.clone().setDirection(v).getYaw());
    }

    private void swim(Location at) {
        boolean wet = LavaHabitat.wet(at.getBlock());
        // Gravity is on only outside lava. This still runs for mobs without AI, which then get no
        // steering.
        brain.mob.setGravity(!wet);
        if (!brain.mob.hasAI()) {
            return;
        }
        if (!wet) {
            goal = null;
            // A grounded fish on land hops every 6 ticks in a random heading, with 0.5 of lift.
            if (brain.mob.isOnGround() && brain.ticks % 6 == 0) {
                float heading = random.nextFloat(360);
                brain.mob.setRotation(heading, 0);
                brain.mob.setBodyYaw(heading);
                brain.mob.setVelocity(new Vector(random.nextDouble(-0.2, 0.2), 0.5,
                        random.nextDouble(-0.2, 0.2)));
            }
            return;
        }
        brain.mob.setFallDistance(0);
        // A new goal is chosen when there is none, when the fish is within about 0.55 blocks of
        // it, when the timer has expired, or when the goal block is no longer lava.
        if (goal == null || goal.distanceSquared(at) < 0.3 || brain.ticks >= nextChoice
                || !LavaHabitat.wet(goal.getBlock())) {
            goal = null;
            nextChoice = brain.ticks + random.nextInt(40, 101);
            // Up to 14 random offsets in a 15×5×15 box are tried. The first loaded lava block
            // wins; if none is found, goal stays null.
            for (int i = 0; i < 14; i++) {
                Location next = at.clone().add(random.nextInt(-7, 8), random.nextInt(-2, 3), random.nextInt(-7, 8));
                if (LavaHabitat.loaded(next) && LavaHabitat.wet(next.getBlock())) {
                    goal = next;
                    break;
                }
            }
        }
        Vector steer;
        if (goal == null) {
            // With no goal the fish bobs: it sinks at 0.032 when more than 0.31 above the block
            // floor, and otherwise rises at 0.015.
            steer = new Vector(0, at.getY() - at.getBlockY() > 0.31 ? -0.032 : 0.015, 0);
        } else {
            steer = goal.toVector().subtract(at.toVector()).normalize().multiply(0.155);
        }
        // Looks two steps ahead. If that spot is not loaded lava, the goal is dropped and steering
        // zeroed so the fish stays in lava.
        Location ahead = at.clone().add(steer.clone().multiply(2));
        if (LavaHabitat.loaded(ahead) && LavaHabitat.wet(ahead.getBlock())) {
            // The bob speed of 0.032 (squared about 0.001) is too small to turn the fish.
            if (steer.lengthSquared() > 0.003) {
                float heading = at.clone().setDirection(steer).getYaw();
                brain.mob.setRotation(heading, 0);
                brain.mob.setBodyYaw(heading);
            }
        } else {
            goal = null;
            steer = new Vector(0, 0, 0);
        }
        // Blends 60% of the current velocity with 40% of steer. A steady steer of 0.155 converges,
        // since v = 0.6v + 0.062 gives v = 0.155.
        brain.mob.setVelocity((brain.mob.getVelocity().multiply(0.6)).add(steer.multiply(0.4)));
    }

}
