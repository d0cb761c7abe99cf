// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import org.bukkit.JukeboxSong;

/** JUKEBOX_PLAYABLE: a jukebox plays this song from the item. */
public interface JukeboxPlayable {
    JukeboxSong jukeboxSong();

    static JukeboxPlayable jukeboxPlayable(JukeboxSong song) {
        return new JukeboxValue(java.util.Objects.requireNonNull(song));
    }
}

record JukeboxValue(JukeboxSong jukeboxSong) implements JukeboxPlayable {}
