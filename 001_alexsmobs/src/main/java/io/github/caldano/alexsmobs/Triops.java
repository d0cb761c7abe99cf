/*
 * Runs one triops mob per instance, keeping its state in the mob's persistent data container and
 * choosing one behaviour per tick by priority. tick updates the animation values (land, roll,
 * tail1, tail2) and counts down the breeding cooldown. On land it drains air, rolls dry-out damage
 * and hops toward nearby water; in water it tries repellent avoidance, egg laying, courtship and
 * scavenging in that order, then falls back to wandering along the bottom. Both player feeding
 * (feed) and dropped items (scavenge) end in eat. capture packs the state into a bucket item and
 * removes the mob, and the static release rebuilds a mob from such a bucket.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.persistence.PersistentDataContainerView;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Тритопс: плавание у дна, кормление, размножение, ловля и выпуск из ведра. На суше он высыхает. */
final class Triops {
    /**
     * Keys are shared between the mob container and the bucket item; AGE and HP are only written
     * to buckets, and BUCKET is only set on mobs spawned by release.
     */
    private static final NamespacedKey SIZE = Items.key("triops_scale");
    private static final NamespacedKey AGE = Items.key("triops_bucket_age");
    private static final NamespacedKey FED = Items.key("triops_fed");
    private static final NamespacedKey PREGNANT = Items.key("triops_pregnant");
    private static final NamespacedKey COOLDOWN = Items.key("triops_breed_wait");
    private static final NamespacedKey AIR = Items.key("triops_air");
    private static final NamespacedKey BUCKET = Items.key("triops_from_bucket");
    private static final NamespacedKey HP = Items.key("triops_bucket_hp");
    private final AnimalBrain brain;
    private final ThreadLocalRandom rng = ThreadLocalRandom.current();

    /**
     * size is fixed once the constructor runs; land, roll, tail1 and tail2 are only written in
     * tick and are left readable for rendering.
     */
    final float size;
    private boolean fed;
    private boolean pregnant;
    private boolean avoidingRepellent;
    private int cooldown;
    /**
     * Ticks of air left: set to 2000 every water tick, counted down on land, and wrapped from -20
     * back to 0 on each damage roll.
     */
    private int air;
    private int seekAt;
    /**
     * seekAt, foodAt and mateAt hold the brain.ticks value at which the next wander pick, food
     * scan or mate scan may run, so those scans are throttled.
     */
    private int foodAt;
    private int mateAt;
    private Location wander;
    private Item food;
    private Triops mate;
    private Block eggSite;
    float land;
    float roll;
    float tail1;
    float tail2;
    private float firstYaw;
    private float secondYaw;

    /**
     * Stored values are clamped to the same ranges release uses, and a missing size is rolled at
     * random in 0.9–1.1; the closing store() writes the rolled size back at once. Both tail yaws
     * start at the body yaw, so the tails start straight.
     */
    Triops(AnimalBrain brain) { this.brain = brain; PersistentDataContainer data = data();
        size = Math.clamp(data.getOrDefault(SIZE, PersistentDataType.FLOAT, rng.nextFloat(0.9F, 1.1F)), 0.9F, 1.1F);
        fed = data.has(FED, PersistentDataType.BYTE); pregnant = data.has(PREGNANT, PersistentDataType.BYTE);
        cooldown = Math.clamp(data.getOrDefault(COOLDOWN, PersistentDataType.INTEGER, 0), 0, 4800);
        air = Math.clamp(data.getOrDefault(AIR, PersistentDataType.INTEGER, 300), -19, 2000);
        firstYaw = secondYaw = brain.mob.getBodyYaw(); store(); }

    private PersistentDataContainer data() { return brain.mob.getPersistentDataContainer(); }

    /**
     * Skipped for dead mobs.
     */
    void store() { if (brain.mob.isDead()) return;
        PersistentDataContainer data = data(); data.set(SIZE, PersistentDataType.FLOAT, size);
        data.set(AIR, PersistentDataType.INTEGER, air); flag(data, FED, fed); flag(data, PREGNANT, pregnant);
        data.set(COOLDOWN, PersistentDataType.INTEGER, cooldown); }

