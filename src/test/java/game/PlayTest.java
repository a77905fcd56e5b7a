package game;

import static game.Play.hero;
import static game.Play.scene;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Globals;
import game.actor.PlayerData;

/**
 * A new game played in order in one host on the 240x320 screen the game draws for: save slots,
 * story, stage loading, then map m1_1 (spawn at column 8 on the floor, a wall block at columns
 * 18-19 with a ladder at column 17, a water pit at columns 2-5), automap and pause menu.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PlayTest
{
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
	private static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, MENU = -6, BACK = -7;
	private static GameCanvas canvas;
	private static GameScene scene;

	@BeforeClass
	public static void boot ()
	{
		canvas = Play.boot();
		scene = GameScene.getInstance();
	}

	/** Holds a key until the hero stops moving along x (or 200 frames), then releases it. */
	static void walk ( int key )
	{
		Globals.keys.press( key );
		int x = -1;
		// x starts at -1 so the first check always passes; the loop ends when three frames leave
		// the hero's x unchanged, after at most 200 rounds.
		for ( int i = 0; i < 200 && hero().getCellX() != x; i++ )
		{
			x = hero().getCellX();
			Play.frames( 3 );
		}
		Globals.keys.release( key );
		Play.frames( 3 );
	}

	/** Taps the key and returns the hero's highest point (smallest y) over the next 30 frames. */
	static int peak ( int key )
	{
		Play.tap( key );
		// Smaller y is higher on screen, so the minimum is the peak.
		int top = hero().getCellY();
		for ( int i = 0; i < 30; i++ )
		{
			top = Math.min( top, hero().getCellY() );
			Play.frames( 0 );
		}
		return top;
	}

	@Test
	public void a1StartOpensTheSaveSlotsAndAnEmptySlotTheStory ()
	{
		Play.frames( 40 );
		// Back answers the start-up prompt in place of FIRE and still reaches the menu (state 5).
		Play.tap( BACK );
		MenuTest.until( 5 );
		// Fire on row 0 opens the save slots (15); fire on the empty first slot opens the story
		// (7).
		Play.tap( FIRE );
		MenuTest.until( 15 );
		Play.tap( FIRE );
		MenuTest.until( 7 );
		assertEquals( "save1", GameScene.saveSlotName );
		assertFalse( ( (game.actor.SaveState[]) Play.field( canvas, "slotInfos" ) )[0].exists );
	}

	@Test
	public void a2FireOnTheStoryLoadsChapterOneMapOneAndAnyKeyStartsPlay ()
	{
		Play.frames( 20 );
		Play.tap( FIRE );
		MenuTest.until( 8 );
		assertEquals( 1, scene.getState() );
		assertEquals( 1, scene.chapter );
		assertEquals( 1, scene.stage );
		Play.frames( 40 );
		assertEquals( "the loader waits at 100 % for a key", 1, scene.getState() );
		Play.tap( Canvas.KEY_NUM0 );
		scene( 2 );
		assertEquals( 8, canvas.getState() );
		// With 16-pixel tiles, the centre of column 8 is 8 * 16 + 8 = 136 and the floor is at y 22
		// * 16 = 352.
		assertEquals( 8 * 16 + 8, hero().getCellX() );
		assertEquals( 22 * 16, hero().getCellY() );
	}

	@Test
	public void a3HeroWalksStopsAtTheWallAndTheCameraFollows ()
	{
		app.tilemap.Camera viewport = scene.mapView.getViewport();
		int camera = viewport.getX();
		walk( RIGHT );
		// The wall starts at x 288; the hero stops at 281, 7 pixels short of it.
		assertEquals( "stopped by the wall at column 18", 18 * 16 - 6 - 1, hero().getCellX() );
		assertEquals( 22 * 16, hero().getCellY() );
		assertTrue( viewport.getX() > camera );
		Globals.keys.press( LEFT );
		Play.frames( 10 );
		Globals.keys.release( LEFT );
		Play.frames( 3 );
		assertTrue( hero().getCellX() < 18 * 16 - 7 );
		// Facing 3 follows from having moved left last.
		assertEquals( 3, hero().getFacing() );
	}

	@Test
	public void a4UpJumpsAndGravityLandsTheHeroOnTheFloor ()
	{
		// The peak must be more than 10 pixels above the floor at 352.
		assertTrue( peak( UP ) < 22 * 16 - 10 );
		Play.frames( 20 );
		assertEquals( 22 * 16, hero().getCellY() );
		assertEquals( 1, hero().getMode() );
	}

	@Test
	public void a5UpOnTheLadderClimbsAndDownCrouches ()
	{
		walk( RIGHT );
		// The walk ends at the wall, next to the ladder at column 17, which up then climbs.
		Globals.keys.press( UP );
		Play.frames( 10 );
		assertEquals( "climbing", 6, hero().getMode() );
		// Climbs for up to 40 frames, stopping early once the hero leaves the climbing mode at the
		// top.
		for ( int i = 0; i < 40 && hero().getMode() == 6; i++ )
		{
			Play.frames( 1 );
		}
		Globals.keys.release( UP );
		// 19 * 16 + 8 = 312, which is 40 pixels above the floor.
		assertTrue( "reached the ladder top", hero().getCellY() < 19 * 16 + 8 );
		Play.frames( 30 );
		assertEquals( 22 * 16, hero().getCellY() );
		// Down toggles crouching: action 14, then back to 1.
		Play.tap( DOWN );
		assertEquals( "crouching", 14, hero().getAction() );
		Play.tap( DOWN );
		assertEquals( 1, hero().getAction() );
	}

	@Test
	public void a6FallingIntoWaterShowsTheSwimNoticeAndFireDismissesIt ()
	{
		// Holding left from the wall walks into the water pit at columns 2-5, which switches the
		// scene to the swim notice (9).
		Globals.keys.press( LEFT );
		scene( 9 );
		Globals.keys.release( LEFT );
		Play.frames( 10 );
		assertEquals( "waits for its key", 9, scene.getState() );
		// Up leaves the notice up; FIRE is the key that dismisses it.
		Play.tap( UP );
		assertEquals( 9, scene.getState() );
		Play.tap( FIRE );
		scene( 2 );
		// Faces right, holds FIRE, then jumps while holding right to leave the pit.
		Play.tap( RIGHT );
		Globals.keys.press( FIRE );
		Play.frames( 20 );
		Globals.keys.release( FIRE );
		Globals.keys.press( RIGHT );
		Play.tap( UP );
		Play.frames( 10 );
		Globals.keys.release( RIGHT );
		assertEquals( "hopped out of the pit", 22 * 16, hero().getCellY() );
	}

	@Test
	public void a7RightSoftKeyOpensTheAutomapArrowsScrollAndBackCloses ()
	{
		Play.tap( BACK );
		scene( 8 );
		int x = scene.minimap.getViewport().getX();
		Play.tap( RIGHT );
		assertTrue( scene.minimap.getViewport().getX() > x );
		// Records the x of the last filled rectangle, the marker's left edge.
		class Marks extends CombatTest.Recorder { int x; public void fillRect ( int fx, int fy, int w, int h ) { x = fx; } }
		Marks one = new Marks(), two = new Marks();
		// The two calls differ only in their last two arguments; both markers must begin at the
		// same x.
		scene.minimap.paintMarker( one, hero(), 1, 1 );
		scene.minimap.paintMarker( two, hero(), 2, 3 );
		assertEquals( "a wider marker starts at the same column", one.x, two.x );
		Play.tap( BACK );
		scene( 2 );
	}

	@Test
	public void a8PauseMenuContinuesRestartsAndOverlaysOptionsAndHelp ()
	{
		Play.tap( MENU );
		Play.frames( 30 );
		// Pause rows: 0 continue, 1 restart, 2 options, 3 help.
		assertTrue( canvas.pauseMenuOpen );
		Play.tap( FIRE );
		Play.frames( 30 );
		assertFalse( "continue", canvas.pauseMenuOpen );
		walk( RIGHT );
		Play.tap( MENU );
		Play.frames( 30 );
		Play.tap( DOWN );
		Play.tap( FIRE );
		Play.frames( 30 );
		assertFalse( canvas.pauseMenuOpen );
		assertEquals( "restarted at the spawn", 8 * 16 + 8, hero().getCellX() );
		Play.tap( MENU );
		Play.frames( 30 );
		// The pause cursor starts at row 0 each time the menu opens, so two downs reach options
		// (9).
		Play.tap( DOWN );
		Play.tap( DOWN );
		Play.tap( FIRE );
		MenuTest.until( 9 );
		Play.tap( BACK );
		MenuTest.until( 8 );
		assertTrue( "back in the pause menu", canvas.pauseMenuOpen );
		// Returning from options keeps the cursor on row 2, so one down reaches help (10).
		Play.tap( DOWN );
		Play.tap( FIRE );
		MenuTest.until( 10 );
		Play.tap( BACK );
		MenuTest.until( 8 );
		// Back from the pause menu resumes play (scene state 2).
		Play.tap( BACK );
		Play.frames( 30 );
		assertFalse( canvas.pauseMenuOpen );
		assertEquals( 2, scene.getState() );
	}

	@Test
	public void a9RetryIsSkippedWithoutCheckpointAndMainMenuAsksThenLoadsTheMenu ()
	{
		Play.tap( MENU );
		Play.frames( 30 );
		// With no checkpoint the retry row is skipped, so four downs reach "main menu".
		for ( int i = 0; i < 4; i++ )
		{
			Play.tap( DOWN );
		}
		Play.tap( FIRE );
		Play.frames( 10 );
		assertTrue( "asks first", canvas.confirmingExit );
		assertEquals( 8, canvas.getState() );
		Play.tap( FIRE );
		// Confirming passes through loading (4) on the way to the menu.
		assertTrue( MenuTest.until( 5 ).contains( Byte.valueOf( (byte) 4 ) ) );
	}
}
