/*
 * Keeps the four straddleboard enchantments on straddleboards. Enchanting-table offers and anvil
 * results are filtered so a board gets only these enchantments or Curse of Vanishing, while other
 * items get none of them, except books from the table. The enchantments are looked up once in the
 * registry at construction, and the accessors read their level or presence on an item for the
 * board logic.
 */
package io.github.caldano.alexsmobs;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;

final class BoardEnchantments implements Listener {
    static final List<String> IDS = List.of("straddle_jump", "lavawax", "board_return", "serpentfriend");

    private final Items items;
    private final Enchantment jump;
    private final Enchantment wax;
    private final Enchantment recall;
    private final Enchantment friend;

    BoardEnchantments(Items items) {
        this.items = items;
        this.jump = entry("straddle_jump");
        this.wax = entry("lavawax");
        this.recall = entry("board_return");
        this.friend = entry("serpentfriend");
    }

    /**
     * Fails at construction when the enchantment is not registered, instead of leaving a null
     * field that would fail on first use.
     */
    private static Enchantment entry(String id) {
        Enchantment value = Registry.ENCHANTMENT.get(Items.key(id));
        if (value != null) return value;
        throw new IllegalStateException("Нет чар " + id + " во встроенном датапаке AlexsMobsPaper");
    }

    int jump(ItemStack item) {
        // Levels above 3 are read as 3.
        return Math.clamp(item.getEnchantmentLevel(jump), 0, 3);
    }

    boolean wax(ItemStack item) {
        return item.containsEnchantment(wax);
    }

    boolean recall(ItemStack item) {
        return item.containsEnchantment(recall);
    }

    boolean friend(ItemStack item) {
        return item.containsEnchantment(friend);
    }

    private static boolean custom(Enchantment enchantment) {
        NamespacedKey key = enchantment.getKey();
        // Matches by namespace and key, so any of the four IDs counts whatever instance is passed.
        return "alexsmobs".equals(key.getNamespace()) && IDS.contains(key.getKey());
    }

    private static boolean allowed(Enchantment enchantment) {

        return custom(enchantment) || enchantment.equals(Enchantment.VANISHING_CURSE);
    }

    private boolean board(ItemStack item) {
        return "straddleboard".equals(items.id(item));
    }

    /**
     * HIGHEST priority lets the filter see the offers after lower-priority handlers. An offer left
     * empty is cancelled rather than enchanting with nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void enchant(EnchantItemEvent event) {
        if (board(event.getItem())) {
            event.getEnchantsToAdd().keySet().removeIf(enchantment -> !allowed(enchantment));
        } else if (event.getItem().getType() != Material.BOOK) event.getEnchantsToAdd().keySet().removeIf(BoardEnchantments::custom);
        if (event.getEnchantsToAdd().isEmpty()) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void anvil(PrepareAnvilEvent event) {
        ItemStack result = event.getResult();
        if (result == null || result.isEmpty()) return;
        ItemStack left = event.getInventory().getFirstItem();
        ItemStack right = event.getInventory().getSecondItem();
        // With a board on the left, the result is blocked if it is not a board, if the sacrifice
        // is a plain item of the carrier material, or if it has any enchantment a board may not
        // carry. Otherwise a board may not be the sacrifice, and a plain carrier item may not gain
        // a custom enchantment.
        if (board(left)) {

            if (!board(result) || (right != null && right.getType() == StraddleBoards.CARRIER && !board(right))
                    || result.getEnchantments().keySet().stream().anyMatch(enchantment -> !allowed(enchantment))) event.setResult(null);
        } else if (board(right) || (result.getType() == StraddleBoards.CARRIER && result.getEnchantments()
                .keySet().stream().anyMatch(BoardEnchantments::custom))) event.setResult(null);
    }
}
