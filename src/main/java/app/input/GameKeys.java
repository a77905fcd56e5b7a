/*
 * Registers the numeric keypad, three caller-chosen key codes and five game actions with KeyMap,
 * filling its static masks.
 */
package app.input;

import javax.microedition.lcdui.Canvas;

public class GameKeys extends KeyMap
{

	public GameKeys ( int keyA, int keyB, int keyC )
	{
		// Registration order fixes the bits: KEY_0 is bit 0 through KEY_C at bit 14, then UP at
		// bit 15 through FIRE at bit 19.
		KEY_0 = getBit( Canvas.KEY_NUM0 );
		KEY_1 = getBit( Canvas.KEY_NUM1 );
		KEY_2 = getBit( Canvas.KEY_NUM2 );
		KEY_3 = getBit( Canvas.KEY_NUM3 );
		KEY_4 = getBit( Canvas.KEY_NUM4 );
		KEY_5 = getBit( Canvas.KEY_NUM5 );
		KEY_6 = getBit( Canvas.KEY_NUM6 );
		KEY_7 = getBit( Canvas.KEY_NUM7 );
		KEY_8 = getBit( Canvas.KEY_NUM8 );
		KEY_9 = getBit( Canvas.KEY_NUM9 );
		KEY_STAR = getBit( Canvas.KEY_STAR );
		KEY_POUND = getBit( Canvas.KEY_POUND );
		KEY_A = getBit( keyA );
		KEY_B = getBit( keyB );
		KEY_C = getBit( keyC );

		UP = getGameBit( Canvas.UP );
		DOWN = getGameBit( Canvas.DOWN );
		LEFT = getGameBit( Canvas.LEFT );
		RIGHT = getGameBit( Canvas.RIGHT );
		FIRE = getGameBit( Canvas.FIRE );

		// KeyState.press stops at the first matching mapping and keypad mappings come first, so
		// pressing 2 sets KEY_2 rather than UP; these combined masks catch either.
		UP_ALT = KEY_2 | UP;
		DOWN_ALT = KEY_8 | DOWN;
		LEFT_ALT = KEY_4 | LEFT;
		RIGHT_ALT = KEY_6 | RIGHT;
		FIRE_ALT = KEY_5 | FIRE | KEY_A;

		SOFT_KEYS = KEY_B | KEY_C;
		HINT_KEY = KEY_0;
		HINT_KEY_ALT = KEY_POUND;
	}
}
