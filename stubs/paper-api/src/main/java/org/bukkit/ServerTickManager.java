// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface ServerTickManager {
    boolean isFrozen(Entity entity);
}
