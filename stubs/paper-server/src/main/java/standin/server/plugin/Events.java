// Stand-in server: the plug-in manager — @EventHandler methods by priority, ignoreCancelled, plug-in disabling.
package standin.server.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Events implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Scheduler scheduler;

    public Events(Scheduler scheduler) { this.scheduler = scheduler; }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            m.setAccessible(true);
            // No handler list is looked up, so event classes without a static getHandlerList are
            // accepted, whereas Bukkit rejects them with IllegalPluginAccessException.
            Handler h = new Handler(plugin, listener, m, m.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled());
            int at = 0;
            while (at < handlers.size() && handlers.get(at).priority.compareTo(h.priority) <= 0) at++;
            handlers.add(at, h);
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            // A handler receives every instance of its parameter type, while Bukkit delivers
            // through handler lists, so there a subclass declaring its own getHandlerList never
            // reaches its parent's handlers.
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e);
            }
        }
    }

    /** Runs onDisable, then drops the plug-in's tasks and listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            if (plugin instanceof JavaPlugin java) java.setEnabled(false);
        } catch (RuntimeException | Error e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
