// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.potion;

import java.util.Objects;
import java.util.function.Predicate;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;

/** A brewing recipe: an input potion and an ingredient brew into the result. */
public class PotionMix implements Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input, ingredient;

    public PotionMix(NamespacedKey key, ItemStack result, RecipeChoice input, RecipeChoice ingredient) {
        this.key = Objects.requireNonNull(key);
        this.result = Objects.requireNonNull(result).clone();
        this.input = Objects.requireNonNull(input);
        this.ingredient = Objects.requireNonNull(ingredient);
    }

    /** A choice that accepts the stacks the predicate accepts. */
    public static RecipeChoice createPredicateChoice(Predicate<? super ItemStack> predicate) {
        Objects.requireNonNull(predicate);
        return stack -> stack != null && predicate.test(stack);
    }

    public ItemStack getResult() { return result.clone(); }
    public RecipeChoice getInput() { return input; }
    public RecipeChoice getIngredient() { return ingredient; }
    @Override public NamespacedKey getKey() { return key; }
}
