// Stand-in server: the vanilla loot tables the plug-in asks for (fishing and its parts).
package standin.server.inventory;

import io.papermc.paper.datacomponent.DataComponentTypes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.random.RandomGenerator;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.CraftLootTable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/** One roll picks one entry by weight; an entry's weight with luck is max(0, floor(weight + quality * luck)). */
public final class Loot {
    private Loot() {}

    private record Entry(int weight, int quality, Function<RandomGenerator, List<ItemStack>> make) {}

    private static Entry item(int weight, Material type) { return item(weight, type, 1); }

    private static Entry item(int weight, Material type, int amount) {
        return new Entry(weight, 0, r -> List.of(ItemStack.of(type, amount)));
    }

    /** A worn item: damage up to the given share of its durability, and (when given) one of the enchantments. */
    private static Entry worn(int weight, Material type, double wear, Enchantment... enchants) {
        return new Entry(weight, 0, r -> {
            ItemStack s = ItemStack.of(type);
            int max = type.getMaxDurability();
            if (max > 0) s.setData(DataComponentTypes.DAMAGE, r.nextInt(Math.max(1, (int) (max * wear))));
            if (enchants.length > 0) {
                Enchantment e = enchants[r.nextInt(enchants.length)];
                s.addUnsafeEnchantment(e, e == Enchantment.POWER ? 1 + r.nextInt(5) : e == Enchantment.UNBREAKING ? 1 + r.nextInt(3) : 1);
            }
            return List.of(s);
        });
    }

    private static Entry table(int weight, int quality, List<Entry> entries) {
        return new Entry(weight, quality, r -> roll(entries, r, 0));
    }

    private static List<ItemStack> roll(List<Entry> entries, RandomGenerator r, float luck) {
        int[] weights = new int[entries.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            Entry e = entries.get(i);
            total += weights[i] = Math.max(0, (int) Math.floor(e.weight + e.quality * luck));
        }
        if (total == 0) return List.of();
        int pick = r.nextInt(total);
        for (int i = 0; ; i++) if ((pick -= weights[i]) < 0) return new ArrayList<>(entries.get(i).make.apply(r));
    }

    private static final List<Entry> FISH = List.of(item(60, Material.COD), item(25, Material.SALMON),
            item(2, Material.TROPICAL_FISH), item(13, Material.PUFFERFISH));

    /**
     * Vanilla junk also holds lily pads and tripwire hooks, which are absent here, so these
     * weights share the whole junk roll.
     */
    private static final List<Entry> JUNK = List.of(worn(10, Material.LEATHER_BOOTS, 0.9), item(10, Material.LEATHER),
            item(10, Material.BONE), new Entry(10, 0, r -> {
                ItemStack water = ItemStack.of(Material.POTION);
                water.editMeta(PotionMeta.class, m -> m.setBasePotionType(PotionType.WATER));
                return List.of(water);
            }), item(5, Material.STRING), worn(2, Material.FISHING_ROD, 0.9), item(10, Material.BOWL),
            item(5, Material.STICK), item(1, Material.INK_SAC, 10), item(10, Material.ROTTEN_FLESH));

    /**
     * Vanilla treasure enchants the bow and rod as at level 30 and also holds an enchanted book
     * and a nautilus shell. Here they get one listed enchantment and no book or shell.
     */
    private static final List<Entry> TREASURE = List.of(item(1, Material.NAME_TAG), item(1, Material.SADDLE),
            worn(1, Material.BOW, 0.25, Enchantment.POWER, Enchantment.FLAME, Enchantment.UNBREAKING, Enchantment.MENDING),
            worn(1, Material.FISHING_ROD, 0.25, Enchantment.UNBREAKING, Enchantment.MENDING));

    private static final List<Entry> FISHING = List.of(table(10, -2, JUNK), table(5, 2, TREASURE), table(85, -1, FISH));

    /**
     * Only these four keys resolve; for any other vanilla table this gives null.
     */
    private static final Map<NamespacedKey, CraftLootTable> TABLES = Map.of(
            key("gameplay/fishing"), of("gameplay/fishing", FISHING),
            key("gameplay/fishing/fish"), of("gameplay/fishing/fish", FISH),
            key("gameplay/fishing/junk"), of("gameplay/fishing/junk", JUNK),
            key("gameplay/fishing/treasure"), of("gameplay/fishing/treasure", TREASURE));

    private static NamespacedKey key(String path) { return NamespacedKey.minecraft(path); }

    private static CraftLootTable of(String path, List<Entry> entries) {
        return new CraftLootTable(key(path), new net.minecraft.world.level.storage.loot.LootTable(
                p -> roll(entries, ThreadLocalRandom.current(), p.getLuck())));
    }

    /** The vanilla table of that key, or null when the server has none of that name. */
    public static org.bukkit.loot.LootTable table(NamespacedKey key) { return TABLES.get(key); }
}
