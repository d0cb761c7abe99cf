// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.math;

import org.bukkit.Location;

/** A block position (whole coordinates). */
public interface Position {
    int blockX();
    int blockY();
    int blockZ();

    static Position block(Location location) {
        int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
        return new Position() {
            @Override public int blockX() { return x; }
            @Override public int blockY() { return y; }
            @Override public int blockZ() { return z; }
            @Override public boolean equals(Object o) { return o instanceof Position p && p.blockX() == x && p.blockY() == y && p.blockZ() == z; }
            @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
            @Override public String toString() { return "Position[" + x + "," + y + "," + z + "]"; }
        };
    }
}
