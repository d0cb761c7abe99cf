// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;
import java.io.File;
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
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the running server; every call goes to the Server given to setServer. */
public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /** Set once by the server at start-up. */
    public static void setServer(Server server) {
        if (Bukkit.server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        // This stub only stores the server, while Bukkit's own setServer also logs the server's
        // name and version at this point.
        Bukkit.server = server;
    }

    public static Logger getLogger() { return server.getLogger(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static MobGoals getMobGoals() { return server.getMobGoals(); }
    public static <T> Registry<T> getRegistry(Class<T> type) { return server.getRegistry(type); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }

    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static File getWorldContainer() { return server.getWorldContainer(); }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
    public static Inventory createInventory(InventoryHolder owner, int size) { return server.createInventory(owner, size); }
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return server.createInventory(owner, size, title); }

    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
    public static Recipe getRecipe(NamespacedKey key) { return server.getRecipe(key); }
    public static Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }
    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
    public static LootTable getLootTable(NamespacedKey key) { return server.getLootTable(key); }
    public static org.bukkit.map.MapView getMap(int id) { return server.getMap(id); }
}
