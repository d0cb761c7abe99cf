/*
 * Loads the mob loot tables from entity-loot.json and keeps only the tables whose id is a Species
 * id or one of five variant ids. Every item name is resolved into an ItemStack supplier while
 * loading, so an unknown item stops construction rather than failing at drop time. On a mob's
 * death, drop rolls each pool of that mob's table and appends the resulting stacks to the event's
 * drops. itemNames reports every name the kept tables reference, and the stored map is immutable
 * after construction.
 */
package io.github.caldano.alexsmobs;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

/** Таблицы добычи мобов из entity-loot.json: пулы с весами, шансом и бонусом за «Добычу». */
final class EntityLoot {
  /**
   * Maps each table id to its pools; it is an immutable copy built once by the constructor.
   */
  private final Map<String, List<Pool>> live;

  /**
   * Shape of one JSON pool: chance holds the base chance and the extra chance per Looting level,
   * and a null chance means the pool always rolls; player means the pool only rolls when a player
   * killed the mob.
   */
  private record WirePool(List<WireEntry> entries, boolean player, double[] chance) {}

  /**
   * base is an inclusive min/max count, bonus is a low/high extra count per Looting level, and
   * smelted is an optional second item used when the mob is burning.
   */
  private record WireEntry(String item, int weight, int[] base, int[] bonus, String smelted) {}

  private record Entry(WireEntry rule, Supplier<ItemStack> normal, Supplier<ItemStack> smelted) {}

  /**
   * weight caches the sum of the entry weights so that drop can draw a single roll against it.
   */
  private record Pool(List<Entry> entries, boolean player, double[] chance, int weight) {}

  EntityLoot(Items items) {
    var json = Ru.read("entity-loot.json");
    // Construction fails unless the file holds exactly the expected number of top-level tables.
    if (json.size() != 104)
      throw new IllegalStateException("Нет полного каталога таблиц добычи 1.22.9");
    /* Таблицы вариантов, у которых нет собственного вида. */
    var want = new HashSet<>(Set.of("crimson_mosquito_fly", "crimson_mosquito_fly_full", "crimson_mosquito_full",
        "laviathan_obsidian", "soul_vulture_heart"));
    for (var species : Species.values()) want.add(species.id);
    var built = new HashMap<String, List<Pool>>();
    var gson = new Gson();
    for (var id : want) {
      // Ids without a table are skipped, and drop then finds no pools for them and adds nothing.
      if (!json.has(id)) continue;
      var pools = new ArrayList<Pool>();
      for (var wire : gson.fromJson(json.get(id), WirePool[].class)) {
        var entries =
            wire.entries().stream()
                .map(
                    rule ->
                        new Entry(
                            rule,
                            factory(items, rule.item()),
                            rule.smelted() == null ? null : factory(items, rule.smelted())))
                .toList();
        pools.add(
            new Pool(
                entries,
                wire.player(),
                wire.chance(),
                entries.stream().mapToInt(e -> e.rule().weight()).sum()));
      }
      built.put(id, List.copyOf(pools));
    }
    live = Map.copyOf(built);
  }

  /** Все предметы, встречающиеся в таблицах, включая переплавленные. */
  Set<String> itemNames() {
    // A TreeSet removes duplicates across tables and returns the names sorted.
    var names = new TreeSet<String>();
    for (var pools : live.values())
      for (var pool : pools)
        for (var entry : pool.entries()) {
          names.add(entry.rule().item());
          if (entry.rule().smelted() != null) names.add(entry.rule().smelted());
        }
    return names;
  }

  private static Supplier<ItemStack> factory(Items items, String name) {
    // Takes the text after the first colon; a name with no colon is used whole, because indexOf
    // returns -1.
    var path = name.substring(name.indexOf(':') + 1);
    // Mod items must already exist in Items, and each supplier call builds a fresh stack.
    if (name.startsWith("alexsmobs:")) {
      if (!items.ids().contains(path))
        throw new IllegalStateException("В игровой таблице нет предмета " + name);
      return () -> items.make(path);
    }
    // Other names go through Material.matchMaterial, so both a namespaced and a bare vanilla name
    // resolve.
    var material = Material.matchMaterial(name);
    if (material == null || !material.isItem())
      throw new IllegalStateException("Нет предмета Paper: " + name);
    return () -> ItemStack.of(material);
  }

  void drop(EntityDeathEvent event, String id) {
    var entity = event.getEntity();
    var source = event.getDamageSource().getCausingEntity();
    var player = entity.getKiller();

    // Looting is read from the main hand of the living entity that caused the death, falling back
    // to the player killer, and is 0 when neither exists.
    var equipment =
        source instanceof LivingEntity living
            ? living.getEquipment()
            : player == null ? null : player.getEquipment();
    var luck =
        equipment == null ? 0 : equipment.getItemInMainHand().getEnchantmentLevel(Enchantment.LOOTING);

    /* Шанс пула растёт с уровнем «Добычи»; затем одна запись выбирается по весу. */
    var rng = ThreadLocalRandom.current();
    for (var pool : live.getOrDefault(id, List.of())) {
      if (pool.player() && player == null) continue;
      var odds = pool.chance();
      // Example: chance {0.05, 0.01} with Looting 3 gives a threshold of 0.08, so the pool rolls
      // when the random float is below 0.08.
      if (odds != null && rng.nextFloat() >= odds[0] + luck * odds[1])
        continue;
      // Weighted pick: with weights 3 and 1 the total is 4, so rolls 0 to 2 select the first entry
      // and roll 3 selects the second.
      var roll = rng.nextInt(pool.weight());
      for (var entry : pool.entries()) {
        if ((roll -= entry.rule().weight()) >= 0) continue;
        var rule = entry.rule();
        var base = rule.base();
        var bonus = rule.bonus();
        // Both ends of base are inclusive.
        var amount = rng.nextInt(base[0], base[1] + 1);
        // Example: Looting 2 with bonus {0, 1} and a float of 0.5 adds round(2 × 0.5) = 1 item.
        if (luck > 0 && (bonus[0] != 0 || bonus[1] != 0))
          amount +=
              Math.round(luck * (bonus[0] + rng.nextFloat() * (bonus[1] - bonus[0])));
        // A zero or negative total drops nothing.
        if (amount > 0) {
          // The smelted item replaces the normal one only while the mob has fire ticks.
          var supplier = entry.smelted() != null && entity.getFireTicks() > 0 ? entry.smelted() : entry.normal();
          var piece = supplier.get();
          // Splits the total into stacks of at most the item's maximum size; for example, 70 with
          // a maximum of 64 gives stacks of 64 and 6.
          while (amount > 0) {
            var stack = Math.min(amount, piece.getMaxStackSize());
            event.getDrops().add(piece.asQuantity(stack));
            amount -= stack;
          }
        }
        // Each pool yields at most one entry.
        break;
      }
    }
  }
}
