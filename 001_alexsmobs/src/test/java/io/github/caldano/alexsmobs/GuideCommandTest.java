/*
 * Drives the guide command as one joined player and checks the book pages it opens: the index, the
 * full catalogue, a species card with its recipe page, the source article, the refusals for
 * unknown topics and for the console, and tab completion. A single player joined once in start
 * runs every command. The book helper reduces each command's output to page text, so the
 * assertions compare lists of pages and never raw output lines.
 */
package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.entity.StandInPlayer;

/** /alexguide opens the field book — index, catalogue, species card, original article; unknown topics. */
class GuideCommandTest {
    /**
     * Shared by every check. It is set in start, which must run before any book call.
     */
    static StandInPlayer reader;

    @BeforeAll
    static void start() {
        StandIn.start(GuideCommandTest.class);
        // Every command below runs as this player, so its name is the "[Reader]" prefix that book
        // filters on.
        reader = StandIn.server.join("Reader");
    }

    /** The book pages the command opened for the reader, one string per page. */
    private static List<String> book(String line) {
        // Keeps only lines that begin "[Reader] [book] page " and cuts everything through the
        // first ": ", so "[Reader] [book] page 1: text" becomes "text". Chat replies are dropped,
        // which is why the unknown-topic and console cases call StandIn.run directly.
        return StandIn.run(reader, line).stream().filter(l -> l.startsWith("[Reader] [book] page "))
                .map(l -> l.substring(l.indexOf(": ") + 2)).toList();
    }

    @Test
    void indexCatalogueCardsAndOriginals() {
        List<String> index = book("alexguide");
        assertEquals(15, index.size());
        assertTrue(index.getFirst().contains("Оглавление / Виды на сервере") && index.getFirst().endsWith("Все 91 статью →"),
                index.getFirst());
        // The explicit index topic must give exactly the pages the bare command gives.
        assertEquals(index, book("alexguide оглавление"));

        List<String> all = book("справочник все");
        assertEquals(19, all.size());
        assertTrue(all.getFirst().contains("Мир оригинала / 91 статья эталона"), all.getFirst());
        assertTrue(all.getLast().contains("Об этом томе") && all.getLast().contains("Введение оригинала"), all.getLast());

        // A species card, with its recipe page where the species has one; Russian name, id and title all lead to it.
        List<String> grizzly = book("alexguide гризли");
        assertEquals(2, grizzly.size());
        assertTrue(grizzly.get(0).contains("Гризли") && grizzly.get(0).contains("Рецепт → / Из оригинала → / К оглавлению"),
                grizzly.get(0));
        assertTrue(grizzly.get(1).contains("Медвежий мех") && grizzly.get(1).endsWith("К карточке вида"), grizzly.get(1));
        // The id form must lead to the same two pages as the Russian name, page for page.
        assertEquals(grizzly, book("alexguide grizzly_bear"));
        List<String> seaBear = book("alexguide Морской медведь");
        assertEquals(1, seaBear.size());
        // A species without a recipe has a single card page and no recipe link.
        assertTrue(seaBear.getFirst().contains("Морской медведь не появляется сам") && !seaBear.getFirst().contains("Рецепт →"));

        // The original article: an intro page, then its text pages.
        List<String> original = book("alexguide гризли оригинал");
        assertEquals(2, original.size());
        assertTrue(original.get(0).contains("Гризли /  / Из оригинала / Alex’s Mobs 1.22.9")
                && original.get(0).contains("Описание оригинала может отличаться.") && original.get(0).contains("Карточка порта"),
                original.get(0));
        assertTrue(original.get(1).endsWith("К оглавлению"));
        // The root article has three pages and no port-card link, unlike a species article.
        List<String> root = book("alexguide root");
        assertEquals(3, root.size());
        assertFalse(root.getFirst().contains("Карточка порта"));

        String unknown = "[Reader] Нет такой статьи. Откройте список: /справочник все";
        assertEquals(List.of(unknown), StandIn.run(reader, "alexguide единорог"));
        // "оригинал" alone is a topic, not the switch.
        assertEquals(List.of(unknown), StandIn.run(reader, "alexguide оригинал"));
        // From the console the command refuses and opens no pages.
        assertEquals(List.of("[CONSOLE] Справочник открывается только в игре."), StandIn.console("alexguide гризли"));

        List<String> topics = StandIn.server.complete(reader, "справочник ");
        // 92 suggestions: the "все" keyword first, plus 91 topics, the count the index page names.
        assertEquals(92, topics.size());
        assertEquals("все", topics.getFirst());
        // Suggestions are filtered by prefix but keep the command's own order rather than
        // alphabetical order: guster comes before gazelle.
        assertEquals(List.of("guster", "gazelle", "gelada_monkey", "giant_squid", "gorilla", "grizzly_bear"),
                StandIn.server.complete(reader, "alexguide g"));
        // Nothing is offered after a topic, so the source switch is never suggested.
        assertTrue(StandIn.server.complete(reader, "alexguide гризли ").isEmpty());
    }
}
