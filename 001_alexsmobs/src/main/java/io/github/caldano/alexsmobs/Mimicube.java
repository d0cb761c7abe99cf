/*
 * Drives a hopping hostile cube each tick: it copies the head, main-hand and off-hand gear of
 * whatever hurts it, then fights as a ranged or melee attacker depending on the weapon type in its
 * main hand. The owner calls hurt on damage and tick with the entity's location each game tick,
 * and reads change, stretch, striking, drawing, status and drives for animation and display. All
 * timers are absolute deadlines compared against brain.ticks, so the tick counter must keep rising
 * for cooldowns to expire. Target, timers, bow charge and eating progress persist between ticks in
 * the fields below.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.entity.Pathfinder;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** A hopping cube that copies the gear of whoever hurts it and fights with it. */
final class Mimicube {
    /**
     * Index order here is the slot index used by change[], change(int) and equipment(int).
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.HAND, EquipmentSlot.OFF_HAND};

    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * Per-slot flash counters: set to 10 when a slot's item is replaced and lowered by one each
     * tick, so change(slot) falls from 1.0 to 0 over ten ticks.
     */
    private final int[] change = new int[SLOTS.length];

    private UUID target;
    private int retain, nextTarget, nextJump, nextPath;
    /**
     * windup counts a melee swing down from 5, charging counts ticks spent drawing a shot, chewed
     * counts eating ticks toward 100.
     */
    private int nextShot, nextHit, charging, windup, chewed;
    private boolean onGround, firing, clockwise;
    /**
     * squash is a decaying impulse set on take-off and landing; deformation eases halfway toward
     * it each tick and is what stretch() reports.
     */
    private float squash, deformation;

    Mimicube(AnimalBrain brain) {
        this.brain = brain;
        // Seeding from the real state keeps a mob spawned on the ground from playing a landing
        // effect on its first tick.
        onGround = brain.mob.isOnGround();
        EntityEquipment equipment = brain.mob.getEquipment();
        // Drop chance 0 on every copied slot means copied gear is not dropped when the mob dies.
        for (EquipmentSlot slot : SLOTS) equipment.setDropChance(slot, 0f);
    }

    ItemStack equipment(int slot) {
        ItemStack stack = brain.mob.getEquipment().getItem(SLOTS[slot]);
        return stack.isEmpty() ? null : stack;
    }

    float change(int slot) {return change[slot] / 10f;}
    float stretch() {return deformation;}
    /**
     * Maps windup 5..1 to 0..1, e.g. windup 4 gives 0.25 and windup 1 gives 1.0; idle (0) reports
     * 0.
     */
    float striking() {return windup == 0 ? 0 : (5 - windup) / 4f;}
    boolean drawing() {return firing;}

    String status() {
        // Priority is eating, then drawing a shot, then combat mode by weapon, else hopping.
        if (chewed > 0) return "копия еды · " + chewed + "/100";
        if (firing) return "целится · " + charging + " тиков";
        if (target != null) return ranged() ? "дальний бой" : "ближний бой";
        return "прыгает";
    }

    void hurt(LivingEntity attacker) {
        if (attacker == null || attacker == brain.mob || brain.mob.getWorld() != attacker.getWorld()) return;
        EntityEquipment equipment = attacker.getEquipment();
        if (equipment != null) {
            for (int i = 0; i < SLOTS.length; i++) {
                EquipmentSlot slot = SLOTS[i];
                ItemStack stack = equipment.getItem(slot);
                if (stack.isEmpty()) continue;

                ItemStack copy = stack.clone();
                // Copies with a positive max damage that are not unbreakable get their damage set
                // to that maximum, so the mimic's gear is worn to its limit.
                int max = Mimicream.maxDamage(copy);
                if (max > 0 && !copy.hasData(DataComponentTypes.UNBREAKABLE))
                    copy.setData(DataComponentTypes.DAMAGE, max);

                EntityEquipment own = brain.mob.getEquipment();
                // Replacing only when the item differs keeps repeated hits with the same gear from
                // restarting the flash or interrupting an attack.
                if (!own.getItem(slot).equals(copy)) {
                    own.setItem(slot, copy, true);
                    own.setDropChance(slot, 0f);
                    change[i] = 10;
                    // A new main-hand item may switch between ranged and melee, so any pending
                    // swing or bow draw is cancelled.
                    if (slot == EquipmentSlot.HAND) {
                        charging = 0;
                        windup = 0;
                        stopDrawing();
                    }
                }
            }
        }

        // An attackable attacker becomes the target for 300 ticks; nextTarget 0 lets a fresh
        // search run as soon as this target is lost.
        if (Targeting.attackable(brain, attacker)) {
            target = attacker.getUniqueId();
            retain = brain.ticks + 300;
            nextTarget = 0;
        }
    }

