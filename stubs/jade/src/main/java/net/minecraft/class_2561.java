// Stand-in of the game client's text component: its contents.
package net.minecraft;

public interface class_2561 {
    class_7417 method_10851();
}
