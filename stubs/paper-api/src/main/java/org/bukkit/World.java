// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import io.papermc.paper.math.Position;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END }

    UUID getUID();
    String getName();
    boolean getPVP();
    Environment getEnvironment();
    Difficulty getDifficulty();
    int getMinHeight();
    int getMaxHeight();
    int getSeaLevel();
    WorldBorder getWorldBorder();
    PersistentDataContainer getPersistentDataContainer();
    boolean setSpawnLocation(Location location);
    void save();

    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T value);

    long getGameTime();
    long getTime();
    void setTime(long time);
    boolean isDayTime();
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    void setWeatherDuration(int ticks);
    void setClearWeatherDuration(int ticks);

    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    Block getHighestBlockAt(int x, int z, HeightMap heightMap);
    Biome getBiome(int x, int y, int z);
    void setBiome(int x, int y, int z, Biome biome);
    BiomeProvider getBiomeProvider();
    BiomeProvider vanillaBiomeProvider();
    boolean hasStructureAt(Position position, Structure structure);

    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
    Chunk[] getLoadedChunks();
    boolean refreshChunk(int x, int z);
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);
    void removePluginChunkTickets(Plugin plugin);

    List<Entity> getEntities();
    default List<Player> getPlayers() { return getEntitiesByClass(Player.class).stream().toList(); }
    default <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Entities whose bounding boxes overlap box and that pass filter (null lets all pass). */
    Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter);
    default Collection<Entity> getNearbyEntities(BoundingBox box) { return getNearbyEntities(box, null); }
    default Collection<Entity> getNearbyEntities(Location center, double x, double y, double z) { return getNearbyEntities(center, x, y, z, null); }
    default Collection<Entity> getNearbyEntities(Location center, double x, double y, double z, Predicate<? super Entity> filter) {
        return getNearbyEntities(new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z), filter);
    }

    /** Entities of the type within x, y and z of center (a box) that pass filter (null lets all pass). */
    default <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location center, double x, double y, double z,
            Predicate<? super T> filter) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Entity entity : getNearbyEntities(center, x, y, z)) {
            // A null type makes isInstance throw a NullPointerException in this stub. Paper
            // instead treats a null class as Entity and keeps every nearby entity that passes the
            // filter.
            if (!type.isInstance(entity)) continue;
            T typed = type.cast(entity);
            if (filter == null || filter.test(typed)) found.add(typed);
        }
        return found;
    }
    default <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location center, double x, double y, double z) {
        return getNearbyEntitiesByType(type, center, x, y, z, null);
    }
    default <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location center, double radius) {
        return getNearbyEntitiesByType(type, center, radius, radius, radius, null);
    }
    default <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location center, double radius, Predicate<? super T> filter) {
        return getNearbyEntitiesByType(type, center, radius, radius, radius, filter);
    }
    default Collection<LivingEntity> getNearbyLivingEntities(Location center, double radius) {
        return getNearbyEntitiesByType(LivingEntity.class, center, radius, radius, radius, null);
    }
    default Collection<LivingEntity> getNearbyLivingEntities(Location center, double x, double y, double z) {
        return getNearbyEntitiesByType(LivingEntity.class, center, x, y, z, null);
    }
    default Collection<LivingEntity> getNearbyLivingEntities(Location center, double x, double y, double z, Predicate<? super LivingEntity> filter) {
        return getNearbyEntitiesByType(LivingEntity.class, center, x, y, z, filter);
    }
    default Collection<Player> getNearbyPlayers(Location center, double radius) { return getNearbyEntitiesByType(Player.class, center, radius); }
    default Collection<Player> getNearbyPlayers(Location center, double radius, Predicate<? super Player> filter) {
        return getNearbyEntitiesByType(Player.class, center, radius, filter);
    }
    default Collection<Player> getNearbyPlayers(Location center, double x, double y, double z) {
        return getNearbyEntitiesByType(Player.class, center, x, y, z, null);
    }
    default Collection<Player> getNearbyPlayers(Location center, double x, double y, double z, Predicate<? super Player> filter) {
        return getNearbyEntitiesByType(Player.class, center, x, y, z, filter);
    }

    <T extends Entity> T createEntity(Location location, Class<T> type);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup);
    <T extends Entity> T spawn(Location location, Class<T> type, CreatureSpawnEvent.SpawnReason reason, Consumer<? super T> setup);
    /** Drops the item at exactly location; setup (null for none) runs on the item entity before it enters the world. */
    Item dropItem(Location location, ItemStack item, Consumer<? super Item> setup);
    default Item dropItem(Location location, ItemStack item) { return dropItem(location, item, null); }
    /** Drops the item with a small random offset, as a broken block does. */
    Item dropItemNaturally(Location location, ItemStack item, Consumer<? super Item> setup);
    default Item dropItemNaturally(Location location, ItemStack item) { return dropItemNaturally(location, item, null); }

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable);
    default RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false);
    }
    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable,
            double raySize, Predicate<? super Entity> filter);

    void playSound(Location location, String sound, float volume, float pitch);
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    void sendGameEvent(Entity source, GameEvent event, Vector position);
}
