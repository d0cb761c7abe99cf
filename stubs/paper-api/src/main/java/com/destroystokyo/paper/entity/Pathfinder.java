// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public interface Pathfinder {
    boolean hasPath();
    PathResult getCurrentPath();
    boolean moveTo(Location location, double speed);
    boolean moveTo(LivingEntity target, double speed);
    void stopPathfinding();

    interface PathResult {
        /** The next point the mob walks to, or null when the path is finished. */
        Location getNextPoint();
    }
}
