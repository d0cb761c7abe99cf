/*
 * Runs the egg-laying timer for one emu, owned by its AnimalBrain, and handles thrown emu eggs.
 * Each tick counts the delay down, drops an egg item at zero when the mobDrops game rule is on,
 * and then draws a new delay; the delay is saved to the mob so it carries over to the next
 * instance. launch throws a tagged snowball, and egg resolves its hit with a chance to spawn emus.
 */
package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.BlockProjectileSource;

final class EmuEggs {
    static final String ITEM = "emu_egg";
    private static final NamespacedKey LAY = Items.key("emu_lay_time");
    private static final NamespacedKey THROWN = Items.key("emu_egg_projectile");

    private final AnimalBrain brain;
    private int delay;

    EmuEggs(AnimalBrain brain) {
        this.brain = brain;
        // A stored value is clamped to 1..11999, so zero, negative or oversized data still gives a
        // valid countdown. next() is evaluated as the default even when a value is stored.
        delay = Math.clamp(brain.mob.getPersistentDataContainer()
            .getOrDefault(LAY, PersistentDataType.INTEGER, next()), 1, 11999);
    }

    private static int next() {
        // The upper bound is exclusive, giving 6000 to 11999 ticks, which matches the clamp
        // ceiling.
        return ThreadLocalRandom.current().nextInt(6000, 12000);
    }

    void tick(Location location) {
        if (brain.exhibit() || !brain.mob.isAdult()) {
            return;
        }
        // A null game-rule value counts as off. The delay resets and is saved whether or not an
        // egg dropped.
        if (--delay <= 0) {
            if (Boolean.TRUE.equals(location.getWorld().getGameRuleValue(GameRules.MOB_DROPS))) {
                location.getWorld().dropItem(location.clone().add(0, 0.14, 0),
                    brain.owner.items.make(ITEM));
                location.getWorld().playSound(location, Sound.ENTITY_CHICKEN_EGG, 1, 0.85f);
            }
            delay = next();
            store();
        }
        // Progress is saved whenever brain.ticks is a multiple of 40, as well as on each lay.
        if (brain.ticks % 40 == 0) {
            store();
        }
    }

    void store() {
        if (brain.exhibit() || brain.mob.isDead()) {
            return;
        }
        brain.mob.getPersistentDataContainer().set(LAY, PersistentDataType.INTEGER, delay);
    }

    /**
     * The projectile gets its item and tag inside the spawn consumer. If it is not valid
     * afterwards nothing is consumed, and creative players always keep the egg.
     */
    static void launch(Player player, EquipmentSlot hand, ItemStack held) {
        Snowball egg = player.launchProjectile(Snowball.class, player.getEyeLocation()
            .getDirection().multiply(1.5), proj -> {
            proj.setItem(held.asOne());
            proj.getPersistentDataContainer().set(THROWN, PersistentDataType.BYTE, (byte) 1);
        });
        if (!egg.isValid()) {
            return;
        }
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_EGG_THROW, 0.55f, 1);
        if (player.getGameMode() != GameMode.CREATIVE) {
            held.subtract();
            player.getInventory().setItem(hand, held);
        }
    }

    static boolean egg(ProjectileHitEvent event, Herd herd) {
        if (!(event.getEntity() instanceof Snowball egg)) {
            return false;
        }
        // An egg counts if it carries the THROWN tag, or if a block source such as a dispenser
        // shot a snowball whose item is the emu egg. A false return leaves the hit to other
        // handlers.
        if (!egg.getPersistentDataContainer().has(THROWN, PersistentDataType.BYTE)
                && (!(egg.getShooter() instanceof BlockProjectileSource)
                || !ITEM.equals(herd.items.id(egg.getItem())))) {
            return false;
        }
        Location location = egg.getLocation();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        BlockFace face = event.getHitBlockFace();
        if (face != null) {
            // Moving 0.52 out along the struck face puts the spawn point in front of the block
            // instead of inside it.
            location.add(face.getDirection().multiply(0.52));
        }
        // A 1 in 8 chance to hatch, then a 1 in 32 chance of four emus instead of one. The count
        // is capped by herd.available, so a value of zero or below spawns none.
        if (rng.nextInt(8) == 0 && EndFlight.loaded(location, 0.4)
                && EndFlight.air(location.getBlock())) {
            int max = Math.min(herd.available(location.getWorld()),
                rng.nextInt(32) == 0 ? 4 : 1);
            for (int i = 0; i < max; i++) {
                herd.spawn(Species.EMU, location, true, false, false,
                    CreatureSpawnEvent.SpawnReason.EGG);
            }
        }
        // The projectile is removed whether or not anything hatched.
        egg.remove();
        return true;
    }
}
