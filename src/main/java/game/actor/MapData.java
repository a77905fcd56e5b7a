package game.actor;

import app.core.TileCell;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item definition. cols is the item type: 1 coins, 2 special item, 3 heal, 4 carried ring,
 * 5 key, 6 stage prop, 7 outfit, 8 static pickup. value is the amount or stage its type needs.
 */
public class MapData
{

	/**
	 * Item ids are not all equal to their names' numbers: ITEM_4 to ITEM_6 are 21 to 23.
	 */
	public static final int ITEM_1 = 1;
	public static final int ITEM_2 = 2;
	public static final int ITEM_3 = 3;
	// the shop's keys are the three key kinds (KIND_A to KIND_C) the hero holds
	public static final int ITEM_4 = 21;
	public static final int ITEM_5 = 22;
	public static final int ITEM_6 = 23;
	public static final int ITEM_7 = 7;
	public static final int ITEM_8 = 8;
	public static final int ITEM_9 = 9;
	public static final int ITEM_10 = 10;
	public static final int ITEM_11 = 11;
	public static final int ITEM_12 = 12;
	public static final int ITEM_13 = 13;
	// outfits; TILE_A is the one a new save wears, B to D need the special items of stage 1 to 3
	public static final int TILE_A = ITEM_10;
	public static final int TILE_B = ITEM_11;
	public static final int TILE_C = ITEM_12;
	public static final int TILE_D = ITEM_13;
	// outfit (costume) ids that select the player image and sprite
	public static final int SLOT_ONE = TILE_A;
	public static final int SLOT_TWO = TILE_B;
	public static final int SLOT_THREE = TILE_C;
	public static final int SLOT_FOUR = TILE_D;
	// key ids (weapon slots), in the order of their hint frames
	public static final int KIND_A = 21;
	public static final int KIND_B = 22;
	public static final int KIND_C = 23;
	// requirement id of a door that shows the entrance hint
	public static final int entranceId = 24;
	// coin kinds held in seed, which pick effects 1 to 3
	public static final int FIRST_KIND = 1;
	public static final int SECOND_KIND = 2;
	public static final int THIRD_KIND = 3;

	public int id;
	public short cols;
	public int seed;
	public short animation;
	public short value;
	/**
	 * Not part of the record; read leaves it untouched.
	 */
	public TileCell icon;

	// int id, short cols, int seed, short animation, short value
	public void read(DataInputStream in) throws IOException
	{
		// A record is 14 bytes: int, short, int, short, short.
		id = in.readInt();
		cols = in.readShort();
		seed = in.readInt();
		animation = in.readShort();
		value = in.readShort();
	}

	/** Coin amount (cols 1). */
	public int getCoinAmount()
	{
		// The three getters return the same value; which meaning applies depends on cols.
		return value;
	}

	/** Heal amount (cols 3). */
	public int getHealAmount()
	{
		return value;
	}

	/** Stage the prop unlocks (cols 6). */
	public int getMainTile()
	{
		return value;
	}
}
