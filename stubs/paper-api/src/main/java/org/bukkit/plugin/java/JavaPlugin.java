// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private static final String CONFIG = "config.yml";
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private LifecycleEventManager<Plugin> lifecycle;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Stand-in hook: the stand-in server calls this once, after constructing the plug-in and before enabling it. */
    public final void init(Server server, String name, File dataFolder, ClassLoader classLoader,
                           LifecycleEventManager<Plugin> lifecycle) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.lifecycle = lifecycle;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Switches the plug-in on or off, running onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    /** A resource packed in the plug-in, or null when there is none. */
    public final InputStream getResource(String filename) {
        return classLoader.getResourceAsStream(filename);
    }

    /** Copies config.yml from the plug-in's resources to the data folder unless it is already there. */
    public void saveDefaultConfig() {
        Path file = dataFolder.toPath().resolve(CONFIG);
        if (Files.exists(file)) return;
        try (InputStream in = getResource(CONFIG)) {
            if (in == null) throw new IllegalArgumentException("The plug-in has no " + CONFIG);
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** config.yml of the data folder, with the packed config.yml as defaults; read once. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            Path file = dataFolder.toPath().resolve(CONFIG);
            try (InputStream packed = getResource(CONFIG);
                 InputStream saved = Files.exists(file) ? Files.newInputStream(file) : null) {
                config = new FileConfiguration(yaml(saved), yaml(packed));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    private static Map<?, ?> yaml(InputStream in) throws IOException {
        if (in == null) return Map.of();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of();
        }
    }
}
