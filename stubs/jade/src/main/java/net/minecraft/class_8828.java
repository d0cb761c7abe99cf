// Stand-in of the game client's literal text contents: the text itself.
package net.minecraft;

public record class_8828(String text) implements class_7417 {
}
