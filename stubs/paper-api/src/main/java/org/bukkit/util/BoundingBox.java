// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.Block;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) { resize(x1, y1, z1, x2, y2, z2); }

    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }
    public static BoundingBox of(Block a, Block b) { return of(a).union(of(b)); }
    /**
     * The worlds of the two locations are ignored here, whereas Bukkit throws
     * IllegalArgumentException when they differ.
     */
    public static BoundingBox of(Location a, Location b) { return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getHeight() { return maxY - minY; }

    public BoundingBox union(BoundingBox o) {
        return resize(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }
    public BoundingBox shift(double x, double y, double z) { return resize(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public BoundingBox shift(Vector v) { return shift(v.getX(), v.getY(), v.getZ()); }
    /**
     * A negative amount larger than half the box is flipped back by resize. For example, 0..1 with
     * expand(-1) gives minX 1 and maxX 0, which is stored as 0..1 again. Bukkit instead limits the
     * shrinking to the box's current size.
     */
    public BoundingBox expand(double x, double y, double z) {
        return resize(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }
    public BoundingBox expand(double all) { return expand(all, all, all); }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    @Override public BoundingBox clone() {
        try { return (BoundingBox) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof BoundingBox b && minX == b.minX && minY == b.minY && minZ == b.minZ && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]"; }
}
