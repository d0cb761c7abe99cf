// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import net.kyori.adventure.key.Key;

/** USE_COOLDOWN: using the item starts a cooldown of seconds, shared by all items of the group (null: per item type). */
public interface UseCooldown {
    float seconds();

    Key cooldownGroup();

    static Builder useCooldown(float seconds) {
        return new Builder(seconds);
    }

    final class Builder implements DataComponentBuilder<UseCooldown> {
        private final float seconds;
        private Key group;

        private Builder(float seconds) {
            if (seconds <= 0) throw new IllegalArgumentException("seconds must be positive: " + seconds);
            this.seconds = seconds;
        }

        public Builder cooldownGroup(Key group) { this.group = group; return this; }

        @Override public UseCooldown build() { return new CooldownValue(seconds, group == null ? null : Key.key(group.namespace(), group.value())); }
    }
}

record CooldownValue(float seconds, Key cooldownGroup) implements UseCooldown {}
