// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

public class EntityAddToWorldEvent extends EntityEvent {
    public EntityAddToWorldEvent(Entity entity) {
        super(entity);
    }
}
