/*
 * Reads a map header from a stream in a fixed order: sizes, a counted list of tile indices, then
 * single fields. Tile fields stored one-based become zero-based by subtracting one.
 */
package game.actor;

import java.io.DataInputStream;
import java.io.IOException;

public class MapHeader
{

	public short width;
	public short height;
	public short[] tileIndices;
	public short firstTile;
	public short lastTile;
	public short frameDelay;
	public short moveRange;
	public short startTile;
	public short spawnCount;
	public short targetTile;
	public short flags;

	public void load(DataInputStream in) throws IOException
	{
		width = in.readShort();
		height = in.readShort();
		short mapEntryCount = in.readShort();
		tileIndices = new short[mapEntryCount];
		for (int i = 0; i < mapEntryCount; i++) {
			// A stored 0 becomes -1 here; the count read just before sets the array length.
			tileIndices[i] = (short)(in.readShort() - 1);
		}
		firstTile = (short)(in.readShort() - 1);
		lastTile = (short)(in.readShort() - 1);
		frameDelay = in.readShort();
		moveRange = in.readShort();
		startTile = (short)(in.readShort() - 1);
		spawnCount = in.readShort();
		targetTile = in.readShort();
		flags = in.readShort();
	}
}
