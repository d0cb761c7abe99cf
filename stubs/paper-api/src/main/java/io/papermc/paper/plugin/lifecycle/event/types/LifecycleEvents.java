// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;

public final class LifecycleEvents {
    /** Command registration, run when the server builds its commands. */
    public static final LifecycleEventType<LifecycleEventOwner, RegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType<>("commands");
    /** Datapack discovery, run from bootstrappers before the worlds load. */
    public static final LifecycleEventType<BootstrapContext, RegistrarEvent<DatapackRegistrar>> DATAPACK_DISCOVERY =
            new LifecycleEventType<>("datapack_discovery");

    private LifecycleEvents() {
    }
}
