package game;

import app.Emulator;
import app.core.Globals;
import app.core.TextFont;
import game.actor.PlayerData;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TreeMap;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: boots GameMidlet in the headless host and plays it with key events between frames.
 */
public class Play
{
	public static GameCanvas boot ()
	{
		// Returns once the canvas is at state 30, where start-up waits for a key.
		Emulator.start( "game.GameMidlet" );
		reaches( 30 );
		return GameCanvas.getInstance();
	}

	/** Waits up to ten seconds for GameCanvas to reach the state. */
	public static boolean reaches ( int state )
	{
		// 500 polls of at least 20 ms make the ten seconds; a null instance counts as not there
		// yet.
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
			// n = 0 still sleeps 20 ms, so polling loops give the host time to run.
			Thread.sleep( Math.max( 20, n * Globals.targetFrameTime ) );
		}
		catch ( InterruptedException e )
		{
			// Interruption is rethrown unchecked so callers need no throws clause.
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

	public static PlayerData hero ()
	{
		return ResourceManager.getInstance().level;
	}

	/** Waits up to twenty seconds for GameScene to reach the state, and checks it did. */
	public static void scene ( int state )
	{
		GameScene scene = GameScene.getInstance();
		for ( int i = 0; i < 1000 && scene.getState() != state; i++ )
		{
			frames( 0 );
		}
		org.junit.Assert.assertEquals( state, scene.getState() );
	}

	/** Walks right to the exit lamp of a beaten boss and jumps until it lands on it, then waits for the chapter statistics. */
	public static void lamp ()
	{
		GameScene scene = GameScene.getInstance();
		Globals.keys.press( javax.microedition.lcdui.Canvas.KEY_NUM6 );
		// Right stays held while up is tapped to jump, at most 100 times, until the scene's mode
		// becomes 2.
		for ( int i = 0; i < 100 && scene.getMode() != 2; i++ )
		{
			tap( javax.microedition.lcdui.Canvas.KEY_NUM2 );
		}
		Globals.keys.release( javax.microedition.lcdui.Canvas.KEY_NUM6 );
		scene( 3 );
	}

	/** Reads a private field of an object (or a static one of a class), looking in its superclasses too. */
	public static Object field ( Object owner, String name )
	{
		// A Class argument means a static field looked up from that class; a missing field moves
		// the search on to the superclass.
		for ( Class c = owner instanceof Class ? (Class)owner : owner.getClass(); c != null; c = c.getSuperclass() )
		{
			try
			{
				Field f = c.getDeclaredField( name );
				f.setAccessible( true );
				// Static fields are read with a null receiver.
				return f.get( owner instanceof Class ? null : owner );
			}
			catch ( NoSuchFieldException e )
			{
			}
			catch ( IllegalAccessException e )
			{
				throw new RuntimeException( e );
			}
		}
		throw new RuntimeException( new NoSuchFieldException( name ) );
	}

	/**
	 * Paints the owner's paint method (one Graphics argument) on the game's thread into a screen image and returns
	 * the cells that it draws from the font, left to right, such as [1, 10, 3]; waits until it draws some.
	 */
	public static String drawn ( TextFont font, final Object owner, final String paint )
	{
		// The font's image picks out its glyph draws by reference; draws from other images are
		// painted but not recorded.
		final Object image = field( font, "image" );
		final TreeMap cells = new TreeMap();
		J2SEMutableImage screen = new J2SEMutableImage( 240, 320 );
		java.awt.Graphics2D awt = ( (BufferedImage) screen.getImage() ).createGraphics();
		awt.setClip( 0, 0, 240, 320 );
		final Graphics g = new J2SEDisplayGraphics( awt, screen )
		{
			public void drawRegion ( Image img, int sx, int sy, int w, int h, int t, int x, int y, int a )
			{
				if ( img == image )
				{
					// Keyed by x so values come out left to right; sx / w is the cell index in a
					// strip of equal cells, e.g. sx 30 with w 10 gives cell 3. A second draw at
					// the same x replaces the first.
					cells.put( new Integer( x ), new Integer( sx / w ) );
				}
				super.drawRegion( img, sx, sy, w, h, t, x, y, a );
			}
		};
		// Repaints up to 50 times while nothing has been drawn from the font.
		for ( int i = 0; i < 50 && cells.isEmpty(); i++ )
		{
			CombatTest.onGame( new Runnable()
			{
				public void run ()
				{
					try
					{
						// getDeclaredMethod finds only methods declared on the owner's own class,
						// not inherited ones.
						Method m = owner.getClass().getDeclaredMethod( paint, Graphics.class );
						m.setAccessible( true );
						m.invoke( owner, g );
					}
					catch ( Exception e )
					{
						throw new RuntimeException( e );
					}
				}
			} );
		}
		return cells.values().toString();
	}
}
