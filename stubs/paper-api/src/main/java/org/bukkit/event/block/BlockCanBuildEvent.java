// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class BlockCanBuildEvent extends BlockEvent {
    private final boolean buildable;

    public BlockCanBuildEvent(Block block, Player player, BlockData type, boolean canBuild, EquipmentSlot hand) {
        super(block);
        this.buildable = canBuild;
    }

    public boolean isBuildable() {
        return buildable;
    }
}
