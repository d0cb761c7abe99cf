// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.ItemStack;

/** CONTAINER: the slots of a container item (e.g. a shulker box), empty stacks for empty slots. */
public interface ItemContainerContents {
    /** Copies of the stacks. */
    List<ItemStack> contents();

    static ItemContainerContents containerContents(List<ItemStack> contents) {
        var copy = new ArrayList<ItemStack>();
        for (ItemStack stack : contents) copy.add(stack == null ? ItemStack.empty() : stack.clone());
        return new ContainerValue(List.copyOf(copy));
    }
}

record ContainerValue(List<ItemStack> stacks) implements ItemContainerContents {
    @Override public List<ItemStack> contents() {
        return stacks.stream().map(ItemStack::clone).toList();
    }
}
