// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.potion;

import io.papermc.paper.potion.PotionMix;
import org.bukkit.NamespacedKey;

/** The server's brewing recipes; the server implements it. */
public interface PotionBrewer {
    /** Adds the mix; a mix with the same key is replaced. */
    void addPotionMix(PotionMix mix);

    void removePotionMix(NamespacedKey key);
}
