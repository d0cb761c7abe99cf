// Stand-in of the Jade API: a tooltip target that is an entity.
package snownee.jade.api;

import net.minecraft.class_1297;

public interface EntityAccessor extends Accessor {
    class_1297 getEntity();
}
