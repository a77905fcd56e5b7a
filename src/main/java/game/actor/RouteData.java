package game.actor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Definition of a map enemy (BattleUnit), one record of the fourth table in configure.cfg.
 * cols is the behaviour: 1 patrol, 2 charge, 3 bounce, 4 exit.
 */
public class RouteData {

    // ids of the enemy definitions whose death shows effect 17 (default) or 21 (special)
    public static final int SEED_DEFAULT = 1;
    public static final int SEED_DEFAULT_ALT = 2;
    public static final int SEED_SPECIAL = 3;
    public static final int SEED_SPECIAL_ALT = 4;

    public int seed;
    public short code;
    public short cols;
    public short tileIndex;
    public short[] exits;
    public short exitIndex;
    public short endIndex;
    public short flags;
    public short count;
    public short type;

    // int seed, short code, short cols, short tileIndex, short n, n x short animation, short exitIndex, endIndex, flags, count, type
    public void read(DataInputStream in) throws IOException {
        // seed is a four-byte int, the only non-short field.
        seed = in.readInt();
        code = in.readShort();
        cols = in.readShort();
        tileIndex = in.readShort();
        // The count sizes the array and may be 0; a record is 22 + 2n bytes, e.g. 2 entries make
        // 26.
        exits = new short[in.readShort()];
        for (int i = 0; i < exits.length; i++) {
            exits[i] = in.readShort();
        }
        exitIndex = in.readShort();
        endIndex = in.readShort();
        flags = in.readShort();
        count = in.readShort();
        type = in.readShort();
    }

    /**
     * Splits an asset code into {image id, sprite id}: code = image * 100 + sprite, e.g. 102 gives {1, 2}.
     */
    public static short[] pairTiles(short code) {
        // Java division truncates toward zero, so a negative code splits into two negative parts,
        // e.g. -102 gives {-1, -2}.
        return new short[] {(short) (code / 100), (short) (code % 100)};
    }
}
