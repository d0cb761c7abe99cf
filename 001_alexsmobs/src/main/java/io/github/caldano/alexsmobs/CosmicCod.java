/*
 * Runs one cosmic cod's behaviour each tick: it takes damage from water or rain, and it teleports
 * away a few ticks after being hurt. It also flies in a school with nearby cods that carry the
 * same stored school tag. Each school member sorts the school by UUID, the first is the leader
 * that wanders, and the others orbit it. hurt only arms the delayed blink that tick later fires.
 * capture and release move the fish into and out of a bucket item, carrying health and custom name
 * in persistent data and firing the Bukkit bucket events before acting.
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

final class CosmicCod {
    static final String FOOD = "cosmic_cod";
    static final String BUCKET = "cosmic_cod_bucket";
    static final NamespacedKey SCHOOL = Items.key("cod_school");
    static final NamespacedKey FROM = Items.key("cod_from_bucket");
    private static final NamespacedKey HP = Items.key("cod_bucket_health");

    private final AnimalBrain animal;
    /**
     * Read once when the brain is built; null means no school, so group returns only this fish and
     * it always leads itself.
     */
    private final String school;

    /**
     * Starts empty so the first tick builds it, and because group always adds this fish, getFirst
     * in tick never sees an empty list.
     */
    private List<AnimalBrain> nearby = List.of();
    private Location goal;
    /**
     * Tick count at which tick picks a fresh wander goal.
     */
    private int choose;
    /**
     * Countdown to a pending blink; zero means none is pending.
     */
    private int blinkIn;
    private int blinkCooldown;
    private int blinks;

    CosmicCod(AnimalBrain animal) {
        this.animal = animal;
        school = animal.mob.getPersistentDataContainer().get(SCHOOL, PersistentDataType.STRING);
    }

    void hurt() {
        // A hit is ignored while cooling down, while a blink is already armed, without AI or on
        // exhibit. Five means the blink fires on the fifth tick after the hit, because tick
        // pre-decrements.
        if (blinkCooldown != 0 || blinkIn != 0 || !animal.mob.hasAI() || animal.exhibit()) return;
        blinkIn = 5;
    }

    String status() {
        return "воздушная стая=" + (school == null ? "нет" : nearby.size()) + "; скачков=" + blinks + "; из ведра=" + animal.mob.getPersistentDataContainer().has(FROM);
    }

    /**
     * Radius is a cube half-size passed to getNearbyLivingEntities, so corners beyond the sphere
     * count too.
     */
    private List<AnimalBrain> group(Location location, int radius) {
        List<AnimalBrain> group = new ArrayList<>();
        group.add(animal);
        if (school == null) return group;
        for (LivingEntity entity : location.getWorld().getNearbyLivingEntities(location, radius, radius, radius)) {
            if (entity == animal.mob || entity.isDead()) continue;
            AnimalBrain brain = animal.owner.brain(entity);
            if (brain != null && brain.cod != null && school.equals(brain.cod.school)) group.add(brain);
        }
        // Sorting by UUID makes every school member agree on one leader, the lowest UUID, which
        // may or may not be this fish.
        group.sort(Comparator.comparing(brain -> brain.mob.getUniqueId()));
        return group;
    }

    private void blink(Location start) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Up to sixteen random tries on a ring 6 to 18 blocks out and up to 5 up or down. If all
        // fail, nothing happens and the blink is lost, since blinkIn is already zero.
        for (int i = 0; i < 16; i++) {
            double angle = random.nextDouble(Math.PI * 2);
            double range = random.nextDouble(6, 18);
            Location target = start.clone().add(Math.cos(angle) * range, random.nextDouble(-5, 5), Math.sin(angle) * range);
            if (target.getY() < start.getWorld().getMinHeight() + 4 || !EndFlight.fit(animal.mob, target) || !EndFlight.air(target.getBlock())) continue;
            // Taken before the jump so followers are gathered within 8 blocks of the old spot.
            List<AnimalBrain> group = group(start, 8);
            if (!jump(animal, target)) continue;
            // the rest of the school follows with the same offset
            Vector vector = target.toVector().subtract(start.toVector());
            // Followers without AI stay behind, and so do those whose shifted spot is blocked. For
            // example, with vector (10, 2, -4) a follower at (1, 64, 1) goes to (11, 66, -3).
            for (AnimalBrain brain : group) {
                if (brain == animal || !brain.mob.hasAI()) continue;
                Location next = brain.mob.getLocation().add(vector);
                if (EndFlight.fit(brain.mob, next) && EndFlight.air(next.getBlock())) jump(brain, next);
            }
            start.getWorld().playSound(start, Sound.ENTITY_ENDERMAN_TELEPORT, 0.75f, 1.3f);
            return;
        }
    }

    private static boolean jump(AnimalBrain brain, Location target) {
        Location source = brain.mob.getLocation();
        // A refused teleport leaves every counter untouched and lets blink try another spot.
        if (!brain.mob.teleport(target)) return false;
        brain.cod.blinks++;
        // The cooldown also stops hurt from re-arming for 22 ticks, and it is set on followers as
        // well as the fish that was hit.
        brain.cod.blinkCooldown = 22;
        brain.cod.blinkIn = 0;
        brain.cod.goal = null;
        for (Location point : List.of(source, target)) point.getWorld().spawnParticle(Particle.PORTAL, point.clone().add(0, 0.3, 0), 8, 0.27, 0.26, 0.27, 0.1);
        return true;
    }

    void tick(Location center) {
        if (animal.exhibit()) return;
        if (blinkCooldown > 0) blinkCooldown--;
        // Damage comes once per 20 ticks and is applied before the AI check, so a fish without AI
        // still suffers it.
        if ((animal.mob.isInWater() || animal.mob.isInRain() || WaterHabitat.water(center.getBlock())) && animal.ticks % 20 == 0) animal.mob.damage(1);
        if (!animal.mob.hasAI() || animal.mob.isDead()) return;
        // Pre-decrement fires the blink exactly when the count reaches zero.
        if (blinkIn > 0 && --blinkIn == 0) {
            blink(center);
            // The fish may have teleported, so the old center would steer it from the wrong place.
            center = animal.mob.getLocation();
        }
        if (nearby.isEmpty() || animal.ticks % 13 == 0) nearby = group(center, 14);
        AnimalBrain leader = nearby.getFirst();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // non-leaders circle around the leader of the school
        if (leader != animal && leader.mob.isValid() && leader.mob.getWorld() == center.getWorld()) {
            // The UUID hash byte times 0.111 spreads followers around the leader's circle. A byte
            // of 100 starts 11.1 radians ahead, and the circle is 2.15 blocks wide with a bob of
            // up to 0.64.
            double offset = animal.ticks * 0.062 + (animal.mob.getUniqueId().hashCode() & 0xff) * 0.111;
            Location target = leader.mob.getLocation().add(Math.cos(offset) * 2.15, Math.sin(offset * 0.8) * 0.64, Math.sin(offset) * 2.15);
            EndFlight.move(animal, center, target, 0.192, 0.12);
            return;
        }
        // 0.7 squared distance means arriving within about 0.84 blocks counts as reaching the
        // goal.
        if (goal == null || animal.ticks >= choose || center.distanceSquared(goal) < 0.7) {
            goal = EndFlight.drift(animal, center, 5, -1.35, 1.4);
            // nextInt excludes its upper bound, so the next pick comes 44 to 109 ticks later.
            choose = animal.ticks + random.nextInt(44, 110);
        }
        // A failed move clears the goal so the next tick picks another.
        if (!EndFlight.move(animal, center, goal, 0.108, 0.067)) goal = null;
    }

    void capture(Player player, EquipmentSlot slot, ItemStack item) {
        if (animal.exhibit() || !animal.mob.isValid() || animal.mob.isDead() || player.getGameMode() == GameMode.SPECTATOR || player.hasCooldown(Material.BUCKET)) return;
        ItemStack bucket = animal.owner.items.make(BUCKET);
        bucket.editMeta(meta -> {
            meta.getPersistentDataContainer().set(HP, PersistentDataType.DOUBLE, animal.mob.getHealth());
            // The name is copied only when it differs from the species display name.
            if (!Species.COSMIC_COD.displayName().equals(animal.mob.customName())) meta.customName(animal.mob.customName());
        });
        PlayerBucketEntityEvent event = new PlayerBucketEntityEvent(player, animal.mob, item, bucket, slot);
        // Listeners may remove the mob or change the slot, so both are checked again after the
        // event.
        if (!event.callEvent() || !animal.mob.isValid() || !item.equals(player.getInventory().getItem(slot))) return;
        // Creative players and stacks of buckets spend one bucket and gain the filled one, with
        // overflow dropped at their feet; a lone bucket is swapped in place.
        if (player.getGameMode() == GameMode.CREATIVE || item.getAmount() != 1) {
            AlexsMobsPaper.spend(player, slot);
            player.getInventory().addItem(event.getEntityBucket()).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        } else {
            player.getInventory().setItem(slot, event.getEntityBucket());
        }
        // The same 8-tick bucket cooldown is checked by capture and release, blocking an instant
        // refill or re-release.
        player.setCooldown(Material.BUCKET, 8);
        player.getWorld().playSound(animal.mob.getLocation(), Sound.ITEM_BUCKET_FILL_FISH, 1, 1);
        animal.mob.remove();
    }

    static void release(Herd herd, Player player, EquipmentSlot slot, ItemStack item, Block clicked, BlockFace face) {
        if (clicked == null || face == null || player.getGameMode() == GameMode.SPECTATOR || player.hasCooldown(Material.BUCKET)) return;
        Block block = clicked.getRelative(face);
        Location spawn = block.getLocation().add(0.5, 0.18, 0.5);
        if (!EndFlight.loaded(spawn, 0.46) || !EndFlight.air(block) || !block.isEmpty()) return;
        // Snapshot to detect a listener that changed the target block during the event.
        BlockData before = block.getBlockData();
        PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(player, block, clicked, face, Material.BUCKET, ItemStack.of(Material.BUCKET), slot);
        if (!event.callEvent() || !item.equals(player.getInventory().getItem(slot)) || !block.getBlockData().equals(before)) return;
        spawn.setYaw(player.getLocation().getYaw());
        Animals cod = herd.create(Species.COSMIC_COD, spawn, false, false, false);
        cod.getPersistentDataContainer().set(FROM, PersistentDataType.BYTE, (byte) 1);
        // A bucket without stored health releases a full-health fish. Non-finite values also fall
        // back to full, and others are clamped, so a stored 0 becomes 0.01 and the fish never
        // spawns dead.
        double health = item.getPersistentDataContainer().getOrDefault(HP, PersistentDataType.DOUBLE, (double) Species.COSMIC_COD.health);
        cod.setHealth(Double.isFinite(health) ? Math.clamp(health, 0.01, Species.COSMIC_COD.health) : Species.COSMIC_COD.health);
        if (item.getItemMeta().customName() != null) cod.customName(item.getItemMeta().customName());
        // If the spot is too tight or the herd refuses the spawn, the bucket is kept and no
        // cooldown is set.
        if (!EndFlight.fit(cod, spawn) || !herd.add(cod, CreatureSpawnEvent.SpawnReason.BUCKET)) return;
        if (player.getGameMode() != GameMode.CREATIVE) player.getInventory().setItem(slot, event.getItemStack());
        player.setCooldown(Material.BUCKET, 8);
        spawn.getWorld().playSound(spawn, Sound.ITEM_BUCKET_EMPTY_FISH, 1, 1);
    }
}
