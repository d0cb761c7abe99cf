// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.projectiles;

/** A block that shot a projectile, e.g. a dispenser. */
public interface BlockProjectileSource extends ProjectileSource {
}
