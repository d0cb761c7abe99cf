// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.world;

import org.bukkit.GameEvent;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.Event;

public class GenericGameEvent extends Event {
    private final GameEvent event;
    private final Location location;

    public GenericGameEvent(GameEvent event, Location location) {
        this.event = event;
        this.location = location;
    }

    public GameEvent getEvent() {
        return event;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }
}
