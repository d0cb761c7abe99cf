// Stand-in server: the server-side handle of a world (CraftWorld.getHandle builds it).
package net.minecraft.server.level;

import org.bukkit.World;

public class ServerLevel {
    private final World world;

    public ServerLevel(World world) { this.world = java.util.Objects.requireNonNull(world); }

    public World getWorld() { return world; }
}
