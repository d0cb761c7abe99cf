// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.VoxelShape;

public interface Block {
    World getWorld();
    Chunk getChunk();
    int getX();
    int getY();
    int getZ();
    /** A new location at the block's lower corner. */
    Location getLocation();
    Block getRelative(int dx, int dy, int dz);
    Block getRelative(BlockFace face);

    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    BlockState getState();
    BlockState getState(boolean useSnapshot);
    boolean canPlace(BlockData data);
    boolean breakNaturally();
    /** Applies bone meal to the block as if used on the given face; true if it had an effect. */
    boolean applyBoneMeal(BlockFace face);

    boolean isEmpty();
    boolean isLiquid();
    boolean isPassable();
    VoxelShape getCollisionShape();
    SoundGroup getBlockSoundGroup();

    byte getLightLevel();
    byte getLightFromSky();
    byte getLightFromBlocks();
    Biome getBiome();
    double getTemperature();
}
