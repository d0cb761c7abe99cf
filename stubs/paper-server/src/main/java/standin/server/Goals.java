// Stand-in server: the mob goal API; goals live on the mob (BaseMob.goals()), kept in priority order.
package standin.server;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.MobGoals;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.bukkit.entity.Mob;
import standin.server.entity.BaseMob;

final class Goals implements MobGoals {
    /** Priorities of added goals; the mob's own (vanilla) goals count as priority 0. */
    private final Map<Goal<?>, Integer> priorities = Collections.synchronizedMap(new WeakHashMap<>());

    private static List<Goal<?>> of(Mob mob) {
        if (mob instanceof BaseMob m) return m.goals();
        throw new IllegalArgumentException(mob + " has no goal selector");
    }

    @Override
    public <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal) {
        List<Goal<?>> goals = of(mob);
        priorities.put(goal, priority);
        int at = 0;
        while (at < goals.size() && priorities.getOrDefault(goals.get(at), 0) <= priority) at++;
        goals.add(at, goal);
    }

    @Override public <T extends Mob> void removeGoal(T mob, Goal<T> goal) { of(mob).remove(goal); }
    @Override public <T extends Mob> void removeGoal(T mob, GoalKey<T> key) { of(mob).removeIf(g -> key.equals(g.getKey())); }
    @Override public <T extends Mob> boolean hasGoal(T mob, GoalKey<T> key) { return of(mob).stream().anyMatch(g -> key.equals(g.getKey())); }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Mob> Collection<Goal<T>> getAllGoals(T mob) { return (Collection) List.copyOf(of(mob)); }
}
