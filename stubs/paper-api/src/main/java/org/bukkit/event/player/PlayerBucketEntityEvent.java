// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketEntityEvent extends PlayerEvent implements Cancellable {
    private final ItemStack entityBucket;
    private final EquipmentSlot hand;

    /**
     * The entity and originalBucket are ignored here; Paper returns them from getEntity and
     * getOriginalBucket.
     */
    public PlayerBucketEntityEvent(Player player, Entity entity, ItemStack originalBucket, ItemStack entityBucket,
                                   EquipmentSlot hand) {
        super(player);
        this.entityBucket = entityBucket;
        this.hand = hand;
    }

    public ItemStack getEntityBucket() {
        return entityBucket;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
