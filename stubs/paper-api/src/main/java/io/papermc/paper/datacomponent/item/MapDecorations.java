// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import java.util.Map;
import org.bukkit.map.MapCursor;

/** MAP_DECORATIONS: markers on a filled map, by id, at world x/z. */
public interface MapDecorations {
    Map<String, DecorationEntry> decorations();

    static MapDecorations mapDecorations(Map<String, DecorationEntry> decorations) {
        return new DecorationsValue(Map.copyOf(decorations));
    }

    static DecorationEntry decorationEntry(MapCursor.Type type, double x, double z, float rotation) {
        return new EntryValue(java.util.Objects.requireNonNull(type), x, z, rotation);
    }

    interface DecorationEntry {
        MapCursor.Type type();

        double x();

        double z();

        float rotation();
    }
}

record DecorationsValue(Map<String, MapDecorations.DecorationEntry> decorations) implements MapDecorations {}

record EntryValue(MapCursor.Type type, double x, double z, float rotation) implements MapDecorations.DecorationEntry {}
