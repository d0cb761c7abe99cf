// Stand-in of the game client's data component types, only those 002_jade reads.
package net.minecraft;

public final class class_9334 {
    public static final class_9331<class_2561> field_50239 = new class_9331<>() { }; // item name
    public static final class_9331<class_2960> field_54199 = new class_9331<>() { }; // item model

    private class_9334() {
    }
}
