// Stand-in server: opening a written book for a player prints its pages.
package standin.server.inventory;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import standin.server.StandInServer;

public final class Books {
    private Books() {}

    /** One line per page, "[book] page N: text", line breaks inside a page shown as " / ". */
    public static void print(Player p, ItemStack book) {
        if (book == null || !(book.getItemMeta() instanceof BookMeta meta))
            throw new IllegalArgumentException("Book must be Material.WRITTEN_BOOK: " + book);
        List<Component> pages = meta.pages();
        for (int i = 0; i < pages.size(); i++) {
            String text = PlainTextComponentSerializer.plainText().serialize(pages.get(i)).replace("\n", " / ");
            StandInServer.get().print(p.getName(), "[book] page " + (i + 1) + ": " + text);
        }
    }
}
