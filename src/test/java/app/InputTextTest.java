/*
 * Checks the frame timing of key state, the paging of long rows in the choice menu and the anchor
 * arithmetic of ArrayUtil, all inside the emulator host started once for the class.
 */
package app;

import static org.junit.Assert.*;

import app.core.ArrayUtil;
import app.input.GameKeys;
import app.input.KeyMap;
import app.input.KeyState;
import app.text.ChoiceMenu;
import app.text.TextBlock;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import org.junit.BeforeClass;
import org.junit.Test;

public class InputTextTest
{
	@BeforeClass
	public static void boot ()
	{
		Emulator.start();
	}

	@Test
	public void keyPressShowsForOneFrameAndHoldLastsUntilRelease ()
	{
		// A canvas with an empty paint is enough for KeyState to be built on.
		Canvas canvas = new Canvas() { protected void paint ( Graphics g ) { } };
		KeyState keys = new KeyState( canvas, new GameKeys( -6, -7, -8 ) );
		keys.press( Canvas.KEY_NUM2 );
		// A press is only recorded. It shows in isPressed after the next update, and only for the
		// key it maps to.
		assertFalse( keys.isPressed( KeyMap.UP_ALT ) );
		keys.update();
		assertTrue( keys.isPressed( KeyMap.UP_ALT ) );
		assertTrue( keys.wasHeld( KeyMap.UP_ALT ) );
		assertFalse( keys.isPressed( KeyMap.DOWN_ALT ) );
		// isPressed lasts one update, while wasHeld stays true until an update has seen the
		// release.
		keys.update();
		assertFalse( keys.isPressed( KeyMap.UP_ALT ) );
		assertTrue( keys.wasHeld( KeyMap.UP_ALT ) );
		keys.release( Canvas.KEY_NUM2 );
		keys.update();
		assertFalse( keys.wasHeld( KeyMap.UP_ALT ) );

		keys.press( -6 );
		keys.update();
		assertTrue( keys.isPressed( KeyMap.FIRE_ALT ) );
		// clearKeys drops the pending press at once, without waiting for an update, so hasPressed
		// is false too.
		keys.clearKeys( KeyMap.FIRE_ALT );
		assertFalse( keys.isPressed( KeyMap.FIRE_ALT ) );
		assertFalse( keys.hasPressed() );
	}

	@Test
	public void longMessageWrapsToPanelWidthAndSplitsIntoPages ()
	{
		Font f = Font.getDefaultFont();
		// The panel is exactly four 'a' characters wide and two lines tall. The ten-letter row
		// therefore wraps 4+4+2 into a two-line page, and the rest goes to a second page.
		int width = f.stringWidth( "aaaa" );
		ChoiceMenu menu = new ChoiceMenu();
		menu.addRow( new String[] { "aaaaaaaaaa", "xy" } );
		menu.open( null, width, f.getHeight() * 2 );
		menu.select( 0 );
		TextBlock page = menu.buildText();
		assertEquals( 2, page.getLineCount() );
		assertEquals( "aaaa", page.getLine( 0 ) );
		assertEquals( "aaaa", page.getLine( 1 ) );
		// hasMore covers both the remaining page of this row and the next row. It turns false only
		// on the last page of "xy".
		assertTrue( menu.hasMore() );
		menu.advance();
		assertEquals( "aa", menu.buildText().getLine( 0 ) );
		menu.advance();
		assertEquals( "xy", menu.buildText().getLine( 0 ) );
		assertFalse( menu.hasMore() );
	}

	@Test
	public void linesAlignToTheAnchor ()
	{
		// LEFT keeps x, HCENTER takes off half the width (100−20 = 80) and RIGHT takes off all of
		// it (100−40 = 60).
		assertEquals( 100, ArrayUtil.alignX( 100, 40, Graphics.LEFT ) );
		assertEquals( 80, ArrayUtil.alignX( 100, 40, Graphics.HCENTER ) );
		assertEquals( 60, ArrayUtil.alignX( 100, 40, Graphics.RIGHT ) );
		Font f = Font.getDefaultFont();
		// BOTTOM takes off the height (100−30 = 70). BASELINE takes off the font's baseline
		// position instead.
		assertEquals( 70, ArrayUtil.alignY( 100, 30, Graphics.BOTTOM, f ) );
		assertEquals( 100 - f.getBaselinePosition(), ArrayUtil.alignY( 100, 30, Graphics.BASELINE, f ) );
	}
}
