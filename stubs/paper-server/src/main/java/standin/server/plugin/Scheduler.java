// Stand-in server: the scheduler — tasks run on the server's tick, once or every period ticks.
package standin.server.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final LongSupplier clock;
    private final List<Task> tasks = new ArrayList<>();
    private int lastId;

    public Scheduler(LongSupplier clock) { this.clock = clock; }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final long period;
        long next;
        boolean cancelled;

        Task(int id, Plugin plugin, Runnable body, long next, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            synchronized (Scheduler.this) {
                cancelled = true;
                tasks.remove(this);
            }
        }

        @Override public String toString() { return "Task #" + id + " of " + plugin.getName(); }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period == 0 ? 1 : period < 0 ? -1 : period);
    }

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // Throws IllegalStateException where Bukkit throws IllegalPluginAccessException, so code
        // catching one of these types will not catch the other.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(++lastId, plugin, body, clock.getAsLong() + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs the tasks due at this tick, oldest first; a failing task is logged and the others still run. */
    public void run(long tick) {
        List<Task> due;
        synchronized (this) {
            due = tasks.stream().filter(t -> t.next <= tick).sorted(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id)).toList();
        }
        for (Task task : due) {
            synchronized (this) {
                if (task.cancelled) continue;
            }
            try {
                task.body.run();
            } catch (RuntimeException | Error e) {
                task.plugin.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", e);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) task.next = tick + task.period;
                else task.cancel();
            }
        }
    }

    /** Cancels every task of the plug-in. */
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : List.copyOf(tasks)) if (t.plugin == plugin) t.cancel();
    }
}
