// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package com.destroystokyo.paper.entity.ai;

import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;

/** Names a goal for one kind of mob; two keys are equal when both the class and the key are. */
public final class GoalKey<T extends Mob> {
    private final Class<T> entityClass;
    private final NamespacedKey key;

    private GoalKey(Class<T> entityClass, NamespacedKey key) {
        this.entityClass = Objects.requireNonNull(entityClass);
        this.key = Objects.requireNonNull(key);
    }

    public static <A extends Mob> GoalKey<A> of(Class<A> entityClass, NamespacedKey key) {
        return new GoalKey<>(entityClass, key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GoalKey<?> other && entityClass == other.entityClass && key.equals(other.key);
    }

    @Override
    public int hashCode() { return 31 * entityClass.hashCode() + key.hashCode(); }
}
