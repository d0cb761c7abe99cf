// Stand-in server: the server itself — start-up, ticking, players, console, and the Server interface.
package standin.server;

import com.destroystokyo.paper.entity.ai.MobGoals;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.ServerTickManager;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.loot.LootTable;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionBrewer;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.server.command.CommandMap;
import standin.server.command.Console;
import standin.server.entity.BaseEntity;
import standin.server.entity.StandInPlayer;
import standin.server.inventory.Loot;
import standin.server.inventory.Recipes;
import standin.server.inventory.SimpleInventory;
import standin.server.plugin.Events;
import standin.server.plugin.LogLines;
import standin.server.plugin.PaperPlugin;
import standin.server.plugin.Scheduler;
import standin.server.registry.Registries;
import standin.server.world.Blocks;
import standin.server.world.StandInWorld;

public final class StandInServer implements Server {
    private static StandInServer instance;

    private final File workDir;
    private final Logger logger = LogLines.attach(Logger.getLogger("StandInServer"), "Server");
    private final Scheduler scheduler = new Scheduler(this::currentTick);
    private final Events events = new Events(scheduler);
    private final CommandMap commands = new CommandMap(this);
    private final Console console = new Console(this);
    private final Scoreboards scoreboards = new Scoreboards();
    private final Goals goals = new Goals();
    private final Recipes recipes = new Recipes();
    private final List<StandInWorld> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    /** Players who left, by lower-case name: their saved data (place, inventory, persistent data) for the next join. */
    private final Map<String, StandInPlayer> saved = new LinkedHashMap<>();
    private final List<MapView> maps = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final Queue<String> input = new ConcurrentLinkedQueue<>();
    private volatile boolean stopped;
    private long tick;
    private JavaPlugin plugin;

    private record Offline(UUID id) implements OfflinePlayer {}

    private record Map0(int getId, World world) implements MapView {
        @Override public World getWorld() { return Bukkit.getWorld(world.getUID()); }
    }

    private StandInServer(File workDir) {
        this.workDir = workDir;
    }

    /** Starts the server: bootstrap (datapacks), worlds, plug-in enable, commands. A null jar: the plug-in is on the class path. */
    public static synchronized StandInServer start(File pluginJarOrNull, File workDir) {
        if (instance != null && !instance.stopped) throw new IllegalStateException("The stand-in server is already running");
        if (instance != null) {
            // A restart in the same JVM: Bukkit takes one server only, so the stopped one's slot is emptied first.
            try {
                java.lang.reflect.Field slot = Bukkit.class.getDeclaredField("server");
                slot.setAccessible(true);
                slot.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot restart the stand-in server", e);
            }
        }
        StandInServer server = new StandInServer(workDir.getAbsoluteFile());
        instance = server;
        Bukkit.setServer(server);
        try {
            server.boot(pluginJarOrNull);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("The plug-in cannot be loaded: " + e, e);
        }
        return server;
    }

    private void boot(File jar) throws IOException, ReflectiveOperationException {
        if (!workDir.isDirectory() && !workDir.mkdirs()) throw new IOException("Cannot create " + workDir);
        logger.info("Starting the stand-in server for Minecraft " + getMinecraftVersion() + " in " + workDir);
        PaperPlugin paper = PaperPlugin.load(jar);
        paper.bootstrap(registries());
        worlds.add(new StandInWorld(this, "world", World.Environment.NORMAL, null));
        worlds.add(new StandInWorld(this, "world_nether", World.Environment.NETHER, null));
        worlds.add(new StandInWorld(this, "world_the_end", World.Environment.THE_END, null));
        plugin = paper.enable(this, new File(new File(workDir, "plugins"), paper.name()));
        paper.commands(commands.registrar(plugin));
        logger.info("Done: " + worlds.size() + " worlds, plug-in " + paper.name() + (plugin.isEnabled() ? " enabled" : " disabled"));
    }

    public static StandInServer get() { return instance; }

    // ---- running ----------------------------------------------------------------------------------------

