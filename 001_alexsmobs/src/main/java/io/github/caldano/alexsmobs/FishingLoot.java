/*
 * Produces vanilla fishing loot at a location by calling the server's internal loot table API
 * through reflection. Handles.bind resolves the classes, constructors, methods and static keys on
 * the first roll, and the result is cached in handles. Each roll builds loot parameters with the
 * origin, a plain fishing rod as tool and the given luck, generates items from the requested table
 * and hands each converted stack to the sink. The first reflective or linkage failure sets
 * unavailable and turns every later roll into a no-op.
 */
package io.github.caldano.alexsmobs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.LootTables;

/** Серверные таблицы рыбалки, вызываемые через отражение. */
final class FishingLoot {
    private record Handles(Method world, Method table, Constructor<?> builder, Constructor<?> origin,
                           Method parameter, Method luck, Method create, Method generate, Method toBukkit,
                           Object originKey, Object toolKey, Object fishing, Object rod) {
        /**
         * Parameter and set types come from the declared types of the TOOL and FISHING fields
         * instead of being named, and asBukkitCopy is looked up with the native stack type that
         * asNMSCopy returns.
         */
        static Handles bind() throws ReflectiveOperationException {
            Class<?> world = Class.forName("net.minecraft.server.level.ServerLevel");
            Class<?> vec = Class.forName("net.minecraft.world.phys.Vec3");
            Class<?> params = Class.forName("net.minecraft.world.level.storage.loot.LootParams");
            Class<?> builder = Class.forName(params.getName() + "$Builder");
            String lootPackage = params.getPackageName();
            Class<?> table = Class.forName(lootPackage + ".LootTable");
            Class<?> keys = Class.forName(lootPackage + ".parameters.LootContextParams");
            Class<?> sets = Class.forName(lootPackage + ".parameters.LootContextParamSets");
            Class<?> mirror = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack");
            Method asNms = mirror.getMethod("asNMSCopy", ItemStack.class);
            // The rod is a native copy of a fresh fishing rod, made once at bind time and passed
            // as the tool on every roll.
            return new Handles(
                    Class.forName("org.bukkit.craftbukkit.CraftWorld").getMethod("getHandle"),
                    Class.forName("org.bukkit.craftbukkit.CraftLootTable").getMethod("getHandle"),
                    builder.getConstructor(world),
                    vec.getConstructor(double.class, double.class, double.class),
                    builder.getMethod("withParameter", keys.getField("TOOL").getType(), Object.class),
                    builder.getMethod("withLuck", float.class),
                    builder.getMethod("create", sets.getField("FISHING").getType()),
                    table.getMethod("getRandomItems", params),
                    mirror.getMethod("asBukkitCopy", asNms.getReturnType()),
                    keys.getField("ORIGIN").get(null),
                    keys.getField("TOOL").get(null),
                    sets.getField("FISHING").get(null),
                    asNms.invoke(null, ItemStack.of(Material.FISHING_ROD)));
        }
    }

    private static Handles handles;
    private static boolean unavailable;

    static void roll(Location location, float luck, Consumer<ItemStack> sink) {
        // Uses the vanilla fishing table.
        roll(location, luck, LootTables.FISHING, sink);
    }

    static void roll(Location location, float luck, LootTables vanilla, Consumer<ItemStack> sink) {
        if (unavailable)
            return;
        try {
            Handles bound = handles == null ? (handles = Handles.bind()) : handles;
            LootTable bukkit = Bukkit.getLootTable(vanilla.getKey());
            // A missing table ends this roll quietly without marking the loot unavailable.
            if (bukkit == null)
                return;
            Object paramsBuilder = bound.builder.newInstance(bound.world.invoke(Objects.requireNonNull(location.getWorld())));
            bound.parameter.invoke(paramsBuilder, bound.originKey, bound.origin.newInstance(
                    location.getX(), location.getY(), location.getZ()));
            bound.parameter.invoke(paramsBuilder, bound.toolKey, bound.rod);
            bound.luck.invoke(paramsBuilder, luck);
            Object params = bound.create.invoke(paramsBuilder, bound.fishing);
            Object table = bound.table.invoke(bukkit);
            // Each native stack is converted to a Bukkit copy before the sink sees it; an empty
            // result never calls the sink.
            for (Object stack : (Iterable<?>) bound.generate.invoke(table, params))
                sink.accept((ItemStack) bound.toBukkit.invoke(null, stack));
        } catch (ReflectiveOperationException | LinkageError e) {
            // The failure is logged once, and later calls return early instead of retrying.
            unavailable = true;
            Bukkit.getLogger().warning("AlexsMobsPaper: не удалось открыть серверную таблицу рыбалки китоглава: " + e);
        }
    }
}
