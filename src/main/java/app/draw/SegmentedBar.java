/*
 * Animates a grid of cells filling in rings from the outer edge inward, one side at a time, and
 * paints the filled cells in a single color. setup sizes the grid and allocates one run array per
 * side, with one entry per ring. restart or start must come next: direction starts at 0, and only
 * restart sets it to 1. Each update call grows the counter of the side named by mode by stepSize
 * and stores it as that ring's run. When the run passes the ring's span, mode moves to the next
 * side, and the next side's ring index may advance. paint turns every stored run into cells.
 */
package app.draw;

import app.core.ArrayUtil;
import app.core.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class SegmentedBar {

    private short[] topRuns;
    private short[] bottomRuns;
    private short[] rightRuns;
    private short[] leftRuns;

    private short maxColumns;
    private short maxRows;

    private short bottomCounter;
    private short topCounter;

    private short rightCounter;
    private short leftCounter;

    private short cellWidth;
    private short cellHeight;

    // fill speed
    private short stepSize = 1; // 1, 2, 3, etc

    private short barWidth;
    private short barHeight;

    private byte mode;
    private byte bottomIndex;
    private byte topIndex;
    private byte rightIndex;
    private byte leftIndex;
    private byte direction;

    private boolean done;

    public void setup(int w, int h, int cellW, int cellH) {
        barWidth = (short) w;
        barHeight = (short) h;

        cellWidth = (short) cellW;
        cellHeight = (short) cellH;

        // These are whole cells only; a cell size of zero throws ArithmeticException here.
        maxColumns = (short) (w / cellWidth);
        maxRows = (short) (h / cellHeight);

        // Each array gets one ring per two rows or columns, plus one; for example, 7 rows give 4
        // entries in the top and bottom arrays.
        short topSize = (short) ((maxRows >> 1) + 1);
        short bottomSize = (short) ((maxRows >> 1) + 1);
        short rightSize = (short) ((maxColumns >> 1) + 1);
        short leftSize = (short) ((maxColumns >> 1) + 1);

        topRuns = new short[topSize];
        bottomRuns = new short[bottomSize];
        rightRuns = new short[rightSize];
        leftRuns = new short[leftSize];
    }

    public void setGrid(int w, int h, int cellW, int cellH) { setup(w, h, cellW, cellH); }

    public void setSpeed(int s) { setStepSize(s); }

    public void start() { restart(); }

    public void setStepSize(int s) {
        stepSize = (short) s;
    }

    public void restart() {
        clearCounts();
        // Direction 1 grows runs. The update methods handle only directions 1 and 2, so the 0 left
        // from construction makes every update do nothing.
        setDirection((byte) 1);
        mode = 0;
        setDone(false);
    }

    public void clearCounts() {
        ArrayUtil.fill(topRuns, (short) 0);
        ArrayUtil.fill(bottomRuns, (short) 0);
        ArrayUtil.fill(rightRuns, (short) 0);
        ArrayUtil.fill(leftRuns, (short) 0);

        bottomCounter = 0;
        rightCounter = 0;
        topCounter = 0;
        leftCounter = 0;

        bottomIndex = 0;
        rightIndex = 0;
        topIndex = 0;
        leftIndex = 0;
    }

    public boolean isDone() {
        return done;
    }

    private void setDone(boolean n) {
        done = n;
    }

    private void setDirection(byte newDirection) {
        if (direction != newDirection) {
            direction = newDirection;
        }
    }

    public void update() {

        // done is not checked here; callers find out through isDone.
        switch (mode) {
            case 0:
                updateBottom();
                break;
            case 1:
                updateRight();
                break;
            case 2:
                updateTop();
                break;
            case 3:
                updateLeft();
                break;
        }
    }

    private void updateBottom() {
        switch (direction) {
            case 1:
                bottomCounter += stepSize;

                // The run is stored before the overflow test, so a finished run can exceed the
                // ring's span by up to stepSize. With maxColumns 10 and stepSize 1, ring 0 stores
                // 1 through 11 and switches at 11.
                bottomRuns[bottomIndex] = bottomCounter;

                // Ring i spans the full width minus one cell per earlier ring at each end; for
                // example, ring 2 of 10 columns spans 10 - 4 = 6 cells.
                if (bottomCounter > (maxColumns - bottomIndex * 2)) {

                    bottomCounter = 0;
                    // switch to the right mode
                    mode = 1;

                    // The bottomIndex != 0 guard keeps the first lap on ring 0. The right, top and
                    // left indices each advance only when the side before them finishes a ring
                    // other than 0, while bottomIndex advances when the left side finishes.
                    if (rightIndex < rightRuns.length - 1 && bottomIndex != 0) {
                        rightIndex++;
                    }
                }
                break;
            case 2:
                // Emptying reloads the counter from the stored run, because each side's counter is
                // reset to zero when it switches.
                bottomCounter = bottomRuns[bottomIndex];
                bottomCounter -= stepSize;

                bottomRuns[bottomIndex] = bottomCounter;

                if (bottomCounter <= 0) {
                    bottomCounter = 0;
                    if (bottomIndex == 0) {
                        // complete
                        setDone(true);
                    } else {
                        // switch to the left mode
                        mode = 3;
                    }

                    if (leftIndex > 0) {
                        leftIndex--;
                    }
                }
                break;
        }
    }

    private void updateRight() {
        switch (direction) {
            case 1:
                rightCounter += stepSize;

                rightRuns[rightIndex] = rightCounter;

                if (rightCounter > (maxRows - rightIndex * 2)) {

                    rightCounter = 0;
                    // switch to the top mode
                    mode = 2;

                    if (topIndex < topRuns.length - 1 && rightIndex != 0) {
                        topIndex++;
                    }
                }
                break;
            case 2:
                rightCounter = rightRuns[rightIndex];
                rightCounter -= stepSize;

                rightRuns[rightIndex] = rightCounter;

                if (rightCounter <= 0) {
                    rightCounter = 0;
                    // switch to the bottom mode
                    mode = 0;

                    if (bottomIndex > 0 && rightIndex != rightRuns.length - 1) {
                        bottomIndex--;
                    }
                }
                break;
        }
    }

    private void updateTop() {
        switch (direction) {
            case 1:
                topCounter += stepSize;

                topRuns[topIndex] = topCounter;

                if (topCounter > (maxColumns - topIndex * 2)) {

                    topCounter = 0;
                    // switch to the left mode
                    mode = 3;

                    if (leftIndex < leftRuns.length - 1 && topIndex != 0) {
                        leftIndex++;
                    }
                }
                break;
            case 2:
                topCounter = topRuns[topIndex];
                topCounter -= stepSize;

                topRuns[topIndex] = topCounter;

                if (topCounter <= 0) {
                    topCounter = 0;
                    // switch to the right mode
                    mode = 1;

                    if (rightIndex > 0 && leftIndex != leftRuns.length - 1) {
                        rightIndex--;
                    }
                }
                break;
        }
    }

    private void updateLeft() {
        switch (direction) {
            case 1:
                leftCounter += stepSize;

                leftRuns[leftIndex] = leftCounter;

                if (leftCounter > (maxRows - leftIndex * 2)) {

                    leftCounter = 0;

                    // Finishing the left side moves bottomIndex to the next ring before mode
                    // returns to 0, which starts the next lap inward, unless the left side's last
                    // ring has just finished.
                    if (bottomIndex < bottomRuns.length - 1) {
                        bottomIndex++;
                    }

                    // complete
                    if (leftIndex == leftRuns.length - 1) {
                        setDone(true);
                    } else {
                        // switch to the bottom mode
                        mode = 0;
                    }
                }
                break;
            case 2:
                leftCounter = leftRuns[leftIndex];
                leftCounter -= stepSize;

                leftRuns[leftIndex] = leftCounter;

                if (leftCounter <= 0) {
                    leftCounter = 0;
                    // switch to the top mode
                    mode = 2;

                    if (topIndex > 0 && leftIndex != leftRuns.length - 1) {
                        topIndex--;
                    }
                }
                break;
        }
    }

    public void paint(Graphics g, int x, int y, int color) {
        short w = barWidth;
        short h = barHeight;

        GraphicsUtil.saveClip(g);

        // setClip comes before translate, so it takes the bar's position in the caller's
        // coordinates; after translate it would need 0,0.
        g.setClip(x, y, w, h);
        g.setColor(color);
        // Cells are laid out from 0,0, so draw them relative to the bar's position.
        g.translate(x, y);

        // bottom
        for (int i = 0; i < bottomRuns.length; i++) {
            // bottomRuns ring i fills row i counted from the bottom, growing leftward from cell i
            // counted in from the right edge.
            for (int j = 0; j < bottomRuns[i]; j++) {
                g.fillRect(
                        w - cellWidth * (j + 1) - cellWidth * (i), // x
                        h - cellHeight * (i + 1), // y
                        cellWidth, cellHeight // w, h
                );
            }
        }

        // right
        for (int i = 0; i < rightRuns.length; i++) {
            // rightRuns ring i paints column i from the left, growing upward. Together the four
            // loops trace each ring clockwise on screen, starting at its bottom-right corner.
            for (int j = 0; j < rightRuns[i]; j++) {
                g.fillRect(
                        0 + cellWidth * (i), // x
                        h - cellHeight * (j + 1) - cellHeight * (i), // y
                        cellWidth, cellHeight // w, h
                );
            }
        }

        // top
        for (int i = 0; i < topRuns.length; i++) {
            // topRuns ring i fills row i from the top, growing rightward from column i.
            for (int j = 0; j < topRuns[i]; j++) {
                g.fillRect(
                        cellWidth * j + cellWidth * (i), // x
                        0 + cellHeight * (i), // y
                        cellWidth, cellHeight // w, h
                );
            }
        }

        // left
        for (int i = 0; i < leftRuns.length; i++) {
            // leftRuns ring i paints column i counted from the right, growing downward from row i.
            for (int j = 0; j < leftRuns[i]; j++) {
                g.fillRect(
                        w - cellWidth * (i + 1), // x
                        cellHeight * j + cellHeight * (i), // y
                        cellWidth, cellHeight // w, h
                );
            }
        }

        // The translation is undone before the saved clip is restored, so the Graphics is left as
        // the caller passed it.
        g.translate(-x, -y);
        GraphicsUtil.restoreClip(g);
    }
}
