// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.Tag;

/** What a recipe slot accepts. */
public interface RecipeChoice extends Predicate<ItemStack> {
    /** Whether the stack fits this slot (amount aside). */
    @Override boolean test(ItemStack stack);

    /** Any stack of one of the materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(List.of(choices));
        }

        public MaterialChoice(Tag<Material> tag) {
            this(List.copyOf(tag.getValues()));
        }

        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            for (Material m : choices) if (m.isAir()) throw new IllegalArgumentException("Cannot have empty/air choice");
            this.choices = List.copyOf(choices);
        }

        public List<Material> getChoices() { return choices; }

        @Override public boolean test(ItemStack stack) {
            // A null stack gives false in this stub, unlike Bukkit, which reads the stack's type
            // with no null check and so throws NullPointerException.
            return stack != null && choices.contains(stack.getType());
        }

        @Override public boolean equals(Object o) { return o instanceof MaterialChoice c && c.choices.equals(choices); }
        @Override public int hashCode() { return choices.hashCode(); }
        @Override public String toString() { return "MaterialChoice" + choices; }
    }

    /** A stack similar (ItemStack.isSimilar) to one of the given stacks. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) {
            this(List.of(choices));
        }

        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            var copy = new ArrayList<ItemStack>();
            for (ItemStack stack : choices) {
                if (stack == null || stack.isEmpty()) throw new IllegalArgumentException("Cannot have empty/air choice");
                copy.add(stack.clone());
            }
            this.choices = List.copyOf(copy);
        }

        /** Copies of the accepted stacks. */
        public List<ItemStack> getChoices() { return choices.stream().map(ItemStack::clone).toList(); }

        @Override public boolean test(ItemStack stack) {
            // A null stack gives false in this stub, unlike Bukkit, which calls isSimilar on the
            // stack itself and so throws NullPointerException.
            if (stack == null) return false;
            for (ItemStack choice : choices) if (choice.isSimilar(stack)) return true;
            return false;
        }

        @Override public boolean equals(Object o) { return o instanceof ExactChoice c && c.choices.equals(choices); }
        @Override public int hashCode() { return choices.hashCode(); }
        @Override public String toString() { return "ExactChoice" + choices; }
    }
}
