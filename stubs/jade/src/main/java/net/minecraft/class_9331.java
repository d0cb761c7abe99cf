// Stand-in of the game client's data component type (a key for a component value of type T).
package net.minecraft;

public interface class_9331<T> {
}
