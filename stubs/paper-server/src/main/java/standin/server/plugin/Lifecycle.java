// Stand-in server: a lifecycle event manager that keeps its owner's handlers until the server fires the event.
package standin.server.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Lifecycle<O extends LifecycleEventOwner> implements LifecycleEventManager<O> {
    private final Map<LifecycleEventType<?, ?>, List<LifecycleEventHandler<?>>> handlers = new LinkedHashMap<>();

    /** The event a registrar-type lifecycle event hands to its handlers. */
    public record Fired<R extends Registrar>(R registrar) implements RegistrarEvent<R> {}

    @Override
    public synchronized <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, E> type,
                                                                             LifecycleEventHandler<? super E> handler) {
        handlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
    }

    /** Runs every handler registered for the type, in registration order. */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E> type, E event) {
        List<LifecycleEventHandler<?>> list;
        synchronized (this) {
            list = List.copyOf(handlers.getOrDefault(type, List.of()));
        }
        for (LifecycleEventHandler<?> handler : list) ((LifecycleEventHandler<E>) handler).run(event);
    }
}
