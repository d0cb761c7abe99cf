// Stand-in server: an item type of the item registry with the vanilla data components its stacks start with.
package standin.server.registry;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.Enchantable;
import io.papermc.paper.datacomponent.item.Equippable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.JukeboxPlayable;
import io.papermc.paper.datacomponent.item.Tool;
import io.papermc.paper.datacomponent.item.UseRemainder;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.tag.TagKey;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.util.TriState;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;

final class ItemDefaults implements ItemType {
    /** Vanilla food: name, nutrition, saturation. */
    private static final String FOOD = "APPLE 4 2.4 BEEF 3 1.8 BEETROOT 1 1.2 BREAD 5 6 CARROT 3 3.6 CHICKEN 2 1.2 CHORUS_FRUIT 4 2.4 "
            + "COD 2 0.4 COOKED_BEEF 8 12.8 COOKED_CHICKEN 6 7.2 COOKED_COD 5 6 COOKED_MUTTON 6 9.6 COOKED_PORKCHOP 8 12.8 "
            + "COOKED_RABBIT 5 6 COOKED_SALMON 6 9.6 ENCHANTED_GOLDEN_APPLE 4 9.6 GLOW_BERRIES 2 0.4 GOLDEN_APPLE 4 9.6 "
            + "GOLDEN_CARROT 6 14.4 HONEY_BOTTLE 6 1.2 MUSHROOM_STEW 6 7.2 MUTTON 2 1.2 POISONOUS_POTATO 2 1.2 PORKCHOP 3 1.8 "
            + "PUFFERFISH 1 0.2 RABBIT 3 1.8 ROTTEN_FLESH 4 0.8 SALMON 2 0.4 SWEET_BERRIES 2 0.4 TROPICAL_FISH 1 0.2";
    private static final Set<String> ALWAYS_EDIBLE = Set.of("CHORUS_FRUIT", "GOLDEN_APPLE", "ENCHANTED_GOLDEN_APPLE", "HONEY_BOTTLE");
    /** Tool tiers: mining speed and enchantability; armour materials: enchantability. */
    private static final Map<String, float[]> TIERS = Map.of("WOODEN", new float[]{2, 15}, "STONE", new float[]{4, 5},
            "COPPER", new float[]{5, 13}, "IRON", new float[]{6, 14}, "GOLDEN", new float[]{12, 22}, "DIAMOND", new float[]{8, 10},
            "NETHERITE", new float[]{9, 15});
    private static final Map<String, Integer> ARMOUR = Map.of("LEATHER", 15, "IRON", 9, "TURTLE", 9);

    private final Material type;
    private Map<DataComponentType, Object> defaults;

    ItemDefaults(Material type) { this.type = type; }

