package app.draw;

/**
 * Packed ARGB colour helpers and percent-to-alpha values.
 */
public class SpeedTable {
    public static int getAlpha(int argb) {
        // The unsigned shift keeps an alpha byte of 0xFF at 255 instead of a negative value.
        return (argb >>> 24) & 0xFF;
    }

    public static int getRed(int argb) {
        return (argb >> 16) & 0xFF;
    }

    public static int getGreen(int argb) {
        return (argb >> 8) & 0xFF;
    }

    public static int getBlue(int argb) {
        return argb & 0xFF;
    }

    public static int toColor(int r, int g, int b, int a) {
        // Nothing is masked, so each component must be 0..255 or it spills into its neighbour.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Alpha 0..255 for a percentage 0..100. */
    public static int valueFor(int percent) {
        // Integer division truncates: 50 gives 127 and 100 gives 255.
        return percent * 255 / 100;
    }

    /** An RGB colour with the alpha of a speed percentage (100 is opaque). */
    public static int colourFor(int speed, int rgb) {
        // The alpha byte replaces any alpha already in rgb.
        return (valueFor(speed) << 24) | (rgb & 0xFFFFFF);
    }

    /** The speed percentage of a stored value, which holds it as is. */
    public static int speedFor(int stored) {
        return stored;
    }
}
