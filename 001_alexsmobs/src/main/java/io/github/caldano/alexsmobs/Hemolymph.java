/*
 * Runs the two hemolymph weapons while a player holds use. The item's durability damage counts the
 * shots fired. When it nears capacity, the weapon stops and reloads by consuming one matching sac
 * from the inventory. tick fires a tagged snowball through shoot every second use tick, and hit is
 * the impact side that recognises those tags and applies their effect. Creative players neither
 * spend shots nor need sacs.
 */
package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.Vector;

/** Гемолимфомёт и кровестрел: стрельба снарядами и перезарядка мешками. */
final class Hemolymph {
    /**
     * Scoreboard tags marking each weapon's shots, read back in hit.
     */
    private static final String GREEN = "alexsmobs.hemolymph";
    private static final String RED = "alexsmobs.blood_shot";
    private static final String BLASTER = "hemolymph_blaster";
    private static final String SPRAYER = "blood_sprayer";

    private Hemolymph() {
    }

    static boolean weapon(String id) {
        return BLASTER.equals(id) || SPRAYER.equals(id);
    }

    /**
     * Shots per load: 150 for the blaster and 100 for any other id.
     */
    static int capacity(String id) {
        return BLASTER.equals(id) ? 150 : 100;
    }

    static void tick(Player player, Items items) {
        if (!player.hasActiveItem() || player.isDead() || player.getGameMode() == GameMode.SPECTATOR) return;
        String id = items.id(player.getActiveItem());
        if (!weapon(id)) return;
        EquipmentSlot slot = player.getActiveItemHand();
        PlayerInventory inventory = player.getInventory();
        ItemStack stack = inventory.getItem(slot);
        // Use is cancelled if the hand no longer holds the same weapon or the weapon is on
        // cooldown.
        if (!id.equals(items.id(stack)) || player.hasCooldown(stack)) {
            player.clearActiveItem();
            return;
        }

        boolean laser = BLASTER.equals(id);
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        Damageable meta = (Damageable) stack.getItemMeta();
        int capacity = capacity(id);
        // The weapon counts as empty once damage reaches capacity minus one; for the blaster that
        // is damage 149.
        if (meta.getDamage() >= capacity - 1) {
            player.clearActiveItem();
            // In creative no sac is searched and refill stays -1. This skips the subtraction below
            // but still reloads.
            int refill = creative ? -1 : ammoSlot(inventory, items,
                    laser ? "hemolymph_sac" : "blood_sac");
            if (!creative && refill < 0) {
                // Without a sac, a 20-tick cooldown is set, which cancels use on later ticks until
                // it ends.
                player.setCooldown(stack, 20);
                player.sendActionBar(Component.text(laser
                        ? "Нужен гемолимфовый мешок"
                        : "Нужен кровяной мешок"));
                return;
            }
            if (refill >= 0) {
                ItemStack used = inventory.getItem(refill);
                inventory.setItem(refill, used.subtract());
            }
            // Reloading resets damage to 0 and restores the normal item model in place of the
            // empty one.
            stack.editMeta(Damageable.class, item -> {
                item.setDamage(0);
                item.setItemModel(Items.key(id));
            });
            inventory.setItem(slot, stack);
            player.setCooldown(stack, 20);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_BOTTLE_FILL,
                    SoundCategory.PLAYERS, 0.75f, 1.12f);
            return;
        }

        // Один снаряд на каждые два тика использования.
        if (player.getActiveItemUsedTime() % 2 != 0) return;
        Snowball shot = shoot(player, player.getEyeLocation().getDirection(), 1.0,
                laser ? 0.022 : 0.072, laser);
        // If the snowball is not valid after launching, no shot is counted and no sound plays.
        if (!shot.isValid()) return;
        if (!creative) {
            // Damage rises by one per shot. Reaching capacity minus one switches the model to the
            // id with an _empty suffix, and the next tick takes the reload branch.
            int damage = meta.getDamage() + 1;
            stack.editMeta(Damageable.class, item -> {
                item.setDamage(damage);
                if (damage >= capacity - 1) {
                    item.setItemModel(Items.key(id + "_empty"));
                }
            });
            inventory.setItem(slot, stack);
        }
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_LAVA_POP,
                SoundCategory.PLAYERS, 0.9f, laser ? 0.55f : 1.2f);
    }

    /**
     * Returns the first storage slot holding the expected sac. Failing that, it returns 40 when
     * the off hand holds one, else -1.
     */
    private static int ammoSlot(PlayerInventory inventory, Items items, String expected) {
        for (int i = 0; i < inventory.getStorageContents().length; i++) {
            if (expected.equals(items.id(inventory.getItem(i)))) return i;
        }
        return expected.equals(items.id(inventory.getItemInOffHand())) ? 40 : -1;
    }

    /**
     * Adds Gaussian noise, scaled by spread, to each axis of the unit direction and then scales
     * the result by speed, so spread 0.022 gives a tighter stream than 0.072. The snowball shows
     * the projectile model, carries the tag that hit looks for, and is not persistent.
     */
    static Snowball shoot(LivingEntity shooter, Vector direction, double speed, double spread, boolean laser) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Vector motion = direction.clone().normalize().add(new Vector(
                random.nextGaussian() * spread, random.nextGaussian() * spread,
                random.nextGaussian() * spread)).multiply(speed);
        return shooter.launchProjectile(Snowball.class, motion, shot -> {
            ItemStack stack = ItemStack.of(Material.SNOWBALL);
            stack.editMeta(meta -> meta.setItemModel(Items.key(laser ? "hemolymph" : "mosquito_spit")));
            shot.setItem(stack);
            shot.addScoreboardTag(laser ? GREEN : RED);
            shot.setPersistent(false);
        });
    }

    /**
     * Returns false only for snowballs with neither tag. Tagged shots return true even when
     * nothing is damaged. Green shots puff dust at the impact point and then deal 7 mob-projectile
     * damage to a living target other than the shooter. Red shots are handed to Mosquito.spitHit.
     */
    static boolean hit(Snowball shot, Entity hit, Herd herd) {
        boolean green = shot.getScoreboardTags().contains(GREEN);
        if (!green && !shot.getScoreboardTags().contains(RED)) return false;
        if (green) {
            Location point = shot.getLocation();
            point.getWorld().spawnParticle(Particle.DUST, point, 7, 0.14, 0.14, 0.14, 0,
                    new Particle.DustOptions(Color.fromRGB(0x9BC75C), 0.75f));
        }
        if (!(shot.getShooter() instanceof LivingEntity shooter) || !(hit instanceof LivingEntity living)
                || living == shooter) return true;
        if (!green) {
            Mosquito.spitHit(shot, hit, herd);
            return true;
        }
        // Снаряды искажённого москито не задевают своих.
        if (herd.species(shooter) == Species.WARPED_MOSCO
                && herd.speciesOrPart(living) == Species.WARPED_MOSCO) return true;
        living.damage(7.0, DamageSource.builder(DamageType.MOB_PROJECTILE)
                .withCausingEntity(shooter).withDirectEntity(shot).build());
        return true;
    }
}
