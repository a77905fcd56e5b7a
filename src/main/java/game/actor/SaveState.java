package game.actor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Player save record of one slot (RMS "player"). level is the maximum health, maxLevel the
 * current health, score the outfit, energy the carried ring, grid the special items per stage.
 */
public class SaveState {

    public String name;
    public boolean dirty;
    public boolean exists;
    public long time;
    public short chapter;
    public short stage;
    public short state;
    public short level;
    public short maxLevel;
    public int gold;
    public short flag;
    public int[] slots = new int[3];
    public int count;
    public int[] stats = new int[4];
    public int score;
    public int[] items = new int[1];
    public int energy;
    public int[][] grid = new int[3][3];
    public int spawnIndex = -1;
    public short checkpoint;
    public int checkpointSpawn = -1;
    // entry point in the stage to enter, -1 for none; set by the caller, not stored
    public short entry = -1;

    // UTF name, long time, short chapter, stage, state, level, maxLevel, int gold, short flag, 3 x int slots, int count, 4 x int stats, int score, 1 x int items, int energy, 3 x 3 int grid, int spawnIndex, short checkpoint, int checkpointSpawn
    public void read(DataInputStream in) throws IOException {
        name = in.readUTF();
        time = in.readLong();
        chapter = in.readShort();
        stage = in.readShort();
        state = in.readShort();
        level = in.readShort();
        maxLevel = in.readShort();
        gold = in.readInt();
        flag = in.readShort();
        readInts(in, slots);
        count = in.readInt();
        readInts(in, stats);
        score = in.readInt();
        readInts(in, items);
        energy = in.readInt();
        for (int i = 0; i < grid.length; i++) {
            readInts(in, grid[i]);
        }
        spawnIndex = in.readInt();
        checkpoint = in.readShort();
        checkpointSpawn = in.readInt();
        exists = true;
    }

    /** Writes the fields in the order read takes them. */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeLong(time);
        out.writeShort(chapter);
        out.writeShort(stage);
        out.writeShort(state);
        out.writeShort(level);
        out.writeShort(maxLevel);
        out.writeInt(gold);
        out.writeShort(flag);
        writeInts(out, slots);
        out.writeInt(count);
        writeInts(out, stats);
        out.writeInt(score);
        writeInts(out, items);
        out.writeInt(energy);
        for (int i = 0; i < grid.length; i++) {
            writeInts(out, grid[i]);
        }
        out.writeInt(spawnIndex);
        out.writeShort(checkpoint);
        out.writeInt(checkpointSpawn);
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }
}
