// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import io.papermc.paper.registry.set.RegistryKeySet;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.util.TriState;
import org.bukkit.Material;

/**
 * TOOL: mining speed per block and whether the block drops. The first rule whose blocks contain the block
 * decides (a null speed or NOT_SET drops falls through to defaultMiningSpeed / no special drop rule).
 */
public interface Tool {
    float defaultMiningSpeed();

    int damagePerBlock();

    List<Rule> rules();

    static Builder tool() {
        return new Builder();
    }

    static Rule rule(RegistryKeySet<Material> blocks, Float speed, TriState correctForDrops) {
        if (speed != null && speed <= 0) throw new IllegalArgumentException("speed must be positive: " + speed);
        return new RuleValue(java.util.Objects.requireNonNull(blocks), speed, java.util.Objects.requireNonNull(correctForDrops));
    }

    interface Rule {
        RegistryKeySet<Material> blocks();

        Float speed();

        TriState correctForDrops();
    }

    final class Builder implements DataComponentBuilder<Tool> {
        private float speed = 1;
        private int damage = 1;
        private final List<Rule> rules = new ArrayList<>();

        private Builder() {}

        public Builder defaultMiningSpeed(float speed) { this.speed = speed; return this; }
        public Builder damagePerBlock(int damage) {
            if (damage < 0) throw new IllegalArgumentException("damagePerBlock < 0: " + damage);
            this.damage = damage;
            return this;
        }
        public Builder addRule(Rule rule) { rules.add(java.util.Objects.requireNonNull(rule)); return this; }

        @Override public Tool build() { return new ToolValue(speed, damage, List.copyOf(rules)); }
    }
}

record ToolValue(float defaultMiningSpeed, int damagePerBlock, List<Tool.Rule> rules) implements Tool {}

record RuleValue(RegistryKeySet<Material> blocks, Float speed, TriState correctForDrops) implements Tool.Rule {}
