// Stand-in server: the command map — plug-in commands by label and alias, permission checks, "execute as", join and stop.
package standin.server.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.server.StandInServer;

public final class CommandMap {
    private record Registered(Plugin plugin, String label, BasicCommand command) {}

    private record Source(CommandSender getSender, Entity getExecutor, Location location) implements CommandSourceStack {
        @Override public Location getLocation() { return location.clone(); }
    }

    private final StandInServer server;
    private final Map<String, Registered> commands = new LinkedHashMap<>();

    public CommandMap(StandInServer server) { this.server = server; }

    /** The COMMANDS registrar for the plug-in: the label and "plugin:label" win, an alias is taken only when free. */
    public Commands registrar(Plugin plugin) {
        String namespace = plugin.getName().toLowerCase(Locale.ROOT);
        return (label, description, aliases, command) -> {
            Registered entry = new Registered(plugin, label, command);
            commands.put(label.toLowerCase(Locale.ROOT), entry);
            commands.put(namespace + ":" + label.toLowerCase(Locale.ROOT), entry);
            if (aliases != null) for (String alias : aliases) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), entry);
                commands.putIfAbsent(namespace + ":" + alias.toLowerCase(Locale.ROOT), entry);
            }
        };
    }

    /** Runs a command line for the sender (a player also executes it; the console has no executor). */
    public boolean dispatch(CommandSender sender, String line) {
        return run(sender, sender instanceof Entity entity ? entity : null, line);
    }

    private boolean run(CommandSender sender, Entity executor, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        boolean console = sender instanceof Console;
        if (label.equals("execute")) return execute(sender, executor, args);
        if (console && label.equals("join") && args.length == 1) {
            server.join(args[0]);
            return true;
        }
        if (console && label.equals("stop") && args.length == 0) {
            server.stop();
            return true;
        }
        Registered entry = label.isEmpty() ? null : commands.get(label);
        String permission = entry == null ? null : entry.command.permission();
        if (entry == null || permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("Unknown or incomplete command: " + line.strip());
            return false;
        }
        Location at = sender instanceof Entity entity ? entity.getLocation() : server.world("world").spawn();
        try {
            entry.command.execute(new Source(sender, executor, at), args);
        } catch (RuntimeException | Error e) {
            entry.plugin.getLogger().log(Level.SEVERE, "Command '" + line.strip() + "' failed", e);
            sender.sendMessage("An unexpected error occurred trying to execute that command");
        }
        return true;
    }

    /** What the command offers for the line's last argument (a trailing space starts an empty one); none without permission. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^\\s*/?", "").split("\\s+", -1);
        Registered entry = commands.get(words[0].toLowerCase(Locale.ROOT));
        String permission = entry == null ? null : entry.command.permission();
        if (entry == null || permission != null && !sender.hasPermission(permission)) return List.of();
        Location at = sender instanceof Entity entity ? entity.getLocation() : server.world("world").spawn();
        Source source = new Source(sender, sender instanceof Entity entity ? entity : null, at);
        return List.copyOf(entry.command.suggest(source, Arrays.copyOfRange(words, 1, words.length)));
    }

    /** execute as &lt;player name | entity uuid&gt; run &lt;command&gt;: same sender and place, that entity as executor. */
    private boolean execute(CommandSender sender, Entity executor, String[] args) {
        // Only the form "execute as <player name | entity uuid> run <command>" is understood here.
        // The vanilla execute command also takes target selectors and subcommands such as at and
        // positioned, but this code answers those with the usage message.
        if (args.length < 4 || !args[0].equals("as") || !args[2].equals("run")) {
            sender.sendMessage("Usage: execute as <player|uuid> run <command>");
            return false;
        }
        Entity target = null;
        for (Player p : server.getOnlinePlayers()) if (p.getName().equalsIgnoreCase(args[1])) target = p;
        if (target == null) {
            try {
                target = server.getEntity(UUID.fromString(args[1]));
            } catch (IllegalArgumentException notUuid) {
                target = null;
            }
        }
        if (target == null) {
            sender.sendMessage("No entity was found");
            return false;
        }
        return run(sender, target, String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
    }
}