    /** One server tick: scheduled tasks, then every world. */
    public void tick() {
        tick++;
        scheduler.run(tick);
        for (StandInWorld world : worlds) world.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    public long currentTick() { return tick; }

    /** Connects a player: one who was here before comes back as saved at the quit, a new one (an op, in survival) at the spawn of "world". */
    public StandInPlayer join(String name) {
        for (StandInPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        StandInPlayer player = saved.remove(name.toLowerCase(java.util.Locale.ROOT));
        StandInWorld world = player != null ? player.world() : world("world");
        if (player == null) player = new StandInPlayer(world, name, world.spawn());
        players.put(player.getUniqueId(), player);
        world.addEntity(player);
        events.callEvent(new PlayerJoinEvent(player));
        print("Server", name + " joined the game");
        return player;
    }

    public void quit(StandInPlayer player) {
        if (players.get(player.getUniqueId()) != player) return;
        events.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.world().removeEntity(player);
        saved.put(player.getName().toLowerCase(java.util.Locale.ROOT), player);
        print("Server", player.getName() + " left the game");
    }

    /** Runs a command line as the sender; false when there is no such command (the sender is told). */
    public boolean dispatch(CommandSender sender, String line) {
        return commands.dispatch(sender, line);
    }

    /** The suggestions the sender's client would get for the command line (a trailing space asks for the next argument). */
    public List<String> complete(CommandSender sender, String line) {
        return commands.complete(sender, line);
    }

    /** The console, as a command sender. */
    public CommandSender console() { return console; }

    /** Disables the plug-in, saves the worlds and ends the tick loop. */
    public void stop() {
        if (stopped) return;
        print("Server", "Stopping the server");
        if (plugin != null) events.disablePlugin(plugin);
        for (StandInWorld world : worlds) world.save();
        stopped = true;
    }

    public boolean stopped() { return stopped; }

    public StandInWorld world(String name) {
        for (StandInWorld w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public List<StandInWorld> worldList() { return List.copyOf(worlds); }

    /** Prints each line of text as "[receiver] line" and keeps it for output(). */
    public void print(String receiver, String text) {
        for (String line : String.valueOf(text).split("\\R", -1)) {
            String printed = "[" + receiver + "] " + line;
            synchronized (output) {
                output.add(printed);
                System.out.println(printed);
            }
        }
    }

    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public Recipes recipes() { return recipes; }
    public Registries registries() { return Registries.instance(); }
    public JavaPlugin plugin() { return plugin; }

    /** A new map of the world, with the next free id (what a filled map item refers to). */
    public synchronized MapView createMap(World world) {
        MapView map = new Map0(maps.size(), world);
        maps.add(map);
        return map;
    }

    /** Runs the server from a terminal: args[0] is the plug-in jar; the working directory is ./run. */
    public static void main(String[] args) throws InterruptedException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        StandInServer server = start(args.length > 0 ? new File(args[0]) : null, new File("run"));
        server.print("Server", "Type a command of the plug-in, \"execute as <player|uuid> run <command>\", \"join <name>\" or \"stop\"");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.input.add(line);
            } catch (IOException e) {
                server.logger.log(Level.WARNING, "Console input closed", e);
            }
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!server.stopped) {
            for (String line; !server.stopped && (line = server.input.poll()) != null; )
                if (!line.isBlank()) server.dispatch(server.console, line);
            if (server.stopped) break;
            try {
                server.tick();
            } catch (RuntimeException | Error e) {
                server.logger.log(Level.SEVERE, "Tick " + server.tick + " failed", e);
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            else next = System.nanoTime();
        }
        System.exit(0);
    }

    // ---- Server -----------------------------------------------------------------------------------------

    @Override public String getMinecraftVersion() { return System.getProperty("standin.version", "1.21.11"); }
    @Override public Logger getLogger() { return logger; }
    @Override public int getCurrentTick() { return (int) tick; }
    @Override public PluginManager getPluginManager() { return events; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    /** The stand-in has no /tick freeze: the game never stands still, so no entity is frozen. */
    @Override public ServerTickManager getServerTickManager() { return entity -> false; }
    @Override public PotionBrewer getPotionBrewer() { return recipes.brewer(); }
    @Override public MobGoals getMobGoals() { return goals; }
    @Override public <T> Registry<T> getRegistry(Class<T> type) { return registries().byClass(type); }

    /**
     * This is a snapshot taken at the time of the call. Bukkit returns an unmodifiable view
     * instead, which reflects players who join or quit later.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        if (id == null) throw new IllegalArgumentException("UUID cannot be null");
        // Each call builds a new record that holds only the UUID, even when that player is online.
        // The real server returns the online Player itself in that case.
        return new Offline(id);
    }

    @Override
    public Entity getEntity(UUID id) {
        for (StandInWorld world : worlds)
            for (BaseEntity e : world.entityList()) if (!e.removed() && e.getUniqueId().equals(id)) return e;
        return null;
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public World getWorld(String name) { return world(name); }

    @Override
    public World getWorld(UUID id) {
        for (StandInWorld w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    @Override
    public synchronized World createWorld(WorldCreator creator) {
        StandInWorld known = world(creator.name());
        if (known != null) return known;
        // Only the creator's name, environment and generator are used here. Its seed, world type
        // and other settings are ignored, whereas the real server applies them.
        StandInWorld created = new StandInWorld(this, creator.name(), creator.environment(), creator.generator());
        worlds.add(created);
        return created;
    }

    @Override public File getWorldContainer() { return workDir; }

    @Override public BlockData createBlockData(String data) { return Blocks.data(data); }
    @Override public BlockData createBlockData(Material material) { return Blocks.data(material); }
    @Override public Inventory createInventory(InventoryHolder owner, int size) { return new SimpleInventory(size, owner); }
    /**
     * The title is ignored in this stub. On the real server it becomes the title shown when the
     * inventory is opened.
     */
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new SimpleInventory(size, owner); }

    /** False (and nothing added) when a recipe with the same key exists already. */
    @Override
    public boolean addRecipe(Recipe recipe) {
        if (recipe instanceof Keyed keyed && recipes.get(keyed.getKey()) != null) return false;
        recipes.add(recipe);
        return true;
    }

    @Override public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }
    @Override public Iterator<Recipe> recipeIterator() { return recipes.iterator(); }
    @Override public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key); }
    @Override public LootTable getLootTable(NamespacedKey key) { return Loot.table(key); }

    @Override
    public synchronized MapView getMap(int id) {
        return id >= 0 && id < maps.size() ? maps.get(id) : null;
    }
}
