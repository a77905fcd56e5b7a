/*
 * Writes one save record's scalar fields to a data stream in a fixed order and reads them back in
 * the same order, followed by the nested stats records.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveRecord
{
	public String label;
	public short kind;
	public short level;
	public long timeA;
	public long timeB;
	public int score;
	public int gold;
	public int[][] matrix = new int[3][3];
	public int count;
	public RecordBook stats = new RecordBook();

	public void write(DataOutputStream dos) throws IOException
	{
		// Ghi cac truong vao stream
		dos.writeUTF(label);
		dos.writeShort(kind);
		dos.writeShort(level);
		dos.writeLong(timeA);
		dos.writeLong(timeB);
		dos.writeInt(score);
		dos.writeInt(gold);
		dos.writeInt(count);

		// Stats are written only when non-null and read only when non-null, so both sides must
		// agree on its presence.
		if (stats != null)
		{
			stats.writeRecords(dos);
		}
	}

	/**
	 * Reads the fields in exactly the order write uses.
	 */
	public void read(DataInputStream dis) throws IOException
	{
		// Doc cac truong tu stream
		label = dis.readUTF();
		kind = dis.readShort();
		level = dis.readShort();
		timeA = dis.readLong();
		timeB = dis.readLong();
		score = dis.readInt();
		gold = dis.readInt();
		count = dis.readInt();

		if (stats != null)
		{
			stats.readRecords(dis);
		}
	}
}
