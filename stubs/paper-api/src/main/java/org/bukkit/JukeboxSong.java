// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

/** A song a jukebox can play, from the server's jukebox song registry. */
public interface JukeboxSong extends Keyed {
}
