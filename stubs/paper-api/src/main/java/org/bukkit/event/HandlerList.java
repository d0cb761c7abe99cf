// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event;

/** The handlers of one event type. The stand-in plug-in manager keeps its registrations itself, by event class. */
public class HandlerList {
}
