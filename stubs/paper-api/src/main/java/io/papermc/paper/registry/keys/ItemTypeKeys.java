// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry.keys;

import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import net.kyori.adventure.key.Key;
import org.bukkit.inventory.ItemType;

/** Keys of item types. */
public final class ItemTypeKeys {
    public static final TypedKey<ItemType> BONE = TypedKey.create(RegistryKey.ITEM, Key.key("bone"));

    private ItemTypeKeys() {}
}
