/*
 * Runs the QA command through a scripted test server and checks its chat replies, inventories,
 * entities and blocks. Each test joins a player at its own x with player, sends command lines
 * through say or StandIn.run, then inspects the results. boxed opens shulker box items so that kit
 * contents can be counted. The zoo test builds a separate world and checks its layout and damage
 * rules. It then restarts the server from DIR to show the world is reopened with the same UID, and
 * finally deletes the uuid file to show that an unclaimed folder is left alone.
 */
package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;
import standin.server.entity.Things.TextDisplayImpl;

/** /alexqa kit, summon, catalog and zoo list; the QA zoo world, back, and the zoo after a restart. */
class QaCommandTest {
    /**
     * Server folder reopened by the restarts in zooWorld; the zoo world folder and the plug-in's
     * qa-zoo.uuid file are looked up under it.
     */
    static final Path DIR = Path.of("target", "stand-in", "QaCommandTest");

    @BeforeAll
    static void start() {
        // Starts one server for every test in the class. Tests share its worlds, so each places
        // its player at a different x (0, 100 or 200) and the radius-3 entity searches do not
        // overlap.
        StandIn.start(QaCommandTest.class);
    }

    private static StandInPlayer player(String name, int x) {
        StandInPlayer player = StandIn.server.join(name);
        var world = StandIn.server.world("world");
        // Centres the player on a block at spawn height; for example, x 100 puts the player at
        // 100.5, spawn y, 0.5.
        player.teleport(new Location(world, x + .5, world.spawn().getY(), .5));
        return player;
    }

    private static String say(org.bukkit.command.CommandSender sender, String line) {
        // Joins every reply line with newlines, so one contains check can match text on any line.
        return String.join("\n", StandIn.run(sender, line));
    }

    /** The items packed in the player's shulker boxes of the given colour. */
    private static List<ItemStack> boxed(StandInPlayer player, Material box) {
        // Only storage slots are scanned. Each match's meta is cast to a block state to reach the
        // packed inventory, and null or empty slots inside are skipped, so the result counts
        // filled stacks rather than items.
        List<ItemStack> found = new ArrayList<>();
        for (ItemStack stack : player.getInventory().getStorageContents())
            if (stack != null && stack.getType() == box)
                for (ItemStack inside : ((ShulkerBox) ((BlockStateMeta) stack.getItemMeta()).getBlockState()).getInventory().getContents())
                    if (inside != null && !inside.isEmpty()) found.add(inside);
        return found;
    }

    @Test
    void kits() {
        StandInPlayer alex = player("Kit", 0);
        String kit = say(alex, "alexqa kit");
        // Matching starts at the summary text, which skips any sender prefix. Group 1 is the box
        // count; group 2 is a list of entries separated by "; ", each ending in a number.
        Matcher summary = Pattern.compile("Тестовый кит: (\\d+) шалкеров · (.*)").matcher(kit.substring(kit.indexOf("Тестовый")));
        assertTrue(summary.matches(), kit);
        int boxes = 0, packed = 0, listed = 0;
        for (ItemStack stack : alex.getInventory().getStorageContents())
            if (stack != null && stack.getType().name().endsWith("SHULKER_BOX")) boxes++;
        for (Material colour : List.of(Material.ORANGE_SHULKER_BOX, Material.GREEN_SHULKER_BOX, Material.CYAN_SHULKER_BOX,
                Material.PURPLE_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX, Material.YELLOW_SHULKER_BOX))
            packed += boxed(alex, colour).size();
        // Adds the trailing number of each entry; for example, "A 9; B 12" gives 21, which must
        // equal the stacks found in the six box colours.
        for (String part : summary.group(2).split("; ")) listed += Integer.parseInt(part.substring(part.lastIndexOf(' ') + 1));
        assertEquals(Integer.parseInt(summary.group(1)), boxes);
        assertEquals(listed, packed);
        List<ItemStack> eggs = boxed(alex, Material.YELLOW_SHULKER_BOX);
        // The yellow box holds one spawn egg per species, 90 in all.
        assertEquals(90, eggs.size());
        assertTrue(eggs.stream().allMatch(egg -> LifecycleTest.id(egg).startsWith("spawn_egg_")));

        // A full inventory gets no kit at all, and no sample box either.
        alex.getInventory().clear();
        // The Russian alias with the brew argument hands out exactly one box, and it is purple.
        assertTrue(say(alex, "мобтест kit brew").contains("Тестовый кит: 1 шалкеров · Варка "));
        assertFalse(boxed(alex, Material.PURPLE_SHULKER_BOX).isEmpty());
        // Slot 0 still holds the brew box, so filling slots 1 to 35 leaves no free storage slot.
        // The full kit then reports how many slots it needs and gives nothing.
        for (int slot = 1; slot < 36; slot++) alex.getInventory().setItem(slot, ItemStack.of(Material.STONE, 64));
        assertTrue(say(alex, "alexqa kit").contains("Нужно свободных слотов: " + boxes + ". Ничего не выдано."));
        assertTrue(say(alex, "alexqa kit sample").contains("Нет свободного слота. Шалкер не выдан."));

        alex.getInventory().clear();
        assertTrue(say(alex, "alexqa kit sample").contains("Пробный шалкер: 9 трофеев и 9 результатов крафта."));
        // After the clear, the sample box lands in slot 0.
        var box = ((ShulkerBox) ((BlockStateMeta) alex.getInventory().getItem(0).getItemMeta()).getBlockState()).getInventory();
        assertEquals("centipede_leg", LifecycleTest.id(box.getItem(0)));
        assertEquals("soul_heart", LifecycleTest.id(box.getItem(8)));
        // Trophies fill slots 0 to 8, slot 9 stays empty, and the 9 craft results take slots 18 to
        // 26, the third row.
        assertTrue(box.getItem(9) == null || box.getItem(9).isEmpty());
        assertEquals("centipede_leggings", LifecycleTest.id(box.getItem(18)));
        assertEquals("animal_dictionary", LifecycleTest.id(box.getItem(26)));

        // Each line gets the usage text: an unknown kit name, an extra argument, no subcommand,
        // summon without an id, and an unknown subcommand.
        for (String bad : List.of("alexqa kit pets", "alexqa kit food more", "alexqa", "alexqa summon", "alexqa dance"))
            assertTrue(say(alex, bad).contains("Тест-команды: /alexqa kit [sample|loot|food|craft|brew|field|eggs]"), bad);
    }

