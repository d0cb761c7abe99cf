/*
 * Drives the /alexsmobs command, reached also as am and мобы, through one server started for the
 * whole class, checking each subcommand under its Russian and English word, its replies, its error
 * lines and tab completion. A command line goes through say, which joins the reply lines so a test
 * can look for a fragment with contains or matches. Players are made by player at their own x, so
 * the animals, drops and box searches of one test stay apart from those of another. near picks out
 * plug-in animals by their "alexsmobs.<species>" scoreboard tag.
 */
package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;
import standin.server.entity.StandInPlayer;

/** Every /alexsmobs subcommand, its Russian word, its errors, and tab completion. */
class AdminCommandTest {
    static StandInServer server;

    @BeforeAll
    static void start() {
        // Runs once before all tests, so every test shares this server, its world and any entities
        // earlier tests left behind.
        server = StandIn.start(AdminCommandTest.class);
    }

    /** A player standing at x, so each test works in its own place. */
    private static StandInPlayer player(String name, int x) {
        // Each call joins a new player by name; the .5 offsets stand it in the middle of a block
        // at the world spawn's height.
        StandInPlayer player = server.join(name);
        var world = server.world("world");
        player.teleport(new Location(world, x + .5, world.spawn().getY(), .5));
        return player;
    }

    /**
     * The lines are joined with newlines, so one contains can span the whole reply; each line
     * starts with the sender's prefix, such as "[CONSOLE] " or "[Bob] ".
     */
    private static String say(org.bukkit.command.CommandSender sender, String line) {
        return String.join("\n", StandIn.run(sender, line));
    }

    /**
     * The box reaches 4 blocks each way from the entity, and only entities tagged "alexsmobs."
     * plus the species id pass the filter.
     */
    private static List<Entity> near(Entity at, String species) {
        return at.getWorld().getNearbyEntities(at.getLocation(), 4, 4, 4).stream()
                .filter(e -> e.getScoreboardTags().contains("alexsmobs." + species)).toList();
    }

    @Test
    void usageListAndPermission() {
        assertTrue(say(server.console(), "мобы").contains("/мобы каталог · /мобы призвать <вид>"));
        assertTrue(say(server.console(), "am dance").contains("Неизвестная подкоманда. Справка: /мобы"));
        // The catalogue is one header line and then one line per species: 1 + 90 = 91.
        List<String> list = StandIn.console("alexsmobs каталог");
        assertEquals("[CONSOLE] Видов в этой сборке: 90 из 90.", list.get(0));
        assertEquals(91, list.size());
        assertTrue(list.contains("[CONSOLE] Гризли («grizzly_bear»)"), list.toString());
        // pending prints the header and the all-present line, with no species lines between them.
        assertEquals(List.of("[CONSOLE] Видов в этой сборке: 90 из 90.", "[CONSOLE] Все 90 видов эталона на месте."),
                StandIn.console("am list pending"));
        // all prints the header, the 90 species lines and a closing line: 92 lines in total, the
        // last at index 91.
        List<String> all = StandIn.console("am list all");
        assertEquals(92, all.size());
        assertEquals("[CONSOLE] Все 90 видов эталона на месте.", all.get(91));
        assertTrue(say(server.console(), "am list some").contains("Синтаксис: /мобы каталог [all|pending]"));

        // A player without alexsmobs.admin does not reach the command.
        StandInPlayer bob = player("Bob", 0);
        // Without op the player lacks alexsmobs.admin, so the server answers as for an unknown
        // command and completion offers nothing.
        bob.setOp(false);
        String refused = say(bob, "am list");
        assertTrue(refused.startsWith("[Bob] Unknown or incomplete command"), refused);
        assertTrue(server.complete(bob, "am ").isEmpty());
    }

    @Test
    void spawnWithFlagsAndInspect() {
        StandInPlayer alex = player("Alex", 100);
        // The three flags make a baby, name it Мип and take its AI away, which the next assertions
        // check one by one.
        assertTrue(say(alex, "am призвать roadrunner детёныш мип показ")
                .contains("Призвано: Земляная кукушка (alexsmobs:roadrunner)"));
        Animals meep = (Animals) near(alex, "roadrunner").getFirst();
        assertFalse(meep.isAdult());
        assertFalse(meep.hasAI());
        assertEquals("Мип", net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                .serialize(meep.customName()));
        // With no flags the animal is an adult and keeps its AI.
        assertTrue(say(alex, "am spawn gazelle").contains("Призвано: Газель (alexsmobs:gazelle)"));
        Animals gazelle = (Animals) near(alex, "gazelle").getFirst();
        assertTrue(gazelle.isAdult() && gazelle.hasAI());

        String inspect = say(alex, "am осмотр");
        assertTrue(inspect.contains("Загружено особей Alex’s Mobs в мире: "), inspect);
        assertTrue(inspect.contains("roadrunner · Земляная кукушка: здоровье=") && inspect.contains("детёныш=да")
                && inspect.contains(meep.getUniqueId().toString()), inspect);
        assertTrue(inspect.contains("gazelle · Газель"), inspect);

        // A missing species, an unknown species and an unknown flag all get the same syntax line.
        for (String bad : List.of("am spawn", "am spawn unicorn", "am spawn gazelle fast"))
            assertTrue(say(alex, bad).contains("Синтаксис: /мобы призвать <вид> [детёныш] [мип] [показ]"), bad);
        // The meep flag fits only the roadrunner and the baby flag only species that have young;
        // both refusals spawn nothing, so one gazelle is still near and no skelewag.
        assertTrue(say(alex, "am spawn gazelle meep").contains("Мип — вариант кукушки."));
        assertTrue(say(alex, "am spawn skelewag baby").contains("У этого вида нет детёнышей."));
        assertEquals(1, near(alex, "gazelle").size());
        assertTrue(near(alex, "skelewag").isEmpty());
    }

