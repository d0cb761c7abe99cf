// Stand-in of the Jade API: where a plug-in registers its client callbacks.
package snownee.jade.api;

import snownee.jade.api.callback.JadeItemModNameCallback;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;

public interface IWailaClientRegistration {
    void addTooltipCollectedCallback(JadeTooltipCollectedCallback callback);

    /** Callbacks are asked in ascending priority; the first name given wins. */
    void addItemModNameCallback(int priority, JadeItemModNameCallback callback);
}
