// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.player;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerShearEntityEvent extends PlayerEvent implements Cancellable {
    private final List<ItemStack> drops;

    /** drops is the list dropped after the event; listeners change it in place. */
    public PlayerShearEntityEvent(Player who, Entity what, ItemStack item, EquipmentSlot hand, List<ItemStack> drops) {
        super(who);
        this.drops = drops;
    }

    public List<ItemStack> getDrops() {
        return drops;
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
