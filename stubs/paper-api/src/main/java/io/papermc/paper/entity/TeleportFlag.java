// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.entity;

/** Extra options for a teleport. */
public interface TeleportFlag {
    enum EntityState implements TeleportFlag { RETAIN_PASSENGERS }
}
