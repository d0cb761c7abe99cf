// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.util;

import java.util.Collection;

public interface VoxelShape {
    /** The boxes making up the shape, relative to the block's corner. */
    Collection<BoundingBox> getBoundingBoxes();
}