    @Test
    void summonCatalogAndRefusals() {
        StandInPlayer alex = player("Summoner", 100);
        String summoned = say(alex, "alexqa summon gazelle");
        assertTrue(summoned.contains("Рядом: Газель. Проверить: /мобы осмотр")
                && summoned.contains("Призвано рядом: Газель (alexsmobs:gazelle)"), summoned);
        // The summoned mob carries a species scoreboard tag; exactly one gazelle must be within 3
        // blocks.
        assertEquals(1, alex.getWorld().getNearbyEntities(alex.getLocation(), 3, 3, 3,
                e -> e.getScoreboardTags().contains("alexsmobs.gazelle")).size());
        assertTrue(say(alex, "alexqa summon unicorn").contains("Нет такого вида: unicorn. Список: /alexqa catalog"));

        List<String> catalog = StandIn.run(alex, "мобтест каталог");
        assertEquals(List.of("[Summoner] Видов в сборке: 90 из 90.", "[Summoner] Все 90 видов эталона на месте.",
                "[Summoner] /мобы призвать <id> · /alexqa summon <id> · /alexqa zoo"), List.of(catalog.get(0), catalog.get(2), catalog.get(3)));
        // Splitting on " · " yields 90 parts, the first of which also holds the prefix.
        assertTrue(catalog.get(1).startsWith("[Summoner] Готовые: roadrunner · gazelle · ") && catalog.get(1).split(" · ").length == 90, catalog.get(1));
        // The Russian alias and the alexqa spelling must give identical output.
        assertEquals(catalog, StandIn.run(alex, "alexqa catalog"));
        assertEquals(List.of("[Summoner] В зоопарке экспонатов: 90. Построить/открыть: /alexqa zoo"), StandIn.run(alex, "alexqa zoo список"));
        // No zoo has been visited yet, so there is no saved return point.
        assertTrue(say(alex, "alexqa back").contains("Нет сохранённой точки возврата из зоопарка."));

        // The console itself, or a player without the permission, is refused.
        assertTrue(say(StandIn.server.console(), "alexqa kit").contains("Нужен игрок с разрешением alexsmobs.qa."));
        StandInPlayer guest = player("Guest", 100);
        guest.setOp(false);
        // Running as Guest through execute still leaves the sender without op, so the permission
        // refusal is shown.
        assertTrue(say(StandIn.server.console(), "execute as Guest run alexqa kit").contains("Нужен игрок с разрешением alexsmobs.qa."));
        // Sent directly by a non-op, the command is not even recognised, and the inventory check
        // below confirms that no box was handed out.
        assertTrue(say(guest, "мобтест kit").contains("Unknown or incomplete command"));
        assertTrue(java.util.Arrays.stream(guest.getInventory().getStorageContents())
                .noneMatch(stack -> stack != null && stack.getType().name().endsWith("SHULKER_BOX")));
    }

