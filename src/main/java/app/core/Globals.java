package app.core;

import app.input.GameKeys;
import app.input.KeyState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen Canvas host with the frame loop: a thread repaints each frame and paint feeds the
 * input states, then calls paintFrame, which runs the frame's logic and drawing.
 */
public abstract class Globals extends Canvas implements Runnable {

    /**
     * Keys (left soft key = KEY_A, right soft key = KEY_B, clear = KEY_C); input is the same object.
     */
    public static KeyState keys, input;
    public static Pointer pointer = new Pointer();
    public static Feedback feedback = new Feedback();
    /**
     * Target ms per frame; the loop sleeps out the rest of each frame.
     */
    public static int targetFrameTime = 60;
    /**
     * Measured ms the last frame took.
     */
    public static int frameTime = targetFrameTime;

    /**
     * An event queued by the subclass; dropped on pause.
     */
    protected Object pendingEvent;
    private Thread loop;

    protected Globals() {
        setFullScreenMode(true);
        // -6, -7 and -8 are the left soft, right soft and clear key codes for KEY_A, KEY_B and
        // KEY_C. Both statics point to one KeyState, and a later Globals replaces it.
        keys = input = new KeyState(this, new GameKeys(-6, -7, -8));
    }

    protected abstract void updateState();

    protected abstract void paintFrame(Graphics g);

    public void paint(Graphics g) {
        // Input is latched before paintFrame, so the frame's logic sees the presses made since the
        // last frame.
        keys.update();
        pointer.update();
        paintFrame(g);
    }

    protected void keyPressed(int keyCode) {
        keys.press(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keys.release(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        pointer.press(x, y);
    }

    /**
     * Frame loop: repaint and wait for the paint, then sleep to targetFrameTime ms.
     */
    public void run() {
        // The loop runs only while it is the current loop thread. Clearing loop, or starting a new
        // thread, makes this one exit after its current frame.
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            repaint();
            // serviceRepaints blocks until paint has run, so the measured time includes the
            // drawing.
            serviceRepaints();
            // A 25 ms frame sleeps 35 ms; a frame of 60 ms or more does not sleep.
            long rest = targetFrameTime - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
            // Includes the sleep, so this reads about 60 while frames keep up and more when they
            // run long.
            frameTime = (int) (System.currentTimeMillis() - start);
        }
    }

    /**
     * Starts the frame loop (MIDlet.startApp).
     */
    public void appResumed() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Stops the frame loop (MIDlet.pauseApp).
     */
    public void appPaused() {
        // Only clears the reference; the thread may finish one more frame. A later appResumed
        // starts a new thread.
        loop = null;
    }

    /**
     * Stops the frame loop (MIDlet.destroyApp).
     */
    public void appDestroyed() {
        loop = null;
    }
}