    private boolean ranged() {
        return switch (brain.mob.getEquipment().getItemInMainHand().getType()) {
            case BOW, CROSSBOW, TRIDENT -> true;
            default -> false;
        };
    }

    private void stopDrawing() {
        if (!firing) return;
        brain.mob.clearActiveItem();
        firing = false;
    }

    void tick(Location anchor) {
        // Counters decay before the exhibit check so change flashes still finish when the mob is
        // on display.
        for (int i = 0; i < change.length; i++) change[i] = Math.max(0, change[i] - 1);
        if (brain.exhibit()) return;

        World world = anchor.getWorld();
        if (world.getDifficulty() == Difficulty.PEACEFUL) {
            brain.mob.remove();
            return;
        }

        boolean ground = brain.mob.isOnGround();
        // Landing gives a negative squash (flattening) plus sound and particles; leaving the
        // ground gives a stretch of 2.
        if (ground && !onGround) {
            squash = -0.35f;
            AnimalBrain.play(anchor, "alexsmobs:mimicube_jump", 0.85f);
            world.spawnParticle(Particle.ITEM, anchor.clone().add(0, 0.1, 0), 8, 0.36, 0.05, 0.36, 0.03, brain.owner.items.make("mimicream"));
        } else if (onGround && !ground) {
            squash = 2f;
        }
        onGround = ground;
        // From rest, landing gives deformation -0.175 then -0.1925 while squash shrinks to -0.21
        // then -0.126, so the squish peaks briefly and settles.
        deformation += (squash - deformation) * 0.5f;
        squash *= 0.6f;

        if (brain.mob.isInWater()) brain.mob.setVelocity(brain.mob.getVelocity().add(new Vector(0, 0.05, 0)));

        // Eating runs before the AI check, so a mob without AI still eats and heals.
        eat(anchor);
        if (!brain.mob.hasAI()) {
            stopDrawing();
            return;
        }

        LivingEntity current = target == null ? null : Bukkit.getEntity(target) instanceof LivingEntity living ? living : null;
        // Target is dropped when no longer attackable, when its 300-tick hold runs out, or beyond
        // 32 blocks (1024 is 32 squared).
        if (!Targeting.attackable(brain, current) || brain.ticks >= retain ||
                current.getLocation().distanceSquared(anchor) > 1024) {
            current = null;
            target = null;
            windup = 0;
            charging = 0;
            stopDrawing();
        }

        // With no target, searches at most every 10 ticks in a 32×16×32 box for visible players
        // and villagers and takes the nearest.
        if (current == null && brain.ticks >= nextTarget) {
            nextTarget = brain.ticks + 10;
            current = world.getNearbyLivingEntities(anchor, 32, 16, 32, entity ->
                            (entity instanceof Player || entity instanceof AbstractVillager) &&
                                    Targeting.attackable(brain, entity) && brain.mob.hasLineOfSight(entity)).stream()
                    .min(Comparator.comparingDouble(entity -> anchor.distanceSquared(entity.getLocation()))).orElse(null);
            if (current != null) {
                target = current.getUniqueId();
                retain = brain.ticks + 300;
            }
        }

        if (current == null) {
            // Idle hops only happen while the pathfinder already has a path and the mob is
            // grounded and unleashed.
            if (ground && !brain.mob.isLeashed() && brain.mob.getPathfinder().hasPath() && brain.ticks >= nextJump)
                jump(anchor, null, false);
            return;
        }

        if (brain.mob.isLeashed()) {
            stopDrawing();
            return;
        }

        brain.mob.lookAt(current, 45f, 45f);
        double distance = current.getLocation().distanceSquared(anchor);
        boolean visible = brain.mob.hasLineOfSight(current);
        // Mode is chosen from the main-hand item on every tick, so swapping weapons switches
        // behaviour immediately.
        if (ranged()) ranged(anchor, current, distance, visible);
        else melee(anchor, current, distance, visible);
    }

    boolean drives() {
        return target != null;
    }

    private void jump(Location anchor, Vector direction, boolean chase) {
        if (direction == null) direction = anchor.getDirection().setY(0);
        // A near-zero direction is left unnormalized, avoiding division by zero; chase hops move
        // 0.36 horizontally, idle hops 0.21, both with 0.42 upward.
        if (direction.lengthSquared() > 1.0e-4) direction.normalize().multiply(chase ? 0.36 : 0.21);
        direction.setY(0.42);
        brain.mob.setVelocity(direction);
        // nextInt(10, 30) yields 10–29 ticks; chase hops divide by 3 with integer division, giving
        // 3–9 ticks.
        nextJump = brain.ticks + random.nextInt(10, 30) / (chase ? 3 : 1);
        AnimalBrain.play(anchor, "alexsmobs:mimicube_jump", 0.65f);
    }

