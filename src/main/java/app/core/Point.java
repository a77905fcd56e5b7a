/*
 * An integer point, changed in place: translate shifts it, and transform mirrors or swaps its
 * axes.
 */
package app.core;

/**
 * An integer point.
 */
public class Point {

    public int x;
    public int y;

    public Point() {
        this(0, 0);
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Applies one of the 8 orientations, as Rect.transform does for a zero-size rectangle.
     */
    public void transform(int orientation) {
        // Both old values are kept so the axis-swapping cases read the old x and y; writing this.x
        // first would spoil case 4.
        int px = this.x;
        int py = this.y;
        // Example: (3, 5) under case 5 becomes (-5, 3); orientation 0 or any value outside 1 to 7
        // leaves the point unchanged.
        switch (orientation) {
            case 1:
                py = -this.y;
                break;
            case 2:
                px = -this.x;
                break;
            case 3:
                px = -this.x;
                py = -this.y;
                break;
            case 4:
                px = this.y;
                py = this.x;
                break;
            case 5:
                px = -this.y;
                py = this.x;
                break;
            case 6:
                px = this.y;
                py = -this.x;
                break;
            case 7:
                px = -this.y;
                py = -this.x;
                break;
        }
        this.x = px;
        this.y = py;
    }
}
