package io.github.caldano.alexsmobs.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.jade.Host;

/** Runs the add-on through the stand-in host, as its README command does. */
class AlexsJadeTest {
    private static final String SOURCE = source();

    /** The add-on's own credit, read from AlexsJade rather than written here again. */
    private static String source() {
        try {
            var field = AlexsJade.class.getDeclaredField("SOURCE");
            field.setAccessible(true);
            // The field is static, so get takes null, and any reflection failure stops the class
            // from initialising with an IllegalStateException.
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void carrierAnimalsAreCreditedOthersKeepTheirModName() throws Exception {
        for (String type : List.of("chicken", "cow", "cat")) {
            // Before the callback the box is 9x2, because Minecraft is the widest of the two
            // lines. 11x2 shows the box was sized again after the credit replaced that line.
            assertEquals(List.of(type, SOURCE, "box 11x2"), Host.run("entity", type, "alexsmobs:carrier"));
            assertEquals("Minecraft", Host.run("entity", type, "minecraft:black").get(1));
            assertEquals("Minecraft", Host.run("entity", type).get(1));
        }
        // A zombie is built as the bare entity class, which has no variant, so the carrier id is
        // ignored.
        assertEquals("Minecraft", Host.run("entity", "zombie", "alexsmobs:carrier").get(1));
    }

    @Test
    void pluginModelsAndListedKeysAreCreditedOthersGetNoName() throws Exception {
        String credited = "mod name: " + SOURCE;
        assertEquals(List.of(credited), Host.run("item", "model", "alexsmobs:bear_fur"));
        assertEquals(List.of(credited), Host.run("item", "model", "minecraft:potion", "name-key", "item.alexsmobs.speed_iii"));
        for (String key : List.of("knockback_resistance", "long_knockback_resistance", "strong_knockback_resistance",
                "bug_pheromones", "long_bug_pheromones", "poison_resistance")) {
            assertEquals(List.of(credited), Host.run("item", "name-key", "item.alexsmobs." + key));
        }
        assertEquals(List.of("no name"), Host.run("item", "model", "minecraft:stick"));
        // A literal name is not a translation key, so the same text earns no credit.
        assertEquals(List.of("no name"), Host.run("item", "name-literal", "item.alexsmobs.speed_iii"));
        assertEquals(List.of("no name"), Host.run("item", "name-key", "item.alexsmobs.bear_fur"));
        assertEquals(List.of("no name"), Host.run("item"));
    }
}
