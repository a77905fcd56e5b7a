/*
 * Tracks a view's world position, size and screen offset, converts world coordinates to screen
 * coordinates for drawing, and copies its moves onto registered follower cameras. setX and setY
 * are the only paths that change the position: they record the previous value and, only on a real
 * change, tell each listener. Each listener moves by the same delta, scaled by the two cameras'
 * scale factors, and then notifies its own listeners. pushYHistory and setTime also end in setY or
 * setX.
 */
package app.tilemap;

import app.core.MathUtil;
import app.core.Rect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Viewport with a scroll position, a size and a screen offset.
 *
 * <p>All {@code *At} methods take world-space coordinates and apply the
 * camera's scroll position and offset; {@link #toRect()} produces the
 * current view rect in world space.
 *
 * <p>Other cameras can be registered as listeners; they follow this
 * camera's movement, scaled by the ratio of the scale factors. A
 * recent-position history per axis (8 samples each) is kept for
 * smoothed scrolling.
 */
public class Camera {
    protected int x;
    protected int y;
    protected int prevX;
    protected int prevY;
    protected int width;
    protected int height;
    protected int offsetX;
    protected int offsetY;

    /**
     * These are eight-sample windows for averaging. resetHistory fills them so the first averages
     * start from the reset position rather than from zero.
     */
    private int[] xHistory = new int[8];
    private int[] yHistory = new int[8];

    protected int scaleX = 1;   // scale factor for movement mirrored between cameras on X
    protected int scaleY = 1;   // scale factor for movement mirrored between cameras on Y

    private boolean followX = true;
    private boolean followY = true;

    private Vector listeners = new Vector();

    protected long time;

    public Camera() {
    }

    public Camera(int originX, int originY, int cameraWidth, int cameraHeight) {
        setOffset(originX, originY);
        setSize(cameraWidth, cameraHeight);
    }

    public Rect toRect() {
        return new Rect(x, y, width, height);
    }

    /**
     * An unchanged value returns early, so prevX holds the position before the last real change
     * and followers never receive a zero move.
     */
    public void setX(int n) {
        if (x != n) {
            prevX = x;
            x = n;
            notifyX();
        }
    }

    public void setY(int n) {
        if (y != n) {
            prevY = y;
            y = n;
            notifyY();
        }
    }

    public void setScaleX(int scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(int scaleY) {
        this.scaleY = scaleY;
    }

    public void setPosition(int newX, int newY) {
        setX(newX);
        setY(newY);
    }

    public void moveX(int deltaX) {
        setX(x + deltaX);
    }

    public void moveY(int deltaY) {
        setY(y + deltaY);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPrevX() {
        return prevX;
    }

    public int getPrevY() {
        return prevY;
    }

    public int getScaleX() {
        return scaleX;
    }

    public int getScaleY() {
        return scaleY;
    }

    public void setOffsetX(int n) {
        offsetX = n;
    }

    public void setOffsetY(int n) {
        offsetY = n;
    }

    public void setOffset(int originX, int originY) {
        setOffsetX(originX);
        setOffsetY(originY);
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setSize(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * For example, x 100, offsetX 16 and worldX 120 give screen x 36.
     */
    public final int toScreenX(int worldX) {
        return worldX - x + offsetX;
    }

    public final int toScreenY(int worldY) {
        return worldY - y + offsetY;
    }

    public int getScreenX(int worldX) { return toScreenX(worldX); }

    public int getScreenY(int worldY) { return toScreenY(worldY); }

    public void moveTo(int newX, int newY) { setPosition(newX, newY); }

    public Rect getViewRect() { return toRect(); }

    public void pushYHistory(int worldY) {
        setY(average(yHistory, worldY));
    }

    /**
     * Shifts the window left, dropping the oldest sample, appends the new one and returns the
     * truncated mean. Eight zeros followed by a push of 80 give 10, so y eases toward a target
     * over eight pushes.
     */
    private int average(int[] array, int newValue) {
        int length = array.length;

        for (int i = 1; i < length; i++) {
            array[i - 1] = array[i];
        }

        array[length - 1] = newValue;

        int total = 0;

        for (int i = 0; i < length; i++) {
            total += array[i];
        }
        return total / length;
    }

    private void fillXHistory(int initialX) {
        for (int i = 0; i < xHistory.length; i++) {
            xHistory[i] = initialX;
        }
    }

    private void fillYHistory(int initialY) {
        for (int i = 0; i < yHistory.length; i++) {
            yHistory[i] = initialY;
        }
    }

    public void resetHistory(int initialX, int initialY) {
        // Setting the position first passes the jump on to listeners; the fills then make later
        // averages start at the new values.
        setPosition(initialX, initialY);
        fillXHistory(initialX);
        fillYHistory(initialY);
    }

    public void addListener(Camera listener) {
        listeners.addElement(listener);
    }

    public void clearListeners() {
        listeners.removeAllElements();
    }

    protected void notifyX() {
        int size = listenerCount();

        // Each follower's setX notifies its own listeners, so a move spreads down a chain of
        // cameras.
        for (int i = 0; i < size; i++) {
            ((Camera) listeners.elementAt(i)).followX(this);
        }
    }

    protected void notifyY() {
        int size = listenerCount();

        for (int i = 0; i < size; i++) {
            ((Camera) listeners.elementAt(i)).followY(this);
        }
    }

    public int listenerCount() {
        return listeners.size();
    }

    public void setFollowX(boolean enabled) {
        followX = enabled;
    }

    public void setFollowY(boolean enabled) {
        followY = enabled;
    }

    protected void followX(Camera master) {
        if (followX) {
            // The master's last delta is scaled by master scale over this scale, using integer
            // division. A 10-pixel move with scales 1 and 2 moves this camera 5, a 1-pixel move
            // moves it 0, and a scaleX of 0 here throws ArithmeticException.
            moveX((master.getX() - master.getPrevX()) * master.getScaleX() / scaleX);
        }

    }

    protected void followY(Camera master) {
        if (followY) {
            moveY((master.getY() - master.getPrevY()) * master.getScaleY() / scaleY);
        }
    }

    public void setTime(long value) {
        time = value;

        // x comes from MathUtil.toPosition(time), cast to int; y is untouched.
        setX((int) MathUtil.toPosition(time));
    }

    public void advanceTime(long step) {
        setTime(time + step);
    }

    public void drawRectAt(Graphics g, int worldX, int worldY, int w, int h) {
        // Only the corner is converted; w and h pass through unscaled.
        g.drawRect(toScreenX(worldX), toScreenY(worldY), w, h);
    }

    public void fillRectAt(Graphics g, int worldX, int worldY, int w, int h) {
        g.fillRect(toScreenX(worldX), toScreenY(worldY), w, h);
    }

    public void fillRect(Graphics g, Rect r) {
        fillRectAt(g, r.x, r.y, r.width, r.height);
    }
}
