// Stand-in server: the RegistryAccess service (found through META-INF/services) over the server's registries.
package standin.server.registry;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import org.bukkit.Registry;

public final class StandInRegistryAccess implements RegistryAccess {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Registry<T> getRegistry(RegistryKey<T> key) {
        return (Registry<T>) Registries.instance().registry((RegistryKey) key);
    }
}
