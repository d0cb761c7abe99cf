/*
 * Moves an Interaction entity by calling the server entity's setPos through method handles
 * resolved once in the constructor. These are the CraftInteraction getHandle method, the native
 * Entity setPos method, and a setter for its needsSync field. If any lookup fails, construction
 * throws IllegalStateException, so a missing member surfaces before any move.
 */
package io.github.caldano.alexsmobs;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;

/** Перемещает Interaction через серверный setPos, которого нет в Paper API. */
final class InteractionMotion {
    private final MethodHandle handle;
    private final MethodHandle position;
    private final MethodHandle sync;

    InteractionMotion() {
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> craft = Class.forName("org.bukkit.craftbukkit.entity.CraftInteraction");
            Class<?> entity = Class.forName("net.minecraft.world.entity.Entity");
            handle = lookup.unreflect(craft.getMethod("getHandle"));
            position = lookup.unreflect(entity.getMethod("setPos", double.class, double.class, double.class));
            sync = lookup.unreflectSetter(entity.getField("needsSync"));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Нет моста движения Interaction для этой сборки Paper 1.21.11", exception);
        }
    }

    /**
     * Position goes through the native setPos and yaw through the API with pitch forced to 0;
     * needsSync is set to true last. Any failure is rethrown as IllegalStateException.
     */
    void move(Interaction interaction, Location location) {
        try {
            Object nativeEntity = handle.invoke(interaction);
            position.invoke(nativeEntity, location.getX(), location.getY(), location.getZ());
            interaction.setRotation(location.getYaw(), 0f);
            sync.invoke(nativeEntity, true);
        } catch (Throwable exception) {
            throw new IllegalStateException("Не удалось обновить позицию носителя Interaction", exception);
        }
    }
}
