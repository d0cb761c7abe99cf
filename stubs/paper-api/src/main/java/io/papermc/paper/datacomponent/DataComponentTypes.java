// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.DamageResistant;
import io.papermc.paper.datacomponent.item.DyedItemColor;
import io.papermc.paper.datacomponent.item.Enchantable;
import io.papermc.paper.datacomponent.item.Equippable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import io.papermc.paper.datacomponent.item.JukeboxPlayable;
import io.papermc.paper.datacomponent.item.MapDecorations;
import io.papermc.paper.datacomponent.item.Repairable;
import io.papermc.paper.datacomponent.item.Tool;
import io.papermc.paper.datacomponent.item.TooltipDisplay;
import io.papermc.paper.datacomponent.item.UseCooldown;
import io.papermc.paper.datacomponent.item.UseRemainder;
import org.bukkit.NamespacedKey;

/**
 * The data component types the plug-in names. DAMAGE, MAX_DAMAGE and UNBREAKABLE are the same data that
 * Damageable meta reads and writes; POTION_CONTENTS is kept in PotionMeta and named here only to hide it.
 */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<Consumable> CONSUMABLE = valued("consumable");
    public static final DataComponentType.Valued<ItemContainerContents> CONTAINER = valued("container");
    public static final DataComponentType.Valued<Integer> DAMAGE = valued("damage");
    public static final DataComponentType.Valued<DamageResistant> DAMAGE_RESISTANT = valued("damage_resistant");
    public static final DataComponentType.Valued<DyedItemColor> DYED_COLOR = valued("dyed_color");
    public static final DataComponentType.Valued<Enchantable> ENCHANTABLE = valued("enchantable");
    public static final DataComponentType.Valued<Equippable> EQUIPPABLE = valued("equippable");
    public static final DataComponentType.Valued<FoodProperties> FOOD = valued("food");
    public static final DataComponentType.Valued<JukeboxPlayable> JUKEBOX_PLAYABLE = valued("jukebox_playable");
    public static final DataComponentType.Valued<MapDecorations> MAP_DECORATIONS = valued("map_decorations");
    public static final DataComponentType.Valued<Integer> MAX_DAMAGE = valued("max_damage");
    /**
     * A plain type that is neither Valued nor NonValued, unlike Paper, where POTION_CONTENTS is
     * Valued with a PotionContents value.
     */
    public static final DataComponentType POTION_CONTENTS = new Type("potion_contents");
    public static final DataComponentType.Valued<Repairable> REPAIRABLE = valued("repairable");
    public static final DataComponentType.Valued<Tool> TOOL = valued("tool");
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY = valued("tooltip_display");
    public static final DataComponentType.NonValued UNBREAKABLE = new Flag("unbreakable");
    public static final DataComponentType.Valued<UseCooldown> USE_COOLDOWN = valued("use_cooldown");
    public static final DataComponentType.Valued<UseRemainder> USE_REMAINDER = valued("use_remainder");

    private DataComponentTypes() {}

    private static <T> DataComponentType.Valued<T> valued(String path) {
        return new Value<>(path);
    }

    private static class Type implements DataComponentType {
        private final NamespacedKey key;

        Type(String path) { key = NamespacedKey.minecraft(path); }

        @Override public NamespacedKey getKey() { return key; }
        @Override public String toString() { return key.asString(); }
    }

    private static final class Value<T> extends Type implements DataComponentType.Valued<T> {
        Value(String path) { super(path); }
    }

    private static final class Flag extends Type implements DataComponentType.NonValued {
        Flag(String path) { super(path); }
    }
}