    private void approach(Location anchor, LivingEntity current) {
        // Repaths toward the target at most every 5 ticks, while hops follow the path's next
        // point, or the target itself when there is none.
        if (brain.ticks >= nextPath) {
            brain.move(current.getLocation(), 1);
            nextPath = brain.ticks + 5;
        }
        if (!onGround || brain.ticks < nextJump || !brain.mob.getPathfinder().hasPath()) return;
        Pathfinder.PathResult path = brain.mob.getPathfinder().getCurrentPath();
        Location point = path == null ? null : path.getNextPoint();
        jump(anchor, (point == null ? current.getLocation() : point).toVector().subtract(anchor.toVector()).setY(0), true);
    }

    private void melee(Location anchor, LivingEntity current, double distance, boolean visible) {
        stopDrawing();
        charging = 0;
        // Reach is 1.6 plus half the target's width; for a 0.6-wide target that is 1.9 blocks,
        // compared as 3.61 against squared distance.
        if (distance < Math.pow(1.6 + current.getWidth() * 0.5, 2) && visible) brain.halt();
        else approach(anchor, current);

        if (windup > 0) {
            // A swing started at tick T counts 4, 3, then hits at 2 on T+3, and only if the target
            // is still within 2.3 blocks and visible.
            if (--windup == 2 && distance < 2.3 * 2.3 && visible) {
                brain.mob.attack(current);
                brain.mob.swingMainHand();
            }
        } else if (brain.ticks >= nextHit && distance < Math.pow(1.6 + current.getWidth() * 0.5, 2) && visible) {
            windup = 5;
            nextHit = brain.ticks + 20;
        }
    }

    private void ranged(Location anchor, LivingEntity current, double distance, boolean visible) {
        windup = 0;
        // 225 is 15 squared: beyond 15 blocks or out of sight the mob closes in, otherwise it
        // stands and strafes.
        if (!visible || distance > 225) approach(anchor, current);
        else {
            brain.halt();
            if (onGround && brain.ticks >= nextJump) {
                if (random.nextInt(3) == 0) clockwise = !clockwise;
                Vector toward = current.getLocation().toVector().subtract(anchor.toVector()).setY(0);
                // side is toward rotated a quarter turn and scaled to 0.8 of its length; under
                // about 7.5 blocks (56) it also backs off, over about 13 blocks (168) it advances.
                Vector side = new Vector(toward.getZ(), 0, -toward.getX()).multiply(clockwise ? 0.8 : -0.8);
                if (distance < 56) side.subtract(toward);
                else if (distance > 168) side.add(toward);
                if (side.lengthSquared() > 1.0e-3) {
                    // The hop is taken only if a standing spot exists 1.5 blocks along it;
                    // otherwise strafing pauses for 12 ticks.
                    if (Herd.standPosition(anchor.clone().add(side.clone().normalize().multiply(1.5)), 0) != null) jump(anchor, side, false);
                    else nextJump = brain.ticks + 12;
                }
            }
        }

        if (brain.ticks < nextShot) return;
        ItemStack weapon = brain.mob.getEquipment().getItemInMainHand();
        boolean crossbow = weapon.getType() == Material.CROSSBOW;
        // Crossbows are never drawn; bows and tridents start the use animation and set firing.
        if (!crossbow && !firing) {
            brain.mob.startUsingItem(EquipmentSlot.HAND);
            firing = true;
        }

        charging++;
        // Bows need 20 charge ticks, crossbows 1; if a shot cannot be taken, the draw is abandoned
        // after 80 ticks and restarts.
        if (charging < (crossbow ? 1 : 20) || !visible || distance > 225) {
            if (charging < 80) return;
            charging = 0;
            stopDrawing();
            return;
        }

        shoot(anchor, current, weapon);
        stopDrawing();
        charging = 0;
        // Shot cooldown is 10 ticks on hard difficulty, 30 otherwise.
        nextShot = brain.ticks + (anchor.getWorld().getDifficulty() == Difficulty.HARD ? 10 : 30);
    }

