package game;

import app.Emulator;
import app.core.Globals;

/**
 * Test helper: boots GameMidlet in the headless host and plays it with key events between frames.
 */
public class Play
{
	public static GameCanvas boot ()
	{
		Emulator.start( "game.GameMidlet" );
		reaches( 30 );
		return GameCanvas.getInstance();
	}

	/** Waits up to ten seconds for GameCanvas to reach the state. */
	public static boolean reaches ( int state )
	{
		for ( int i = 0; i < 500; i++ )
		{
			GameCanvas canvas = GameCanvas.getInstance();
			if ( canvas != null && canvas.getState() == state )
			{
				return true;
			}
			frames( 0 );
		}
		return false;
	}

	/** Sleeps for n frames of the host loop (at least 20 ms). */
	public static void frames ( int n )
	{
		try
		{
			Thread.sleep( Math.max( 20, n * Globals.level ) );
		}
		catch ( InterruptedException e )
		{
			throw new RuntimeException( e );
		}
	}

	/** Presses a key for three frames, as the host's key events do, then waits three more. */
	public static void tap ( int keyCode )
	{
		Globals.keys.press( keyCode );
		frames( 3 );
		Globals.keys.release( keyCode );
		frames( 3 );
	}
}
