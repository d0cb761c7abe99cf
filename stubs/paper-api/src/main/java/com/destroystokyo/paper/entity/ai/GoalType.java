// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package com.destroystokyo.paper.entity.ai;

public enum GoalType { MOVE, LOOK, JUMP }
