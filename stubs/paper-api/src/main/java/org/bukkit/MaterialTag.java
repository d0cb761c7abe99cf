// Stand-in helper (not a Paper API type): a material tag whose members are picked from the Material constants by name.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Members are fixed once from Material constant names, whereas Bukkit material tags come from the
 * server's loaded tag data, which data packs can change.
 */
final class MaterialTag implements Tag<Material> {
    /** The vanilla flowers tag (small flowers and the tall and other flowering plants). */
    static final Predicate<String> FLOWER = names("DANDELION OPEN_EYEBLOSSOM CLOSED_EYEBLOSSOM POPPY BLUE_ORCHID ALLIUM AZURE_BLUET "
            + "RED_TULIP ORANGE_TULIP WHITE_TULIP PINK_TULIP OXEYE_DAISY CORNFLOWER LILY_OF_THE_VALLEY WITHER_ROSE TORCHFLOWER SUNFLOWER LILAC "
            + "PEONY ROSE_BUSH PITCHER_PLANT FLOWERING_AZALEA_LEAVES FLOWERING_AZALEA MANGROVE_PROPAGULE CHERRY_LEAVES PINK_PETALS WILDFLOWERS "
            + "CHORUS_FLOWER SPORE_BLOSSOM CACTUS_FLOWER");

    private final NamespacedKey key;
    private final Set<Material> values;

    private MaterialTag(String key, Predicate<Material> member) {
        this.key = NamespacedKey.minecraft(key);
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) if (member.test(m)) set.add(m);
        this.values = Collections.unmodifiableSet(set);
    }

    static Predicate<String> names(String list) { return Set.of(list.split(" "))::contains; }
    static Tag<Material> blocks(String key, Predicate<String> name) { return new MaterialTag(key, m -> m.isBlock() && name.test(m.name())); }
    static Tag<Material> items(String key, Predicate<String> name) { return new MaterialTag(key, m -> m.isItem() && name.test(m.name())); }

    @Override public boolean isTagged(Material item) { return values.contains(item); }
    @Override public Set<Material> getValues() { return values; }
    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "Tag{" + key + "=" + values + "}"; }
}
