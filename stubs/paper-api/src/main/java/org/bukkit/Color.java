// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

/**
 * Stores only 24-bit RGB with no alpha part, unlike Bukkit's Color, which also keeps an alpha
 * value.
 */
public final class Color {
    public static final Color MAROON = fromRGB(0x800000);
    public static final Color RED = fromRGB(0xFF0000);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }
    public static Color fromRGB(int red, int green, int blue) {
        if (((red | green | blue) & ~0xFF) != 0) throw new IllegalArgumentException("Colour part out of range: " + red + "," + green + "," + blue);
        return new Color(red << 16 | green << 8 | blue);
    }

    public int asRGB() { return rgb; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return String.format("Color[#%06X]", rgb); }
}
