// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityRemoveEvent extends EntityEvent {
    private final Cause cause;

    public EntityRemoveEvent(Entity what, Cause cause) {
        super(what);
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }

    public enum Cause { DEATH, DISCARD, PLUGIN, UNLOAD }
}
