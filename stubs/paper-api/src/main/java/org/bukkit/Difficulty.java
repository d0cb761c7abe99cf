// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    /** 0 for peaceful up to 3 for hard. */
    public int getValue() { return ordinal(); }
}
