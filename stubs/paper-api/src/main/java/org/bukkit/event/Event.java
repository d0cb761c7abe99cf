// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private static final ClassValue<HandlerList> LISTS = new ClassValue<>() {
        @Override
        protected HandlerList computeValue(Class<?> type) {
            return new HandlerList();
        }
    };

    /** One list per event class; events that keep their own static list override this. */
    public HandlerList getHandlers() {
        return LISTS.get(getClass());
    }

    /** Hands the event to the plug-in manager; false when a listener cancelled it. */
    public boolean callEvent() {
        Bukkit.getServer().getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