    /**
     * A flag exists only as a present byte; false removes the key so that has() reads it back as
     * false.
     */
    private static void flag(PersistentDataContainer data, NamespacedKey key, boolean value) { if (value) data.set(key, PersistentDataType.BYTE, (byte) 1); else data.remove(key); }
    /**
     * Only a plain vanilla carrot counts; a plugin item on a carrot base has an id and is
     * rejected.
     */
    private boolean carrot(ItemStack stack) { return brain.owner.items.id(stack) == null && stack.getType() == Material.CARROT; }
    private boolean larva(ItemStack stack) { return "mosquito_larva".equals(brain.owner.items.id(stack)); }
    private boolean food(ItemStack stack) { return carrot(stack) || larva(stack); }
    private boolean ready() { return fed && !pregnant && cooldown == 0 && brain.mob.isAdult() && !brain.exhibit() && brain.mob.isValid() && brain.mob.isInWater(); }
    /**
     * Returns Russian status text; the checks follow tick's priority order (water, repellent,
     * laying, mate, food).
     */
    String status() { if (!brain.mob.isInWater()) return "ищет воду (воздух: " + air + ")"; if (avoidingRepellent) return "избегает репеллента"; if (pregnant) return "ищет место для кладки"; if (mate != null && ready()) return "подплывает к партнёру"; return fed ? "сыт" : "плавает у дна"; }

    /**
     * Once fed, the triops refuses all food, larvae included, and the stack is left untouched.
     * carrot is read before subtract so the check sees the stack as the player held it.
     */
    boolean feed(Player player, ItemStack stack) { if (brain.exhibit() || fed || !food(stack)) return false; boolean carrot = carrot(stack);
        if (player.getGameMode() != GameMode.CREATIVE) stack.subtract(1); eat(carrot); return true; }

