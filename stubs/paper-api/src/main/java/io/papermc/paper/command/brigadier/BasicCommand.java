// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

@FunctionalInterface
public interface BasicCommand {
    /** args are the words after the label. */
    void execute(CommandSourceStack commandSourceStack, String[] args);

    /** Completions for the last word of args. */
    default Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return List.of();
    }

    /** The permission a sender needs, or null when everyone may run the command. */
    default String permission() {
        return null;
    }
}
