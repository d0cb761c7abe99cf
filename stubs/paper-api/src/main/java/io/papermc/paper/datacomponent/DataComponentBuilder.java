// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent;

/** Builds a data component value; ItemStack.setData accepts it in place of the value. */
public interface DataComponentBuilder<T> {
    T build();
}
