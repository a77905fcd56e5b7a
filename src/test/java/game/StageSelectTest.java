/*
 * Plays one continuous game run in which each test starts from where the previous one stopped, so
 * the NAME_ASCENDING order a1 to a6 is required. Helpers read private fields by reflection through
 * Play.field, wait frame by frame with capped loops, and send keys with Play.tap or with
 * Globals.keys press and release. enter saves and jumps straight to a chapter, stage and entry,
 * exit holds RIGHT until play state 2 is left and then waits back into play, and endChapter beats
 * the current boss and reaches the lamp. The run goes from the new-game menu through chapter 1,
 * the stage select, the end of chapter 3 and the credits, and finishes at canvas state 4.
 */
package game;

import static game.Play.hero;
import static game.Play.scene;
import static game.Play.field;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.GameFlags;
import app.core.Globals;
import app.core.TileCell;
import game.actor.SaveState;
import game.board.CircularFlags;
import game.level.Trap;

/**
 * Tasks, chapter statistics, stage select and credits, played in order in one host: the gold task
 * of chapter 1 (a 5-gold coin at m1_1 column 36, reached from entry 10), chapter 1 walked by its
 * exits (m1_1, m1_2, m1_5 with its door for 4 HP at column 55, m1_6), its end at the exit lamp of
 * the boss map, the stage select it leads to (menu order 1, 4, 2, 5, 3), the end of chapter 3 in
 * m3_6 and the credits.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StageSelectTest
{
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
	private static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, MENU = -6, BACK = -7;
	/**
	 * Set once in boot and shared by every test, which is why the tests depend on each other's
	 * leftover state.
	 */
	private static GameCanvas canvas;
	private static GameScene scene;

	@BeforeClass
	public static void boot ()
	{
		canvas = Play.boot();
		scene = GameScene.getInstance();
	}

	/**
	 * Casts to Number so a private Byte, Short or Integer field can be read as an int without
	 * knowing its boxed type.
	 */
	static int number ( Object target, String name ) throws Exception
	{
		return ( (Number) field( target, name ) ).intValue();
	}

	static int cursor () throws Exception
	{
		return ( (CircularFlags) field( canvas, "stageMenu" ) ).getCursor();
	}

	/** Waits until the stage select has scrolled in and its four panels are at rest. */
	static void rest () throws Exception
	{
		GameCanvas canvas = GameCanvas.getInstance();
		// Gives up silently after 300 frames instead of failing, so a stuck scroll only shows up
		// in the asserts that follow.
		for ( int i = 0; i < 300; i++ )
		{
			if ( number( canvas, "stageMenuPhase" ) == 1 && canvas.titleMover.getDirection() == 1
					&& canvas.statsMover.getDirection() == 1 && canvas.taskMover.getDirection() == 1 )
			{
				break;
			}
			Play.frames( 0 );
		}
		Play.frames( 10 );
	}

	/** Waits through the stage loader (a key at 100 %) into play. */
	static void play ()
	{
		MenuTest.until( 8 );
		// Polls in steps of 10 frames, at most 100 times, and taps KEY_NUM0 whenever the scene is
		// in state 1 to get past the loader.
		for ( int i = 0; i < 100 && scene.getState() != 2; i++ )
		{
			Play.frames( 10 );
			if ( scene.getState() == 1 )
			{
				Play.tap( Canvas.KEY_NUM0 );
			}
		}
		assertEquals( 2, scene.getState() );
	}

	/** Saves as an exit does, then enters the map at the entry. */
	static void enter ( int chapter, int stage, int entry )
	{
		// saveAll runs first so progress is written the way an exit writes it, and only then is
		// the entry set on currentSave before enterStage is called.
		scene.saveAll();
		scene.currentSave.entry = (short) entry;
		scene.enterStage( chapter, stage );
		play();
	}

	/** Beats the boss of the map, then jumps onto its exit lamp, up to the statistics. */
	static void endChapter () throws Exception
	{
		CombatTest.hit( ResourceManager.getInstance().current, 48 );
		CombatTest.assertVictory( ResourceManager.getInstance().current );
		Play.lamp();
	}

	/** Walks right into the exit and plays the map that it leads to. */
	static void exit ( int chapter, int stage )
	{
		Globals.keys.press( RIGHT );
		// Leaving state 2 marks the start of the exit's map change; the cap of 500 frames keeps a
		// blocked walk from hanging the test.
		for ( int i = 0; i < 500 && scene.getState() == 2; i++ )
		{
			Play.frames( 1 );
		}
		Globals.keys.release( RIGHT );
		play();
		assertEquals( chapter, scene.chapter );
		assertEquals( stage, scene.stage );
	}

	@Test
	public void a1CoinFinishesTheGoldTaskOnceItsCardSlidesInAndThePauseMenuShowsIt () throws Exception
	{
		// Taps through canvas states 5, 15 and 7 to start a new game, then waits into play before
		// jumping to entry 10 of chapter 1, stage 1.
		Play.frames( 40 );
		Play.tap( BACK );
		MenuTest.until( 5 );
		Play.tap( FIRE );
		MenuTest.until( 15 );
		Play.tap( FIRE );
		MenuTest.until( 7 );
		Play.frames( 20 );
		Play.tap( FIRE );
		play();
		enter( 1, 1, 10 );
		// Record 0 is the gold task, which has type 1.
		Record gold = scene.saveData.stats.getRecords()[0];
		assertEquals( 1, gold.type );
		assertFalse( gold.completed );
		int score = scene.saveData.score;
		Globals.keys.press( RIGHT );
		for ( int i = 0; i < 100 && !gold.completed; i++ )
		{
			Play.frames( 1 );
		}
		Globals.keys.release( RIGHT );
		assertTrue( "5 gold finish the task", gold.completed );
		// With a starting score of 0, the expected score is 5 for the coin plus 100 for the task,
		// which is 105.
		assertEquals( "the coin and the task's reward", score + 5 + 100, scene.saveData.score );
		assertTrue( "the task card slides in", ( (Boolean) field( canvas, "noticeVisible" ) ).booleanValue() );
		// Sends 5 more gold directly to check that a completed task pays no second reward.
		scene.saveData.stats.sendValue( (byte) 1, 5 );
		assertEquals( "the reward is paid once", score + 5 + 100, scene.saveData.score );
		Play.tap( MENU );
		Play.frames( 30 );
		TileCell[] tasks = (TileCell[]) field( canvas, "taskSprites" );
		// Column 1 of a task sprite is asserted for a finished task and column 2 for an open one.
		assertEquals( "gold done", 1, tasks[0].getColumn() );
		assertEquals( "kills open", 2, tasks[1].getColumn() );
		Play.tap( FIRE );
		Play.frames( 20 );
		assertFalse( canvas.pauseMenuOpen );
	}

	@Test
	public void a2ChapterOneIsWalkedByItsExitsAndTheDoorOfM15OpensAtFourHp () throws Exception
	{
		exit( 1, 2 );
		assertEquals( "entry 11", 3 * 16 + 8, hero().getCellX() );
		CombatTest.onGame( new Runnable() { public void run () { hero().spawnAt( 18 ); } } );
		exit( 1, 5 );
		final Trap door = LevelData.getInstance().findObject( 39, 502 );
		// Puts the hero at column 53 (x 848) with 3 HP, just left of the door at column 55.
		CombatTest.onGame( new Runnable() { public void run () { hero().setCell( 53 * 16, hero().getCellY() ); hero().setValue( 3 ); } } );
		LevelObjectsTest.walk( RIGHT );
		// 55 * 16 - 7 = 873 is the x where the door blocks the hero.
		assertEquals( "stopped by the door", 55 * 16 - 7, hero().getCellX() );
		Play.tap( FIRE );
		Play.frames( 20 );
		assertEquals( "closed below 4 HP", 1, door.getState() );
		Object hint = field( door, "hintPanel" );
		assertEquals( "level hint", (byte) 1, field( hint, "mode" ) );
		assertEquals( 4, field( hint, "hintIndex" ) );
		// One more HP reaches the door's threshold, so the next FIRE opens it.
		hero().setValue( 4 );
		Play.tap( FIRE );
		assertTrue( "opens at 4 HP (state 7 from the left)", LevelObjectsTest.waitFor( new LevelObjectsTest.Condition() { public boolean met () { return door.getState() == 7; } } ) );
		exit( 1, 6 );
	}

	@Test
	public void a3ChapterOneEndCountsUpTheCompletionUnlocksMarketOneAndOpensTheStageSelect () throws Exception
	{
		endChapter();
		// subState 7 is the point where the counted-up completion is final.
		for ( int i = 0; i < 200 && number( scene, "subState" ) != 7; i++ )
		{
			Play.frames( 0 );
		}
		assertEquals( "1 of 3 tasks and 0 of 3 special items", 16, number( scene, "counter" ) );
		assertEquals( 3, scene.getState() );
		Play.tap( FIRE );
		MenuTest.until( 6 );
		// Finishing chapter 1 is asserted to unlock stage 4 (market 1) but not stage 2.
		assertTrue( SaveData.getInstance().isStageCleared( 4 ) );
		assertFalse( SaveData.getInstance().isStageCleared( 2 ) );
		assertEquals( 0, cursor() );
		rest();
		assertEquals( "stage 1 shows its saved completion", 16, number( canvas, "completion" ) );
		assertEquals( "16%", "[1, 6, 10]", Play.drawn( (app.core.TextFont) field( canvas, "percentFont" ), canvas, "paintState" ) );
	}

	@Test
	public void a4StageSelectMovesInCodeOrderRefusesLockedStagesAndFireStartsAnOpenOneWithTheSlotsRecord () throws Exception
	{
		// LEFT at cursor 0 keeps the cursor at 0, so the menu does not wrap.
		Play.tap( LEFT );
		rest();
		assertEquals( "no wrap", 0, cursor() );
		Play.tap( RIGHT );
		rest();
		assertEquals( "market 1 after stage 1", 1, cursor() );
		Play.tap( RIGHT );
		rest();
		assertEquals( "stage 2 after market 1", 2, cursor() );
		Play.tap( FIRE );
		Play.frames( 20 );
		// FIRE on a locked stage leaves the canvas in the select state 6.
		assertEquals( "stage 2 is locked", 6, canvas.getState() );
		Play.tap( LEFT );
		rest();
		// The slot is read before starting, so the hero's gold and HP can be compared with the
		// saved record afterwards.
		SaveState slot = SaveData.getInstance().loadPlayer( GameScene.saveSlotName );
		Play.tap( FIRE );
		play();
		assertEquals( 4, scene.chapter );
		assertEquals( 1, scene.stage );
		assertEquals( "gold", slot.gold, hero().getGold() );
		assertEquals( "HP", slot.health, hero().getValue() );
	}

	@Test
	public void a5ChapterThreeEndWritesAFreshSaveAndRollsTheCredits () throws Exception
	{
		enter( 3, 6, 1 );
		endChapter();
		for ( int i = 0; i < 200 && number( scene, "subState" ) != 7; i++ )
		{
			Play.frames( 0 );
		}
		Play.tap( FIRE );
		MenuTest.until( 20 );
		SaveState save = SaveData.getInstance().loadPlayer( GameScene.saveSlotName );
		// After chapter 3 ends, the slot is expected to hold a fresh save: chapter 1, stage 1 and
		// time 0.
		assertEquals( 1, save.chapter );
		assertEquals( 1, save.stage );
		assertEquals( 0L, save.time );
	}

	@Test
	public void a6CreditsScrollDownSpeedsUpUpReversesAndAnyKeyAtTheEndLoadsTheMenu () throws Exception
	{
		// creditsY falls on its own; UP makes it rise again and DOWN makes it fall faster than the
		// base scroll, since y3 - y4 must exceed y - y2.
		int y = number( canvas, "creditsY" );
		Play.frames( 10 );
		int y2 = number( canvas, "creditsY" );
		assertTrue( "scrolls up", y2 < y );
		Globals.keys.press( UP );
		Play.frames( 10 );
		int y3 = number( canvas, "creditsY" );
		Globals.keys.release( UP );
		assertTrue( "up scrolls back", y3 > y2 );
		Globals.keys.press( DOWN );
		Play.frames( 10 );
		int y4 = number( canvas, "creditsY" );
		Globals.keys.release( DOWN );
		assertTrue( "down is faster than the base scroll", y3 - y4 > y - y2 );
		Globals.keys.press( DOWN );
		// Holds DOWN until creditsY reaches GameFlags.startY or 200 frames pass; the credits stay
		// in state 20 until a key loads the menu state 4.
		for ( int i = 0; i < 200 && number( canvas, "creditsY" ) > GameFlags.startY; i++ )
		{
			Play.frames( 1 );
		}
		Globals.keys.release( DOWN );
		Play.frames( 5 );
		assertEquals( 20, canvas.getState() );
		Play.tap( FIRE );
		MenuTest.until( 4 );
	}
}
