// Stand-in for the Paper 1.21.11 API type of this name: only the members that AlexsMobsPaper calls.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface ServerTickManager {
    boolean isFrozen(Entity entity);
}
