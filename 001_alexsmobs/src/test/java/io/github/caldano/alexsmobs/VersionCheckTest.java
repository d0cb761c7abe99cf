/*
 * Checks that on a game version other than the one this build targets, the plug-in ends up
 * disabled, prints its SEVERE line and gives no line containing Видов to am list.
 */
package io.github.caldano.alexsmobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** On another game version the plug-in logs the SEVERE line and disables itself. */
class VersionCheckTest {
    @Test
    void otherVersionDisables() {
        System.setProperty("standin.version", "1.21.10");
        var server = StandIn.start(VersionCheckTest.class);
        assertFalse(server.plugin().isEnabled());
        assertTrue(server.output().contains("[AlexsMobsPaper] SEVERE: Эта сборка рассчитана только на Minecraft 1.21.11."),
                String.join("\n", server.output()));
        // Once disabled, the plug-in leaves am list without its usual line.
        assertTrue(StandIn.console("am list").stream().noneMatch(line -> line.contains("Видов")));
    }
}
