// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends Animals {
    boolean isTamed();
    void setTamed(boolean tamed);
    UUID getOwnerUniqueId();
}
