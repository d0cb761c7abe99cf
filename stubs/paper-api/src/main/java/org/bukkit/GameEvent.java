// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import java.util.Locale;

public enum GameEvent implements Keyed {
    EAT, ENTITY_PLACE, ENTITY_ROAR, ITEM_INTERACT_START, JUKEBOX_PLAY, JUKEBOX_STOP_PLAY, PROJECTILE_SHOOT;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }
}
