// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player, DamageSource source, List<ItemStack> drops, int droppedExp) {
        super(player, source, drops, droppedExp);
    }

    public Player getPlayer() {
        return (Player) entity;
    }
}
