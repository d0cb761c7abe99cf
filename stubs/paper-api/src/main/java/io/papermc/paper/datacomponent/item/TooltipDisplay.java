// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import io.papermc.paper.datacomponent.DataComponentType;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** TOOLTIP_DISPLAY: hides the whole tooltip or the lines of the given components. */
public interface TooltipDisplay {
    boolean hideTooltip();

    Set<DataComponentType> hiddenComponents();

    static Builder tooltipDisplay() {
        return new Builder();
    }

    final class Builder implements DataComponentBuilder<TooltipDisplay> {
        private boolean hide;
        private final Set<DataComponentType> hidden = new LinkedHashSet<>();

        private Builder() {}

        public Builder hideTooltip(boolean hide) { this.hide = hide; return this; }
        public Builder addHiddenComponents(DataComponentType... types) { hidden.addAll(List.of(types)); return this; }

        @Override public TooltipDisplay build() { return new TooltipValue(hide, Set.copyOf(hidden)); }
    }
}

record TooltipValue(boolean hideTooltip, Set<DataComponentType> hiddenComponents) implements TooltipDisplay {}