    @Test
    void zooWorld() throws Exception {
        StandInPlayer alex = player("Visitor", 200);
        Location origin = alex.getLocation();
        assertTrue(say(alex, "alexqa zoo").contains("Готовлю отдельный мир зоопарка: 90 павильонов…"));
        // Three ticks let the world preparation and the teleport finish before the checks.
        StandIn.server.tick(3);
        World zoo = alex.getWorld();
        assertEquals(QaZoo.WORLD, zoo.getName());
        // Arrival point in the zoo world.
        assertEquals(new Location(zoo, 0.5, 97, 1.5), alex.getLocation());
        List<Entity> exhibits = new ArrayList<>(zoo.getEntities().stream()
                .filter(e -> e.getScoreboardTags().contains("alexsmobs.qa_exhibit")).toList());
        assertEquals(90, exhibits.size());
        assertTrue(exhibits.stream().allMatch(e -> e instanceof Animals a && !a.hasAI()));
        // Exhibits stand on the pen floor (its top at y 97); hovering ones 1.6 above it.
        assertEquals(Set.of(97.0, 98.6), exhibits.stream().map(e -> e.getLocation().getY()).collect(Collectors.toSet()));
        // The orca is placed on the floor, not raised.
        assertEquals(97.0, exhibits.stream().filter(e -> e.getScoreboardTags().contains("alexsmobs.orca")).findFirst().orElseThrow().getY());
        List<String> labels = zoo.getEntities().stream().filter(e -> e instanceof TextDisplayImpl)
                .map(e -> PlainTextComponentSerializer.plainText().serialize(((TextDisplayImpl) e).text())).toList();
        assertTrue(labels.containsAll(List.of("ALEX’S MOBS • ЗООПАРК", "Проверка лазанья · W / Shift", "Газель", "Гризли")), labels.toString());
        // Pen 0 (roadrunner) at x -43..-33, z 12..22 on sandstone; pen 9 (triops) at x 2..12, z 27..37 under water.
        assertEquals(Material.GLASS, zoo.getBlockAt(-43, 97, 12).getType());
        assertEquals(Material.SMOOTH_SANDSTONE, zoo.getBlockAt(-38, 96, 17).getType());
        assertEquals(Material.LIGHT_BLUE_STAINED_GLASS, zoo.getBlockAt(2, 98, 27).getType());
        assertEquals(Material.SEA_LANTERN, zoo.getBlockAt(12, 99, 37).getType());
        assertEquals(Material.WATER, zoo.getBlockAt(7, 97, 32).getType());
        // The climbing wall at x 27..33, z 5.
        assertEquals(Material.POLISHED_BLACKSTONE, zoo.getBlockAt(30, 104, 5).getType());
        // The block one below y 108 on the wall's centre column.
        assertEquals(Material.POLISHED_DEEPSLATE, zoo.getBlockAt(30, 108 - 1, 5).getType());
        // The ground far below the pens is air.
        assertTrue(zoo.getBlockAt(0, 50, 0).getType().isAir());

        // Exhibits take no damage even from a creative player; a mob summoned in the zoo does.
        alex.setGameMode(GameMode.CREATIVE);
        Animals exhibit = (Animals) exhibits.getFirst();
        double health = exhibit.getHealth();
        // The exhibit's health must be unchanged after the hit.
        exhibit.damage(3, alex);
        assertEquals(health, exhibit.getHealth());
        // A mob summoned inside the zoo carries no exhibit protection, so damage lowers its
        // health.
        say(alex, "alexqa summon gazelle");
        Animals live = (Animals) zoo.getNearbyEntities(alex.getLocation(), 3, 3, 3,
                e -> e.getScoreboardTags().contains("alexsmobs.gazelle")).iterator().next();
        double full = live.getHealth();
        live.damage(3, alex);
        assertTrue(live.getHealth() < full);

        // A second visit only teleports; back returns to the first point, once.
        alex.teleport(new Location(zoo, 10, 97, 10));
        String again = say(alex, "alexqa zoo");
        assertFalse(again.contains("Готовлю"), again);
        assertTrue(again.contains("Зоопарк открыт. /alexqa back — вернуться."), again);
        assertTrue(say(alex, "alexqa back").contains("Возврат из тестового зоопарка."));
        assertEquals(origin, alex.getLocation());
        // A second back finds no point, because the first one consumed it.
        assertTrue(say(alex, "alexqa back").contains("Нет сохранённой точки возврата из зоопарка."));

        // After a restart in the same folder the zoo world is opened again, with the same UID.
        var uid = zoo.getUID();
        StandIn.server.stop();
        // Starts a fresh server in the same folder; one tick lets the plug-in load and reopen its
        // worlds.
        StandIn.server = StandInServer.start(null, DIR.toFile());
        StandIn.server.tick();
        World reopened = Bukkit.getWorld(QaZoo.WORLD);
        assertNotNull(reopened);
        // The reopened world must be the same one, not a regenerated one with a new UID.
        assertEquals(uid, reopened.getUID());
        StandInPlayer back = player("Visitor", 200);
        StandIn.run(back, "alexqa zoo");
        // After three ticks the command sends the new player into the reopened world.
        StandIn.server.tick(3);
        assertEquals(reopened, back.getWorld());

        // Without the plug-in's uuid file the world folder belongs to someone else: it is left alone.
        StandIn.server.stop();
        // Without this file the plug-in no longer recognises the world folder as its own.
        Files.delete(DIR.resolve(Path.of("plugins", "AlexsMobsPaper", "qa-zoo.uuid")));
        StandIn.server = StandInServer.start(null, DIR.toFile());
        StandIn.server.tick();
        // The folder is not loaded as a world on startup.
        assertEquals(null, Bukkit.getWorld(QaZoo.WORLD));
        assertTrue(say(player("Visitor", 200), "alexqa zoo").contains("Не удалось открыть зоопарк: Мир alexsmobs_qa занят; его не меняю."));
        // The refused folder is kept on disk and is not deleted.
        assertTrue(new File(DIR.toFile(), QaZoo.WORLD).isDirectory());
    }
}
