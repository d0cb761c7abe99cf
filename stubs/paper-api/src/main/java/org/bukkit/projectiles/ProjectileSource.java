// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.projectiles;

/** Something that can shoot projectiles: a living entity or a block such as a dispenser. */
public interface ProjectileSource {
}
