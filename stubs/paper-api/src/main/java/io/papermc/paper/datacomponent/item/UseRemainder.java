// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import org.bukkit.inventory.ItemStack;

/** USE_REMAINDER: what is left once the item is used up (e.g. a bowl). */
public interface UseRemainder {
    /** A copy of the remaining stack. */
    ItemStack transformInto();

    static UseRemainder useRemainder(ItemStack stack) {
        return new RemainderValue(stack.clone());
    }
}

record RemainderValue(ItemStack stack) implements UseRemainder {
    @Override public ItemStack transformInto() { return stack.clone(); }
}
