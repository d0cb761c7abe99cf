// Stand-in server: loads a plug-in as Paper does — paper-plugin.yml, class loader, bootstrapper, enable, lifecycle events.
package standin.server.plugin;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import standin.server.StandInServer;
import standin.server.registry.Registries;

public final class PaperPlugin {
    private final String name, version, main, bootstrapper;
    private final ClassLoader loader;
    private final Lifecycle<BootstrapContext> bootLifecycle = new Lifecycle<>();
    private final Lifecycle<Plugin> lifecycle = new Lifecycle<>();
    private JavaPlugin plugin;

    private record Context(Lifecycle<BootstrapContext> getLifecycleManager) implements BootstrapContext {}

    /** DATAPACK_DISCOVERY's registrar: packs switched on for server start are read into the registries. */
    private record Packs(Registries registries) implements DatapackRegistrar {
        /**
         * Returns nothing, ignores the id and reads only the auto-enable setting, so a pack not
         * switched on for server start is dropped, whereas Paper still registers it as discovered
         * under that id.
         */
        @Override
        public void discoverPack(URI uri, String id, Consumer<Configurer> configurer) throws IOException {
            boolean[] enable = {false};
            Configurer settings = new Configurer() {
                @Override public Configurer autoEnableOnServerStart(boolean on) { enable[0] = on; return this; }
            };
            if (configurer != null) configurer.accept(settings);
            if (enable[0]) registries.loadPack(uri);
        }
    }

    private PaperPlugin(Map<?, ?> yml, ClassLoader loader) {
        this.name = required(yml, "name");
        this.main = required(yml, "main");
        this.version = String.valueOf(yml.get("version"));
        this.bootstrapper = yml.get("bootstrapper") == null ? null : String.valueOf(yml.get("bootstrapper"));
        this.loader = loader;
    }

    private static String required(Map<?, ?> yml, String key) {
        Object value = yml.get(key);
        if (value == null) throw new IllegalArgumentException("paper-plugin.yml has no " + key);
        return String.valueOf(value);
    }

    /** Reads paper-plugin.yml from the jar (loaded by its own class loader) or, with no jar, from the class path. */
    public static PaperPlugin load(File jarOrNull) throws IOException {
        ClassLoader loader;
        URL yml;
        if (jarOrNull != null) {
            if (!jarOrNull.isFile()) throw new IOException("No plug-in jar at " + jarOrNull);
            URLClassLoader jarLoader = new URLClassLoader(new URL[]{jarOrNull.toURI().toURL()}, StandInServer.class.getClassLoader());
            yml = jarLoader.findResource("paper-plugin.yml");
            loader = jarLoader;
        } else {
            loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
                    : StandInServer.class.getClassLoader();
            yml = loader.getResource("paper-plugin.yml");
        }
        if (yml == null) throw new IOException("No paper-plugin.yml in " + (jarOrNull != null ? jarOrNull : "the class path"));
        try (InputStream in = yml.openStream()) {
            if (!(new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)) instanceof Map<?, ?> map))
                throw new IOException("paper-plugin.yml is not a map");
            return new PaperPlugin(map, loader);
        }
    }

    public String name() { return name; }

    /** Runs the bootstrapper, then DATAPACK_DISCOVERY. */
    public void bootstrap(Registries registries) throws ReflectiveOperationException {
        if (bootstrapper == null) return;
        PluginBootstrap boot = (PluginBootstrap) Class.forName(bootstrapper, true, loader).getConstructor().newInstance();
        boot.bootstrap(new Context(bootLifecycle));
        bootLifecycle.fire(LifecycleEvents.DATAPACK_DISCOVERY, new Lifecycle.Fired<DatapackRegistrar>(new Packs(registries)));
    }

    /** Creates the main class, hands it the server, and enables it (a failing onEnable disables it again). */
    public JavaPlugin enable(StandInServer server, File dataFolder) throws ReflectiveOperationException {
        // The main class is always built through its no-argument constructor, and a bootstrapper
        // overriding createPlugin is never asked for the instance as it would be in Paper.
        plugin = (JavaPlugin) Class.forName(main, true, loader).getConstructor().newInstance();
        plugin.init(server, name, dataFolder, loader, lifecycle);
        LogLines.attach(plugin.getLogger(), name);
        plugin.getLogger().info("Enabling " + name + " v" + version);
        try {
            // No PluginEnableEvent is called afterwards, unlike Bukkit, which calls it after
            // enabling the plug-in.
            plugin.setEnabled(true);
        } catch (RuntimeException | Error e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name + " (Is it up to date?)", e);
            server.getPluginManager().disablePlugin(plugin);
        }
        return plugin;
    }

    /** COMMANDS: the handlers of the enabled plug-in and of its bootstrapper register into the registrar. */
    public void commands(Commands registrar) {
        if (plugin == null || !plugin.isEnabled()) return;
        Lifecycle.Fired<Commands> event = new Lifecycle.Fired<>(registrar);
        bootLifecycle.fire(LifecycleEvents.COMMANDS, event);
        lifecycle.fire(LifecycleEvents.COMMANDS, event);
    }
}