    @Override public NamespacedKey getKey() { return type.getKey(); }
    @Override public boolean hasDefaultData(DataComponentType component) { return defaults().containsKey(component); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getDefaultData(DataComponentType.Valued<T> component) { return (T) defaults().get(component); }

    @Override public String toString() { return "ItemType[" + type.getKey() + "]"; }

    /** Built on first use: some values refer to other registries and to item stacks. */
    private synchronized Map<DataComponentType, Object> defaults() {
        if (defaults != null) return defaults;
        // Only the components built below are present, so no item gets defaults such as
        // MAX_STACK_SIZE, ITEM_NAME or RARITY, which every vanilla item type has, and
        // hasDefaultData is false and getDefaultData null for them.
        Map<DataComponentType, Object> d = new LinkedHashMap<>();
        String name = type.name();
        if (type.getMaxDurability() > 0) {
            d.put(DataComponentTypes.MAX_DAMAGE, (int) type.getMaxDurability());
            d.put(DataComponentTypes.DAMAGE, 0);
        }
        // Foods absent from the table, such as BAKED_POTATO, COOKIE or PUMPKIN_PIE, get no FOOD or
        // CONSUMABLE default, and the consumables built here carry none of the vanilla consume
        // effects, such as the golden apple's.
        String[] food = FOOD.split(" ");
        for (int i = 0; i < food.length; i += 3) {
            if (!food[i].equals(name)) continue;
            d.put(DataComponentTypes.FOOD, FoodProperties.food().nutrition(Integer.parseInt(food[i + 1]))
                    .saturation(Float.parseFloat(food[i + 2])).canAlwaysEat(ALWAYS_EDIBLE.contains(name)).build());
            d.put(DataComponentTypes.CONSUMABLE, Consumable.consumable().consumeSeconds(name.equals("HONEY_BOTTLE") ? 2f : 1.6f).build());
        }
        if (name.equals("MUSHROOM_STEW")) d.put(DataComponentTypes.USE_REMAINDER, UseRemainder.useRemainder(new ItemStack(Material.BOWL)));
        if (name.equals("HONEY_BOTTLE")) d.put(DataComponentTypes.USE_REMAINDER, UseRemainder.useRemainder(new ItemStack(Material.GLASS_BOTTLE)));
        int cut = name.indexOf('_');
        String prefix = cut < 0 ? name : name.substring(0, cut);
        // Only pickaxes and shovels get a TOOL default, though vanilla axes, hoes and swords have
        // one too.
        if (name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL")) {
            Registry<Material> blocks = Registries.instance().registry(RegistryKey.BLOCK);
            String tier = prefix.equals("GOLDEN") ? "gold" : prefix.toLowerCase(Locale.ROOT);
            d.put(DataComponentTypes.TOOL, Tool.tool().defaultMiningSpeed(1).damagePerBlock(1)
                    .addRule(Tool.rule(blocks.getTag(TagKey.create(RegistryKey.BLOCK, "incorrect_for_" + tier + "_tool")), null, TriState.FALSE))
                    .addRule(Tool.rule(blocks.getTag(TagKey.create(RegistryKey.BLOCK, name.endsWith("_PICKAXE") ? "mineable/pickaxe" : "mineable/shovel")),
                            TIERS.get(prefix)[0], TriState.TRUE))
                    .build());
        }
        if (TIERS.containsKey(prefix) && name.matches(".*_(PICKAXE|SHOVEL|AXE|HOE|SWORD)"))
            d.put(DataComponentTypes.ENCHANTABLE, Enchantable.enchantable((int) TIERS.get(prefix)[1]));
        EquipmentSlot slot = name.endsWith("_HELMET") ? EquipmentSlot.HEAD : name.endsWith("_CHESTPLATE") || name.equals("ELYTRA")
                ? EquipmentSlot.CHEST : name.endsWith("_LEGGINGS") ? EquipmentSlot.LEGS : name.endsWith("_BOOTS") ? EquipmentSlot.FEET
                : name.endsWith("_HORSE_ARMOR") ? EquipmentSlot.BODY : name.endsWith("_HEAD") ? EquipmentSlot.HEAD : null;
        if (slot != null) {
            boolean head = name.endsWith("_HEAD"), horse = slot == EquipmentSlot.BODY;
            String asset = name.equals("ELYTRA") ? "elytra" : prefix.equals("TURTLE") ? "turtle_scute" : prefix.toLowerCase(Locale.ROOT);
            String sound = head ? "ITEM_ARMOR_EQUIP_GENERIC" : horse ? "ENTITY_HORSE_ARMOR" : "ITEM_ARMOR_EQUIP_" + (name.equals("ELYTRA") ? "ELYTRA" : prefix);
            d.put(DataComponentTypes.EQUIPPABLE, Equippable.equippable(slot, head ? null : Key.key(asset), sound(sound)));
            // Chainmail, golden, diamond and netherite armour get no ENCHANTABLE default here,
            // though all are enchantable in vanilla.
            if (ARMOUR.containsKey(prefix) && !horse) d.put(DataComponentTypes.ENCHANTABLE, Enchantable.enchantable(ARMOUR.get(prefix)));
        }
        if (Set.of("BOW", "CROSSBOW", "TRIDENT", "FISHING_ROD", "BOOK").contains(name))
            d.put(DataComponentTypes.ENCHANTABLE, Enchantable.enchantable(1));
        if (name.startsWith("MUSIC_DISC_"))
            d.put(DataComponentTypes.JUKEBOX_PLAYABLE, JukeboxPlayable.jukeboxPlayable(Registries.instance()
                    .registry(RegistryKey.JUKEBOX_SONG).getOrThrow(NamespacedKey.minecraft(name.substring(11).toLowerCase(Locale.ROOT)))));
        return defaults = d;
    }

    /** The sound constant of that name, or null where the API names no such sound. */
    private static Sound sound(String name) {
        for (Sound s : Sound.values()) if (s.name().equals(name)) return s;
        return null;
    }
}
