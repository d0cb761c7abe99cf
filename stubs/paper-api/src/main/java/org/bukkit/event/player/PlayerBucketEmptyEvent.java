// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    private final EquipmentSlot hand;
    private final ItemStack itemStack;

    /** itemInHand is the stack the player holds after emptying the bucket. */
    public PlayerBucketEmptyEvent(Player who, Block block, Block blockClicked, BlockFace blockFace, Material bucket,
                                  ItemStack itemInHand, EquipmentSlot hand) {
        super(who);
        this.itemStack = itemInHand;
        this.hand = hand;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return itemStack;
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
