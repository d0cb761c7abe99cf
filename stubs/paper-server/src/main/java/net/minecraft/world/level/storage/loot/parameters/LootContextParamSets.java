// Stand-in server: the kinds of loot roll the plug-in uses.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    private LootContextParamSets() {}

    /** Fishing: where the hook is and the rod. */
    public static final LootContextParamSet FISHING =
            new LootContextParamSet("fishing", Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL));
}
