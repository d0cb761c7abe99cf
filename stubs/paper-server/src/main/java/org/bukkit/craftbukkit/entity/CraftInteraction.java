// Stand-in server: the Interaction entity, under the class name the plug-in reaches by reflection (getHandle()).
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import standin.server.entity.BaseEntity;
import standin.server.world.StandInWorld;

/** An invisible box players can click and ride; it never moves by itself. */
public class CraftInteraction extends BaseEntity implements Interaction {
    private final net.minecraft.world.entity.Entity handle = new net.minecraft.world.entity.Entity(this);
    private float width = 1, height = 1;
    private boolean responsive;

    public CraftInteraction(StandInWorld world, Location at) { super(world, EntityType.INTERACTION, at); }

    /** The native entity: its setPos moves this interaction. */
    public net.minecraft.world.entity.Entity getHandle() { return handle; }

    @Override public void setInteractionWidth(float width) { this.width = width; }
    @Override public void setInteractionHeight(float height) { this.height = height; }
    @Override public void setResponsive(boolean responsive) { this.responsive = responsive; }
    public boolean isResponsive() { return responsive; }
    @Override public double getWidth() { return width; }
    @Override public double getHeight() { return height; }
    @Override protected boolean moves() { return false; }

    /** The tracker has sent the new position to watchers (there are none to send to). */
    @Override protected void update() { handle.needsSync = false; }
}
