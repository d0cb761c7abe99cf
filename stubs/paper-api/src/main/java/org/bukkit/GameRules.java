// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

public final class GameRules {
    private GameRules() { }

    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", Boolean.class, true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", Boolean.class, true);
    public static final GameRule<Boolean> BLOCK_DROPS = new GameRule<>("block_drops", Boolean.class, true);
    public static final GameRule<Boolean> MOB_DROPS = new GameRule<>("mob_drops", Boolean.class, true);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", Boolean.class, true);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", Boolean.class, true);
    public static final GameRule<Boolean> SPAWN_WARDENS = new GameRule<>("spawn_wardens", Boolean.class, true);
    public static final GameRule<Boolean> UNIVERSAL_ANGER = new GameRule<>("universal_anger", Boolean.class, false);
}
