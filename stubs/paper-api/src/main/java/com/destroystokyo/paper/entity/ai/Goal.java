// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package com.destroystokyo.paper.entity.ai;

import java.util.EnumSet;
import org.bukkit.entity.Mob;

/** A mob goal; the server's goal selector asks it each tick whether to run and ticks it while it runs. */
public interface Goal<T extends Mob> {
    boolean shouldActivate();

    default boolean shouldStayActive() { return shouldActivate(); }

    default void stop() {}

    default void tick() {}

    GoalKey<T> getKey();

    EnumSet<GoalType> getTypes();
}
