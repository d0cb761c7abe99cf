// Stand-in helper (not a Paper API type): the byte format of ItemStack.serializeAsBytes and serializeItemsAsBytes.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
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
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.set.RegistryKeySet;
import io.papermc.paper.registry.set.RegistrySet;
import io.papermc.paper.registry.tag.Tag;
import io.papermc.paper.registry.tag.TagKey;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.util.TriState;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.map.MapCursor;
import org.bukkit.persistence.MapDataContainer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/**
 * Format (DataOutputStream): a magic int and a version byte, then either one stack or a count and stacks. A
 * stack is a presence flag, its Material name, amount, then everything ItemMetaImpl stores.
 */
final class ItemBytes {
    /**
     * Paper's ItemStack.serializeAsBytes writes the item as compressed NBT carrying the data
     * version; these bytes follow another layout, and only this reader can read them back.
     */
    private static final int MAGIC = 0x53544B31; // "STK1"

    private ItemBytes() {}

    static byte[] write(ItemStack[] items, boolean many) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeByte(1);
            if (many) out.writeInt(items.length);
            for (ItemStack stack : items) stack(out, stack);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    static ItemStack[] read(byte[] bytes, boolean many) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Paper upgrades bytes from older data versions while reading them; this reader
            // accepts only its own version byte and throws on any other.
            if (in.readInt() != MAGIC || in.readByte() != 1) throw new IllegalArgumentException("Not item stack bytes");
            ItemStack[] items = new ItemStack[many ? in.readInt() : 1];
            for (int i = 0; i < items.length; i++) items[i] = stack(in);
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable item stack bytes", e);
        }
    }

    // ---- stacks and meta ---------------------------------------------------------------------------------

    private static void stack(DataOutputStream out, ItemStack stack) throws IOException {
        // Paper refuses to serialize a single null or air stack; this writer stores it as a false
        // flag, which is read back as an empty stack.
        out.writeBoolean(stack != null && !stack.isEmpty());
        if (stack == null || stack.isEmpty()) return;
        ItemMetaImpl m = stack.meta();
        out.writeUTF(stack.getType().name());
        out.writeInt(stack.getAmount());
        out.writeInt(m.data.size());
        for (var e : m.data.entrySet()) {
            out.writeUTF(e.getKey().getKey().asString());
            out.writeBoolean(e.getValue() == ItemMetaImpl.REMOVED);
            if (e.getValue() != ItemMetaImpl.REMOVED) component(out, e.getKey(), e.getValue());
        }
        text(out, m.displayName);
        text(out, m.itemName);
        text(out, m.blockName);
        texts(out, m.lore);
        key(out, m.itemModel);
        out.writeInt(m.maxStackSize == null ? 0 : m.maxStackSize);
        out.writeByte(m.glint == null ? 2 : m.glint ? 1 : 0);
        out.writeInt(m.enchants.size());
        for (var e : m.enchants.entrySet()) {
            key(out, e.getKey().getKey());
            out.writeInt(e.getValue());
        }
        container(out, m.pdc);
        out.writeInt(m.modelColors.size());
        for (Color c : m.modelColors) out.writeInt(c.asRGB());
        out.writeInt(m.modifiers.size());
        for (var e : m.modifiers) {
            AttributeModifier mod = e.getValue();
            out.writeUTF(e.getKey().name());
            key(out, mod.getKey());
            out.writeDouble(mod.getAmount());
            out.writeUTF(mod.getOperation().name());
            out.writeUTF(mod.getSlotGroup() == null ? "" : mod.getSlotGroup().toString());
        }
        out.writeUTF(m.basePotion == null ? "" : m.basePotion.name());
        out.writeInt(m.customEffects.size());
        for (PotionEffect effect : m.customEffects) effect(out, effect);
        out.writeInt(m.potionColor == null ? -1 : m.potionColor.asRGB());
        string(out, m.customPotionName);
        string(out, m.title);
        string(out, m.author);
        out.writeUTF(m.generation == null ? "" : m.generation.name());
        texts(out, m.pages);
        out.writeInt(m.power);
        out.writeInt(m.mapView == null ? -1 : m.mapView.getId());
    }

    private static ItemStack stack(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return ItemStack.empty();
        Material type = Material.valueOf(in.readUTF());
        int amount = in.readInt();
        ItemMetaImpl m = ItemMetaImpl.forType(type);
        for (int i = in.readInt(); i > 0; i--) {
            DataComponentType c = constant(DataComponentTypes.class, DataComponentType.class, Key.key(in.readUTF()));
            m.data.put(c, in.readBoolean() ? ItemMetaImpl.REMOVED : component(in, c));
        }
        m.displayName = text(in);
        m.itemName = text(in);
        m.blockName = text(in);
        m.lore = texts(in);
        m.itemModel = key(in);
        int max = in.readInt();
        m.maxStackSize = max == 0 ? null : max;
        byte glint = in.readByte();
        m.glint = glint == 2 ? null : glint == 1;
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = key(in);
            Enchantment e = Registry.ENCHANTMENT.get(key);
            m.enchants.put(e != null ? e : new Enchantment(key), in.readInt());
        }
        m.pdc = container(in);
        var colors = new ArrayList<Color>();
        for (int i = in.readInt(); i > 0; i--) colors.add(Color.fromRGB(in.readInt()));
        m.modelColors = List.copyOf(colors);
        for (int i = in.readInt(); i > 0; i--) {
            Attribute attribute = Attribute.valueOf(in.readUTF());
            NamespacedKey key = key(in);
            double value = in.readDouble();
            var operation = AttributeModifier.Operation.valueOf(in.readUTF());
            String group = in.readUTF();
            EquipmentSlotGroup slots = null;
            for (Field f : EquipmentSlotGroup.class.getFields())
                if (f.getType() == EquipmentSlotGroup.class && get(f).toString().equals(group)) slots = (EquipmentSlotGroup) get(f);
            m.modifiers.add(Map.entry(attribute, new AttributeModifier(key, value, operation, slots)));
        }
        String potion = in.readUTF();
        m.basePotion = potion.isEmpty() ? null : PotionType.valueOf(potion);
        for (int i = in.readInt(); i > 0; i--) m.customEffects.add(effect(in));
        int color = in.readInt();
        m.potionColor = color == -1 ? null : Color.fromRGB(color);
        m.customPotionName = string(in);
        m.title = string(in);
        m.author = string(in);
        String generation = in.readUTF();
        m.generation = generation.isEmpty() ? null : BookMeta.Generation.valueOf(generation);
        m.pages = texts(in);
        if (m.pages == null) m.pages = List.of();
        m.power = in.readInt();
        int map = in.readInt();
        m.mapView = map == -1 ? null : Bukkit.getMap(map);
        return ItemStack.create(type, amount, m);
    }

    // ---- data component values ---------------------------------------------------------------------------

    private static void component(DataOutputStream out, DataComponentType c, Object v) throws IOException {
        switch (v) {
            case Integer i -> out.writeInt(i);
            case Boolean b -> { }
            case Consumable x -> {
                out.writeFloat(x.consumeSeconds());
                out.writeUTF(x.animation().name());
                out.writeBoolean(x.hasConsumeParticles());
                out.writeInt(x.consumeEffects().size());
                for (ConsumeEffect effect : x.consumeEffects()) {
                    var apply = (ConsumeEffect.ApplyStatusEffects) effect;
                    out.writeFloat(apply.probability());
                    out.writeInt(apply.effects().size());
                    for (PotionEffect e : apply.effects()) effect(out, e);
                }
            }
            case ItemContainerContents x -> {
                out.writeInt(x.contents().size());
                for (ItemStack s : x.contents()) stack(out, s);
            }
            case DamageResistant x -> {
                key(out, x.types().registryKey().key());
                key(out, x.types().key());
            }
            case DyedItemColor x -> out.writeInt(x.color().asRGB());
            case Enchantable x -> out.writeInt(x.value());
            case Equippable x -> {
                out.writeUTF(x.slot().name());
                key(out, x.assetId());
                string(out, x.equipSound() == null ? null : x.equipSound().name());
            }
            case FoodProperties x -> {
                out.writeInt(x.nutrition());
                out.writeFloat(x.saturation());
                out.writeBoolean(x.canAlwaysEat());
            }
            case JukeboxPlayable x -> key(out, x.jukeboxSong().getKey());
            case MapDecorations x -> {
                out.writeInt(x.decorations().size());
                for (var e : x.decorations().entrySet()) {
                    out.writeUTF(e.getKey());
                    out.writeUTF(e.getValue().type().name());
                    out.writeDouble(e.getValue().x());
                    out.writeDouble(e.getValue().z());
                    out.writeFloat(e.getValue().rotation());
                }
            }
            case Repairable x -> keySet(out, x.types());
            case Tool x -> {
                out.writeFloat(x.defaultMiningSpeed());
                out.writeInt(x.damagePerBlock());
                out.writeInt(x.rules().size());
                for (Tool.Rule rule : x.rules()) {
                    keySet(out, rule.blocks());
                    out.writeFloat(rule.speed() == null ? -1 : rule.speed());
                    out.writeUTF(rule.correctForDrops().name());
                }
            }
            case TooltipDisplay x -> {
                out.writeBoolean(x.hideTooltip());
                out.writeInt(x.hiddenComponents().size());
                for (DataComponentType hidden : x.hiddenComponents()) key(out, hidden.getKey());
            }
            case UseCooldown x -> {
                out.writeFloat(x.seconds());
                key(out, x.cooldownGroup());
            }
            case UseRemainder x -> stack(out, x.transformInto());
            default -> throw new IllegalArgumentException("Cannot write " + c.getKey() + " = " + v);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object component(DataInputStream in, DataComponentType c) throws IOException {
        if (c == DataComponentTypes.DAMAGE || c == DataComponentTypes.MAX_DAMAGE) return in.readInt();
        if (c == DataComponentTypes.UNBREAKABLE) return ItemMetaImpl.PRESENT;
        if (c == DataComponentTypes.CONSUMABLE) {
            var b = Consumable.consumable().consumeSeconds(in.readFloat()).animation(ItemUseAnimation.valueOf(in.readUTF()))
                    .hasConsumeParticles(in.readBoolean());
            for (int i = in.readInt(); i > 0; i--) {
                float probability = in.readFloat();
                var effects = new ArrayList<PotionEffect>();
                for (int j = in.readInt(); j > 0; j--) effects.add(effect(in));
                b.addEffect(ConsumeEffect.applyStatusEffects(effects, probability));
            }
            return b.build();
        }
        if (c == DataComponentTypes.CONTAINER) {
            var stacks = new ArrayList<ItemStack>();
            for (int i = in.readInt(); i > 0; i--) stacks.add(stack(in));
            return ItemContainerContents.containerContents(stacks);
        }
        if (c == DataComponentTypes.DAMAGE_RESISTANT) {
            RegistryKey registry = constant(RegistryKey.class, RegistryKey.class, key(in));
            return DamageResistant.damageResistant(TagKey.create(registry, key(in)));
        }
        if (c == DataComponentTypes.DYED_COLOR) return DyedItemColor.dyedItemColor(Color.fromRGB(in.readInt()));
        if (c == DataComponentTypes.ENCHANTABLE) return Enchantable.enchantable(in.readInt());
        if (c == DataComponentTypes.EQUIPPABLE) {
            EquipmentSlot slot = EquipmentSlot.valueOf(in.readUTF());
            NamespacedKey model = key(in);
            String sound = string(in);
            return Equippable.equippable(slot, model, sound == null ? null : Sound.valueOf(sound));
        }
        if (c == DataComponentTypes.FOOD)
            return FoodProperties.food().nutrition(in.readInt()).saturation(in.readFloat()).canAlwaysEat(in.readBoolean()).build();
        if (c == DataComponentTypes.JUKEBOX_PLAYABLE)
            return JukeboxPlayable.jukeboxPlayable(RegistryAccess.registryAccess().getRegistry(RegistryKey.JUKEBOX_SONG).getOrThrow(key(in)));
        if (c == DataComponentTypes.MAP_DECORATIONS) {
            var map = new LinkedHashMap<String, MapDecorations.DecorationEntry>();
            for (int i = in.readInt(); i > 0; i--)
                map.put(in.readUTF(), MapDecorations.decorationEntry(MapCursor.Type.valueOf(in.readUTF()), in.readDouble(), in.readDouble(), in.readFloat()));
            return MapDecorations.mapDecorations(map);
        }
        if (c == DataComponentTypes.REPAIRABLE) return Repairable.repairable((RegistryKeySet) keySet(in));
        if (c == DataComponentTypes.TOOL) {
            var b = Tool.tool().defaultMiningSpeed(in.readFloat()).damagePerBlock(in.readInt());
            for (int i = in.readInt(); i > 0; i--) {
                RegistryKeySet blocks = keySet(in);
                float speed = in.readFloat();
                b.addRule(Tool.rule(blocks, speed < 0 ? null : speed, TriState.valueOf(in.readUTF())));
            }
            return b.build();
        }
        if (c == DataComponentTypes.TOOLTIP_DISPLAY) {
            var b = TooltipDisplay.tooltipDisplay().hideTooltip(in.readBoolean());
            for (int i = in.readInt(); i > 0; i--) b.addHiddenComponents(constant(DataComponentTypes.class, DataComponentType.class, key(in)));
            return b.build();
        }
        if (c == DataComponentTypes.USE_COOLDOWN) return UseCooldown.useCooldown(in.readFloat()).cooldownGroup(key(in)).build();
        if (c == DataComponentTypes.USE_REMAINDER) return UseRemainder.useRemainder(stack(in));
        throw new IllegalArgumentException("Cannot read " + c.getKey());
    }

    private static void keySet(DataOutputStream out, RegistryKeySet<?> set) throws IOException {
        key(out, set.registryKey().key());
        out.writeBoolean(set instanceof Tag<?>);
        if (set instanceof Tag<?> tag) {
            key(out, tag.tagKey().key());
            return;
        }
        out.writeInt(set.values().size());
        for (TypedKey<?> key : set.values()) key(out, key.key());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RegistryKeySet<?> keySet(DataInputStream in) throws IOException {
        RegistryKey registry = constant(RegistryKey.class, RegistryKey.class, key(in));
        if (in.readBoolean()) return RegistryAccess.registryAccess().getRegistry(registry).getTag(TagKey.create(registry, key(in)));
        var keys = new ArrayList<TypedKey>();
        for (int i = in.readInt(); i > 0; i--) keys.add(TypedKey.create(registry, key(in)));
        return RegistrySet.keySet(registry, (List) keys);
    }

    /** The public static constant of the holder class of the given type whose key is key. */
    private static <T> T constant(Class<?> holder, Class<T> type, Key key) {
        for (Field f : holder.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !type.isAssignableFrom(f.getType())) continue;
            Object value = get(f);
            Key k = value instanceof net.kyori.adventure.key.Keyed keyed ? keyed.key() : ((org.bukkit.Keyed) value).getKey();
            if (k.asString().equals(key.asString())) return type.cast(value);
        }
        throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " " + key.asString());
    }

    private static Object get(Field f) {
        try {
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small values ----------------------------------------------------------------------------------

    private static void effect(DataOutputStream out, PotionEffect e) throws IOException {
        out.writeUTF(e.getType().name());
        out.writeInt(e.getDuration());
        out.writeInt(e.getAmplifier());
        out.writeByte((e.isAmbient() ? 1 : 0) | (e.hasParticles() ? 2 : 0) | (e.hasIcon() ? 4 : 0));
    }

    private static PotionEffect effect(DataInputStream in) throws IOException {
        PotionEffectType type = PotionEffectType.valueOf(in.readUTF());
        int duration = in.readInt(), amplifier = in.readInt(), flags = in.readByte();
        return new PotionEffect(type, duration, amplifier, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0);
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    private static String string(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void key(DataOutputStream out, Key key) throws IOException {
        string(out, key == null ? null : key.asString());
    }

    private static NamespacedKey key(DataInputStream in) throws IOException {
        String s = string(in);
        if (s == null) return null;
        Key k = Key.key(s);
        return new NamespacedKey(k.namespace(), k.value());
    }

    /** Persistent data: its primitive values by kind, nested containers recursively. */
    private static void container(DataOutputStream out, MapDataContainer c) throws IOException {
        out.writeInt(c.asMap().size());
        for (var e : c.asMap().entrySet()) {
            key(out, e.getKey());
            switch (e.getValue()) {
                case Byte v -> { out.writeByte(0); out.writeByte(v); }
                case Integer v -> { out.writeByte(1); out.writeInt(v); }
                case Long v -> { out.writeByte(2); out.writeLong(v); }
                case Float v -> { out.writeByte(3); out.writeFloat(v); }
                case Double v -> { out.writeByte(4); out.writeDouble(v); }
                case String v -> { out.writeByte(5); out.writeUTF(v); }
                case byte[] v -> { out.writeByte(6); out.writeInt(v.length); out.write(v); }
                case int[] v -> { out.writeByte(7); out.writeInt(v.length); for (int i : v) out.writeInt(i); }
                case MapDataContainer v -> { out.writeByte(8); container(out, v); }
                default -> throw new IllegalArgumentException("Cannot write persistent value " + e.getValue());
            }
        }
    }

    private static MapDataContainer container(DataInputStream in) throws IOException {
        var c = new MapDataContainer();
        for (int i = in.readInt(); i > 0; i--) {
            NamespacedKey key = key(in);
            switch (in.readByte()) {
                case 0 -> c.set(key, PersistentDataType.BYTE, in.readByte());
                case 1 -> c.set(key, PersistentDataType.INTEGER, in.readInt());
                case 2 -> c.set(key, PersistentDataType.LONG, in.readLong());
                case 3 -> c.set(key, PersistentDataType.FLOAT, in.readFloat());
                case 4 -> c.set(key, PersistentDataType.DOUBLE, in.readDouble());
                case 5 -> c.set(key, PersistentDataType.STRING, in.readUTF());
                case 6 -> c.set(key, PersistentDataType.BYTE_ARRAY, in.readNBytes(in.readInt()));
                case 7 -> {
                    int[] v = new int[in.readInt()];
                    for (int j = 0; j < v.length; j++) v[j] = in.readInt();
                    c.set(key, PersistentDataType.INTEGER_ARRAY, v);
                }
                case 8 -> c.set(key, PersistentDataType.TAG_CONTAINER, (PersistentDataContainer) container(in));
                default -> throw new IOException("Bad persistent value kind");
            }
        }
        return c;
    }

    // ---- text components ----------------------------------------------------------------------------------

    /** A component: kind (0 none, 1 text, 2 translatable), colour, decorations, content, children. */
    private static void text(DataOutputStream out, Component c) throws IOException {
        if (c == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(c instanceof TranslatableComponent ? 2 : 1);
        out.writeInt(c.color() == null ? -1 : c.color().value());
        for (TextDecoration d : TextDecoration.values()) out.writeByte(c.decoration(d).ordinal());
        if (c instanceof TranslatableComponent t) {
            out.writeUTF(t.key());
            string(out, t.fallback());
            out.writeInt(t.arguments().size());
            for (var argument : t.arguments()) text(out, argument.asComponent());
        } else {
            out.writeUTF(c instanceof TextComponent t ? t.content() : PlainTextComponentSerializer.plainText().serialize(c.children(List.of())));
        }
        out.writeInt(c.children().size());
        for (Component child : c.children()) text(out, child);
    }

    private static Component text(DataInputStream in) throws IOException {
        int kind = in.readByte();
        if (kind == 0) return null;
        int color = in.readInt();
        var decorations = new HashMap<TextDecoration, TextDecoration.State>();
        for (TextDecoration d : TextDecoration.values()) decorations.put(d, TextDecoration.State.values()[in.readByte()]);
        Style style = Style.style().color(color == -1 ? null : TextColor.color(color)).decorations(decorations).build();
        Component c;
        if (kind == 2) {
            String key = in.readUTF(), fallback = string(in);
            var arguments = new ArrayList<Component>();
            for (int i = in.readInt(); i > 0; i--) arguments.add(text(in));
            c = Component.translatable(key, fallback, arguments);
        } else c = Component.text(in.readUTF());
        var children = new ArrayList<Component>();
        for (int i = in.readInt(); i > 0; i--) children.add(text(in));
        return c.style(style).children(children);
    }

    private static void texts(DataOutputStream out, List<Component> list) throws IOException {
        out.writeInt(list == null ? -1 : list.size());
        if (list != null) for (Component c : list) text(out, c);
    }

    private static List<Component> texts(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        var list = new ArrayList<Component>();
        for (int i = 0; i < n; i++) list.add(text(in));
        return List.copyOf(list);
    }
}
