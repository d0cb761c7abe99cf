// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.PluginManager;
import org.bukkit.potion.PotionBrewer;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    String getMinecraftVersion();
    Logger getLogger();
    int getCurrentTick();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ScoreboardManager getScoreboardManager();
    ServerTickManager getServerTickManager();
    PotionBrewer getPotionBrewer();
    MobGoals getMobGoals();
    <T> Registry<T> getRegistry(Class<T> type);

    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    Entity getEntity(UUID id);

    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID id);
    World createWorld(WorldCreator creator);
    File getWorldContainer();

    BlockData createBlockData(String data);
    BlockData createBlockData(Material material);
    Inventory createInventory(InventoryHolder owner, int size);
    Inventory createInventory(InventoryHolder owner, int size, Component title);

    boolean addRecipe(Recipe recipe);
    Recipe getRecipe(NamespacedKey key);
    Iterator<Recipe> recipeIterator();
    boolean removeRecipe(NamespacedKey key);
    LootTable getLootTable(NamespacedKey key);
    org.bukkit.map.MapView getMap(int id);
}
