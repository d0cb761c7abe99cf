/*
 * Converts an int to decimal text with Integer.toString.
 */
package io.github.caldano.alexsmobs;

final class TextNum {
    private TextNum() {
    }

    static String of(int value) {
        return Integer.toString(value);
    }
}
