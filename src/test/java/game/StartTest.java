package game;

import static org.junit.Assert.*;

import app.Emulator;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	@BeforeClass
	public static void boot () throws Exception
	{
		Emulator.start( "game.GameMidlet" );
	}

	/** Waits up to two seconds for the canvas to reach a state. */
	static boolean reaches ( int state ) throws InterruptedException
	{
		for ( int i = 0; i < 100; i++ )
		{
			GameCanvas canvas = GameCanvas.getInstance();
			if ( canvas != null && canvas.getState() == state )
			{
				return true;
			}
			Thread.sleep( 20 );
		}
		return false;
	}

	@Test
	public void hostStartsTheMidletOnTheLogoAndSoundPrompt () throws Exception
	{
		assertTrue( reaches( 30 ) );
		assertSame( GameMidlet.getInstance().getClass(), GameMidlet.class );
		Thread.sleep( 500 );
		assertEquals( 30, GameCanvas.getInstance().getState() );
	}
}
