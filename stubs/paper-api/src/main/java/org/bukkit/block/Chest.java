// Stand-in for the Paper 1.21.11 API type of this name: only the members that AlexsMobsPaper calls.
package org.bukkit.block;

public interface Chest extends Container {
}
