package app.core;

/**
 * A position in MathUtil fixed point.
 */
public class Bounds {

    /**
     * x and y have 16 fraction bits; MathUtil.ONE is 1.0.
     */
    public long x;
    public long y;
}
