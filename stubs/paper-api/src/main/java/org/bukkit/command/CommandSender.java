// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Component messages and action bars come from Audience; implementations override them. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
