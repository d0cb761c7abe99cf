/*
 * Cancels an iron-armor criterion of minecraft:story/obtain_armor when the player holds stacks of
 * that iron piece but every one of them carries a plugin id. A single vanilla stack lets the grant
 * through, and all other criteria and advancements pass untouched.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.event.player.PlayerAdvancementCriterionGrantEvent;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/** Не засчитывает железную броню в «minecraft:story/obtain_armor», если все подходящие предметы
 *  в инвентаре — предметы плагина, а не ванильные. */
final class VanillaArmorAdvancement implements Listener {
    private final Items items;
    VanillaArmorAdvancement(Items items) { this.items = items; }

    /**
     * HIGHEST runs after most other listeners; events already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void criterion(PlayerAdvancementCriterionGrantEvent event) {
        if (!event.getAdvancement().getKey().toString().equals("minecraft:story/obtain_armor")) return;
        Material vanilla = switch (event.getCriterion()) {
            case "iron_helmet" -> Material.IRON_HELMET; case "iron_chestplate" -> Material.IRON_CHESTPLATE; case "iron_leggings" -> Material.IRON_LEGGINGS;
            case "iron_boots" -> Material.IRON_BOOTS; default -> null; };
        if (vanilla == null) return; boolean found = false;
        for (ItemStack stack : event.getPlayer().getInventory().getContents())
            if (stack != null && !stack.isEmpty() && stack.getType() == vanilla) {
                // The first vanilla stack ends the check. found only records that some matching
                // stack existed, so an inventory without the material never cancels.
                if (items.id(stack) == null) return; found = true;
            }
        if (found) event.setCancelled(true);
    }
}
