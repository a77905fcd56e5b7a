/*
 * Boots the game and taps raw key −7 on the start-up screen, then expects a stored volume of 0 and
 * an inactive session. The second test carries on from menu state 5: it opens exit page 31, backs
 * out with −6 and confirms. After the confirm the current MIDlet is no longer GameMidlet, so no
 * test can run after it in this JVM.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Start-up with the sound turned off, then the exit page; the last test ends the MIDlet.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ExitTest
{
	private static GameCanvas canvas;

	@Test
	public void a1SoftKeyAtStartUpTurnsSoundOff ()
	{
		canvas = Play.boot();
		Play.frames( 40 );
		Play.tap( -7 );
		MenuTest.until( 5 );
		assertEquals( 0, SaveData.volume );
		assertFalse( Session.getInstance().isActive() );
	}

	@Test
	public void a2ExitBackReturnsToTheMenuAndConfirmEndsTheMidlet ()
	{
		// UP then FIRE from the menu opens exit page 31.
		Play.tap( Canvas.KEY_NUM2 );
		Play.tap( Canvas.KEY_NUM5 );
		assertEquals( 31, canvas.getState() );
		Play.tap( -6 );
		MenuTest.until( 5 );
		Play.tap( Canvas.KEY_NUM5 );
		assertEquals( 31, canvas.getState() );
		// Right before the confirm, GameMidlet must still be the current MIDlet, so the change
		// after the confirm is caused by it.
		assertTrue( MIDletBridge.getCurrentMIDlet() instanceof GameMidlet );
		Play.tap( Canvas.KEY_NUM5 );
		Play.frames( 10 );
		assertFalse( MIDletBridge.getCurrentMIDlet() instanceof GameMidlet );
	}
}
