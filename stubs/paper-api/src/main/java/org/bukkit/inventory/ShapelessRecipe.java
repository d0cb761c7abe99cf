// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe of up to 9 ingredients in any slots, one grid slot per ingredient. */
public class ShapelessRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.isEmpty()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = Objects.requireNonNull(key);
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        if (ingredients.size() >= 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        ingredients.add(Objects.requireNonNull(choice));
        return this;
    }

    public ShapelessRecipe addIngredient(Material material) {
        return addIngredient(new RecipeChoice.MaterialChoice(material));
    }

    public List<RecipeChoice> getChoiceList() { return Collections.unmodifiableList(ingredients); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}
