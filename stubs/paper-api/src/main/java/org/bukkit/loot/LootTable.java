// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.loot;

import org.bukkit.Keyed;

/** A loot table of the server, found with Bukkit.getLootTable(key). */
public interface LootTable extends Keyed {
}
