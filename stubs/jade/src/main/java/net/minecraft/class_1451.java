// Stand-in of the game client's cat entity with its variant.
package net.minecraft;

public class class_1451 extends class_1297 {
    private final class_6880<?> variant;

    public class_1451(class_6880<?> variant) {
        this.variant = variant;
    }

    public class_6880<?> method_47843() {
        return variant;
    }
}
