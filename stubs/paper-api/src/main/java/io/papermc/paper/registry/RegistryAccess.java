// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry;

import java.util.ServiceLoader;
import org.bukkit.Registry;

/** The server's registries. The running server provides the implementation as a java.util.ServiceLoader service. */
public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        return RegistryAccessHolder.get();
    }

    <T> Registry<T> getRegistry(RegistryKey<T> key);
}

final class RegistryAccessHolder {
    private static RegistryAccess instance;

    private RegistryAccessHolder() {}

    static synchronized RegistryAccess get() {
        if (instance == null)
            instance = ServiceLoader.load(RegistryAccess.class, RegistryAccess.class.getClassLoader()).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No server provides " + RegistryAccess.class.getName()));
        return instance;
    }
}
