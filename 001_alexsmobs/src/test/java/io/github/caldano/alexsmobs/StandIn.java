package io.github.caldano.alexsmobs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import standin.server.StandInServer;

/**
 * Starts the stand-in server with the plug-in from the class path, as the README's start command
 * does with the jar, and drives it the way a user does: console lines and commands run as a player.
 */
final class StandIn {
    static StandInServer server;

    private StandIn() {
    }

    static StandInServer start(Class<?> test) {
        Path dir = Path.of("target", "stand-in", test.getSimpleName());
        try (Stream<Path> old = Files.exists(dir) ? Files.walk(dir) : Stream.empty()) {
            old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = StandInServer.start(null, dir.toFile());
        return server;
    }

    /** Runs one line as the sender and returns every line printed meanwhile. */
    static List<String> run(CommandSender sender, String line) {
        int before = server.output().size();
        server.dispatch(sender, line);
        List<String> out = server.output();
        return out.subList(before, out.size());
    }

    /** A line typed at the console. */
    static List<String> console(String line) {
        return run(server.console(), line);
    }

    /** A command run as the player through the console's {@code execute as}. */
    static List<String> as(Player player, String line) {
        return console("execute as " + player.getName() + " run " + line);
    }

    /** The lines printed since the given count, joined for contains() checks. */
    static String since(int mark) {
        List<String> out = server.output();
        return String.join("\n", out.subList(mark, out.size()));
    }
}
