// Stand-in server: a server-side 3D position.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
