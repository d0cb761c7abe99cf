// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class PiglinBarterEvent extends EntityEvent {
    private final List<ItemStack> outcome;

    /** outcome is the list the piglin throws after the event; listeners change it in place. */
    public PiglinBarterEvent(LivingEntity piglin, List<ItemStack> outcome) {
        super(piglin);
        this.outcome = outcome;
    }

    public List<ItemStack> getOutcome() {
        return outcome;
    }
}
