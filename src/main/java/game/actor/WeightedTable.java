/*
 * Reads a table of values with percentage-style weights and picks an index at random by cumulative
 * weight.
 */
package game.actor;

import app.core.ArrayUtil;

import java.io.DataInputStream;
import java.io.IOException;

public class WeightedTable {

    public int id;
    public int[] values;
    public short count;
    public short[] weights;

    public void read(DataInputStream in) throws IOException {
        id = in.readInt();
        count = in.readShort();
        values = new int[count];
        weights = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
            weights[i] = in.readShort();
        }
    }

    public int pickIndex() {
        int index = -1;
        if (count > 0) {
            // Example: weights 30 and 50 give index 0 for r up to 30, 1 for r up to 80, and -1
            // above that; an empty table also gives -1.
            int r = ArrayUtil.random(1, 101);
            int low = 0;
            for (int i = 0; i < count; i++) {
                low += weights[i];
                if (r <= low) {
                    return i;
                }   
            }
        }
        return index;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < count;
    }

    public int valueAt(int index) {
        // No bounds check here; callers can test the index with isValidIndex first.
        return values[index];
    }
}