    /**
     * Every meal heals 5 and plays a sound; only the condition below sets fed.
     */
    private void eat(boolean carrot) { brain.mob.heal(5, EntityRegainHealthEvent.RegainReason.EATING); AnimalBrain.play(brain.mob.getLocation(), "minecraft:entity.cat.eat", 0.45F);
        // Личинка только лечит; сытость для размножения даёт лишь морковь взрослому без перерыва.
        if (carrot && cooldown == 0 && brain.mob.isAdult()) { fed = true; store(); brain.mob.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, brain.mob.getLocation().add(0, 0.3, 0), 5, 0.2, 0.1, 0.2, 0); }
    }

    /**
     * In survival the used slot is replaced by the filled bucket. In creative the bucket is added
     * to the inventory, and any overflow is dropped at the player's feet. Water buckets then get a
     * 6-tick cooldown.
     */
    void capture(Player player, EquipmentSlot slot) { if (brain.exhibit() || !brain.mob.isValid() || player.getGameMode() == GameMode.SPECTATOR) return; store();
        ItemStack stack = brain.owner.items.make("triops_bucket"); stack.editMeta(meta -> { PersistentDataContainer data = meta.getPersistentDataContainer();
            data.set(SIZE, PersistentDataType.FLOAT, size); data.set(AGE, PersistentDataType.INTEGER, brain.mob.getAge());
            data.set(HP, PersistentDataType.DOUBLE, brain.mob.getHealth()); data.set(COOLDOWN, PersistentDataType.INTEGER, cooldown);
            flag(data, FED, fed); flag(data, PREGNANT, pregnant); Component name = brain.mob.customName(); if (name != null && !name.equals(Species.TRIOPS.displayName())) meta.customName(name); });
        if (player.getGameMode() != GameMode.CREATIVE) player.getInventory().setItem(slot, stack); else player.getInventory().addItem(stack).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        brain.mob.remove(); player.setCooldown(Material.WATER_BUCKET, 6);
        player.getWorld().playSound(player.getLocation(), "minecraft:item.bucket.fill_fish", 1, 1); }

    /**
     * Returns false, leaving the stack untouched, outside water or for spectators. A negative age
     * spawns a baby. Health is clamped to 0.01–4, so a bucket holding 7.5 gives 4 and a zero value
     * cannot spawn a dead mob. Air is not carried, so the constructor falls back to 300.
     */
    static boolean release(Herd herd, Player player, EquipmentSlot slot, ItemStack stack, Location location) { if (player.getGameMode() == GameMode.SPECTATOR || !WaterHabitat.water(location.getBlock())) return false;
        PersistentDataContainerView bucket = stack.getPersistentDataContainer();
        int age = Math.clamp(bucket.getOrDefault(AGE, PersistentDataType.INTEGER, 0), -24000, 6000);
        Animals mob = herd.create(Species.TRIOPS, location, age < 0, false, false);
        mob.setAge(age); mob.setHealth(Math.clamp(bucket.getOrDefault(HP, PersistentDataType.DOUBLE, 4.0), 0.01, 4)); Component name = stack.getItemMeta().customName();
        if (name != null) mob.customName(name); PersistentDataContainer data = mob.getPersistentDataContainer(); data.set(SIZE, PersistentDataType.FLOAT, Math.clamp(bucket.getOrDefault(SIZE, PersistentDataType.FLOAT, 1.0F), 0.9F, 1.1F));
        data.set(COOLDOWN, PersistentDataType.INTEGER, Math.clamp(bucket.getOrDefault(COOLDOWN, PersistentDataType.INTEGER, 0), 0, 4800)); data.set(BUCKET, PersistentDataType.BYTE, (byte) 1);
        flag(data, FED, bucket.has(FED, PersistentDataType.BYTE)); flag(data, PREGNANT, bucket.has(PREGNANT, PersistentDataType.BYTE));
        // Если спавн отменён, ведро остаётся у игрока нетронутым.
        if (!herd.add(mob, CreatureSpawnEvent.SpawnReason.BUCKET)) return false;
        // Survival players get an empty bucket back in the same slot, with a 6-tick bucket
        // cooldown.
        if (player.getGameMode() != GameMode.CREATIVE) { player.getInventory().setItem(slot, ItemStack.of(Material.BUCKET)); player.setCooldown(Material.BUCKET, 6); }
        location.getWorld().playSound(location, "minecraft:item.bucket.empty_fish", 1, 1); return true; }

    /**
     * Counts as water if either the mob reports it or the block at position is water.
     */
    void tick(Location position) { boolean water = brain.mob.isInWater() || WaterHabitat.water(position.getBlock());
        // land moves 0.2 per tick, so a full swap between 0 and 1 takes 5 ticks.
        land = Math.clamp(land + (water ? -0.2F : 0.2F), 0, 1);
        // firstYaw chases the body yaw at up to 7° per tick and secondYaw chases firstYaw, so the
        // two tail segments lag. Example: at rest at 0° and turning to 30°, firstYaw becomes 7, so
        // tail1 = (7−30)·0.35 ≈ −8.05.
        float yaw = brain.mob.getBodyYaw(); firstYaw = approach(firstYaw, yaw, 7); secondYaw = approach(secondYaw, firstYaw, 7);
        tail1 = angle(firstYaw - yaw) * 0.35F; tail2 = angle(secondYaw - yaw) * 0.35F;
        // roll approaches its target (a swim sway in water, 0 on land) by at most 2 per tick.
        roll += (float) Math.clamp((water ? 20 * Math.sin(brain.limbPhase) * brain.limbAmplitude : 0) - roll, -2, 2);
        // avoidingRepellent is cleared every tick so status shows only the current tick. Exhibit
        // mobs only animate. State is saved every 20 ticks.
        avoidingRepellent = false; if (brain.exhibit()) return; if (cooldown > 0) cooldown--; if (brain.ticks % 20 == 0) store();
        // Gravity is off in water so that swim velocities alone control depth; on land every
        // target is dropped.
        brain.mob.setGravity(!water); if (!water) { wander = null; mate = null; food = null; eggSite = null;
            // Leaving water with air 2000 gives 2020 ticks before the first roll, then a roll
            // every 20 ticks, each with a 50% chance of 1 damage.
            air--; if (air <= -20) { air = 0; if (rng.nextBoolean()) brain.mob.damage(1, DamageSource.builder(DamageType.DRY_OUT).build()); }
            // Only hops while grounded, and at most every 10 ticks.
            if (brain.mob.isOnGround() && brain.ticks % 10 == 0) findWater(position); return; }
        // В воде запас воздуха восполняется полностью.
        air = 2000; brain.mob.setRemainingAir(brain.mob.getMaximumAir()); if (brain.mob.isInsideVehicle() || brain.mob.isLeashed()) return;
        // The first behaviour that returns true takes the tick. Java precedence groups pregnant &&
        // brood and ready() && courtship as units.
        if (repelled(position) || pregnant && brood(position) || ready() && courtship(position) || !fed && scavenge(position)) return;
        // A new target is picked when the timer runs out (every 35–84 ticks), when there is none,
        // when the current one is within about 0.42 blocks, or when it is unreachable. The bottom
        // below the triops is the default, and the first reachable of 7 random offsets within ±5
        // replaces it.
        if (brain.ticks >= seekAt || wander == null || position.distanceSquared(wander) < 0.18 || !WaterHabitat.waterPath(position, wander)) { seekAt = brain.ticks + rng.nextInt(35, 85); wander = WaterHabitat.bottom(position, 16);
            for (int attempt = 0; attempt < 7; attempt++) { Location candidate = WaterHabitat.bottom(position.clone().add(rng.nextInt(-5, 6), 0, rng.nextInt(-5, 6)), 16); if (candidate != null && WaterHabitat.waterPath(position, candidate)) { wander = candidate; break; } } }
        // With no target it sinks slowly.
        if (wander != null) swim(position, wander, 0.16); else brain.mob.setVelocity(new Vector(0, -0.03, 0));
        // Swim sound every 37 ticks while speed exceeds about 0.14 blocks per tick.
        if (brain.ticks % 37 == 0 && brain.mob.getVelocity().lengthSquared() > 0.02) AnimalBrain.play(position, "minecraft:entity.fish.swim", 0.24F); }

    /**
     * Picks the nearest survival or adventure player within 7 blocks who has the repellent effect
     * and is in line of sight.
     */
    private boolean repelled(Location position) { Player player = position.getWorld().getNearbyPlayers(position, 7, found -> found.getGameMode() != GameMode.CREATIVE && found.getGameMode() != GameMode.SPECTATOR && brain.owner.effects().has(found, FieldEffects.Effect.MOSQUITO_REPELLENT)).stream()
        .filter(brain.mob::hasLineOfSight).min(Comparator.comparingDouble(found -> position.distanceSquared(found.getLocation()))).orElse(null); if (player == null) return false; avoidingRepellent = true;
        // Flees 2 blocks horizontally straight away, using +x when the player stands on the same
        // column. If the path is blocked it halts and still claims the tick.
        Vector away = position.toVector().subtract(player.getLocation().toVector()).setY(0); if (away.lengthSquared() < 0.01) away = new Vector(1, 0, 0); Location target = position.clone().add(away.normalize().multiply(2));
        if (WaterHabitat.waterPath(position, target)) swim(position, target, 0.22); else brain.mob.setVelocity(new Vector()); return true; }

    /**
     * Rescans every 13 ticks, within 7 blocks, for the nearest triops that is also ready.
     */
    private boolean courtship(Location position) { if (brain.ticks >= mateAt) { mateAt = brain.ticks + 13; AnimalBrain found = brain.owner.nearest(brain, 7, candidate -> candidate.triops != null && candidate.triops.ready()); mate = found == null ? null : found.triops; }
        if (mate == null || !mate.ready() || mate.brain.mob.getWorld() != position.getWorld()) return false; Location target = mate.brain.mob.getLocation();
        // Within 1.2 blocks only this triops becomes pregnant. Both lose fed and each rolls its
        // own 1200–4800 tick cooldown, and both are saved.
        if (position.distanceSquared(target) < 1.44) { pregnant = true; fed = false; mate.fed = false; cooldown = rng.nextInt(1200, 4801); mate.cooldown = rng.nextInt(1200, 4801); mate.store(); store(); mate = null;
            position.getWorld().spawnParticle(Particle.HEART, position.clone().add(0, 0.28, 0), 6, 0.22, 0.16, 0.22, 0); return true; }
        if (!WaterHabitat.waterPath(position, target)) return false; swim(position, target, 0.19); return true; }

    /**
     * The egg site is kept until the brood no longer reports it free; otherwise a surface block
     * within 12 is sought.
     */
    private boolean brood(Location position) { if (eggSite == null || !brain.owner.brood.free(eggSite)) eggSite = WaterHabitat.surface(position, 12); if (eggSite == null || !brain.owner.brood.free(eggSite)) return false;
        // Laying needs the triops within about 0.66 blocks of a point 0.48 below the site block's
        // centre, and brood.place must succeed.
        Location target = eggSite.getLocation().add(0.5, -0.48, 0.5); if (position.distanceSquared(target) < 0.44 && brain.owner.brood.place(eggSite)) { pregnant = false; eggSite = null; store(); return true; }
        // An unreachable site is dropped so another is sought on the next tick.
        if (!WaterHabitat.waterPath(position, target)) { eggSite = null; return false; } swim(position, target, 0.18); return true; }

    /**
     * Scans every 12 ticks over a 6×4×6 box for items with no owner that are food and in line of
     * sight.
     */
    private boolean scavenge(Location position) { if (brain.ticks >= foodAt) { foodAt = brain.ticks + 12; food = position.getWorld().getNearbyEntitiesByType(Item.class, position, 6, 4, 6, found -> found.getOwner() == null && food(found.getItemStack()) && brain.mob.hasLineOfSight(found)).stream().min(Comparator.comparingDouble(found -> position.distanceSquared(found.getLocation()))).orElse(null); }
        if (food == null || !food.isValid()) return false; Location target = food.getLocation();
        // Within about 0.81 blocks a pickup event is fired with one item taken, so other listeners
        // can cancel it.
        if (position.distanceSquared(target) < 0.65) { ItemStack stack = food.getItemStack(); EntityPickupItemEvent event = new EntityPickupItemEvent(brain.mob, food, stack.getAmount() - 1); Bukkit.getPluginManager().callEvent(event);
            // Exactly one item is eaten. food is cleared either way so the next scan starts fresh.
            if (!event.isCancelled() && food.isValid()) { boolean carrot = carrot(stack); if (stack.getAmount() == 1) food.remove(); else food.setItemStack(stack.subtract(1)); eat(carrot); } food = null; return true; }
        if (!WaterHabitat.waterPath(position, target)) return false; swim(position, target, 0.18); return true; }

    /**
     * Tests rings of radius 1 to 4 in eight 45° directions. The first loaded spot whose block or
     * the block below is water, and that is in sight, gets a push of 0.18 sideways and 0.19 up. If
     * nothing qualifies, the velocity is left alone.
     */
    private void findWater(Location position) { for (int radius = 1; radius <= 4; radius++) for (int step = 0; step < 8; step++) { double angle = step * Math.PI / 4; Location candidate = position.clone().add(radius * Math.cos(angle), 0, radius * Math.sin(angle));
            if (WaterHabitat.loaded(position.getWorld(), candidate.getBlockX(), candidate.getBlockY(), candidate.getBlockZ()) && (WaterHabitat.water(candidate.getBlock()) || WaterHabitat.water(candidate.getBlock().getRelative(0, -1, 0))) && brain.mob.hasLineOfSight(candidate)) { Vector push = candidate.toVector().subtract(position.toVector()).setY(0).normalize().multiply(0.18).setY(0.19); brain.mob.setVelocity(push); brain.mob.setBodyYaw(position.clone().setDirection(push).getYaw()); return; } } }

    /**
     * Within about 0.12 blocks of the target it stops.
     */
    private void swim(Location position, Location target, double speed) { Vector vector = target.toVector().subtract(position.toVector()); if (vector.lengthSquared() < 0.015) { brain.mob.setVelocity(new Vector()); return; }
        // Velocity is 63% of the old value plus 37% of the target speed. From rest at speed 0.16
        // the first step is 0.0592, and repeats converge on 0.16. The step is zeroed if it would
        // leave water or collide.
        Vector next = brain.mob.getVelocity().multiply(0.63).add(vector.normalize().multiply(speed * 0.37)); if (!WaterHabitat.waterPath(position, position.clone().add(next)) || brain.mob.collidesAt(position.clone().add(next))) next.zero();
        // Yaw only turns above about 0.055 blocks per tick, so it does not jitter near rest.
        brain.mob.setVelocity(next); if (next.lengthSquared() > 0.003) brain.mob.setBodyYaw(position.clone().setDirection(next).getYaw()); }

    /**
     * Wraps to −180..180, e.g. 350 gives −10.
     */
    private static float angle(float value) { return (float) Math.IEEEremainder(value, 360); }
    /**
     * Steps along the shorter arc: from 350 toward 10, angle(−340) = 20, clamped to 7, gives 357.
     */
    private static float approach(float current, float target, float speed) { return current + Math.clamp(angle(target - current), -speed, speed); }
}
