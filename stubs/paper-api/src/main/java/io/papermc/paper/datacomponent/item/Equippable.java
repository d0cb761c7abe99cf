// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import net.kyori.adventure.key.Key;
import org.bukkit.Sound;
import org.bukkit.inventory.EquipmentSlot;

/** EQUIPPABLE: the item can be worn in slot, drawn with the equipment model assetId (null: none), with a sound. */
public interface Equippable {
    EquipmentSlot slot();

    Key assetId();

    Sound equipSound();

    static Equippable equippable(EquipmentSlot slot, Key assetId, Sound equipSound) {
        return new EquippableValue(java.util.Objects.requireNonNull(slot), assetId == null ? null : Key.key(assetId.namespace(), assetId.value()), equipSound);
    }
}

record EquippableValue(EquipmentSlot slot, Key assetId, Sound equipSound) implements Equippable {}
