// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.Collection;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The editable data of an item stack. ItemStack.getItemMeta gives a copy; changes reach the stack with
 * setItemMeta (or editMeta). Setting null clears a value back to the item type's default.
 */
public interface ItemMeta {
    /** The name given to this stack (e.g. in an anvil), or null. */
    Component displayName();

    void displayName(Component name);

    /** Same as displayName(). */
    Component customName();

    void customName(Component name);

    /** The stack's own base name in place of the item type's name (not italic, unlike displayName), or null. */
    Component itemName();

    void itemName(Component name);

    /** A copy of the lore lines, or null if there is none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    void setItemModel(NamespacedKey model);

    /** 1..99, or null for the item type's maximum. */
    void setMaxStackSize(Integer size);

    boolean isUnbreakable();

    void setEnchantmentGlintOverride(Boolean glint);

    UseCooldownComponent getUseCooldown();

    void setUseCooldown(UseCooldownComponent cooldown);

    EquippableComponent getEquippable();

    void setEquippable(EquippableComponent equippable);

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent customModelData);

    /** Adds the modifier; false if the attribute already has a modifier of that key. */
    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    /** The modifiers of the attribute (empty if none). */
    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);

    /** The meta's own container (changes reach the stack with the meta). */
    PersistentDataContainer getPersistentDataContainer();
}
