// Stand-in of the Jade API: the tooltip box, sized in characters (widest line) by lines.
package snownee.jade.api.ui;

import java.util.List;

import snownee.jade.impl.Tooltip;

public final class BoxElement {
    private final Tooltip tooltip;
    private int width, height;

    public BoxElement(Tooltip tooltip) {
        this.tooltip = tooltip;
        updateSize();
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void updateSize() {
        List<List<Element>> lines = tooltip.lines();
        width = lines.stream().mapToInt(line -> line.stream().mapToInt(e -> e.text().length()).sum()).max().orElse(0);
        height = lines.size();
    }

    public String size() {
        return width + "x" + height;
    }
}
