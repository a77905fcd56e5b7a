package app.core;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers: arrays, random numbers, digits, layout, RMS records and error logging.
 */
public class ArrayUtil {

    private static Random random = new Random();

    /** Inclusive test: rectangles that only touch, or have zero size on a shared edge, intersect. */
    public static boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Inclusive comparisons, so rectangles that only share an edge count as intersecting: a at
        // x 0 width 10 and b at x 10 do.
        return ax <= bx + bw && bx <= ax + aw && ay <= by + bh && by <= ay + ah;
    }

    /** Left x of a line of the given width for a Graphics anchor. */
    public static int alignX(int x, int width, int anchor) {
        // RIGHT is tested before HCENTER, so an anchor that carries both aligns right.
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        return x;
    }

    /** Top y of a block of the given height for a Graphics anchor; BASELINE is the first line's. */
    public static int alignY(int y, int height, int anchor, Font f) {
        // BOTTOM wins over VCENTER, which wins over BASELINE; with no vertical bit the y is taken
        // as the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            // f is read only on this branch.
            return y - f.getBaselinePosition();
        }
        return y;
    }

    public static void fill(Object[] a, Object v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fill(boolean[] a, boolean v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fill(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /** 0 to n-1. */
    public static int random(int n) {
        // n must be positive; Random.nextInt throws IllegalArgumentException otherwise.
        return random.nextInt(n);
    }

    /** lo to hi-1. */
    public static int random(int lo, int hi) {
        // hi must be greater than lo; random(3, 6) gives 3, 4 or 5.
        return lo + random.nextInt(hi - lo);
    }

    public static int randomBetween(int lo, int hi) {
        return random(lo, hi);
    }

    public static int randomRange(int lo, int hi) {
        return random(lo, hi);
    }

    /** Decimal digits, least significant first; 0 gives {0}. */
    public static int[] toDigits(int v) {
        int n = 1;
        // Counts the digits by dividing by 10: 1234 gives n = 4. Division truncates toward zero,
        // so -42 also gives 2 digits, and padDigits then returns {-2, -4}.
        for (int rest = v / 10; rest != 0; rest /= 10) {
            n++;
        }
        return padDigits(v, n);
    }

    public static int[] getFrame(int v) {
        return toDigits(v);
    }

    /** The lowest n decimal digits, zero-padded, least significant first. */
    public static int[] padDigits(int v, int n) {
        int[] digits = new int[n];
        for (int i = 0; i < n; i++) {
            // Digits beyond n are dropped and missing ones are 0: padDigits(1234, 2) gives {4, 3}
            // and padDigits(7, 3) gives {7, 0, 0}.
            digits[i] = v % 10;
            v /= 10;
        }
        return digits;
    }

    public static int[] toDigitsPadded(int v, int n) {
        return padDigits(v, n);
    }

    /** Milliseconds split into {ms, seconds, minutes, hours}. */
    public static long[] splitTime(long ms) {
        // Hours are not wrapped: 3723004 ms gives {4, 3, 2, 1}, that is 4 ms, 3 s, 2 min and 1 h.
        return new long[]{ms % 1000L, ms / 1000L % 60L, ms / 60000L % 60L, ms / 3600000L};
    }

    /** Left x of each item laid out in a row with gap between items, centred in total. */
    public static int[] layoutCentered(int[] widths, int gap, int total) {
        // Counts only the gaps between items: widths {20, 30} with gap 10 and total 100 give sum
        // 60, a start of 20 and xs {20, 50}.
        int sum = gap * (widths.length - 1);
        for (int i = 0; i < widths.length; i++) {
            sum += widths[i];
        }
        int[] xs = new int[widths.length];
        int x = (total - sum) / 2;
        for (int i = 0; i < widths.length; i++) {
            xs[i] = x;
            x += widths[i] + gap;
        }
        return xs;
    }

    public static void append(Vector v, int x) {
        // Vector holds only objects, so the int is boxed; intAt may only read elements stored by
        // append.
        v.addElement(new Integer(x));
    }

    public static int intAt(Vector v, int i) {
        return ((Integer) v.elementAt(i)).intValue();
    }

    public static void addShort(Vector v, short s) {
        v.addElement(new Short(s));
    }

    public static short[] toShortArray(Vector v) {
        short[] a = new short[v.size()];
        for (int i = 0; i < a.length; i++) {
            // Every element must be a Short, as stored by addShort; any other type throws
            // ClassCastException.
            a[i] = ((Short) v.elementAt(i)).shortValue();
        }
        return a;
    }

    /** The first record of a record store, or null when it has none. */
    public static byte[] readBytes(String store) throws RecordStoreException {
        // true creates the store when it is missing, so reading an unknown name leaves an empty
        // store behind.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // Only record 1 is read; it is the record that writeBytes adds to an empty store.
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            // The finally block closes the store even when getRecord throws.
            rs.closeRecordStore();
        }
    }

    /** Stores data as the first record of a record store. */
    public static void writeBytes(String store, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // The first write adds record 1 and later writes overwrite it, so this method keeps a
            // single record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void log(Exception e) {
        e.printStackTrace();
    }

    public static void logError(Exception e) {
        log(e);
    }

    public static void logException(Exception e) {
        log(e);
    }

    public static void handleError(Exception e) {
        log(e);
    }
}
