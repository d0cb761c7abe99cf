// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.entity.Player;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player who, UUID id, Status status) {
        super(who);
        this.id = id;
        this.status = status;
    }

    public UUID getID() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status { ACCEPTED, DECLINED, FAILED_DOWNLOAD, SUCCESSFULLY_LOADED }
}
