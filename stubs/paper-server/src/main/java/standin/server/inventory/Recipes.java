// Stand-in server: the recipe book (crafting, cooking) and the potion brewer.
package standin.server.inventory;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.DyedItemColor;
import io.papermc.paper.potion.PotionMix;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Color;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.potion.PotionBrewer;

/** Recipes by key in the order they were added; the first matching one wins. */
public class Recipes {
    private final Map<NamespacedKey, Recipe> byKey = new LinkedHashMap<>();
    private final Map<NamespacedKey, PotionMix> mixes = new LinkedHashMap<>();
    private final PotionBrewer brewer = new PotionBrewer() {
        @Override public void addPotionMix(PotionMix mix) { mixes.put(mix.getKey(), mix); }
        @Override public void removePotionMix(NamespacedKey key) { mixes.remove(key); }
    };

    /** Adds the recipe; one with the same key is replaced. */
    public void add(Recipe r) {
        if (!(r instanceof Keyed k)) throw new IllegalArgumentException("Recipe has no key: " + r);
        byKey.put(k.getKey(), r);
    }

    public Recipe get(NamespacedKey k) { return byKey.get(k); }

    public boolean remove(NamespacedKey k) { return byKey.remove(k) != null; }

    public Iterator<Recipe> iterator() { return new ArrayList<>(byKey.values()).iterator(); }

    /**
     * Lays the 9 stacks (row by row, null for empty) into a crafting grid, puts the first matching recipe's
     * result in it, fires PrepareItemCraftEvent and gives the result the listeners leave (null for none).
     */
    public ItemStack craft(Player who, ItemStack[] matrix) {
        if (matrix.length != 9) throw new IllegalArgumentException("A crafting grid has 9 slots, not " + matrix.length);
        Recipe match = null;
        boolean blank = true;
        for (ItemStack s : matrix) blank &= empty(s);
        for (Recipe r : blank ? List.<Recipe>of() : byKey.values()) {
            if (r instanceof ShapedRecipe sr ? shaped(sr, matrix) : r instanceof ShapelessRecipe sl && shapeless(sl, matrix)) {
                match = r;
                break;
            }
        }
        ItemStack dyed = match == null && !blank ? ArmorDye.dye(matrix) : null;
        if (dyed != null) match = ArmorDye.RECIPE;
        Stations.Crafting grid = new Stations.Crafting(9, null);
        StandInView view = who == null ? null : new StandInView(grid, who);
        grid.setMatrix(matrix);
        grid.setResult(dyed != null ? dyed : match == null ? null : match.getResult());
        new PrepareItemCraftEvent(grid, match).callEvent();
        if (view != null) view.close();
        ItemStack result = grid.getResult();
        return result == null ? null : result.clone();
    }

    private static boolean empty(ItemStack s) { return s == null || s.isEmpty(); }

    /** The server's built-in minecraft:armor_dye: one dyeable leather item and dyes; the colours are averaged. */
    private record ArmorDye() implements Recipe, Keyed {
        static final ArmorDye RECIPE = new ArmorDye();
        private static final Set<Material> DYEABLE = EnumSet.of(Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE,
                Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS, Material.LEATHER_HORSE_ARMOR);
        private static final Map<Material, Integer> DYES = Map.of(Material.GREEN_DYE, 0x5E7C16);

        @Override public NamespacedKey getKey() { return NamespacedKey.minecraft("armor_dye"); }
        /** A special recipe has no fixed result. */
        @Override public ItemStack getResult() { return ItemStack.empty(); }

