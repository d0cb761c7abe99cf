// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.inventory.EquipmentSlot;

/** How an item is worn (a copy: set it back on the meta). */
public interface EquippableComponent {
    EquipmentSlot getSlot();

    void setSlot(EquipmentSlot slot);

    /** The equipment model drawn when worn, or null. */
    NamespacedKey getModel();

    void setModel(NamespacedKey model);

    Sound getEquipSound();

    void setEquipSound(Sound sound);
}
