// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package com.destroystokyo.paper.entity.ai;

import java.util.Collection;
import org.bukkit.entity.Mob;

public interface MobGoals {
    <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal);
    <T extends Mob> void removeGoal(T mob, Goal<T> goal);
    <T extends Mob> void removeGoal(T mob, GoalKey<T> key);
    <T extends Mob> boolean hasGoal(T mob, GoalKey<T> key);
    <T extends Mob> Collection<Goal<T>> getAllGoals(T mob);
}
