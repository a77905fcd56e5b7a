/*
 * Keeps a ring of on/off flags, a cursor and a fixed-width window [start, end] that scrolls to
 * keep the cursor inside it. seekNext and seekPrevious move the cursor around the ring to the
 * nearest set flag by calling advance or retreat. Those two methods wrap the cursor and move the
 * window.
 */
package game.board;

public class CircularFlags {
    private int size;
    private boolean[] flags;
    private int windowSize;
    private int cursor;
    private int start;
    private int end;

    public CircularFlags(int thisSize, int thisWindowSize) {
        // The window is never wider than the ring: size 3 with window 5 gives windowSize 3.
        int minSize = thisWindowSize;
        if (minSize > thisSize) minSize = thisSize;
        windowSize = minSize;
        size = thisSize;

        flags = new boolean[size];
        // Every flag starts set, so at first each seek moves the cursor by one.
        for(int i = 0; i < flags.length; i ++)
            flags[i] = true;
        reset();
    }

    public void reset() {
        setStart(0);
        cursor = 0;
    }

    public void setFlag(int index, boolean b) {
        if (index < 0 || index >= size)
            return;

        flags[index] = b;
    }

    public boolean getFlag(int index) {
        if (index < 0 || index >= size)
            return false;

        return flags[index];
    }

    public void seekNext() {
        // The search starts at offset 1 so the cursor's own entry is not matched. If no other flag
        // is set, the cursor does not move.
        for (int i = 1; i < size; i ++) {
            if (getFlag((cursor + i) % size)) {
                advance(i);
                return;
            }
        }
    }

    public void seekPrevious() {
        for (int i = 1; i < size; i ++) {
            int j = (cursor - i) % size;
            if (j < 0) j += size;
            if (getFlag(j)) {
                retreat(i);
                return;
            }
        }
    }

    public void advance(int d) {
        if (d < 0) throw new IllegalArgumentException();

        cursor += d;
        // Wrapping jumps the window to the cursor: size 10, window 4, cursor 8 and advance(3) give
        // cursor 1 and window 1..4. Without a wrap the window scrolls only as far as needed:
        // cursor 5 with window 1..4 gives window 2..5.
        if (cursor >= size) {
            cursor %= size;
            setStart(cursor);
        } else if (cursor > end) {
            setEnd(cursor);
        }
    }

    public void retreat(int d) {
        if (d < 0) throw new IllegalArgumentException();

        cursor -= d;
        // Java's % keeps the sign, so size is added back: from cursor 0, retreat(1) gives -1 % 10
        // = -1, then 9, and setEnd(9) makes the window 6..9.
        if (cursor < 0) {
            cursor %= size;
            cursor += size;
            setEnd(cursor);
        } else if (cursor < start) {
            setStart(cursor);
        }
    }

    /**
     * Both setters keep the window inside 0..size-1 by sliding it, never by shrinking it.
     */
    private void setStart(int thisStart) {
        start = thisStart;
        end = start + windowSize - 1;
        if (end > size - 1) {
            end = size - 1;
            start = end - windowSize + 1;
        }
    }

    public int getStart() { return start; }

    private void setEnd(int thisEnd) {
        end = thisEnd;
        start = end - windowSize + 1;
        if (start < 0) {
            start = 0;
            end = start + windowSize - 1;
        }
    }

    public int getEnd() { return end; }

    /**
     * Steps one position at a time so the window scrolls exactly as repeated advance(1) calls
     * would.
     */
    public void resetAndAdvance(int d) {
        reset();
        for (int i = 0; i < d; i ++)
            advance(1);
    }

    public int getCursor() {
        return cursor;
    }

    public int getSize() {
        return size;
    }

    public int getWindowSize() {
        return windowSize;
    }
}
