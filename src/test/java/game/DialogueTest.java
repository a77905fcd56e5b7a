package game;

import static game.Play.hero;
import static game.Play.scene;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Globals;
import app.text.TextBlock;
import app.text.TypewriterText;
import game.actor.PlayerData;
import game.level.Sequencer;
import game.level.Trap;

/**
 * NPC dialogue and cut-scenes in m1_1 (a jump under the farmer at column 14 asks a two-answer
 * question; yes leads the hero to column 10, no fades), then the script of m3_14 (an impactor
 * rolling in from the right).
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class DialogueTest
{
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
	/**
	 * The left soft key answers yes and the right one no; at start-up -7 also turns the sound off,
	 * as in ExitTest.
	 */
	private static final int LSK = -6, RSK = -7;
	private static GameScene scene;

	@BeforeClass
	public static void boot ()
	{
		Play.boot();
		scene = GameScene.getInstance();
		Play.frames( 40 );
		Play.tap( RSK );
		MenuTest.until( 5 );
		Play.tap( FIRE );
		MenuTest.until( 15 );
		Play.tap( FIRE );
		MenuTest.until( 7 );
		Play.frames( 20 );
		Play.tap( FIRE );
		MenuTest.until( 8 );
		play();
	}

	static void play ()
	{
		scene( 1 );
		// The loader gets a fixed 40 frames here before the key, instead of a poll of its
		// progress.
		Play.frames( 40 );
		Play.tap( Canvas.KEY_NUM0 );
		scene( 2 );
	}

	/** Walks right until the hero's centre is past the middle of the column. */
	static void walkTo ( int column )
	{
		Globals.keys.press( RIGHT );
		// The walk is capped at 100 frames; the target is the column's centre, column * 16 + 8.
		for ( int i = 0; i < 100 && hero().getCellX() < column * 16 + 8; i++ )
		{
			Play.frames( 1 );
		}
		Globals.keys.release( RIGHT );
		Play.frames( 3 );
	}

	/** The page the dialogue box shows, lines joined, or null with the box closed. */
	static String shown () throws Exception
	{
		if ( !scene.dialogBox.isActive() )
		{
			return null;
		}
		// The text is read by reflection from the box's renderer. Lines are joined without
		// separators so a prefix may span a wrap.
		Field f = BattleMenu.class.getDeclaredField( "renderer" );
		f.setAccessible( true );
		Field t = TypewriterText.class.getDeclaredField( "text" );
		t.setAccessible( true );
		TextBlock block = (TextBlock) t.get( f.get( scene.dialogBox ) );
		String s = "";
		for ( int i = 0; i < block.getLineCount(); i++ )
		{
			s += block.getLine( i );
		}
		return s;
	}

	/** Waits up to n frames for the box to show text starting with the prefix. */
	static void shows ( String prefix, int n ) throws Exception
	{
		// The talk notice is dismissed on every frame, or it would stop the text from appearing.
		for ( int i = 0; i < n && ( shown() == null || !shown().startsWith( prefix ) ); i++ )
		{
			notice();
			Play.frames( 1 );
		}
		assertTrue( prefix + " / " + shown(), shown() != null && shown().startsWith( prefix ) );
	}

	/** Jumps under the farmer and checks the two-answer question blocks play. */
	static void ask () throws Exception
	{
		Play.tap( UP );
		shows( "Farmer: My donkey", 20 );
		assertTrue( scene.dialogBox.isBlocking() );
		Play.frames( 10 );
		// After 10 more frames the box still blocks, so the question waits for an answer.
		assertTrue( "waits for an answer", scene.dialogBox.isBlocking() );
	}

	/** The first script that ends in m1_1 shows the talk notice (GameScene 9), which UP dismisses. */
	static void notice ()
	{
		if ( scene.getState() == 9 )
		{
			Play.tap( UP );
		}
	}

	/** Waits for the script and the box to end and play to resume. */
	static void resumes ()
	{
		for ( int i = 0; i < 300 && ( scene.getMode() != 1 || scene.dialogBox.isActive() || scene.getState() != 2 ); i++ )
		{
			notice();
			Play.frames( 1 );
		}
		assertEquals( 2, scene.getState() );
		assertEquals( 1, scene.getMode() );
		assertFalse( scene.dialogBox.isActive() );
	}

	/** Records the running command types (releasing the answer key after three frames) until the chain ends. */
	static String chain ( int key )
	{
		Vector order = new Vector();
		// The loop runs until at least one command is seen and mode 2 has ended, capped at 600
		// frames.
		for ( int i = 0; i < 600 && ( order.isEmpty() || scene.getMode() == 2 ); i++ )
		{
			if ( i == 3 )
			{
				Globals.keys.release( key );
			}
			// Types 1 to 100 are probed each frame; order keeps the first time each type runs.
			for ( int type = 1; type <= 100; type++ )
			{
				Short t = Short.valueOf( (short) type );
				if ( ActionQueue.getInstance().isCurrent( t.shortValue() ) && !order.contains( t ) )
				{
					order.addElement( t );
				}
			}
			notice();
			Play.frames( 0 );
		}
		return order.toString();
	}

	@Test
	public void a1LeftSoftKeyAnswersYesTheHeroIsLedAwayWhileTheReplyTypesOut () throws Exception
	{
		walkTo( 14 );
		assertFalse( "walking under the farmer does not talk", scene.dialogBox.isActive() );
		ask();
		Play.tap( LSK );
		// The left soft key answers the question and must not open the pause menu.
		assertFalse( "not the pause menu", GameCanvas.getInstance().pauseMenuOpen );
		shows( "Farmer: Thank you!", 20 );
		assertFalse( "the reply advances by itself", scene.dialogBox.isBlocking() );
		assertEquals( "the answer's item starts a cut-scene", 2, scene.getMode() );
		shows( "Farmer: Mind the water", 300 );
		resumes();
		// Column 10's centre is 10 * 16 + 8 = 168.
		assertEquals( "walked to column 10", 10 * 16 + 8, hero().getCellX() );
		Globals.keys.press( LEFT );
		Play.frames( 10 );
		Globals.keys.release( LEFT );
		assertTrue( "play resumed", hero().getCellX() < 10 * 16 + 8 );
	}

	@Test
	public void a3RightSoftKeyAnswersNoWithAFadeAndItsReply () throws Exception
	{
		walkTo( 14 );
		ask();
		int x = hero().getCellX();
		Play.tap( RSK );
		shows( "Farmer: Oh well.", 20 );
		assertEquals( "not the automap", 2, scene.getState() );
		// The no answer runs exactly one command type, 3.
		assertEquals( "[3]", chain( RSK ) );
		resumes();
		assertEquals( "the hero stays", x, hero().getCellX() );
	}

	@Test
	public void c1TheScriptOfM314RollsTheImpactorInFromTheRightAgainAndAgain ()
	{
		// The stage change is posted without waiting; the 5 frames let it run before the loader is
		// handled.
		Display.getDisplay( GameMidlet.getInstance() ).callSerially( new Runnable()
		{
			public void run ()
			{
				scene.enterStage( 3, 14 );
			}
		} );
		Play.frames( 5 );
		play();
		Sequencer script = LevelData.getInstance().scriptRunner;
		Trap impactor = LevelData.getInstance().findObject( 48, 1 );
		// Two passes show that the script repeats.
		for ( int pass = 0; pass < 2; pass++ )
		{
			for ( int i = 0; i < 100 && script.getState() != 1; i++ )
			{
				Play.frames( 0 );
			}
			assertTrue( impactor.isVisible() );
			// On a 240-px screen, x > 200 is at the right edge.
			assertTrue( "enters at the right edge", impactor.getCellX() > 200 );
			for ( int i = 0; i < 200 && script.getState() == 1; i++ )
			{
				Play.frames( 0 );
			}
			assertEquals( 2, script.getState() );
			assertFalse( "hidden once past the left edge", impactor.isVisible() );
			assertTrue( impactor.getCellX() < 0 );
		}
	}
}
