// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.persistence.PersistentDataContainerView;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.MapDataContainer;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A stack of items: type, amount and the rest of its data (meta, enchantments, persistent data, data
 * components). A stack of AIR or of amount 0 or less is empty.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMetaImpl meta;

    private ItemStack(Material type, int amount, ItemMetaImpl meta) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
        this.meta = meta;
    }

    /** A stack of one item of the type (AIR gives an empty stack). */
    public ItemStack(Material type) {
        this(type, 1, ItemMetaImpl.forType(type));
    }

    /** A stack of one item of the type; throws IllegalArgumentException if the type is not an item. */
    public static ItemStack of(Material type) {
        return of(type, 1);
    }

    public static ItemStack of(Material type, int amount) {
        if (!type.isItem()) throw new IllegalArgumentException(type + " isn't an item");
        if (amount < 1) throw new IllegalArgumentException("amount must be positive: " + amount);
        return new ItemStack(type, amount, ItemMetaImpl.forType(type));
    }

    /** A new empty stack. */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0, ItemMetaImpl.forType(Material.AIR));
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** This stack's own maximum stack size, else the type's. */
    public int getMaxStackSize() {
        return meta.maxStackSize != null ? meta.maxStackSize : type.getMaxStackSize();
    }

    /** A copy of amount 1. */
    public ItemStack asOne() { return asQuantity(1); }

    /** A copy of the given amount. */
    public ItemStack asQuantity(int quantity) {
        ItemStack copy = clone();
        copy.amount = quantity;
        return copy;
    }

    /** Takes one item off this stack; returns this stack. */
    public ItemStack subtract() { return subtract(1); }

    public ItemStack subtract(int count) {
        amount -= count;
        return this;
    }

    // ---- meta --------------------------------------------------------------------------------------------

    /** A copy of the meta (of the kind the type has), null for AIR. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta.copyFor(type);
    }

    /** Replaces the meta with a copy of the given one (null clears it). False for AIR. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? ItemMetaImpl.forType(type) : ((ItemMetaImpl) itemMeta).copyFor(type);
        return true;
    }

    /** Edits a copy of the meta and sets it back; false for AIR. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        return editMeta(ItemMeta.class, consumer);
    }

    /** As editMeta, if the meta is of the given kind; false (and no change) otherwise. */
    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> consumer) {
        ItemMeta copy = getItemMeta();
        if (!kind.isInstance(copy)) return false;
        consumer.accept(kind.cast(copy));
        return setItemMeta(copy);
    }

    /** A read-only copy of the stack's persistent data. */
    public PersistentDataContainerView getPersistentDataContainer() {
        return new MapDataContainer(meta.pdc);
    }

    /** Edits the stack's persistent data in place; false for AIR. */
    public boolean editPersistentDataContainer(Consumer<PersistentDataContainer> consumer) {
        if (type.isAir()) return false;
        consumer.accept(meta.pdc);
        return true;
    }

    // ---- enchantments ----------------------------------------------------------------------------------

    public int getEnchantmentLevel(Enchantment enchantment) { return meta.enchants.getOrDefault(enchantment, 0); }
    public boolean containsEnchantment(Enchantment enchantment) { return meta.enchants.containsKey(enchantment); }
    public Map<Enchantment, Integer> getEnchantments() { return Map.copyOf(meta.enchants); }

    /** Adds (or changes) the enchantment without checking level or item. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) { meta.enchants.put(Objects.requireNonNull(enchantment), level); }

    /** Removes the enchantment; returns its level, 0 if the stack did not have it. */
    public int removeEnchantment(Enchantment enchantment) {
        Integer level = meta.enchants.remove(enchantment);
        return level == null ? 0 : level;
    }

    // ---- data components -------------------------------------------------------------------------------

    /** The value of the component: the stack's own, else the item type's default; null if absent. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> component) {
        return (T) meta.get(component);
    }

    public boolean hasData(DataComponentType component) {
        return meta.get(component) != null;
    }

    public <T> void setData(DataComponentType.Valued<T> component, T value) {
        meta.put(component, Objects.requireNonNull(value, "value"));
    }

    public <T> void setData(DataComponentType.Valued<T> component, DataComponentBuilder<T> builder) {
        setData(component, builder.build());
    }

    /** Takes the component away, even one the item type has by default. */
    public void unsetData(DataComponentType component) {
        meta.put(component, ItemMetaImpl.REMOVED);
    }

    /** Back to the item type's default. */
    public void resetData(DataComponentType component) {
        meta.put(component, null);
    }

    /**
     * Wears the item by amount (each point is avoided with chance level/(level+1) of Unbreaking), as the
     * entity uses it. When the damage reaches the maximum, one item breaks off the stack. Returns this stack.
     */
    public ItemStack damage(int amount, LivingEntity entity) {
        Objects.requireNonNull(entity, "entity");
        if (isEmpty() || !hasData(io.papermc.paper.datacomponent.DataComponentTypes.MAX_DAMAGE) || meta.isUnbreakable()) return this;
        int unbreaking = getEnchantmentLevel(Enchantment.UNBREAKING), taken = 0;
        for (int i = 0; i < amount; i++) if (ThreadLocalRandom.current().nextInt(unbreaking + 1) == 0) taken++;
        int damage = meta.getDamage() + taken;
        if (damage >= meta.getMaxDamage()) {
            this.amount--;
            meta.setDamage(0);
        } else meta.setDamage(damage);
        return this;
    }

    // ---- bytes -------------------------------------------------------------------------------------------

    /** This (non-empty) stack as bytes; deserializeBytes gives an equal stack back. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Empty itemstacks cannot be serialized");
        return ItemBytes.write(new ItemStack[] {this}, false);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemBytes.read(bytes, false)[0];
    }

    /** The stacks (null or empty ones allowed, read back as empty stacks) as bytes. */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        return ItemBytes.write(items, true);
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        return ItemBytes.read(bytes, true);
    }

    // package access for ItemBytes
    ItemMetaImpl meta() { return meta; }

    static ItemStack create(Material type, int amount, ItemMetaImpl meta) { return new ItemStack(type, amount, meta); }

    // ---- identity ----------------------------------------------------------------------------------------

    /** Same type and data, whatever the amounts (all empty stacks are similar). */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this || isEmpty() && other.isEmpty()) return true;
        return !isEmpty() && !other.isEmpty() && type == other.type && meta.equals(other.meta);
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && (isEmpty() && s.isEmpty() || amount == s.amount && isSimilar(s));
    }

    @Override public int hashCode() { return isEmpty() ? 0 : Objects.hash(type, amount, meta); }

    @Override public ItemStack clone() {
        return new ItemStack(type, amount, meta.copyFor(type));
    }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta.equals(ItemMetaImpl.forType(type)) ? "" : ", " + meta) + "}";
    }
}
