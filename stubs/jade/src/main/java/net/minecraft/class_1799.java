// Stand-in of the game client's item stack: its data components.
package net.minecraft;

import java.util.Map;

public final class class_1799 {
    private final Map<class_9331<?>, Object> components;

    public class_1799(Map<class_9331<?>, Object> components) {
        this.components = Map.copyOf(components);
    }

    /** The component's value, or null when the stack has none. */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        return (T) components.get(type);
    }
}
