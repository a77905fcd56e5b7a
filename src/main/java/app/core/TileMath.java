package app.core;

/**
 * Small integer helpers for bits and tile grids.
 */
public class TileMath {

    /** Position of a single set bit. */
    public static int indexOf(long bit) {
        int n = 0;
        // Counts shifts until no bits remain: 1 gives 0 and 8 gives 3. With several bits set it
        // gives the highest one, and 0 gives 0.
        while ((bit >>>= 1) != 0) {
            n++;
        }
        return n;
    }

    /** Tile holding pixel p, rounded toward negative infinity. */
    public static int tileIndex(int p, int size) {
        // Java division truncates toward zero, so negative pixels are rounded down by hand. With
        // size 16, -1 gives -1, -16 gives -1 and -17 gives -2.
        return p >= 0 ? p / size : -((size - 1 - p) / size);
    }

    /** Pixel offset of p inside its tile, 0..size-1. */
    public static int tileOffset(int p, int size) {
        // With size 16, -1 gives offset 15.
        return p - tileIndex(p, size) * size;
    }

    public static int min(int[] values) {
        // Throws on an empty array.
        int m = values[0];
        for (int i = 1; i < values.length; i++) {
            m = Math.min(m, values[i]);
        }
        return m;
    }

    public static int max(int[] values) {
        int m = values[0];
        for (int i = 1; i < values.length; i++) {
            m = Math.max(m, values[i]);
        }
        return m;
    }
}
