/*
 * Hands out one bit per registered key code in call order and keeps the code-to-bit mappings that
 * KeyState scans on each press and release. The masks are static, so every GameKeys construction
 * overwrites the values set by an earlier one.
 */
package app.input;

public class KeyMap
{
	public static long KEY_0;
	public static long KEY_1;
	public static long KEY_2;
	public static long KEY_3;
	public static long KEY_4;
	public static long KEY_5;
	public static long KEY_6;
	public static long KEY_7;
	public static long KEY_8;
	public static long KEY_9;
	public static long KEY_STAR;
	public static long KEY_POUND;

	public static long UP;
	public static long DOWN;
	public static long LEFT;
	public static long RIGHT;
	public static long FIRE;

	public static long KEY_A;
	public static long KEY_B;
	public static long KEY_C;

	public static long UP_ALT;
	public static long DOWN_ALT;
	public static long LEFT_ALT;
	public static long RIGHT_ALT;
	public static long FIRE_ALT;

	public static long SOFT_KEYS;
	public static long KEY_SPARE;
	public static long HINT_KEY;
	public static long HINT_KEY_ALT;

	/**
	 * Sized to the 64 bits of a long; a 65th registration throws ArrayIndexOutOfBoundsException.
	 */
	private Mapping[] mappings = new Mapping[64];
	private int count = 0;


	public KeyMap ()
	{
		// Nothing to do here
	}


	public long getBit ( int keyCode )
	{
		return register( keyCode, false );
	}


	public long getGameBit ( int keyCode )
	{
		return register( keyCode, true );
	}


	private long register ( int keyCode, boolean gameButton )
	{
		// The bit index equals the registration order, so the third call returns 1L << 2, that is
		// 4; KeyState sizes its repeat table by size() on this basis.
		long bit = 1L << this.count;
		Mapping mapping = new Mapping();
		mapping.keyCode = keyCode;
		mapping.bit = bit;
		mapping.gameAction = gameButton;
		this.mappings[this.count] = mapping;
		this.count++;

		return bit;
	}


	public int size ()
	{
		return this.count;
	}


	public Mapping getMapping ( int n )
	{
		return this.mappings[n];
	}
}
