package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A parsed .sprite sheet: image clip rects, tiles built from parts, and sequences of tiles.
 * <p>
 * Format: big-endian, every number a signed short (DataInputStream.readShort):
 * <pre>
 * n, n x (x, y, w, h)                          image clip rects in the png
 * n, n x tile:                                 tile ids are indexes into this list
 *     rotation, px, py, pw, ph                 rotation (transform 0-7), pivot (frame box) rect
 *     n, n x (image, x, y, transform)          parts: clip rect index, offset, transform 0-7
 *     n, n x (x, y, w, h)                      rects (hit boxes)
 *     n, n x (x, y)                            points
 * n, n x (orientation, n, n x tile)            sequences: default orientation 0-7, frame tile ids
 * </pre>
 */
public class SpriteAnimation {

    private short[] images;
    private short[] rotations;
    private short[][] pivots, parts, rects, points, sequences;
    private int[] orientations;

    public SpriteAnimation(DataSource source) {
        // Everything is parsed here; later getters only index the arrays.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(source.getBytes()));
        try {
            // Each count is a signed short multiplied by the shorts per entry: 3 clip rects read
            // 12 shorts. A negative count throws NegativeArraySizeException, which is not caught.
            images = readShorts(in, in.readShort() * 4);
            int n = in.readShort();
            rotations = new short[n];
            pivots = new short[n][];
            parts = new short[n][];
            rects = new short[n][];
            points = new short[n][];
            for (int t = 0; t < n; t++) {
                rotations[t] = in.readShort();
                // The pivot has no count prefix; it is always 4 shorts.
                pivots[t] = readShorts(in, 4);
                parts[t] = readShorts(in, in.readShort() * 4);
                rects[t] = readShorts(in, in.readShort() * 4);
                points[t] = readShorts(in, in.readShort() * 2);
            }
            n = in.readShort();
            orientations = new int[n];
            sequences = new short[n][];
            for (int s = 0; s < n; s++) {
                orientations[s] = in.readShort();
                // The count here is the number of frames, with no multiplier.
                sequences[s] = readShorts(in, in.readShort());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] a = new short[count];
        for (int i = 0; i < count; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public int getSequenceCount() {
        return sequences.length;
    }

    public int getFrameCount(int seq) {
        return sequences[seq].length;
    }

    /**
     * @return the tile id of frame i of the sequence
     */
    public int getFrame(int seq, int i) {
        return sequences[seq][i];
    }

    /**
     * @return a new array, one default orientation per sequence
     */
    public int[] getDefaultOrientations() {
        // A copy, so callers can change their orientations without altering the sheet.
        int[] copy = new int[orientations.length];
        System.arraycopy(orientations, 0, copy, 0, copy.length);
        return copy;
    }

    public int getRotation(int tile) {
        return rotations[tile];
    }

    public int getPartCount(int tile) {
        // Parts are stored flat at 4 shorts each.
        return parts[tile].length / 4;
    }

    public int getPartImage(int tile, int i) {
        // Part i takes indexes i*4 to i*4+3 (image, x, y, transform); part 2 starts at 8.
        return parts[tile][i * 4];
    }

    public int getPartX(int tile, int i) {
        return parts[tile][i * 4 + 1];
    }

    public int getPartY(int tile, int i) {
        return parts[tile][i * 4 + 2];
    }

    public int getPartTransform(int tile, int i) {
        return parts[tile][i * 4 + 3];
    }

    public int getImageX(int img) {
        // Clip rects are stored flat at 4 shorts each: x, y, w, h.
        return images[img * 4];
    }

    public int getImageY(int img) {
        return images[img * 4 + 1];
    }

    public int getImageWidth(int img) {
        return images[img * 4 + 2];
    }

    public int getImageHeight(int img) {
        return images[img * 4 + 3];
    }

    /**
     * @return a new Rect, rect idx of the tile
     */
    public Rect getRect(int tile, int idx) {
        short[] r = rects[tile];
        return new Rect(r[idx * 4], r[idx * 4 + 1], r[idx * 4 + 2], r[idx * 4 + 3]);
    }

    public Rect getRectAt(int tile, int idx) {
        return getRect(tile, idx);
    }

    public Rect getFrameRect(int tile, int idx) {
        return getRect(tile, idx);
    }

    /**
     * @return a new Rect, the tile's pivot (frame box)
     */
    public Rect getPivot(int tile) {
        short[] r = pivots[tile];
        return new Rect(r[0], r[1], r[2], r[3]);
    }

    public Rect getFrameBounds(int tile) {
        return getPivot(tile);
    }

    /**
     * @return a new Point, point idx of the tile
     */
    public Point getPoint(int tile, int idx) {
        // Points are stored flat at 2 shorts each.
        return new Point(points[tile][idx * 2], points[tile][idx * 2 + 1]);
    }

    /** Pivot box x. */
    public int getPivotX(int tile) {
        return pivots[tile][0];
    }

    /** Pivot box y. */
    public int getPivotY(int tile) {
        return pivots[tile][1];
    }

    /** Pivot box width. */
    public int getWidth(int tile) {
        return pivots[tile][2];
    }

    public int getWidthAt(int tile) {
        return getWidth(tile);
    }

    /** Pivot box height. */
    public int getHeight(int tile) {
        return pivots[tile][3];
    }

    public int getHeightAt(int tile) {
        return getHeight(tile);
    }
}
