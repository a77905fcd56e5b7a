package app.tilemap;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One map cell: tileset id (0 = empty), draw transform and collision flags.
 */
public class Tile {
    private int id;
    private int rotation;
    private int flags;

    /** Reads one cell. Format: short id, byte rotation (transform 0-7), byte flags (collision class 0-7). */
    public void read(DataInputStream in) throws IOException {
        // Each cell is 4 bytes in this order. readShort and readByte are signed, so an id over
        // 32767 reads as negative.
        id = in.readShort();
        rotation = in.readByte();
        flags = in.readByte();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
