// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** A potion (or tipped arrow): base type, extra effects, colour and the custom potion name. */
public interface PotionMeta extends ItemMeta {
    /** null if the potion has no base type. */
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);

    boolean hasCustomEffects();

    List<PotionEffect> getCustomEffects();

    /** Adds the effect; an effect of the same type is replaced only if overwrite. False if nothing changed. */
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    /** null: the colour of the effects. */
    void setColor(Color color);

    boolean hasCustomPotionName();

    void setCustomPotionName(String name);
}
