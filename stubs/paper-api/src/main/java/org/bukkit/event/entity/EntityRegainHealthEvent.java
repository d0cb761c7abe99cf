// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityRegainHealthEvent extends EntityEvent implements Cancellable {
    private final RegainReason reason;

    public EntityRegainHealthEvent(Entity entity, RegainReason reason) {
        super(entity);
        this.reason = reason;
    }

    public RegainReason getRegainReason() {
        return reason;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public enum RegainReason { REGEN, EATING, CUSTOM }
}
