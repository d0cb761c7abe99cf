// Stand-in of the Jade API: called once a tooltip's lines are collected, before it is shown.
package snownee.jade.api.callback;

import snownee.jade.api.Accessor;
import snownee.jade.api.ui.BoxElement;

@FunctionalInterface
public interface JadeTooltipCollectedCallback {
    void onTooltipCollected(BoxElement box, Accessor accessor);
}