        /** The dyed copy of the grid's one dyeable item, or null when the grid is not one such item plus dyes. */
        static ItemStack dye(ItemStack[] m) {
            ItemStack item = null;
            List<Color> colours = new ArrayList<>();
            for (ItemStack s : m) {
                if (empty(s)) continue;
                if (DYES.containsKey(s.getType())) colours.add(Color.fromRGB(DYES.get(s.getType())));
                else if (DYEABLE.contains(s.getType()) && item == null) item = s;
                else return null;
            }
            if (item == null || colours.isEmpty()) return null;
            DyedItemColor old = item.getData(DataComponentTypes.DYED_COLOR);
            if (old != null) colours.add(old.color());
            // Each channel is averaged, then scaled so the brightest channel keeps the average brightness.
            int r = 0, g = 0, b = 0, bright = 0;
            for (Color c : colours) {
                int cr = c.asRGB() >> 16 & 255, cg = c.asRGB() >> 8 & 255, cb = c.asRGB() & 255;
                r += cr; g += cg; b += cb;
                bright += Math.max(cr, Math.max(cg, cb));
            }
            int n = colours.size();
            r /= n; g /= n; b /= n;
            float scale = (float) bright / n / Math.max(1, Math.max(r, Math.max(g, b)));
            ItemStack result = item.asOne();
            result.setData(DataComponentTypes.DYED_COLOR, DyedItemColor.dyedItemColor(
                    Color.fromRGB((int) (r * scale), (int) (g * scale), (int) (b * scale))));
            return result;
        }
    }

    /** The shape anywhere in the 3x3 grid, as it is or mirrored left to right; every other slot empty. */
    private static boolean shaped(ShapedRecipe r, ItemStack[] m) {
        String[] rows = r.getShape();
        if (rows.length == 0) return false;
        int h = rows.length, w = rows[0].length();
        for (int dy = 0; dy + h <= 3; dy++)
            for (int dx = 0; dx + w <= 3; dx++)
                for (int mirror = 0; mirror < 2; mirror++)
                    if (fits(r, rows, m, dx, dy, mirror == 1)) return true;
        return false;
    }

    private static boolean fits(ShapedRecipe r, String[] rows, ItemStack[] m, int dx, int dy, boolean mirror) {
        int h = rows.length, w = rows[0].length();
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                ItemStack item = m[y * 3 + x];
                int sx = x - dx, sy = y - dy;
                RecipeChoice choice = null;
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    char c = rows[sy].charAt(mirror ? w - 1 - sx : sx);
                    choice = c == ' ' ? null : r.getChoiceMap().get(c);
                }
                if (choice == null ? !empty(item) : empty(item) || !choice.test(item)) return false;
            }
        }
        return true;
    }

    /** Each ingredient takes one non-empty slot, each such slot one ingredient. */
    private static boolean shapeless(ShapelessRecipe r, ItemStack[] m) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack s : m) if (!empty(s)) items.add(s);
        List<RecipeChoice> choices = r.getChoiceList();
        return !choices.isEmpty() && items.size() == choices.size() && assign(choices, items, 0, new boolean[items.size()]);
    }

    private static boolean assign(List<RecipeChoice> choices, List<ItemStack> items, int i, boolean[] used) {
        if (i == choices.size()) return true;
        for (int j = 0; j < items.size(); j++) {
            if (used[j] || !choices.get(i).test(items.get(j))) continue;
            used[j] = true;
            if (assign(choices, items, i + 1, used)) return true;
            used[j] = false;
        }
        return false;
    }

    /** The result of the first cooking recipe of the kind (FurnaceRecipe, SmokingRecipe, CampfireRecipe) taking the input; else null. */
    public ItemStack smelt(ItemStack input, Class<? extends Recipe> kind) {
        if (empty(input)) return null;
        for (Recipe r : byKey.values())
            if (kind.isInstance(r) && r instanceof CookingRecipe c && c.getInputChoice().test(input)) return c.getResult();
        return null;
    }

    public PotionBrewer brewer() { return brewer; }

    /** The result of the first potion mix whose input takes the bottle and whose ingredient takes the ingredient; else null. */
    public ItemStack brew(ItemStack ingredient, ItemStack bottle) {
        if (empty(ingredient) || empty(bottle)) return null;
        for (PotionMix mix : mixes.values())
            if (mix.getInput().test(bottle) && mix.getIngredient().test(ingredient)) return mix.getResult();
        return null;
    }
}
