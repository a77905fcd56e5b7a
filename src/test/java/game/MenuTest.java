package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Start-up, main menu, options, help, about and more games, played in order in one host; the
 * last test ends the MIDlet. Main-menu rows: 0 start, 1 more games, 2 options, 3 help, 4 about,
 * 5 exit.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
	/**
	 * These key codes are the ones these tests send to the canvas for each direction and for FIRE.
	 */
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
	/**
	 * -7 is the key code these tests send as the right soft key, which backs out of a screen.
	 */
	private static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, BACK = -7;
	private static GameCanvas canvas;
	/** Main-menu cursor as moved by these tests (the menu keeps it between visits). */
	private static int cursor;

	/** Polls the state until it is the given one, up to 20 s; returns the states passed through. */
	static Vector until ( int state )
	{
		Vector seen = new Vector();
		// Stops as soon as the last recorded state is the target; 1000 polls of at least 20 ms
		// each make the 20 s.
		for ( int i = 0; i < 1000 && ( seen.isEmpty() || ( (Byte) seen.lastElement() ).byteValue() != state ); i++ )
		{
			Byte now = Byte.valueOf( GameCanvas.getInstance().getState() );
			// Only changes are recorded, so a state held over many polls appears once, as in [30,
			// 4, 23, 24, 5].
			if ( seen.isEmpty() || !seen.lastElement().equals( now ) )
			{
				seen.addElement( now );
			}
			Play.frames( 0 );
		}
		assertEquals( "states " + seen, state, ( (Byte) seen.lastElement() ).byteValue() );
		return seen;
	}

	/** Moves the main-menu cursor to row with down presses, then opens it. */
	static void open ( int row )
	{
		while ( cursor != row )
		{
			Play.tap( DOWN );
			// Six rows, and down from row 5 wraps to row 0, so any row is reached with down
			// presses alone.
			cursor = ( cursor + 1 ) % 6;
		}
		Play.tap( FIRE );
		Play.frames( 5 );
	}

	static void back ()
	{
		Play.tap( BACK );
		// Every screen opened from the main menu returns to it, state 5, on the back key.
		until( 5 );
	}

	static int sessionLevel () throws Exception
	{
		// level is private to Session, so it is read by reflection.
		Field level = Session.class.getDeclaredField( "level" );
		level.setAccessible( true );
		return level.getInt( Session.getInstance() );
	}

	static String text ( app.text.TextBlock block )
	{
		StringBuffer s = new StringBuffer();
		for ( int i = 0; i < block.getLineCount(); i++ )
		{
			// Lines are joined with no separator between them.
			s.append( block.getLine( i ) );
		}
		return s.toString();
	}

	@Test
	public void a1StartUpFireTurnsSoundOnThenLoadsIntroFadeAndMenu ()
	{
		canvas = Play.boot();
		Play.frames( 40 );
		assertEquals( 30, canvas.getState() );
		Play.tap( FIRE );
		Vector seen = until( 5 );
		// Start-up passes through states 4, 23 and 24, once each, between the prompt (30) and the
		// menu (5).
		assertEquals( "[30, 4, 23, 24, 5]", seen.toString() );
		assertEquals( 60, SaveData.volume );
		assertTrue( Session.getInstance().isActive() );
		assertEquals( 0, Session.getInstance().currentTrack() );
	}

	@Test
	public void a2MainMenuUpDownMoveTheCursorAndFireOpensEachEntry ()
	{
		Play.tap( FIRE );
		assertEquals( 15, canvas.getState() );
		back();
		// Up from row 0 wraps to row 5, exit, which opens the same state 31 as more games.
		Play.tap( UP );
		Play.tap( FIRE );
		assertEquals( 31, canvas.getState() );
		// -6, the left soft key, leaves state 31 back to the menu without confirming.
		Play.tap( -6 );
		until( 5 );
		Play.tap( DOWN );
		Play.tap( DOWN );
		// Two downs from row 5 land on row 1; the tracked cursor is set to match.
		cursor = 1;
		int[] states = { 31, 9, 10, 11 };
		for ( int row = 1; row <= 4; row++ )
		{
			open( row );
			assertEquals( "row " + row, states[row - 1], canvas.getState() );
			back();
		}
	}

	@Test
	public void a3OptionsApplyVolumeAtOnceAndBackSavesBoth () throws Exception
	{
		open( 2 );
		// Right raises the volume from 60 to 80 and applies it to the session before the screen is
		// left.
		Play.tap( RIGHT );
		assertEquals( 80, sessionLevel() );
		Play.tap( DOWN );
		// Down selects the vibration row; left turns vibration off.
		Play.tap( LEFT );
		back();
		assertEquals( 80, SaveData.volume );
		assertFalse( SaveData.vibrationEnabled );
		RecordStore store = RecordStore.openRecordStore( "option", false );
		byte[] record = store.getRecord( 1 );
		store.closeRecordStore();
		// The option record holds the volume, then 0 for vibration off.
		assertArrayEquals( new byte[] { 80, 0 }, record );
		// The fields are overwritten so the asserts below pass only if initAudio reads them back
		// from the store.
		SaveData.volume = 20;
		SaveData.vibrationEnabled = true;
		canvas.initAudio();
		assertEquals( 80, SaveData.volume );
		assertFalse( SaveData.vibrationEnabled );
	}

	@Test
	public void a4HelpPagesTurnWithLeftAndRight ()
	{
		open( 3 );
		assertEquals( PriceTable.helpPages[0], text( canvas.messageBox.menuHelpText ) );
		// The message gives the expected cells as page 1 of 3.
		assertEquals( "1/3", "[1, 10, 3]", Play.drawn( canvas.numberFont, canvas, "paintState" ) );
		// Left on the first page stays there rather than wrapping.
		Play.tap( LEFT );
		assertEquals( PriceTable.helpPages[0], text( canvas.messageBox.menuHelpText ) );
		Play.tap( RIGHT );
		Play.tap( RIGHT );
		assertEquals( PriceTable.helpPages[2], text( canvas.messageBox.menuHelpText ) );
		Play.tap( LEFT );
		assertEquals( PriceTable.helpPages[1], text( canvas.messageBox.menuHelpText ) );
		assertEquals( "2/3", "[2, 10, 3]", Play.drawn( canvas.numberFont, canvas, "paintState" ) );
		back();
	}

	@Test
	public void a5AboutShowsTheAboutText ()
	{
		open( 4 );
		assertEquals( 11, canvas.getState() );
		assertEquals( PriceTable.aboutText, text( canvas.messageBox.aboutText ) );
		back();
	}

	@Test
	public void a6MoreGamesBackReturnsAndConfirmOpensTheUrlAndEnds ()
	{
		final Vector urls = new Vector();
		// The host reports the opened URL as a message, which this listener captures.
		Message.addListener( new MessageListener()
		{
			public void showMessage ( int level, String title, String text, Throwable throwable )
			{
				urls.addElement( text );
			}
		} );
		open( 1 );
		back();
		// Once confirmed, the MIDlet ends, so this test has to run last.
		open( 1 );
		Play.tap( FIRE );
		Play.frames( 10 );
		assertFalse( MIDletBridge.getCurrentMIDlet() instanceof GameMidlet );
		assertEquals( 1, urls.size() );
		assertTrue( urls.elementAt( 0 ).toString().endsWith( "http://portal.example/?from=game" ) );
	}
}
