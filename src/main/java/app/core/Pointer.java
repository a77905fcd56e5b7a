package app.core;

/**
 * Touch state: where the pointer last went down, and whether that happened this frame.
 */
public class Pointer {

    private int x, y;
    private boolean tapped, pressed;

    /**
     * Called by the host on a pointer press.
     */
    public void press(int x, int y) {
        this.x = x;
        this.y = y;
        // Presses between two frames collapse into one; only the last position is kept.
        tapped = true;
    }

    /**
     * Called by the host once per frame; a press shows for exactly one frame.
     */
    public void update() {
        pressed = tapped;
        tapped = false;
    }

    public boolean isPressed() {
        return pressed;
    }

    public boolean isInside(int rx, int ry, int w, int h) {
        // Half-open, unlike ArrayUtil.rectsIntersect: the right and bottom edges are outside. It
        // tests the last press even in frames with no press.
        return x >= rx && x < rx + w && y >= ry && y < ry + h;
    }
}
