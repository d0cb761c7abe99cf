// Stand-in server: the main scoreboard with its teams (entries: player names and entity UUIDs, options, friendly fire).
package standin.server;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

final class Scoreboards implements ScoreboardManager {
    private final Board main = new Board();

    @Override public Scoreboard getMainScoreboard() { return main; }

    /** A player is on a team by name, any other entity by its UUID, as on the real server. */
    static String entry(Entity entity) {
        if (entity == null) throw new IllegalArgumentException("Entity cannot be null");
        return entity instanceof Player p ? p.getName() : entity.getUniqueId().toString();
    }

    static final class Board implements Scoreboard {
        private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

        /**
         * A null name is stored like any other key here, whereas CraftBukkit rejects it with an
         * IllegalArgumentException.
         */
        @Override
        public Team registerNewTeam(String name) {
            if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            TeamImpl team = new TeamImpl(this, name);
            teams.put(name, team);
            return team;
        }

        /**
         * A null name simply finds no team here, whereas CraftBukkit throws an
         * IllegalArgumentException for it.
         */
        @Override public Team getTeam(String name) { return teams.get(name); }

        @Override
        public Team getEntityTeam(Entity entity) {
            String entry = entry(entity);
            for (TeamImpl t : teams.values()) if (t.entries.contains(entry)) return t;
            return null;
        }
    }

    static final class TeamImpl implements Team {
        private final Board board;
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
        private boolean registered = true;

        TeamImpl(Board board, String name) {
            this.board = board;
            this.name = name;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override
        public void addEntity(Entity entity) {
            check();
            String entry = entry(entity);
            for (TeamImpl t : board.teams.values()) t.entries.remove(entry);
            entries.add(entry);
        }

        @Override public boolean removeEntity(Entity entity) { check(); return entries.remove(entry(entity)); }
        @Override public boolean hasEntity(Entity entity) { check(); return entries.contains(entry(entity)); }
        /** New teams allow friendly fire, and the API offers no way to change that. */
        @Override public boolean allowFriendlyFire() { check(); return true; }
        @Override public void setOption(Option option, OptionStatus status) { check(); options.put(option, status); }

        /** The option's status (ALWAYS until set). */
        public OptionStatus option(Option option) { check(); return options.getOrDefault(option, OptionStatus.ALWAYS); }

        @Override
        public void unregister() {
            check();
            board.teams.remove(name);
            registered = false;
        }

        @Override public String toString() { return "Team[" + name + ", " + entries + "]"; }
    }
}
