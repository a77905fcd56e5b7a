package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void hostStartsTheMidletOnTheLogoAndSoundPrompt ()
	{
		GameCanvas canvas = Play.boot();
		assertSame( canvas, GameCanvas.getInstance() );
		assertEquals( 30, canvas.getState() );
		Play.frames( 10 );
		assertEquals( 30, canvas.getState() );
	}
}
