// Stand-in server: the values of one loot roll (level, parameters, luck).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public final class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.luck = luck;
    }

    public ServerLevel getLevel() { return level; }
    public float getLuck() { return luck; }

    /** The value given for the key, or null. */
    public <T> T getParameter(LootContextParam<T> key) { return key.type().cast(params.get(key)); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = Objects.requireNonNull(level); }

        public <T> Builder withParameter(LootContextParam<T> key, T value) {
            params.put(key, key.type().cast(Objects.requireNonNull(value)));
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** Fails when a value the set needs is missing. */
        public LootParams create(LootContextParamSet set) {
            // Only missing required keys are checked here, whereas the server's builder also
            // rejects keys the set does not allow.
            for (LootContextParam<?> key : set.required())
                if (!params.containsKey(key)) throw new IllegalArgumentException("Missing required parameters: " + key + " for " + set.name());
            return new LootParams(level, params, luck);
        }
    }
}
