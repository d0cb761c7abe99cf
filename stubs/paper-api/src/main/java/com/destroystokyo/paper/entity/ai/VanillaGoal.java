// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;

/** Keys of the server's own goals that the plug-in names. */
public interface VanillaGoal {
    GoalKey<Mob> FLOAT = GoalKey.of(Mob.class, new NamespacedKey("minecraft", "float"));
}
