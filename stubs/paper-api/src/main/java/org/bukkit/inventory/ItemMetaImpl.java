// Stand-in helper (not a Paper API type): the one plain implementation of ItemMeta and its sub-interfaces.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import io.papermc.paper.datacomponent.item.UseCooldown;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.map.MapView;
import org.bukkit.persistence.MapDataContainer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * All the data of an item stack except type and amount. Data components live in a patch over the item type's
 * defaults (ItemType from the server's item registry; durability from the Material): a value equal to the
 * default is not stored, REMOVED marks a component the stack takes away. The rest is in plain fields. Which
 * meta interfaces an instance offers follows the item type (see forType), as on the real server.
 */
class ItemMetaImpl implements ItemMeta, Damageable {
    static final Object REMOVED = new Object() { @Override public String toString() { return "!removed"; } };
    static final Object PRESENT = Boolean.TRUE;

    final Material type;
    final Map<DataComponentType, Object> data = new LinkedHashMap<>();
    Component displayName, itemName, blockName;
    List<Component> lore;
    NamespacedKey itemModel;
    Integer maxStackSize;
    Boolean glint;
    final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    MapDataContainer pdc = new MapDataContainer();
    List<Color> modelColors = List.of();
    final List<Map.Entry<Attribute, AttributeModifier>> modifiers = new ArrayList<>();
    PotionType basePotion;
    final List<PotionEffect> customEffects = new ArrayList<>();
    Color potionColor;
    String customPotionName, title, author;
    BookMeta.Generation generation;
    List<Component> pages = List.of();
    int power;
    MapView mapView;

    ItemMetaImpl(Material type) {
        this.type = type;
    }

    /** A meta of the kind the real server gives for the type. */
    static ItemMetaImpl forType(Material type) {
        // Only these types get a meta of their own kind here. On the Paper server many more do:
        // for example, WRITABLE_BOOK gives a BookMeta, ENCHANTED_BOOK an EnchantmentStorageMeta,
        // and CHEST or other block-entity items a BlockStateMeta. Here every other type, AIR
        // included, falls through to the plain ItemMetaImpl.
        String name = type.name();
        if (name.equals("POTION") || name.equals("SPLASH_POTION") || name.equals("LINGERING_POTION") || name.equals("TIPPED_ARROW"))
            return new Potion(type);
        if (name.equals("WRITTEN_BOOK")) return new Book(type);
        if (name.equals("FIREWORK_ROCKET")) return new Firework(type);
        if (name.equals("FILLED_MAP")) return new FilledMap(type);
        if (name.endsWith("SHULKER_BOX")) return new Block(type);
        return new ItemMetaImpl(type);
    }

    /** A deep copy for the given item type. */
    ItemMetaImpl copyFor(Material to) {
        ItemMetaImpl m = forType(to);
        m.data.putAll(data);
        m.displayName = displayName;
        m.itemName = itemName;
        m.blockName = blockName;
        m.lore = lore;
        m.itemModel = itemModel;
        m.maxStackSize = maxStackSize;
        m.glint = glint;
        m.enchants.putAll(enchants);
        m.pdc = new MapDataContainer(pdc);
        m.modelColors = modelColors;
        m.modifiers.addAll(modifiers);
        m.basePotion = basePotion;
        m.customEffects.addAll(customEffects);
        m.potionColor = potionColor;
        m.customPotionName = customPotionName;
        m.title = title;
        m.author = author;
        m.generation = generation;
        m.pages = pages;
        m.power = power;
        m.mapView = mapView;
        return m;
    }

    // ---- data components ------------------------------------------------------------------------------

    /** The item type's default value (PRESENT for a non-valued component), or null. */
    Object defaultValue(DataComponentType component) {
        int durability = type.getMaxDurability();
        if (component == DataComponentTypes.DAMAGE) return durability > 0 ? 0 : null;
        if (component == DataComponentTypes.MAX_DAMAGE) return durability > 0 ? durability : null;
        ItemType item = RegistryAccess.registryAccess().getRegistry(RegistryKey.ITEM).get(type.getKey());
        if (item == null) return null;
        if (component instanceof DataComponentType.Valued<?> valued) return item.getDefaultData(valued);
        return item.hasDefaultData(component) ? PRESENT : null;
    }

    /** The effective value: the stack's own, else the default; null if absent. */
    Object get(DataComponentType component) {
        Object value = data.get(component);
        if (value == REMOVED) return null;
        return value != null ? value : defaultValue(component);
    }

    /** Sets the stack's own value; null goes back to the default, REMOVED takes the component away. */
    void put(DataComponentType component, Object value) {
        Object def = defaultValue(component);
        if (value == null || value.equals(def) || value == REMOVED && def == null) data.remove(component);
        else data.put(component, value);
    }

    // ---- ItemMeta ----------------------------------------------------------------------------------------

    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public Component customName() { return displayName; }
    @Override public void customName(Component name) { displayName = name; }
    @Override public Component itemName() { return itemName; }
    @Override public void itemName(Component name) { itemName = name; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }
    @Override public void setItemModel(NamespacedKey model) { itemModel = model; }

    @Override public void setMaxStackSize(Integer size) {
        if (size != null && (size < 1 || size > 99)) throw new IllegalArgumentException("max stack size not in 1..99: " + size);
        maxStackSize = size;
    }

    @Override public boolean isUnbreakable() { return get(DataComponentTypes.UNBREAKABLE) != null; }
    @Override public void setEnchantmentGlintOverride(Boolean value) { glint = value; }

    @Override public UseCooldownComponent getUseCooldown() {
        UseCooldown value = (UseCooldown) get(DataComponentTypes.USE_COOLDOWN);
        var c = new Cooldown();
        if (value != null) {
            c.seconds = value.seconds();
            c.group = value.cooldownGroup() == null ? null : new NamespacedKey(value.cooldownGroup().namespace(), value.cooldownGroup().value());
        }
        return c;
    }

    @Override public void setUseCooldown(UseCooldownComponent c) {
        put(DataComponentTypes.USE_COOLDOWN, c == null ? null : UseCooldown.useCooldown(c.getCooldownSeconds()).cooldownGroup(c.getCooldownGroup()).build());
    }

    /**
     * Only the slot, the asset model and the equip sound are read out and written back. The
     * server's EquippableComponent also carries camera overlay, allowed entities, dispensable,
     * swappable and damage-on-hurt, which this stub neither reports nor keeps through a get and
     * set round trip.
     */
    @Override public EquippableComponent getEquippable() {
        Equippable value = (Equippable) get(DataComponentTypes.EQUIPPABLE);
        var c = new Equip();
        if (value != null) {
            c.slot = value.slot();
            c.model = value.assetId() == null ? null : new NamespacedKey(value.assetId().namespace(), value.assetId().value());
            c.sound = value.equipSound();
        }
        return c;
    }

    @Override public void setEquippable(EquippableComponent c) {
        put(DataComponentTypes.EQUIPPABLE, c == null ? null : Equippable.equippable(c.getSlot(), c.getModel(), c.getEquipSound()));
    }

    /**
     * Only the colors list is held. The server's CustomModelDataComponent also has float, flag and
     * string lists, which this stub drops.
     */
    @Override public CustomModelDataComponent getCustomModelDataComponent() {
        var c = new ModelData();
        c.colors = modelColors;
        return c;
    }

    @Override public void setCustomModelDataComponent(CustomModelDataComponent c) {
        modelColors = c == null ? List.of() : List.copyOf(c.getColors());
    }

    @Override public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        for (var entry : modifiers)
            if (entry.getKey() == attribute && entry.getValue().getKey().equals(modifier.getKey())) return false;
        modifiers.add(Map.entry(attribute, modifier));
        return true;
    }

    @Override public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        return modifiers.stream().filter(e -> e.getKey() == attribute).map(Map.Entry::getValue).toList();
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    // ---- Damageable ------------------------------------------------------------------------------------

    @Override public int getDamage() {
        Object value = get(DataComponentTypes.DAMAGE);
        return value == null ? 0 : (Integer) value;
    }

    @Override public void setDamage(int damage) { put(DataComponentTypes.DAMAGE, Math.max(0, damage)); }

    @Override public boolean hasMaxDamage() {
        Object value = data.get(DataComponentTypes.MAX_DAMAGE);
        return value != null && value != REMOVED;
    }

    /**
     * This falls back through get to the item type's default max damage and throws only when
     * neither the stack nor the type has one. For example, a plain DIAMOND_SWORD meta returns the
     * Material's durability here. On the Paper server, getMaxDamage throws IllegalStateException
     * whenever hasMaxDamage is false, which is the case when only the type's default applies.
     */
    @Override public int getMaxDamage() {
        Object value = get(DataComponentTypes.MAX_DAMAGE);
        if (value == null) throw new IllegalStateException(type + " has no max damage");
        return (Integer) value;
    }

    @Override public void setMaxDamage(Integer max) {
        if (max != null && max < 1) throw new IllegalArgumentException("max damage must be positive: " + max);
        put(DataComponentTypes.MAX_DAMAGE, max);
    }

    // ---- PotionMeta ------------------------------------------------------------------------------------

    public PotionType getBasePotionType() { return basePotion; }
    public void setBasePotionType(PotionType potion) { basePotion = potion; }
    public boolean hasCustomEffects() { return !customEffects.isEmpty(); }
    public List<PotionEffect> getCustomEffects() { return List.copyOf(customEffects); }

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType() != effect.getType()) continue;
            if (!overwrite || customEffects.get(i).equals(effect)) return false;
            customEffects.set(i, effect);
            return true;
        }
        return customEffects.add(effect);
    }

    public void setColor(Color color) { potionColor = color; }
    public boolean hasCustomPotionName() { return customPotionName != null; }
    public void setCustomPotionName(String name) { customPotionName = name; }

    // ---- BookMeta ----------------------------------------------------------------------------------------

    public boolean setTitle(String value) {
        if (value != null && value.length() > 32) return false;
        title = value;
        return true;
    }

    public void setAuthor(String value) { author = value; }
    public void setGeneration(BookMeta.Generation value) { generation = value; }
    public List<Component> pages() { return pages; }

    public BookMeta pages(List<? extends Component> list) {
        pages = List.copyOf(list);
        return (BookMeta) this;
    }

    // ---- FireworkMeta, MapMeta -------------------------------------------------------------------------

    public int getPower() { return power; }

    public void setPower(int value) {
        if (value < 0 || value > 255) throw new IllegalArgumentException("power not in 0..255: " + value);
        power = value;
    }

    public MapView getMapView() { return mapView; }
    public void setMapView(MapView map) { mapView = map; }

    // ---- BlockStateMeta --------------------------------------------------------------------------------

    public BlockState getBlockState() {
        BlockState state = type.createBlockData().createBlockState();
        if (state instanceof Container container) {
            Object contents = get(DataComponentTypes.CONTAINER);
            if (contents != null) {
                List<ItemStack> stacks = ((ItemContainerContents) contents).contents();
                for (int i = 0; i < stacks.size() && i < container.getInventory().getSize(); i++)
                    container.getInventory().setItem(i, stacks.get(i));
            }
            container.customName(blockName);
        }
        return state;
    }

    public void setBlockState(BlockState state) {
        if (!(state instanceof Container container)) throw new IllegalArgumentException("Not a state of a container item: " + state);
        put(DataComponentTypes.CONTAINER, ItemContainerContents.containerContents(Arrays.asList(container.getInventory().getContents())));
        blockName = container.customName();
    }

    // ---- identity ----------------------------------------------------------------------------------------

    @Override public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && m.type == type && m.data.equals(data) && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.itemName, itemName) && Objects.equals(m.blockName, blockName) && Objects.equals(m.lore, lore)
                && Objects.equals(m.itemModel, itemModel) && Objects.equals(m.maxStackSize, maxStackSize)
                && Objects.equals(m.glint, glint) && m.enchants.equals(enchants) && m.pdc.equals(pdc)
                && m.modelColors.equals(modelColors) && m.modifiers.equals(modifiers) && m.basePotion == basePotion
                && m.customEffects.equals(customEffects) && Objects.equals(m.potionColor, potionColor)
                && Objects.equals(m.customPotionName, customPotionName) && Objects.equals(m.title, title)
                && Objects.equals(m.author, author) && m.generation == generation && m.pages.equals(pages)
                && m.power == power && m.mapView == mapView;
    }

    @Override public int hashCode() {
        return Objects.hash(type, data, displayName, itemName, lore, itemModel, enchants, pdc, basePotion, customEffects, pages);
    }

    @Override public String toString() {
        var out = new StringBuilder("{");
        data.forEach((k, v) -> out.append(out.length() > 1 ? ", " : "").append(k.getKey().getKey()).append('=').append(v));
        if (itemModel != null) out.append(out.length() > 1 ? ", " : "").append("model=").append(itemModel);
        if (!enchants.isEmpty()) out.append(out.length() > 1 ? ", " : "").append("enchants=").append(enchants);
        if (!pdc.isEmpty()) out.append(out.length() > 1 ? ", " : "").append("pdc=").append(pdc);
        if (basePotion != null) out.append(out.length() > 1 ? ", " : "").append("potion=").append(basePotion);
        return out.append('}').toString();
    }

    // ---- the meta kinds and the component copies -------------------------------------------------------

    static final class Potion extends ItemMetaImpl implements PotionMeta { Potion(Material t) { super(t); } }
    static final class Book extends ItemMetaImpl implements BookMeta { Book(Material t) { super(t); } }
    static final class Firework extends ItemMetaImpl implements FireworkMeta { Firework(Material t) { super(t); } }
    static final class FilledMap extends ItemMetaImpl implements MapMeta { FilledMap(Material t) { super(t); } }
    static final class Block extends ItemMetaImpl implements BlockStateMeta { Block(Material t) { super(t); } }

    private static final class Cooldown implements UseCooldownComponent {
        float seconds;
        NamespacedKey group;

        @Override public float getCooldownSeconds() { return seconds; }
        @Override public void setCooldownSeconds(float value) { seconds = value; }
        @Override public NamespacedKey getCooldownGroup() { return group; }
        @Override public void setCooldownGroup(NamespacedKey value) { group = value; }
    }

    private static final class Equip implements EquippableComponent {
        EquipmentSlot slot = EquipmentSlot.HAND;
        NamespacedKey model;
        Sound sound;

        @Override public EquipmentSlot getSlot() { return slot; }
        @Override public void setSlot(EquipmentSlot value) { slot = Objects.requireNonNull(value); }
        @Override public NamespacedKey getModel() { return model; }
        @Override public void setModel(NamespacedKey value) { model = value; }
        @Override public Sound getEquipSound() { return sound; }
        @Override public void setEquipSound(Sound value) { sound = value; }
    }

    private static final class ModelData implements CustomModelDataComponent {
        List<Color> colors;

        @Override public List<Color> getColors() { return colors; }
        @Override public void setColors(List<Color> value) { colors = List.copyOf(value); }
    }
}
