// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.block;

public interface Container extends BlockState, org.bukkit.inventory.BlockInventoryHolder {
    net.kyori.adventure.text.Component customName();
    void customName(net.kyori.adventure.text.Component name);
}
