// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;

public interface Mob extends LivingEntity {
    Pathfinder getPathfinder();
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
    void lookAt(Entity entity, float headRotationSpeed, float maxHeadPitch);
    void lookAt(Location location, float headRotationSpeed, float maxHeadPitch);
}
