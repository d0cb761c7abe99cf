// Stand-in of the game client's chicken entity with its variant.
package net.minecraft;

public class class_1428 extends class_1297 {
    private final class_6880<?> variant;

    public class_1428(class_6880<?> variant) {
        this.variant = variant;
    }

    public class_6880<?> method_67522() {
        return variant;
    }
}
