package game.actor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Player save record of one slot (RMS "player"). costume is the outfit, carried the carried ring,
 * skills the special items per stage.
 */
public class SaveState {

    public String name;
    public boolean dirty;
    public boolean exists;
    public long time;
    public short chapter;
    public short stage;
    public short state;
    public short maxHealth;
    public short health;
    public int gold;
    public short orbs;
    /**
     * Array lengths fix the record layout (3, 4, 1 and 3 x 3 ints); changing one makes existing
     * saves unreadable.
     */
    public int[] slots = new int[3];
    public int weapon;
    public int[] itemIds = new int[4];
    public int costume;
    public int[] carriedIds = new int[1];
    public int carried;
    public int[][] skills = new int[3][3];
    public int spawnIndex = -1;
    public short checkpoint;
    public int checkpointSpawn = -1;
    // entry point in the stage to enter, -1 for none; set by the caller, not stored
    public short entry = -1;

    // UTF name, long time, short chapter, stage, state, maxHealth, health, int gold, short orbs, 3 x int slots, int weapon, 4 x int itemIds, int costume, 1 x int carriedIds, int carried, 3 x 3 int skills, int spawnIndex, short checkpoint, int checkpointSpawn
    public void read(DataInputStream in) throws IOException {
        // A record is 116 bytes plus the name's encoded bytes, e.g. 120 for a four-letter ASCII
        // name.
        name = in.readUTF();
        time = in.readLong();
        chapter = in.readShort();
        stage = in.readShort();
        state = in.readShort();
        maxHealth = in.readShort();
        health = in.readShort();
        gold = in.readInt();
        orbs = in.readShort();
        readInts(in, slots);
        weapon = in.readInt();
        readInts(in, itemIds);
        costume = in.readInt();
        readInts(in, carriedIds);
        carried = in.readInt();
        for (int i = 0; i < skills.length; i++) {
            readInts(in, skills[i]);
        }
        spawnIndex = in.readInt();
        checkpoint = in.readShort();
        checkpointSpawn = in.readInt();
        // Only a complete read sets exists; dirty is never stored.
        exists = true;
    }

    /** Writes the fields in the order read takes them. */
    public void write(DataOutputStream out) throws IOException {
        // name must be set, since writeUTF fails on null and on names over 65535 encoded bytes.
        out.writeUTF(name);
        out.writeLong(time);
        out.writeShort(chapter);
        out.writeShort(stage);
        out.writeShort(state);
        out.writeShort(maxHealth);
        out.writeShort(health);
        out.writeInt(gold);
        out.writeShort(orbs);
        writeInts(out, slots);
        out.writeInt(weapon);
        writeInts(out, itemIds);
        out.writeInt(costume);
        writeInts(out, carriedIds);
        out.writeInt(carried);
        for (int i = 0; i < skills.length; i++) {
            writeInts(out, skills[i]);
        }
        out.writeInt(spawnIndex);
        out.writeShort(checkpoint);
        out.writeInt(checkpointSpawn);
    }

    /**
     * Reads exactly values.length ints into the given array, so its size must match what was
     * written.
     */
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
