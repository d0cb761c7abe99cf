// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Has no getHandlerList, which the Paper event has, as every Bukkit event does.
 */
public class PlayerAdvancementCriterionGrantEvent extends PlayerEvent implements Cancellable {
    private final Advancement advancement;
    private final String criterion;

    public PlayerAdvancementCriterionGrantEvent(Player who, Advancement advancement, String criterion) {
        super(who);
        this.advancement = advancement;
        this.criterion = criterion;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    public String getCriterion() {
        return criterion;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
