// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

/** What can own a tamed animal: a player, online or not. */
public interface AnimalTamer {
}
