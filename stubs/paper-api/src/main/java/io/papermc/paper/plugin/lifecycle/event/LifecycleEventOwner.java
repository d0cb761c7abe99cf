// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.plugin.lifecycle.event;

/** What may register lifecycle handlers: a plug-in or its bootstrapper's context. */
public interface LifecycleEventOwner {
}
