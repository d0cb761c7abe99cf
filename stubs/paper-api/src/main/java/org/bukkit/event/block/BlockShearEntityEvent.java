// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockShearEntityEvent extends BlockEvent implements Cancellable {
    private final List<ItemStack> drops;

    /** block is the dispenser; drops is the list dropped after the event, changed in place by listeners. */
    public BlockShearEntityEvent(Block dispenser, Entity sheared, ItemStack tool, List<ItemStack> drops) {
        super(dispenser);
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
