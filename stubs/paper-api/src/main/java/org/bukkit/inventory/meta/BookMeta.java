// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

/** A written book: title, author, generation and pages. */
public interface BookMeta extends ItemMeta {
    /** False (and no change) if the title is longer than 32 characters. */
    boolean setTitle(String title);

    void setAuthor(String author);

    void setGeneration(Generation generation);

    /** The pages (unmodifiable). */
    List<Component> pages();

    BookMeta pages(List<? extends Component> pages);

    enum Generation { ORIGINAL }
}
