// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

/** A game rule of value type T; the stand-in also carries the vanilla default for the server. */
public final class GameRule<T> implements Keyed {
    private final NamespacedKey key;
    private final Class<T> type;
    private final T defaultValue;

    GameRule(String name, Class<T> type, T defaultValue) {
        this.key = NamespacedKey.minecraft(name);
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override public NamespacedKey getKey() { return key; }
    public Class<T> getType() { return type; }
    public T getDefaultValue() { return defaultValue; }
    @Override public String toString() { return key.toString(); }
}
