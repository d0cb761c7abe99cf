// Stand-in of Jade's tooltip: lines of elements, a line optionally tagged with an id.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_2960;
import snownee.jade.api.ui.Element;

public final class Tooltip {
    private record Line(class_2960 id, List<Element> elements) { }

    private final List<Line> lines = new ArrayList<>();

    public void add(class_2960 id, List<Element> elements) {
        lines.add(new Line(id, List.copyOf(elements)));
    }

    public List<List<Element>> lines() {
        return lines.stream().map(Line::elements).toList();
    }

    /** Replaces the lines tagged with id by what the function makes of them; false when there are none. */
    public boolean replace(class_2960 id, Function<List<List<Element>>, List<List<Element>>> replacement) {
        int at = -1;
        List<List<Element>> previous = new ArrayList<>();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (id.equals(lines.get(i).id())) {
                previous.addFirst(lines.remove(i).elements());
                at = i;
            }
        }
        if (at < 0) {
            return false;
        }
        List<Line> made = replacement.apply(previous).stream().map(elements -> new Line(id, List.copyOf(elements))).toList();
        lines.addAll(at, made);
        return true;
    }
}
