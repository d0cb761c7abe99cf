// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.scoreboard;

import org.bukkit.entity.Entity;

/** A team of a scoreboard; the server implements it. Methods throw IllegalStateException once it is unregistered. */
public interface Team {
    void addEntity(Entity entity);

    boolean removeEntity(Entity entity);

    boolean hasEntity(Entity entity);

    boolean allowFriendlyFire();

    void setOption(Option option, OptionStatus status);

    void unregister();

    enum Option { NAME_TAG_VISIBILITY, COLLISION_RULE }

    enum OptionStatus { ALWAYS, NEVER }
}
