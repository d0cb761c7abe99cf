/*
 * Registers a Jade client plugin with two callbacks that credit things to Alex's Mobs. The tooltip
 * callback swaps the mod-name line of entity tooltips when the entity's variant key matches the
 * carrier id. The item callback returns the same source name for stacks whose component id is in
 * the alexsmobs namespace, or whose name uses one of a fixed set of translation keys.
 */
package io.github.caldano.alexsmobs.jade;

import java.util.List;

import net.minecraft.class_10730;
import net.minecraft.class_1297;
import net.minecraft.class_1428;
import net.minecraft.class_1451;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_6880;
import net.minecraft.class_9334;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.theme.IThemeHelper;
import snownee.jade.impl.Tooltip;

public final class AlexsJade implements IWailaPlugin {
    /**
     * Built from namespace "alexsmobs" and path "carrier"; compared for equality against each
     * variant's registry key id.
     */
    private static final class_2960 CARRIER = class_2960.method_60655("alexsmobs", "carrier");
    private static final String SOURCE = "Alex's Mobs";

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Entities using the carrier variant are credited to Alex's Mobs instead of their vanilla source
        registration.addTooltipCollectedCallback((box, accessor) -> {
            if (accessor instanceof EntityAccessor entity && carrier(entity.getEntity())) {
                Tooltip tooltip = box.getTooltip();
                // The replacement is a single line holding one mod-name element, and the size is
                // recalculated only when replace reports that a mod-name line existed.
                if (tooltip.replace(JadeIds.CORE_MOD_NAME, previous -> List.of(List.of(IThemeHelper.get().modName(SOURCE))))) {
                    box.updateSize();
                }
                return;
            }
        });
        // The callback is registered with priority 10, and a null result means this callback names
        // no source.
        registration.addItemModNameCallback(10, stack -> {
            class_2960 model = stack.method_58694(class_9334.field_54199);
            if (model != null && model.method_12836().equals("alexsmobs")) {
                return SOURCE;
            }
            // Items identified only by their translated name
            class_2561 title = stack.method_58694(class_9334.field_50239);
            // Only translatable name contents are checked, so literal or absent names return null.
            if (title != null && title.method_10851() instanceof class_2588 text) {
                return switch (text.method_11022()) {
                    case "item.alexsmobs.knockback_resistance", "item.alexsmobs.long_knockback_resistance",
                            "item.alexsmobs.strong_knockback_resistance", "item.alexsmobs.speed_iii",
                            "item.alexsmobs.bug_pheromones", "item.alexsmobs.long_bug_pheromones",
                            "item.alexsmobs.poison_resistance" -> SOURCE;
                    default -> null;
                };
            }
            return null;
        });
    }

    /**
     * Only these three entity types are tested, and any other entity is never treated as a
     * carrier.
     */
    private static boolean carrier(class_1297 entity) {
        if (entity instanceof class_1428 chicken) {
            return variant(chicken.method_67522());
        }
        if (entity instanceof class_10730 cow) {
            return variant(cow.method_67349());
        }
        if (entity instanceof class_1451 cat) {
            return variant(cat.method_47843());
        }
        return false;
    }

    /**
     * A holder without a registry key gives an empty Optional and so false; a key with id
     * alexsmobs:carrier gives true.
     */
    private static boolean variant(class_6880<?> variant) {
        return variant.method_40230().map(key -> key.method_29177().equals(CARRIER)).orElse(false);
    }
}
