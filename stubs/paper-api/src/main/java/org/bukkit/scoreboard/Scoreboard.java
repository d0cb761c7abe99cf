// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.scoreboard;

import org.bukkit.entity.Entity;

/** A scoreboard with its teams; the server implements it. */
public interface Scoreboard {
    /** Throws IllegalArgumentException if a team of this name exists already. */
    Team registerNewTeam(String name);

    /** The team of this name, or null. */
    Team getTeam(String name);

    /** The team the entity is on, or null. */
    Team getEntityTeam(Entity entity);
}
