/*
 * Implements a crafting recipe in which a full 3 by 3 grid of eight mimicream and one damageable
 * tool produces a fully damaged copy of that tool while the original stays in the grid. match
 * checks the grid and builds the copy; prepare uses it to show the result, and take replaces the
 * vanilla result click, handing out copies and consuming mimicream itself. Enablement and the
 * blacklist come from plugin config once, at construction.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;

/** Crafting recipe: eight mimicream around one damageable tool yield a copy of the tool. */
final class Mimicream {
    /**
     * tool is the grid index of the tool, and available is the smallest mimicream stack, i.e. how
     * many copies the grid can pay for.
     */
    private record Batch(int tool, ItemStack copy, int available) {}
    private final Items items;
    private final Set<String> blacklist;
    private final boolean enabled;

    Mimicream(AlexsMobsPaper plugin, Items items) {
        this.items = items;
        enabled = plugin.getConfig().getBoolean("mimicream-repair.enabled", true);
        blacklist = new HashSet<>(plugin.getConfig().getStringList("mimicream-repair.blacklist"));
        // Always excluded, whatever the config lists.
        blacklist.add("alexsmobs:blood_sprayer");
        blacklist.add("alexsmobs:hemolymph_blaster");
    }

    private Batch match(ItemStack[] matrix) {
        if (!enabled || matrix.length != 9) return null;
        int tool = -1, mimicreams = 0, available = Integer.MAX_VALUE;
        for (int i = 0; i < matrix.length; i++) {
            ItemStack stack = matrix[i];
            // Every one of the nine slots must hold an item, so an empty slot rejects the grid.
            if (stack == null || stack.isEmpty()) return null;
            String id = items.id(stack);
            if ("mimicream".equals(id)) {
                mimicreams++;
                available = Math.min(available, stack.getAmount());
                continue;
            }
            // Any non-mimicream item is the tool candidate; a second one, a stack of more than
            // one, an item without durability or an unbreakable item rejects the grid.
            if (tool >= 0 || stack.getAmount() != 1 || maxDamage(stack) <= 0 || stack.hasData(DataComponentTypes.UNBREAKABLE)) return null;
            // Custom items are checked as "alexsmobs:" plus their id, vanilla items by their
            // material key such as "minecraft:diamond_pickaxe".
            String recipeId = id == null ? stack.getType().getKey().toString() : "alexsmobs:" + id;
            if (blacklist.contains(recipeId)) return null;
            tool = i;
        }
        if (mimicreams != 8 || tool < 0) return null;
        // The copy loses mending and its container contents and carries full damage.
        ItemStack copy = matrix[tool].asOne();
        copy.removeEnchantment(Enchantment.MENDING);
        copy.setData(DataComponentTypes.DAMAGE, maxDamage(copy));
        copy.resetData(DataComponentTypes.CONTAINER);
        if ("ghostly_pickaxe".equals(items.id(copy))) DeepGear.clearStore(copy);
        return new Batch(tool, copy, available);
    }

    static int maxDamage(ItemStack stack) {
        Integer value = stack.getData(DataComponentTypes.MAX_DAMAGE);
        // Items without a maximum damage count as 0 here, which match treats as not a tool.
        return value == null ? 0 : value;
    }

    boolean prepare(CraftingInventory inv) {
        Batch batch = match(inv.getMatrix());
        if (batch == null) return false;
        inv.setResult(batch.copy());
        return true;
    }

    void take(InventoryClickEvent e) {
        // Raw slot 0 is the crafting result slot; clicks elsewhere are left to vanilla handling.
        if (e.getRawSlot() != 0 || !(e.getView().getTopInventory() instanceof CraftingInventory inv) || !(e.getWhoClicked() instanceof Player player)) return;
        ItemStack[] matrix = inv.getMatrix();
        Batch batch = match(matrix);
        if (batch == null) return;
        ItemStack clicked = e.getCurrentItem();
        // Once the grid matches, the click is always cancelled so vanilla crafting never consumes
        // the tool; the paths below hand out copies themselves.
        e.setCancelled(true);
        if (player.getGameMode() == GameMode.SPECTATOR || !batch.copy.equals(clicked)) return;
        int amount;
        var action = e.getAction();
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            ItemStack[] storage = player.getInventory().getStorageContents();
            int moved = 0;
            // Shift-click puts one copy into each empty storage slot, up to available; e.g. a
            // smallest mimicream stack of 3 and five empty slots gives 3 copies.
            for (int i = 0; i < storage.length && moved < batch.available; i++) {
                if (storage[i] == null || storage[i].isEmpty()) {
                    storage[i] = batch.copy.clone();
                    moved++;
                }
            }
            if (moved == 0) return;
            player.getInventory().setStorageContents(storage);
            amount = moved;
        } else if (action == InventoryAction.PICKUP_ALL || action == InventoryAction.PICKUP_HALF || action == InventoryAction.PICKUP_ONE) {
            // A normal click only places a copy on an empty cursor, one per click.
            if (!e.getView().getCursor().isEmpty()) return;
            e.getView().setCursor(batch.copy);
            amount = 1;
        } else return;
        // Each mimicream stack loses one item per copy handed out, and a stack reduced to zero
        // becomes empty; the tool slot is skipped, so the original survives.
        for (int i = 0; i < matrix.length; i++) if (i != batch.tool) {
            int left = matrix[i].getAmount() - amount;
            matrix[i] = left == 0 ? null : matrix[i].asQuantity(left);
        }
        inv.setMatrix(matrix);
        // The result is recomputed from the reduced grid, clearing it once any mimicream stack has
        // run out.
        Batch next = match(matrix);
        inv.setResult(next == null ? null : next.copy);
        player.updateInventory();
    }
}
