// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta.components;

import java.util.List;
import org.bukkit.Color;

/** Values an item model can read (a copy: set it back on the meta). */
public interface CustomModelDataComponent {
    List<Color> getColors();

    void setColors(List<Color> colors);
}
