package app.core;

/**
 * Fixed-point Bounds built from a polar offset.
 */
public class FixedRect extends Bounds {

    /**
     * The point dist away from (x, y) at angle degrees (0 right, 90 up); all arguments and the
     * result are fixed point.
     */
    public static FixedRect of(long x, long y, long dist, long angle) {
        // The angle is truncated to whole degrees and wrapped into 0..359 before cos and sin are
        // taken.
        long idx = MathUtil.toIndex((int) MathUtil.fromFixed(angle));
        FixedRect r = new FixedRect();
        // dist times cos multiplies two fixed-point values, so one shift brings the product back
        // to 16 fraction bits.
        r.x = x + MathUtil.fromFixed(dist * MathUtil.cosOf(idx));
        // y is subtracted because screen y grows downward, so 90 degrees points up.
        r.y = y - MathUtil.fromFixed(dist * MathUtil.sinOf(idx));
        return r;
    }
}
