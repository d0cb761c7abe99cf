// Stand-in server: the inventories of crafting grids, anvils, grindstones and smithing tables.
package standin.server.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/** Slot layouts: crafting 0 result, 1.. the grid; anvil and grindstone 0, 1 inputs, 2 result; smithing 0-2 inputs, 3 result. */
public final class Stations {
    private Stations() {}

    public static final class Crafting extends SimpleInventory implements CraftingInventory {
        /** gridSize 4 (the player's 2x2) or 9 (a crafting table). */
        public Crafting(int gridSize, InventoryHolder holderOrNull) { super(gridSize + 1, holderOrNull); }

        @Override public ItemStack[] getMatrix() {
            ItemStack[] m = new ItemStack[getSize() - 1];
            System.arraycopy(slots, 1, m, 0, m.length);
            return m;
        }

        @Override public void setMatrix(ItemStack[] contents) { fill(1, getSize() - 1, contents); }
        @Override public ItemStack getResult() { return getItem(0); }
        @Override public void setResult(ItemStack result) { setItem(0, result); }
    }

    public static final class Anvil extends SimpleInventory implements AnvilInventory {
        public Anvil(InventoryHolder holderOrNull) { super(3, holderOrNull); }
        @Override public ItemStack getFirstItem() { return getItem(0); }
        @Override public ItemStack getSecondItem() { return getItem(1); }
    }

    public static final class Grindstone extends SimpleInventory implements GrindstoneInventory {
        public Grindstone(InventoryHolder holderOrNull) { super(3, holderOrNull); }
        @Override public ItemStack getUpperItem() { return getItem(0); }
        @Override public ItemStack getLowerItem() { return getItem(1); }
    }

    public static final class Smithing extends SimpleInventory implements SmithingInventory {
        public Smithing(InventoryHolder holderOrNull) { super(4, holderOrNull); }
        @Override public ItemStack getInputEquipment() { return getItem(1); }
    }
}