    @Test
    void giveToPlayerOrEntity() {
        StandInPlayer alex = player("Give", 200);
        // Two boots must end up as two separate storage stacks.
        assertTrue(say(alex, "am give roadrunner_boots 2").contains("× 2 → Give"));
        assertEquals(2, java.util.Arrays.stream(alex.getInventory().getStorageContents())
                .filter(s -> "roadrunner_boots".equals(LifecycleTest.id(s))).count());

        // A full inventory: the whole amount is dropped at the player.
        for (int slot = 0; slot < 36; slot++) alex.getInventory().setItem(slot, ItemStack.of(Material.STONE, 64));
        assertTrue(say(alex, "am выдать bear_fur 64").contains("× 64 → Give"));
        int dropped = alex.getWorld().getNearbyEntities(alex.getLocation(), 3, 3, 3).stream().filter(e -> e instanceof Item)
                .map(e -> ((Item) e).getItemStack()).filter(s -> "bear_fur".equals(LifecycleTest.id(s)))
                .mapToInt(ItemStack::getAmount).sum();
        assertEquals(64, dropped);

        // Another living executor holds the item in its main hand.
        say(alex, "am spawn gazelle");
        Animals gazelle = (Animals) near(alex, "gazelle").getFirst();
        // execute as the gazelle's UUID makes a living non-player entity the sender, so the item
        // goes into its main hand.
        String hand = say(server.console(), "execute as " + gazelle.getUniqueId() + " run am give maraca");
        assertTrue(hand.contains("Выдано в руку: "), hand);
        assertEquals("maraca", LifecycleTest.id(gazelle.getEquipment().getItemInMainHand()));
        assertTrue(say(server.console(), "execute as " + gazelle.getUniqueId() + " run am give nothing")
                .contains("Коды предметов: ["));

        // A missing id, an unknown id and an extra argument all answer with the list of item
        // codes.
        for (String bad : List.of("am give", "am give nothing", "am give maraca 1 2"))
            assertTrue(say(alex, bad).contains("Коды предметов: ["), bad);
        // A non-number and a number out of range give different messages; 1 to 64 is inclusive, so
        // 0 and 65 both fail.
        assertTrue(say(alex, "am give maraca two").contains("Количество должно быть целым числом от 1 до 64."));
        assertTrue(say(alex, "am give maraca 0").contains("Количество должно быть от 1 до 64."));
        assertTrue(say(alex, "am give maraca 65").contains("Количество должно быть от 1 до 64."));
        // The console is neither a player nor an entity, so it has no one to give to.
        assertTrue(say(server.console(), "am give maraca").contains("Выполните от игрока или сущности"));
    }

    @Test
    void habitatAndSample() {
        StandInPlayer alex = player("Field", 300);
        // The reply is the biome line, the generator's biome line and one line per species: 2 + 90
        // = 92.
        List<String> habitat = StandIn.run(alex, "am место");
        assertEquals(92, habitat.size());
        assertTrue(habitat.get(0).startsWith("[Field] Биом: minecraft:plains · свет: ")
                && habitat.get(0).endsWith("поверхность: minecraft:grass_block"), habitat.get(0));
        assertEquals("[Field] Биом генератора: minecraft:plains", habitat.get(1));
        String fits = habitat.stream().filter(line -> line.endsWith("подходит=да")).findFirst().orElseThrow();
        // The species id is the text between the "[Field] " prefix and the first colon of a line
        // that ends "подходит=да".
        String id = fits.substring("[Field] ".length(), fits.indexOf(':'));
        // Asked about one species, the reply's third line (index 2) must equal that species' line
        // in the full list.
        assertEquals(List.of(fits), StandIn.run(alex, "am habitat " + id).subList(2, 3));
        assertTrue(say(alex, "am habitat unicorn").contains("Синтаксис: /am habitat [вид]"));
        assertTrue(say(alex, "am habitat gazelle more").contains("Синтаксис: /am habitat [вид]"));

        String sample = say(alex, "am группа " + id);
        // (?s) lets .* cross the newlines; the count at the end must be a whole number of at least
        // 1 with no leading zero.
        assertTrue(sample.matches("(?s).*Особей появилось: [1-9]\\d*"), sample);
        // A group spreads up to 5 blocks out, and birds stand higher up.
        assertTrue(alex.getWorld().getNearbyEntities(alex.getLocation(), 12, 12, 12).stream()
                .anyMatch(e -> e.getScoreboardTags().contains("alexsmobs." + Species.parse(id).id)));
        assertTrue(say(alex, "am sample unicorn").contains("Синтаксис: /мобы группа [вид]"));
    }

