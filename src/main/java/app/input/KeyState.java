package app.input;

import app.core.TileMath;

import javax.microedition.lcdui.Canvas;

/**
 * Tracks held keys as a bitmask, collecting press and release edges between updates and exposing
 * them per frame.
 */
public class KeyState
{
	private long pressed;
	private long released;
	
	private long previousState;
	protected long newlyPressed;
	protected long newlyReleased;
	protected long state;
	
	/**
	 * Milliseconds; two presses of one key this close together count as repeating.
	 */
	private int repeatDelay = 200;
	private long[][] repeatTimes;
	
	private Canvas canvas;
	private KeyMap keyMap;


	public KeyState ( Canvas canvas, KeyMap keyMap )
	{
		setCanvas( canvas );
		setKeyMap( keyMap );
	}


	public void setCanvas ( Canvas canvas )
	{
		this.canvas = canvas;
	}


	public void setKeyMap ( KeyMap keyMap )
	{
		this.keyMap = keyMap;

		int count = 2; // Keep 2 previous times
		// Row 0 holds the press time before last, row 1 the last, one column per mapping.
		this.repeatTimes = new long[count][keyMap.size()];
	}


	/**
	 * Method to be called by host launcher/application each gameplay cycle 
	 */
	public void update ()
	{
		// Edges gathered since the last update become this frame's pressed and released sets, then
		// collection restarts.
		this.pressed = this.newlyPressed;
		this.previousState = this.state;
		this.released = this.newlyReleased;
		this.newlyPressed = 0L;
		this.newlyReleased = 0L;
	}


	/**
	 * Method to be called by host when a button has been pressed
	 * @param keyCode The raw keyCode being tested
	 */
	public void press ( int keyCode )
	{
		// Set the bit of the first matching mapping:

		long previous = this.state;
		int count = this.keyMap.size();
		for ( int i = 0; i < count; i++ )
		{
			Mapping mapping = this.keyMap.getMapping( i );
			int code = keyCode;
			if ( mapping.gameAction )
			{
				// Game-action lookup needs a canvas; keys mapped both ways match whichever mapping
				// comes first.
				code = this.canvas.getGameAction( keyCode );
			}
			if ( mapping.keyCode == code )
			{
				this.state |= mapping.bit;
				break;
			}
		}
		
		// Keeps only bits that went from 0 to 1, so a key already held adds no new press.
		long newly = ( this.state ^ previous ) & ~previous;
		this.newlyPressed |= newly;
		if ( newly != 0 )
		{
			// Only one bit can be set per call, so indexOf gets a single key bit.
			markRepeat( newly );
		}
	}


	/**
	 * Method to be called by host when a button has been released
	 * @param keyCode The raw keyCode being tested
	 */
	public void release ( int keyCode )
	{
		// Clear the bit of the first matching mapping:

		long previous = this.state;
		int count = this.keyMap.size();
		for ( int i = 0; i < count; i++ )
		{
			Mapping mapping = this.keyMap.getMapping( i );
			int code = keyCode;
			if ( mapping.gameAction )
			{
				code = this.canvas.getGameAction( keyCode );
			}
			if ( mapping.keyCode == code )
			{
				this.state &= ~mapping.bit;
				break;
			}
		}

		// Keeps only bits that went from 1 to 0.
		long newly = ( this.state ^ previous ) & previous;
		this.newlyReleased |= newly;
	}


	/**
	 * Test whether any of a group of keys has been pressed
	 * in the last game-loop update
	 * @param keyBits The mapped keys
	 * @return true if matched
	 */
	public boolean isPressed ( long keyBits )
	{
		return ( this.pressed & keyBits ) != 0 ? true : false;
	}


	/**
	 * Test whether any of a group of keys was held at the last update
	 * @param keyBits The mapped keys
	 * @return true if held
	 */
	public boolean wasHeld ( long keyBits )
	{
		return ( this.previousState & keyBits ) != 0 ? true : false;
	}


	/**
	 * Fully reset all keyStates
	 */
	public void clear ()
	{
		this.newlyPressed = this.state = this.newlyReleased =
			this.pressed = this.previousState = this.released = 0L;
	}


	/**
	 * Reset subset of keyStates
	 * @param keyBits The mapped keys
	 */
	public void clearKeys ( long keyBits )
	{
		this.newlyPressed &= ~keyBits;
		this.state &= ~keyBits;
		this.newlyReleased &= ~keyBits;
		this.pressed &= ~keyBits;
		this.previousState &= ~keyBits;
		this.released &= ~keyBits;
	}


	/**
	 * Reset pressed state of a subset of any newly pressed keys
	 * @param keyBits The mapped keys
	 */
	public void clearNewlyPressed ( long keyBits )
	{
		this.newlyPressed &= ~keyBits;
		this.pressed &= ~keyBits;
	}


	/**
	 * Detect whether any keys have been pressed
	 * @return true if any mapped keys have been pressed
	 */
	public boolean hasPressed ()
	{
		return this.pressed != 0L ? true : false;
	}


	/**
	 * Test if any key was pressed this frame or previous frame
	 * @param keyBits The mapped keys
	 * @return true if any key is down
	 */
	public boolean isActive ( long keyBits )
	{
		return isPressed( keyBits ) || wasHeld( keyBits );
	}


	/**
	 * Test if any one of a set of keys is held for a period of time
	 * @param keyBits The mapped keys
	 * @return true if matched
	 */
	public boolean isRepeating ( long keyBits )
	{
		// A repeat needs a press in this frame plus a previous press within repeatDelay of the
		// last.
		if ( isPressed( keyBits ) )
		{
			boolean repeat = false;
			int size = this.repeatTimes[0].length;
			for ( int i = 0; i < size; i++ )
			{
				// Bit i matches mapping i because register assigns bits in order.
				long keyBit = 1L << i;
				if ( ( keyBits & keyBit ) != 0 && canRepeat( keyBit ) )
				{
					repeat = true;
					break;
				}
			}
			return repeat;
		}

		return false;
	}


	private boolean canRepeat ( long keyBit )
	{
		if ( isPressed( keyBit ) )
		{
			int n = TileMath.indexOf( keyBit );
			long then = this.repeatTimes[0][n];
			long now = this.repeatTimes[1][n];
			long diff = now - then;
			if ( diff <= this.repeatDelay )
			{
				return true;
			}
		}
		
		return false;
	}


	/**
	 * For a given key, note when it was pressed
	 * @param keyBits The mapped keys
	 */
	private void markRepeat ( long keyBits )
	{
		int n = TileMath.indexOf( keyBits );
		this.repeatTimes[0][n] = this.repeatTimes[1][n];
		this.repeatTimes[1][n] = System.currentTimeMillis();
	}


	public boolean isDown ( long keyBits ) { return isPressed( keyBits ); }
	public boolean isHeld ( long keyBits ) { return wasHeld( keyBits ); }
	public boolean isTapped ( long keyBits ) { return wasHeld( keyBits ); }
	public boolean isHeldLong ( long keyBits ) { return isRepeating( keyBits ); }
	public void consume ( long keyBits ) { clearNewlyPressed( keyBits ); }
	public void reset () { clear(); }
	public void reset ( long keyBits ) { clearKeys( keyBits ); }
	public boolean anyKeyPressed () { return hasPressed(); }
}
