package game.actor;

/**
 * Key item ids, in the order of the key panel frames.
 */
public class KeyTypes
{

	/**
	 * These equal KIND_A to KIND_C (21 to 23), the same numbers as the shop keys ITEM_4 to ITEM_6.
	 */
	public static int normal = MapData.KIND_A;
	public static int rare = MapData.KIND_B;
	public static int special = MapData.KIND_C;
}
