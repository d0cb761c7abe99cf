// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

public interface Input {
    boolean isForward();
    boolean isBackward();
    boolean isLeft();
    boolean isRight();
    boolean isJump();
    boolean isSneak();
}
