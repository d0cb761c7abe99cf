// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import java.util.Collection;

public interface Commands extends Registrar {
    /** Registers the command under label and each alias. */
    void register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
