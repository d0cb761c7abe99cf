// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A recipe of a furnace-like block: one input cooks into the result in cookingTime ticks, giving experience. */
public abstract class CookingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        if (result == null || result.isEmpty()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = Objects.requireNonNull(key);
        this.result = result.clone();
        this.input = Objects.requireNonNull(input);
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public RecipeChoice getInputChoice() { return input; }
    public float getExperience() { return experience; }
    public int getCookingTime() { return cookingTime; }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
}
