// Stand-in of the game client's text contents (translatable or literal).
package net.minecraft;

public interface class_7417 {
}
