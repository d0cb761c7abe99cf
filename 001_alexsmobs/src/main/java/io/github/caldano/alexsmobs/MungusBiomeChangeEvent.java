package io.github.caldano.alexsmobs;

import org.bukkit.block.Biome;
import org.bukkit.entity.Animals;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a mungus rewrites the biome of one 16-block chunk section. Cancelling it stops
 * that pulse's rewrite there.
 */
public final class MungusBiomeChangeEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Animals mungus;
    private final int chunkX;
    private final int chunkZ;
    private final int sectionY;
    private final Biome biome;
    private final boolean restore;
    private boolean cancelled;

    MungusBiomeChangeEvent(Animals mungus, int chunkX, int chunkZ, int sectionY, Biome biome, boolean restore) {
        this.mungus = mungus;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.sectionY = sectionY;
        this.biome = biome;
        this.restore = restore;
    }

    public Animals getMungus() {
        return mungus;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    /**
     * The section index, block y >> 4.
     */
    public int getSectionY() {
        return sectionY;
    }

    /**
     * The fungus biome being spread. On a revert the section gets the generator's biomes back
     * instead.
     */
    public Biome getBiome() {
        return biome;
    }

    /**
     * True when the dying mungus reverts the section rather than spreading its biome.
     */
    public boolean isRestore() {
        return restore;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
