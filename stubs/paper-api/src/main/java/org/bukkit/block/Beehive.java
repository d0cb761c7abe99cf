// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.block;

import java.util.List;
import org.bukkit.entity.Bee;

public interface Beehive extends BlockState {
    /** Lets every bee out of the hive and returns them. */
    List<Bee> releaseEntities();
}
