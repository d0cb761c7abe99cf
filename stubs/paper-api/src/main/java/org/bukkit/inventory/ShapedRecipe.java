// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * A crafting recipe with a shape of up to 3 rows of up to 3 characters; each character other than space
 * stands for the choice set for it. The shape may sit anywhere in the grid (and, as in vanilla, mirrored).
 */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = {};
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.isEmpty()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = Objects.requireNonNull(key);
        this.result = result.clone();
    }

    /** Sets the rows; ingredients of characters no longer in the shape are dropped. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        int width = shape[0].length();
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            if (row.length() != width) throw new IllegalArgumentException("Crafting recipes must be rectangular");
        }
        rows = shape.clone();
        var used = new HashMap<Character, RecipeChoice>();
        for (String row : rows) for (char c : row.toCharArray()) if (c != ' ' && ingredients.containsKey(c)) used.put(c, ingredients.get(c));
        ingredients.keySet().retainAll(used.keySet());
        return this;
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        boolean inShape = false;
        for (String row : rows) inShape |= row.indexOf(key) >= 0;
        if (!inShape) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, Objects.requireNonNull(choice));
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material material) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(material));
    }

    public String[] getShape() { return rows.clone(); }

    /** The choice of each character of the shape (characters without one match only an empty slot). */
    public Map<Character, RecipeChoice> getChoiceMap() { return Collections.unmodifiableMap(ingredients); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}
