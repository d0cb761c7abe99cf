// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    private final Entity target;
    private final TargetReason reason;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        super(entity);
        this.target = target;
        this.reason = reason;
    }

    public Entity getTarget() {
        return target;
    }

    public TargetReason getReason() {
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

    /**
     * Paper's enum has many more reasons than these five, such as FORGOT_TARGET.
     */
    public enum TargetReason {
        TARGET_ATTACKED_ENTITY, TARGET_ATTACKED_NEARBY_ENTITY, CLOSEST_PLAYER, CLOSEST_ENTITY, CUSTOM
    }
}
