// Stand-in of the Jade API: gives the mod name shown for an item, or null for none.
package snownee.jade.api.callback;

import net.minecraft.class_1799;

@FunctionalInterface
public interface JadeItemModNameCallback {
    String gatherItemModName(class_1799 stack);
}