    private void shoot(Location anchor, LivingEntity current, ItemStack weapon) {
        World world = anchor.getWorld();
        Location from = brain.mob.getEyeLocation();
        Vector to = current.getLocation().add(0, current.getHeight() / 3, 0).toVector().subtract(from.toVector());
        double horizontal = Math.hypot(to.getX(), to.getZ());
        // Targets almost straight above or below are skipped, as the arc lift below depends on
        // horizontal distance.
        if (horizontal < 0.15) return;

        from.add(to.clone().normalize().multiply(0.38));
        // Aim is raised by 0.2 per block of horizontal distance to offset projectile drop.
        to.setY(to.getY() + horizontal * 0.2).normalize();
        // Spread scales with difficulty value: 0.015 on hard (3), 0.045 on normal (2), 0.075 on
        // easy (1).
        double inaccuracy = (14 - world.getDifficulty().getValue() * 4) * 0.0075;
        to.add(new Vector(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).multiply(inaccuracy)).multiply(1.6);

        ItemStack ammunition;
        AbstractArrow projectile;
        if (weapon.getType() == Material.TRIDENT) {
            // The thrown trident is a fresh plain trident, not a copy of the held one.
            ammunition = ItemStack.of(Material.TRIDENT);
            Trident trident = world.createEntity(from, Trident.class);
            trident.setItem(ammunition);
            projectile = trident;
        } else {
            ItemStack offHand = brain.mob.getEquipment().getItemInOffHand();
            ammunition = switch (offHand.getType()) {
                // An arrow in the off hand decides the arrow kind, one at a time, and the off-hand
                // stack is never consumed; otherwise a plain arrow is used.
                case ARROW, TIPPED_ARROW, SPECTRAL_ARROW -> offHand.asOne();
                default -> ItemStack.of(Material.ARROW);
            };
            projectile = ammunition.getType() == Material.SPECTRAL_ARROW ?
                    world.createEntity(from, SpectralArrow.class) :
                    world.createEntity(from, Arrow.class);
            projectile.setItemStack(ammunition);
            int power = weapon.getEnchantmentLevel(Enchantment.POWER);
            // Power adds 0.5 per level plus 0.5: level 1 gives 3.0 damage, level 5 gives 5.0.
            projectile.setDamage(2 + (power > 0 ? 0.5 * power + 0.5 : 0));
            projectile.setWeapon(weapon.asOne());
            projectile.setPierceLevel(Math.min(127, weapon.getEnchantmentLevel(Enchantment.PIERCING)));
            if (weapon.containsEnchantment(Enchantment.FLAME)) projectile.setFireTicks(100);
        }

        projectile.setShooter(brain.mob);
        projectile.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        projectile.setVelocity(to);

        // Listeners may cancel or replace the projectile; only the built projectile is spawned
        // here, and a replaced one skips the spawn but still plays the sound.
        EntityShootBowEvent event = new EntityShootBowEvent(brain.mob, weapon, ammunition, projectile, EquipmentSlot.HAND, 0.8f, false);
        if (!event.callEvent()) return;
        if (event.getProjectile() == projectile && !projectile.spawnAt(from)) return;
        world.playSound(anchor, weapon.getType() == Material.TRIDENT ? Sound.ENTITY_DROWNED_SHOOT : Sound.ENTITY_SKELETON_SHOOT, SoundCategory.HOSTILE, 1, 1);
    }

    private void eat(Location anchor) {
        EntityEquipment equipment = brain.mob.getEquipment();
        EquipmentSlot slot = EquipmentSlot.OFF_HAND;
        ItemStack food = equipment.getItem(slot);
        // Food in the off hand is preferred; the main hand is checked only when the off hand holds
        // none.
        if (!food.hasData(DataComponentTypes.FOOD)) {
            slot = EquipmentSlot.HAND;
            food = equipment.getItem(slot);
        }
        // Progress resets whenever there is no food or health is already full.
        if (!food.hasData(DataComponentTypes.FOOD) || brain.mob.getHealth() >= brain.mob.getAttribute(Attribute.MAX_HEALTH).getValue()) {
            chewed = 0;
            return;
        }

        // Every sixth chewing tick shows crumbs and plays an eating sound.
        if (++chewed % 6 == 0) {
            anchor.getWorld().spawnParticle(Particle.ITEM, anchor.clone().add(0, 0.6, 0), 3, 0.2, 0.14, 0.2, 0.03, food);
            anchor.getWorld().playSound(anchor, Sound.ENTITY_GENERIC_EAT, SoundCategory.HOSTILE, 0.6f, 1);
        }
        if (chewed < 100) return;

        // After 100 ticks one item is consumed and 5 health restored.
        equipment.setItem(slot, food.subtract(), true);
        brain.mob.heal(5, EntityRegainHealthEvent.RegainReason.EATING);
        chewed = 0;
        anchor.getWorld().playSound(anchor, Sound.ENTITY_PLAYER_BURP, SoundCategory.HOSTILE, 0.7f, 1);
    }
}
