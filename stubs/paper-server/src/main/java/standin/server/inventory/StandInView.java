// Stand-in server: an open window (top inventory, the player's inventory below, the cursor).
package standin.server.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/** Creating a view makes the player a viewer of the top inventory; close() ends that. Anvil costs apply to anvil tops. */
public class StandInView implements AnvilView {
    private final Inventory top;
    private final HumanEntity player;
    private ItemStack cursor = ItemStack.empty();
    private int repairCost, repairItemCountCost;

    public StandInView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
        if (top instanceof SimpleInventory s && !s.viewers.contains(player)) s.viewers.add(player);
    }

    /** The window closes: the player stops viewing the top inventory. */
    public void close() {
        if (top instanceof SimpleInventory s) s.viewers.remove(player);
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public int getRepairCost() { return repairCost; }
    public int getRepairItemCountCost() { return repairItemCountCost; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public ItemStack getCursor() { return cursor; }
    @Override public void setCursor(ItemStack item) { cursor = item == null ? ItemStack.empty() : item.clone(); }
    @Override public void setRepairItemCountCost(int amount) { repairItemCountCost = amount; }
    @Override public void setRepairCost(int levels) { repairCost = levels; }
}
