// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin extends LifecycleEventOwner {
    String getName();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    File getDataFolder();

    FileConfiguration getConfig();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
