// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;

/** The use cooldown of an item (a copy: set it back on the meta). */
public interface UseCooldownComponent {
    float getCooldownSeconds();

    void setCooldownSeconds(float seconds);

    /** null: the cooldown is per item type. */
    NamespacedKey getCooldownGroup();

    void setCooldownGroup(NamespacedKey group);
}
