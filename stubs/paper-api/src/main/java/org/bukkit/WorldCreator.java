// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import net.kyori.adventure.util.TriState;
import org.bukkit.generator.ChunkGenerator;

/** The settings of a world to create or load; createWorld hands them to the server. */
public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private boolean generateStructures = true;
    private TriState keepSpawnLoaded = TriState.NOT_SET;

    public WorldCreator(String name) { this.name = java.util.Objects.requireNonNull(name, "name"); }

    public static WorldCreator name(String name) { return new WorldCreator(name); }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment environment) { this.environment = environment; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public boolean generateStructures() { return generateStructures; }
    public WorldCreator generateStructures(boolean generate) { this.generateStructures = generate; return this; }
    public TriState keepSpawnLoaded() { return keepSpawnLoaded; }
    public WorldCreator keepSpawnLoaded(TriState keep) { this.keepSpawnLoaded = keep; return this; }

    /** Creates or loads the world through the server; null if it cannot. */
    public World createWorld() { return Bukkit.createWorld(this); }
}
