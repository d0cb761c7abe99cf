/*
 * Draws a random item from a weighted table that is read once from the /seal-reward.json resource
 * when the class loads; a resource that is missing or unreadable fails class initialization. Each
 * entry names a vanilla material, an item prefixed "alexsmobs:" built through Items, or the
 * fishing junk loot table, with an inclusive amount range and an optional water-potion flag.
 */
package io.github.caldano.alexsmobs;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.loot.LootTables;
import org.bukkit.potion.PotionType;

final class ShoreReward {

  private record Entry(String item, int weight, int min, int max, boolean water) {}

  private static final Entry[] entries = load();

  private static Entry[] load() {
    try (var input =
        new InputStreamReader(
            Objects.requireNonNull(ShoreReward.class.getResourceAsStream("/seal-reward.json")),
            StandardCharsets.UTF_8)) {
      return new Gson().fromJson(input, Entry[].class);
    } catch (IOException error) {
      throw new IllegalStateException(error);
    }
  }

  static ItemStack roll(Items items, Location center) {
    int total = 0;
    Entry chosen = null;
    var random = ThreadLocalRandom.current();
    // single-pass weighted pick: each entry replaces the choice with probability weight/total
    for (var entry : entries) {
      total += entry.weight;
      // With weights 3 then 1, the first entry is certainly chosen with total 3. The second
      // replaces it when nextInt(4) < 1, a chance of 1/4, which leaves the first with 3/4.
      if (random.nextInt(total) < entry.weight) {
        chosen = entry;
      }
    }
    // Reached when the table has no entries.
    if (chosen == null) {
      throw new IllegalStateException("Missing seal reward table");
    }
    if (chosen.item.equals("minecraft:gameplay/fishing/junk")) {
      var junk = new ArrayList<ItemStack>();
      FishingLoot.roll(center, 0, LootTables.FISHING_JUNK, junk::add);
      // The junk table is rolled with zero luck; an empty result falls back to two kelp.
      return junk.isEmpty() ? ItemStack.of(Material.KELP, 2) : junk.getFirst();
    }
    // The amount is inclusive of both min and max.
    int amount = random.nextInt(chosen.min, chosen.max + 1);
    if (chosen.item.startsWith("alexsmobs:")) {
      // substring(10) strips the ten-character "alexsmobs:" prefix before the item is built.
      return items.make(chosen.item.substring(10)).asQuantity(amount);
    }
    var stack = ItemStack.of(Objects.requireNonNull(Material.matchMaterial(chosen.item)), amount);
    // The flag turns the stack's potion base into water, which only applies to items whose meta is
    // PotionMeta.
    if (chosen.water) {
      stack.editMeta(
          PotionMeta.class, meta -> meta.setBasePotionType(PotionType.WATER));
    }
    return stack;
  }
}
