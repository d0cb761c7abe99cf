// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datapack;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import java.io.IOException;
import java.net.URI;
import java.util.function.Consumer;

public interface DatapackRegistrar extends Registrar {
    /** Registers the datapack at uri (a directory or jar path holding pack.mcmeta and data/) under the id. */
    void discoverPack(URI uri, String id, Consumer<Configurer> configurer) throws IOException;

    interface Configurer {
        Configurer autoEnableOnServerStart(boolean autoEnableOnServerStart);
    }
}
