// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.attribute;

import net.kyori.adventure.key.Key;

public interface AttributeInstance {
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
    AttributeModifier getModifier(Key key);
    void removeModifier(Key key);
    void addTransientModifier(AttributeModifier modifier);
}
