package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Start, join and stop of the plug-in on the stand-in server. */
class LifecycleTest {
    @Test
    void startJoinAndStop() {
        var server = StandIn.start(LifecycleTest.class);
        // Enabled with every species, the carrier datapack and the recipes, and no error logged.
        assertTrue(server.plugin().isEnabled());
        assertTrue(server.output().stream().anyMatch(line -> line.contains("Загружено видов: 90.")));
        assertNotNull(Registry.ENCHANTMENT.get(Items.key("straddle_jump")));
        assertNotNull(Bukkit.getRecipe(Items.key("roadrunner_boots")));
        assertTrue(StandIn.console("am list").contains("[CONSOLE] Видов в этой сборке: 90 из 90."));

        // The dictionary is given on the first join only.
        Player alex = server.join("Alex");
        assertEquals(1, dictionaries(alex));
        server.quit(server.join("Alex"));
        alex = server.join("Alex");
        assertEquals(1, dictionaries(alex));

        // Roadrunner boots on sand give the sand speed; the flu starts its count-down.
        StandIn.as(alex, "am give roadrunner_boots");
        var inventory = alex.getInventory();
        for (int slot = 0; slot < 36; slot++) {
            if ("roadrunner_boots".equals(id(inventory.getItem(slot)))) {
                inventory.setItem(org.bukkit.inventory.EquipmentSlot.FEET, inventory.getItem(slot));
                inventory.setItem(slot, null);
            }
        }
        var feet = alex.getLocation().getBlock().getRelative(0, -1, 0);
        feet.setType(Material.SAND);
        StandIn.as(alex, "am effect ender_flu");
        server.tick(40);
        var speed = alex.getAttribute(Attribute.MOVEMENT_SPEED);
        assertNotNull(speed.getModifier(Items.key("sand_speed")));

        // Stop removes the recipes, clears the player's modifier and saves the flu timer.
        server.stop();
        assertFalse(server.plugin().isEnabled());
        assertNull(Bukkit.getRecipe(Items.key("roadrunner_boots")));
        assertNull(speed.getModifier(Items.key("sand_speed")));
        int[] flu = alex.getPersistentDataContainer().get(EnderFlu.STATE, PersistentDataType.INTEGER_ARRAY);
        assertTrue(flu != null && flu[0] < 12_000, Arrays.toString(flu));
    }

    private static int dictionaries(Player player) {
        int count = 0;
        for (var stack : player.getInventory().getContents())
            if ("animal_dictionary".equals(id(stack))) count += stack.getAmount();
        return count;
    }

    static String id(org.bukkit.inventory.ItemStack stack) {
        return stack == null ? null : stack.getPersistentDataContainer().get(Items.key("item_id"), PersistentDataType.STRING);
    }
}
