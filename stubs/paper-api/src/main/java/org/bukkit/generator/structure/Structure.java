// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.generator.structure;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Structure implements Keyed {
    END_CITY, MINESHAFT, MINESHAFT_MESA, NETHER_FOSSIL, SHIPWRECK;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }
}
