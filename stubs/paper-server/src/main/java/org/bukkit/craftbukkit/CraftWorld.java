// Stand-in server: the server-internal world class that the plug-in's FishingLoot reaches by reflection.
package org.bukkit.craftbukkit;

/** Every stand-in world extends this, so CraftWorld.getHandle() can be invoked on any World of the server. */
public abstract class CraftWorld implements org.bukkit.World {
    public net.minecraft.server.level.ServerLevel getHandle() { return new net.minecraft.server.level.ServerLevel(this); }
}
