package io.github.caldano.alexsmobs;

import static io.github.caldano.alexsmobs.ItemsTest.give;
import static io.github.caldano.alexsmobs.LifecycleTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerAdvancementCriterionGrantEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Rabbit;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;
import standin.server.world.StandInWorld;

/** The config.yml switches set away from their defaults, and a failing repeating task is logged once a minute. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigSwitchTest {
    static StandInServer server;
    static StandInWorld world;

    @BeforeAll
    static void start() throws IOException {
        server = NaturalSpawnTest.start(ConfigSwitchTest.class, """
                give-dictionary: false
                render-distance: -1
                meep-mode: true
                guard-vanilla-armor-advancement: false
                qa-zoo-enabled: false
                acacia-blossoms: false
                bananas-drop-from-leaves: false
                banana-chance: 0
                bunfungus-transformation: false
                mimicream-repair:
                  blacklist: [minecraft:iron_pickaxe]
                spawning:
                  enabled: false
                  interval-ticks: 20
                """);
        world = server.world("world");
    }

    @Test
    @Order(1)
    void itemSwitches() {
        StandInPlayer alex = server.join("Alex");
        assertTrue(Arrays.stream(alex.getInventory().getContents()).noneMatch(s -> "animal_dictionary".equals(id(s))));
        alex = ItemsTest.player("Alex", 100);
        // No leaf gives its item: bananas would fall on every break (banana-chance 0), blossoms one time in 130.
        var leaf = world.getBlockAt(100, 70, 0);
        for (int i = 0; i < 1500; i++)
            for (Material leaves : List.of(Material.ACACIA_LEAVES, Material.JUNGLE_LEAVES)) {
                leaf.setType(leaves);
                var state = leaf.getState();
                leaf.setType(Material.AIR);
                new BlockDropItemEvent(leaf, state, alex, new ArrayList<>()).callEvent();
            }
        assertEquals(0, world.getNearbyEntities(leaf.getLocation(), 3, 3, 3, e -> e instanceof org.bukkit.entity.Item).size());
        // The listed iron pickaxe is never copied by mimicream; an iron sword still is.
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) matrix[i] = i == 4 ? ItemStack.of(Material.IRON_PICKAXE) : give(alex, "mimicream").asQuantity(2);
        assertNull(server.recipes().craft(alex, matrix));
        matrix[4] = ItemStack.of(Material.IRON_SWORD);
        assertEquals(Material.IRON_SWORD, server.recipes().craft(alex, matrix).getType());
        // Plug-in boots on iron count for the armour advancement; the zoo stays shut.
        alex.getInventory().addItem(give(alex, "roadrunner_boots"));
        Advancement armour = () -> NamespacedKey.minecraft("story/obtain_armor");
        assertTrue(new PlayerAdvancementCriterionGrantEvent(alex, armour, "iron_boots").callEvent());
        assertEquals(List.of("[Alex] Тестовый зоопарк отключён в config.yml."), StandIn.as(alex, "alexqa zoo"));
    }

    @Test
    @Order(2)
    void animalSwitches() {
        StandInPlayer alex = ItemsTest.player("Keeper", 200);
        // Every roadrunner is a Meep, and with render-distance -1 its model is drawn with nobody near.
        StandIn.run(alex, "am spawn roadrunner");
        var runner = world.getNearbyEntities(alex.getLocation(), 4, 4, 4, e -> "roadrunner".equals(NaturalSpawnTest.id(e))).iterator().next();
        alex.teleport(new Location(world, 600.5, 63, 0.5));
        server.tick(4);
        var models = world.getNearbyEntities(runner.getLocation(), 3, 3, 3, e -> e instanceof ItemDisplay
                && e.getScoreboardTags().contains("alexsmobs.render")).stream().map(e -> ((ItemDisplay) e).getItemStack())
                .filter(stack -> !stack.isEmpty()).map(ItemStack::toString).toList();
        assertTrue(!models.isEmpty() && models.stream().allMatch(m -> m.contains("rig/roadrunner_meep/")), models.toString());
        // Mungal spores do nothing to a rabbit: the click goes to vanilla and no spores are used.
        Rabbit rabbit = world.spawn(new Location(world, 602.5, 63, 0.5), Rabbit.class, r -> { });
        ItemsTest.hold(alex, give(alex, "mungal_spores"));
        assertTrue(new PlayerInteractEntityEvent(alex, rabbit, EquipmentSlot.HAND).callEvent());
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        // No natural spawning, though the pass comes every 20 ticks.
        server.tick(200);
        assertEquals(List.of("roadrunner"), NaturalSpawnTest.animals(world));
    }

    @Test
    @Order(3)
    void failingTaskIsLoggedOnceAMinute() {
        // An operator's /team remove takes the nameplate team away; each animal's nameplate refresh then fails
        // the herd tick every 20 ticks, but the log gets one line in the minute.
        StandIn.run(ItemsTest.player("Operator", 300), "am spawn gazelle");
        int mark = server.output().size();
        Bukkit.getScoreboardManager().getMainScoreboard().getTeam("am_paper_unnamed").unregister();
        server.tick(200);
        List<String> failed = server.output().subList(mark, server.output().size()).stream()
                .filter(line -> line.contains("Задача «")).toList();
        assertEquals(1, failed.size(), failed.toString());
        assertTrue(failed.get(0).contains("Задача «тик стада» упала (всего 1 раз)"), failed.get(0));
    }
}
