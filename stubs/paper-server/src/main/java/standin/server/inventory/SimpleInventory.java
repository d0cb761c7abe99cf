// Stand-in server: a plain inventory of numbered slots.
package standin.server.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold copies of what is set; getItem gives the held stack itself (null for an empty slot). */
public class SimpleInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    final List<HumanEntity> viewers = new ArrayList<>();

    public SimpleInventory(int size, InventoryHolder holderOrNull) {
        if (size < 0) throw new IllegalArgumentException("size must not be negative: " + size);
        slots = new ItemStack[size];
        holder = holderOrNull;
    }

    public InventoryHolder getHolder() { return holder; }

    /** How many leading slots hold ordinary items (all of them here). */
    protected int storageSize() { return slots.length; }

    @Override public int getSize() { return slots.length; }
    @Override public int getMaxStackSize() { return 64; }

    @Override public ItemStack getItem(int index) { return slots[index]; }

    @Override public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        if (items == null) throw new IllegalArgumentException("Item cannot be null");
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (item.isEmpty()) continue;
            int remaining = item.getAmount();
            int limit = Math.min(getMaxStackSize(), item.getMaxStackSize());
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                    ItemStack held = slots[slot];
                    boolean empty = held == null || held.isEmpty();
                    // pass 0 tops up similar stacks, pass 1 fills empty slots
                    if (pass == 0 ? empty || !held.isSimilar(item) : !empty) continue;
                    int have = empty ? 0 : held.getAmount();
                    int move = Math.min(remaining, limit - have);
                    if (move <= 0) continue;
                    if (empty) slots[slot] = item.asQuantity(move);
                    else held.setAmount(have + move);
                    remaining -= move;
                }
            }
            if (remaining > 0) left.put(i, item.asQuantity(remaining));
        }
        return left;
    }

    @Override public ItemStack[] getContents() { return slots.clone(); }

    @Override public void setContents(ItemStack[] items) { fill(0, slots.length, items); }

    @Override public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        System.arraycopy(slots, 0, out, 0, out.length);
        return out;
    }

    @Override public void setStorageContents(ItemStack[] items) { fill(0, storageSize(), items); }

    /** Sets slots from..from+count-1 from the array; slots past its end are emptied. */
    protected void fill(int from, int count, ItemStack[] items) {
        if (items.length > count) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + count + " or less");
        for (int i = 0; i < count; i++) setItem(from + i, i < items.length ? items[i] : null);
    }

    @Override public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (slots[i] == null || slots[i].isEmpty()) return i;
        return -1;
    }

    @Override public boolean isEmpty() {
        for (ItemStack s : slots) if (s != null && !s.isEmpty()) return false;
        return true;
    }

    @Override public void clear() { java.util.Arrays.fill(slots, null); }

    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
}
