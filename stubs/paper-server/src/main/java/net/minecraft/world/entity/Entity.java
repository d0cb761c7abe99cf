// Stand-in server: the native entity handle that the plug-in's InteractionMotion reaches by reflection.
package net.minecraft.world.entity;

import standin.server.entity.BaseEntity;

public class Entity {
    private final BaseEntity entity;
    /** Set when the position changed and watchers must be told. */
    public boolean needsSync;

    public Entity(BaseEntity entity) { this.entity = entity; }

    /** Moves the entity without events. */
    public void setPos(double x, double y, double z) { entity.moveTo(x, y, z); }
}
