// Stand-in server: the console command sender; its messages are printed as "[CONSOLE] text".
package standin.server.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import standin.server.StandInServer;

public final class Console implements CommandSender {
    private final StandInServer server;

    public Console(StandInServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    /**
     * Grants every name, though Bukkit denies the console any permission whose default is false.
     */
    @Override public boolean hasPermission(String name) { return true; }
    @Override public void sendMessage(String message) { server.print(getName(), message); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public String toString() { return "Console"; }
}
