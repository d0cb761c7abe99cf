/*
 * Turns a living mob into a bucket item and turns such a bucket back into a mob. `capture` copies
 * the mob's health, age, custom name and caller-supplied data into the item's persistent data,
 * then fires `PlayerBucketEntityEvent` before it touches the inventory. `release` reads those
 * values back when a player right-clicks water, after it fires `PlayerBucketEmptyEvent`. Both
 * paths end by setting the same short cooldown on buckets, and both check that cooldown first.
 */
package io.github.caldano.alexsmobs;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class AmphibianBucket {
    private static final NamespacedKey HP = Items.key("amphibian_bucket_hp");
    private static final NamespacedKey AGE = Items.key("amphibian_bucket_age");

    private AmphibianBucket() {
    }

    /**
     * Always returns true, whether or not the capture happens. Inventory slots are checked twice:
     * once before the item is built and again after the event, because listeners may fill slots in
     * between.
     */
    static boolean capture(AnimalBrain brain, Player player, EquipmentSlot hand, ItemStack empty,
            String item, Consumer<PersistentDataContainer> stored) {
        if (player.hasCooldown(Material.WATER_BUCKET) || !brain.mob.isValid() || brain.mob.isDead()) {
            return true;
        }
        ItemStack captured = brain.owner.items.make(item);
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        PlayerInventory inventory = player.getInventory();
        // Either the single held bucket is replaced in place, or a free slot is needed.
        if ((creative || empty.getAmount() != 1) && inventory.firstEmpty() < 0) {
            return true;
        }

        captured.editMeta(meta -> {
            PersistentDataContainer data = meta.getPersistentDataContainer();
            stored.accept(data);
            data.set(HP, PersistentDataType.DOUBLE, brain.mob.getHealth());
            data.set(AGE, PersistentDataType.INTEGER, brain.mob.getAge());
            Component name = brain.mob.customName();
            // The name is copied only when it differs from the species' default display name, so
            // unnamed mobs give a plain bucket.
            if (name != null && !name.equals(brain.species.displayName())) {
                meta.customName(name);
            }
        });

        PlayerBucketEntityEvent event = new PlayerBucketEntityEvent(player, brain.mob, empty.clone(),
                captured, hand);
        // Listeners may cancel the event, remove the mob or change the held stack, and any of
        // these stops the capture.
        if (!event.callEvent() || !brain.mob.isValid() || !empty.equals(inventory.getItem(hand))) {
            return true;
        }

        ItemStack result = event.getEntityBucket();
        // A listener may swap in another bucket, but an empty result or a stack of more than one
        // is rejected.
        if (result.isEmpty() || result.getAmount() != 1) {
            return true;
        }

        // Creative players keep their empty bucket, and a stack of several empties loses one. For
        // example, holding 3 empties puts the filled bucket in a free slot and leaves 2 in hand,
        // while holding exactly one replaces it in place.
        if (creative || empty.getAmount() != 1) {
            int free = inventory.firstEmpty();
            if (free < 0) {
                return true;
            }
            inventory.setItem(free, result);
            if (!creative) {
                inventory.setItem(hand, empty.subtract());
            }
        } else {
            inventory.setItem(hand, result);
        }

        cooldown(player);
        player.getWorld().playSound(brain.mob.getLocation(), Sound.ITEM_BUCKET_FILL_FISH, 0.8F, 1.0F);
        brain.closeVisuals();
        brain.mob.remove();
        return true;
    }

    /**
     * Works like `release`, but also carries the terrapin skin value over to the spawned mob when
     * the bucket has one.
     */
    static void releaseTerrapin(Herd herd, PlayerInteractEvent event) {
        release(herd, event, Species.TERRAPIN, 0.4, 0.5, (bucket, entity) -> {
            if (bucket.has(ShellFauna.SKIN, PersistentDataType.INTEGER)) {
                entity.set(ShellFauna.SKIN, PersistentDataType.INTEGER,
                        bucket.get(ShellFauna.SKIN, PersistentDataType.INTEGER));
            }
        });
    }

    static void release(Herd herd, PlayerInteractEvent event, Species species, double minWaterWidth,
            double minScan, BiConsumer<PersistentDataContainer, PersistentDataContainer> copy) {
        Player player = event.getPlayer();
        ItemStack bucket = event.getItem();
        Block clicked = event.getClickedBlock();
        EquipmentSlot hand = event.getHand();
        // Ignores anything but a right-click on a block with a single item, in a non-spectator
        // mode with no bucket cooldown. Clicking an interactable block releases only while
        // sneaking.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || clicked == null || hand == null
                || bucket == null || bucket.getAmount() != 1 || player.getGameMode() == GameMode.SPECTATOR
                || player.hasCooldown(Material.BUCKET)
                || clicked.getType().isInteractable() && !player.isSneaking()) {
            return;
        }

        // A click on water targets that block, and any other click targets the neighbour on the
        // clicked face.
        Block target = WaterHabitat.water(clicked)
                ? clicked
                : clicked.getRelative(event.getBlockFace());
        if (!WaterHabitat.water(target)) {
            return;
        }

        // Centred in the block and raised slightly above its floor.
        Location spawn = target.getLocation().add(0.5, 0.07, 0.5);
        if (!LavaHabitat.room(spawn, minWaterWidth, minScan)) {
            return;
        }

        BlockData previous = target.getBlockData();
        PlayerBucketEmptyEvent emptied = new PlayerBucketEmptyEvent(player, target, clicked,
                event.getBlockFace(), Material.BUCKET, ItemStack.of(Material.BUCKET), hand);
        // Aborts if the event is cancelled, or if a listener changed the held bucket or the target
        // block.
        if (!emptied.callEvent() || !bucket.equals(player.getInventory().getItem(hand))
                || !previous.equals(target.getBlockData())) {
            return;
        }

        ItemMeta meta = bucket.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        Animals entity = herd.create(species, spawn, false, false, false);
        copy.accept(data, entity.getPersistentDataContainer());
        if (meta.customName() != null) {
            entity.customName(meta.customName());
        }
        // A missing age becomes 0 (adult), and stored values are kept within -24000..6000.
        entity.setAge(Math.clamp(data.getOrDefault(AGE, PersistentDataType.INTEGER, 0), -24_000, 6_000));
        // Missing health means full health. Stored health is clamped to at least 0.1 so the mob
        // spawns alive, and to at most the species maximum: with a maximum of 20, a stored 25
        // gives 20.
        entity.setHealth(Math.clamp(data.getOrDefault(HP, PersistentDataType.DOUBLE, (double) species.health),
                0.1, species.health));
        // If the herd refuses the mob, the player keeps the filled bucket.
        if (!herd.add(entity, CreatureSpawnEvent.SpawnReason.BUCKET)) {
            return;
        }

        if (player.getGameMode() != GameMode.CREATIVE) {
            player.getInventory().setItem(hand, emptied.getItemStack());
        }
        cooldown(player);
        player.getWorld().playSound(spawn, Sound.ITEM_BUCKET_EMPTY_FISH, 0.8F, 1.0F);
        player.swingHand(hand);
    }

    /**
     * Both bucket types share the 8-tick cooldown, so one click cannot capture and release in
     * succession.
     */
    private static void cooldown(Player player) {
        player.setCooldown(Material.WATER_BUCKET, 8);
        player.setCooldown(Material.BUCKET, 8);
    }
}
