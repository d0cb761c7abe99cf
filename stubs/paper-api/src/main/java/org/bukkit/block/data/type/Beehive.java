// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.block.data.type;

public interface Beehive extends org.bukkit.block.data.Directional {
    int getHoneyLevel();
    void setHoneyLevel(int level);
}
