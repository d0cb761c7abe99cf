// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Animals extends Ageable {
    UUID getBreedCause();
    void setBreedCause(UUID cause);
    boolean isLoveMode();
    void setLoveModeTicks(int ticks);
}
