// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;

/** FOOD: what eating the item restores; whether it can be eaten when not hungry. */
public interface FoodProperties {
    int nutrition();

    float saturation();

    boolean canAlwaysEat();

    static Builder food() {
        return new Builder();
    }

    final class Builder implements DataComponentBuilder<FoodProperties> {
        private int nutrition;
        private float saturation;
        private boolean canAlwaysEat;

        private Builder() {}

        public Builder nutrition(int nutrition) { this.nutrition = nutrition; return this; }
        public Builder saturation(float saturation) { this.saturation = saturation; return this; }
        public Builder canAlwaysEat(boolean canAlwaysEat) { this.canAlwaysEat = canAlwaysEat; return this; }

        @Override public FoodProperties build() {
            if (nutrition < 0) throw new IllegalArgumentException("nutrition < 0: " + nutrition);
            return new FoodValue(nutrition, saturation, canAlwaysEat);
        }
    }
}

record FoodValue(int nutrition, float saturation, boolean canAlwaysEat) implements FoodProperties {}
