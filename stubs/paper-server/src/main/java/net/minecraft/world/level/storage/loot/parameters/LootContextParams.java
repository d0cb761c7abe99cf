// Stand-in server: the loot roll values the plug-in gives.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    private LootContextParams() {}

    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>("origin", Vec3.class);
    public static final LootContextParam<ItemStack> TOOL = new LootContextParam<>("tool", ItemStack.class);
}
