// Stand-in of the game client's registry entry holder: its key, empty for an unregistered value.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    Optional<class_5321<T>> method_40230();
}
