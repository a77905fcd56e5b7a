/*
 * Plain record of eleven public fields, filled by readFrom in a fixed order of shorts, bytes and
 * one boolean. That order must match the layout of the stream.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordData {
	
	public short x;
	public short y;
	public byte kind;
	public short width;
	public short height;
	public byte direction;
	public short delay;
	public boolean enabled;
	public short speed, rows, id;
	
	public void readFrom(DataInputStream in) throws IOException {
		x = in.readShort();
		y = in.readShort();
		kind = in.readByte();
		width = in.readShort();
		height = in.readShort();
		direction = in.readByte();
		delay = in.readShort();
		enabled = in.readBoolean();
		speed = in.readShort();
		rows = in.readShort();
		id = in.readShort();
	}
	
}
