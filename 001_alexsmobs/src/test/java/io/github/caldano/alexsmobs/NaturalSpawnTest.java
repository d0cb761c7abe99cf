package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;
import standin.server.world.StandInWorld;

/** Natural spawning by the config, biome and habitat rules, and what /am sample and /am habitat say of them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NaturalSpawnTest {
    static StandInServer server;
    static StandInWorld world;
    static StandInPlayer alex;

    @BeforeAll
    static void start() throws IOException {
        server = start(NaturalSpawnTest.class, """
                spawning:
                  interval-ticks: 20
                  max-loaded-per-world: 8
                  bison-weight: 0
                """);
        world = server.world("world");
        alex = server.join("Alex");
        server.tick();
    }

    /** Starts the server as StandIn.start does, with this config.yml already in the plug-in's data folder. */
    static StandInServer start(Class<?> test, String config) throws IOException {
        Path dir = Path.of("target", "stand-in", test.getSimpleName());
        try (Stream<Path> old = Files.exists(dir) ? Files.walk(dir) : Stream.empty()) {
            old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        Path data = Files.createDirectories(dir.resolve("plugins/AlexsMobsPaper"));
        Files.writeString(data.resolve("config.yml"), config);
        return StandIn.server = StandInServer.start(null, dir.toFile());
    }

    @Test
    @Order(1)
    void animalsSpawnAroundPlayersByTheRules() {
        // Every 20 ticks a group may join Alex's plains; bison have weight 0 and the world holds 8 at most.
        assertTrue(AnimalLifeTest.within(400, () -> animals(world).size() == 8), animals(world).toString());
        server.tick(100);
        var found = animals(world);
        assertEquals(8, found.size());
        assertFalse(found.contains("bison"), found.toString());
        assertTrue(found.stream().allMatch(id -> id.equals("raccoon") || id.equals("crow")), found.toString());
        // The commands report the same: bison may live here, but weigh nothing; the cap is full.
        assertTrue(StandIn.run(alex, "am habitat bison").contains("[Alex] bison: биом=да место=да подходит=да"));
        assertEquals(List.of("[Alex] Нет вида с положительным весом для этой точки.", "[Alex] Особей появилось: 0"),
                StandIn.run(alex, "am sample bison"));
        assertTrue(StandIn.run(alex, "am sample raccoon").get(0).startsWith("[Alex] Достигнут лимит: в мире 8/8"));
    }

    @Test
    @Order(2)
    void eachWorldAndHabitatHasItsOwnAnimals() {
        // Out of the sky's light cockroaches may live in a cave at y 40, centipedes only below y 0.
        fill(world, 298, 40, -2, 302, 42, 2, Material.AIR);
        fill(world, 298, -10, -2, 302, -8, 2, Material.AIR);
        alex.teleport(new Location(world, 300.5, 40, 0.5));
        assertEquals("[Alex] cockroach: биом=да место=да подходит=да", StandIn.run(alex, "am habitat cockroach").get(2));
        assertEquals("[Alex] centipede_head: биом=да место=нет подходит=нет", StandIn.run(alex, "am habitat centipede_head").get(2));
        alex.teleport(new Location(world, 300.5, -10, 0.5));
        assertEquals("[Alex] centipede_head: биом=да место=да подходит=да", StandIn.run(alex, "am habitat centipede_head").get(2));

        // The Nether's lava sea (west of x 0) gets laviathans, but not while doMobSpawning is off.
        var nether = server.world("world_nether");
        alex.teleport(new Location(nether, 8.5, 33, 0.5));
        nether.setGameRule(GameRules.SPAWN_MOBS, false);
        server.tick(200);
        assertEquals(List.of(), animals(nether));
        nether.setGameRule(GameRules.SPAWN_MOBS, true);
        // Other Nether animals are cleared as they come, so the world cap never stops the search.
        assertTrue(AnimalLifeTest.within(3000, () -> {
            nether.getEntities().stream().filter(e -> id(e) != null && !"laviathan".equals(id(e))).forEach(Entity::remove);
            return animals(nether).contains("laviathan");
        }));
        var laviathan = nether.getEntities().stream().filter(e -> "laviathan".equals(id(e))).findFirst().orElseThrow();
        assertEquals(Material.LAVA, laviathan.getLocation().getBlock().getType());
        // A crimson forest takes a swarm of crimson mosquitoes.
        biome(nether, 100, 33, 0, Biome.CRIMSON_FOREST);
        alex.teleport(new Location(nether, 100.5, 33, 0.5));
        server.tick();
        var swarm = StandIn.run(alex, "am sample crimson_mosquito");
        assertTrue(swarm.get(swarm.size() - 1).matches("\\[Alex] Особей появилось: [1-4]"), swarm.toString());

        // The End's air gets a school of cosmic cod.
        var end = server.world("world_the_end");
        alex.teleport(new Location(end, 0.5, 61, 0.5));
        assertTrue(AnimalLifeTest.within(400, () -> !animals(end).isEmpty()));
        assertTrue(animals(end).stream().allMatch("cosmic_cod"::equals), animals(end).toString());
    }

    static void fill(World world, int x0, int y0, int z0, int x1, int y1, int z1, Material material) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) world.getBlockAt(x, y, z).setType(material);
    }

    static void biome(World world, int x0, int y0, int z0, Biome biome) {
        for (int x = x0 - 20; x <= x0 + 20; x++)
            for (int y = y0 - 8; y <= y0 + 8; y++)
                for (int z = z0 - 20; z <= z0 + 20; z++) world.setBiome(x, y, z, biome);
    }

    static String id(Entity entity) {
        return entity.getPersistentDataContainer().get(Herd.SPECIES, PersistentDataType.STRING);
    }

    static List<String> animals(World in) {
        return in.getEntities().stream().map(NaturalSpawnTest::id).filter(id -> id != null).toList();
    }
}
