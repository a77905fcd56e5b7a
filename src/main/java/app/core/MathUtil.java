package app.core;

/**
 * Fixed-point maths on longs with 16 fraction bits.
 */
public class MathUtil {

    public static final int SHIFT = 16;
    /**
     * 65536, which is 1.0.
     */
    public static final long ONE = 1L << SHIFT;

    public static long toFixed(long n) {
        // Values beyond about ±2^47 lose their top bits in the shift.
        return n << SHIFT;
    }

    /** Whole part, rounded toward negative infinity. */
    public static long fromFixed(long f) {
        // The shift is arithmetic: fromFixed(-0.5) is -1, not 0.
        return f >> SHIFT;
    }

    /** Nearest whole number. */
    public static long round(long f) {
        // Adds one half before shifting, so ties round up: 1.5 gives 2 and -1.5 gives -1.
        return (f + (ONE >> 1)) >> SHIFT;
    }

    /** Parses a decimal such as "22.5". */
    public static long parseFixed(String s) {
        // The cast truncates toward zero; "22.5" gives 1474560.
        return (long) (Double.parseDouble(s) * ONE);
    }

    /** Degrees wrapped into 0..359. */
    public static long toIndex(int degrees) {
        // Java % keeps the sign of the dividend, hence the +360 and the second %: -90 becomes 270.
        return ((degrees % 360) + 360) % 360;
    }

    public static long cosOf(long idx) {
        // Computed on every call; the result runs from -65536 to 65536 and is rounded, so cos of
        // 90 is exactly 0.
        return (long) Math.floor(Math.cos(Math.toRadians(idx)) * ONE + 0.5);
    }

    public static long sinOf(long idx) {
        return (long) Math.floor(Math.sin(Math.toRadians(idx)) * ONE + 0.5);
    }

    /** A fixed-point time read as a whole position. */
    public static long toPosition(long time) {
        return fromFixed(time);
    }
}
