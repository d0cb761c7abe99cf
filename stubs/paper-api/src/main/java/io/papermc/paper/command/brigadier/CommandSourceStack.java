// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Who runs a command, as whom and where ("execute as" changes the executor and location). */
public interface CommandSourceStack {
    Location getLocation();

    CommandSender getSender();

    /** The executing entity, null for the console. */
    Entity getExecutor();
}