    @Test
    void effects() {
        StandInPlayer alex = player("Sick", 400);
        // The effect is put on the sender, and the console is no entity.
        assertTrue(say(server.console(), "am effect fear").contains("Выполните от сущности"));
        // The level shown is one more than the number given, and 20 shows as 10, so the level is
        // capped.
        assertTrue(say(alex, "am эффект fear 5 2").contains("Наложен эффект: Оцепенение · 5 с · уровень 3"));
        assertTrue(say(alex, "am effect fear 5 20").contains("Наложен эффект: Оцепенение · 5 с · уровень 10"));
        assertTrue(say(alex, "am effect list").contains("Эффекты эталона: fear=100"));
        assertTrue(say(alex, "am effect").contains("fear=100"));
        // ender_flu reports "нет" before it is applied and a tick count after.
        assertTrue(say(alex, "am effect ender_flu query").contains("Эффект: Эндер-грипп: нет"));
        assertTrue(say(alex, "am effect ender_flu").contains("Наложен эффект: Эндер-грипп · проверьте query"));
        assertTrue(say(alex, "am effect ender_flu query").contains("Эффект: Эндер-грипп: тиков="));
        assertTrue(say(alex, "am effect exsanguination").contains("Наложен эффект: Кровотечение"));
        assertTrue(say(alex, "am effect exsanguination query").contains("Эффект: Кровотечение: осталось тиков="));

        // Words where numbers belong fail parsing first; seconds outside 1 to 3600 fail the range
        // check.
        assertTrue(say(alex, "am effect fear soon").contains("Секунды и уровень — целые числа."));
        assertTrue(say(alex, "am effect fear 5 high").contains("Секунды и уровень — целые числа."));
        assertTrue(say(alex, "am effect fear 0").contains("Секунды: от 1 до 3600."));
        assertTrue(say(alex, "am effect fear 3601").contains("Секунды: от 1 до 3600."));
        assertTrue(say(alex, "am effect flying").contains("Неизвестный эффект: flying. Список: [clinging, "));
    }

    @Test
    void recipes() {
        assertTrue(say(server.console(), "am recipe roadrunner_boots").contains("Рецепт есть: roadrunner_boots → "));
        // The expected count is every loaded recipe whose key is in the alexsmobs namespace; the
        // list reply must end with that number.
        long ours = 0;
        for (var it = Bukkit.recipeIterator(); it.hasNext(); )
            if (it.next() instanceof Keyed keyed && keyed.getKey().getNamespace().equals("alexsmobs")) ours++;
        assertTrue(say(server.console(), "am рецепт список").matches("\\[CONSOLE] Рецептов .*: " + ours));
        assertTrue(say(server.console(), "am recipe list").matches("\\[CONSOLE] Рецептов .*: " + ours));
        assertTrue(say(server.console(), "am recipe unicorn_horn").contains("Рецепта нет: unicorn_horn"));
        assertTrue(say(server.console(), "am recipe").contains("Синтаксис: /am recipe <id|список>"));
    }

    @Test
    void tabCompletion() {
        StandInPlayer alex = player("Tab", 500);
        // The first argument offers the Russian and English words of each subcommand.
        assertTrue(server.complete(alex, "am ").containsAll(List.of("призвать", "spawn", "recipe", "эффект")));
        List<String> species = server.complete(alex, "мобы призвать ");
        // Species completion has all 90 ids, and sample offers the same list in the same order.
        assertEquals(90, species.size());
        assertTrue(species.contains("gazelle"));
        assertEquals(species, server.complete(alex, "am sample "));
        // All six flags are offered even after мип has been typed, Russian words first.
        assertEquals(List.of("детёныш", "мип", "показ", "baby", "meep", "still"),
                server.complete(alex, "am spawn roadrunner мип "));
        assertTrue(server.complete(alex, "am выдать ").contains("roadrunner_boots"));
        assertEquals(List.of("all", "pending"), server.complete(alex, "am list "));
        assertTrue(server.complete(alex, "am effect ").contains("tigers_blessing"));
        List<String> recipes = server.complete(alex, "am recipe ");
        // Recipe completion begins with the two list words and then offers item ids.
        assertTrue(recipes.subList(0, 2).equals(List.of("список", "list")) && recipes.contains("roadrunner_boots"));
        // habitat offers no completion.
        assertTrue(server.complete(alex, "am habitat ").isEmpty());
    }
}
