// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.scoreboard;

/** The server's scoreboards; the server implements it. */
public interface ScoreboardManager {
    /** The scoreboard the server saves and shows by default. */
    Scoreboard getMainScoreboard();
}
