package game.actor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Definition of a boss of type B (Stage), one record of the second table in configure.cfg.
 */
public class EventData {

    public short code;
    public short kind;
    public short[] animations;
    public short x;
    public short y;
    public short height;
    public short width;
    public short hitFrame;
    public short count;
    public short colIndex;
    public short mode;
    public short flag;
    public short delay;

    // short code, short kind, short n, n x short animation, short x, y, height, width, hitFrame, count, colIndex, mode, flag, delay
    public void read(DataInputStream in) throws IOException {
        // The fields must be read in file order; every field is a two-byte short.
        code = in.readShort();
        kind = in.readShort();
        // The count sizes the array, and 0 gives an empty one; a record is 26 + 2n bytes, e.g. 3
        // animations make 32 bytes.
        animations = new short[in.readShort()];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = in.readShort();
        }
        x = in.readShort();
        y = in.readShort();
        height = in.readShort();
        width = in.readShort();
        hitFrame = in.readShort();
        count = in.readShort();
        colIndex = in.readShort();
        mode = in.readShort();
        flag = in.readShort();
        delay = in.readShort();
    }
}
