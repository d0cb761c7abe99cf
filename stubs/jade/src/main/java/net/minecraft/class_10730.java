// Stand-in of the game client's cow entity with its variant.
package net.minecraft;

public class class_10730 extends class_1297 {
    private final class_6880<?> variant;

    public class_10730(class_6880<?> variant) {
        this.variant = variant;
    }

    public class_6880<?> method_67349() {
        return variant;
    }
}
