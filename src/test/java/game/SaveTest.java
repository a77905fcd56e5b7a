package game;

import static game.Play.hero;
import static game.Play.field;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Globals;
import app.core.Storage;
import game.actor.PlayerData;
import game.actor.SaveState;
import game.actor.Skill;
import game.level.Door;

/**
 * Save slots played in order in one host with an in-memory record store: a game in slot 1 is saved
 * on quitting, listed, continued and deleted. Map m1_1 columns 22-30 hold spawn 40, a stage prop
 * (pickup 302), a coin (300), a key (301) and the door 300 that the key unlocks.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SaveTest
{
	private static final int FIRE = Canvas.KEY_NUM5, DOWN = Canvas.KEY_NUM8, RIGHT = Canvas.KEY_NUM6;
	private static final int DELETE = Canvas.KEY_NUM0, MENU = -6, BACK = -7;
	private static GameCanvas canvas;
	private static GameScene scene;
	/**
	 * Set by a1 and compared in a2, so the tests rely on running in name order.
	 */
	private static SaveState saved;
	/** The stage that the prop opens. */
	private static int prop;

	@BeforeClass
	public static void boot ()
	{
		canvas = Play.boot();
		scene = GameScene.getInstance();
	}

	/** Waits for the stage loader's 100 %, taps a key and waits for play. */
	static void play ()
	{
		Play.frames( 40 );
		Play.tap( Canvas.KEY_NUM0 );
		// Up to 1000 polls of at least 20 ms for play, scene state 2.
		for ( int i = 0; i < 1000 && scene.getState() != 2; i++ )
		{
			Play.frames( 0 );
		}
		assertEquals( 2, scene.getState() );
	}

	/** Pause menu, "main menu", confirm: saves and loads the main menu. */
	static void quit ()
	{
		Play.tap( MENU );
		Play.frames( 30 );
		// Four downs reach "main menu"; the first FIRE asks, and the second confirms and saves.
		for ( int i = 0; i < 4; i++ )
		{
			Play.tap( DOWN );
		}
		Play.tap( FIRE );
		Play.frames( 10 );
		Play.tap( FIRE );
		MenuTest.until( 5 );
	}

	static Door door ()
	{
		return (Door) LevelData.getInstance().findObject( 39, 300 );
	}

	static boolean taken ( int pickup )
	{
		Skill skill = ItemTable.getInstance().getSkill( pickup );
		// A pickup with no skill left counts as taken, as does one whose skill is removed.
		return skill == null || skill.isRemoved();
	}

	static boolean stored ( String store, short key )
	{
		// A record counts as stored when its byte 3 is nonzero.
		return Storage.getInstance().read( store, "save1", key )[3] != 0;
	}

	@Test
	public void a1PlayInSlotOneIsSavedOnQuittingToTheMenu () throws Exception
	{
		Play.frames( 40 );
		Play.tap( BACK );
		MenuTest.until( 5 );
		Play.tap( FIRE );
		MenuTest.until( 15 );
		// The empty first slot leads through the story (7) into the game (8), as in a new game.
		Play.tap( FIRE );
		MenuTest.until( 7 );
		Play.frames( 20 );
		Play.tap( FIRE );
		MenuTest.until( 8 );
		play();
		// Read while the pickup is still present; taken() allows it to be gone afterwards.
		prop = ItemTable.getInstance().getSkill( 302 ).template.getMainTile();
		// Spawn 40 lies in columns 22-30; value 5 becomes the saved HP, which differs from a fresh
		// start.
		hero().spawnAt( 40 );
		hero().setValue( 5 );
		Globals.keys.press( RIGHT );
		// Walks right to x 28 * 16 - 7 = 441, passing the prop, coin and key on the way.
		for ( int i = 0; i < 200 && hero().getCellX() < 28 * 16 - 7; i++ )
		{
			Play.frames( 0 );
		}
		Globals.keys.release( RIGHT );
		Play.frames( 5 );
		Play.tap( FIRE );
		assertTrue( "the key unlocked the door", door().isFree() );
		assertTrue( taken( 300 ) && taken( 301 ) && taken( 302 ) );
		// Player progress is written only on quitting, while the opened stage was stored as soon
		// as it opened.
		assertFalse( "nothing stored yet", stored( "player", (short) 0 ) );
		assertTrue( "stored when the stage opened", stored( "stageOpen", (short) 0 ) );
		quit();
		saved = SaveData.getInstance().loadPlayer( "save1" );
		assertTrue( saved.exists );
		assertEquals( 1, saved.chapter );
		assertEquals( 1, saved.stage );
		assertEquals( "HP", 5, saved.health );
		assertEquals( 1, saved.gold );
		// The key sits in item slot 0 as 21, the value a3 reads back as the weapon.
		assertEquals( "key", 21, saved.slots[0] );
		assertEquals( "outfit", 10, saved.costume );
		assertTrue( saved.time > 0 );
		assertTrue( stored( "level", (short) 11 ) );
		SaveRecord record = new SaveRecord();
		SaveData.getInstance().loadRecord( record, "save1", (short) 1 );
		assertTrue( stored( "bigstage", (short) 1 ) );
		assertTrue( record.timeA > 0 );
	}

	@Test
	public void a2TheSlotListShowsTheSavedStageCompletionGoldAndTime () throws Exception
	{
		// chapter 2 as if played, then the slots read again as the menu loader reads them
		SaveRecord chapter2 = GameScene.createRecord( "save1", (short) 2 );
		// A count of 60 in chapter 2 lifts the average completion to at least 20.
		chapter2.count = 60;
		SaveData.getInstance().saveBigStage( chapter2 );
		int completion = GameCanvas.averageCompletion( GameCanvas.loadRecords( "save1" ) );
		assertTrue( completion >= 20 );
		// The menu cursor is still on row 0, so FIRE opens the slots.
		Play.tap( FIRE );
		MenuTest.until( 15 );
		Method reread = GameCanvas.class.getDeclaredMethod( "loadSlotInfos" );
		reread.setAccessible( true );
		reread.invoke( canvas );
		Play.frames( 10 );
		SaveState[] slots = (SaveState[]) field( canvas, "slotInfos" );
		assertTrue( slots[0].exists );
		assertFalse( slots[1].exists );
		assertFalse( slots[2].exists );
		assertEquals( "stage name frame", 1, slots[0].chapter );
		// In the canvas, completion is a Byte, gold an Integer and playTime a Long.
		assertEquals( completion, ( (Byte) field( canvas, "completion" ) ).intValue() );
		assertEquals( saved.gold, ( (Integer) field( canvas, "gold" ) ).intValue() );
		assertEquals( saved.time, ( (Long) field( canvas, "playTime" ) ).longValue() );
	}

	@Test
	public void a3FireOnTheSlotContinuesItsStageAsSavedAfterARestart () throws Exception
	{
		Field instance = SaveData.class.getDeclaredField( "instance" );
		instance.setAccessible( true );
		// Dropping the SaveData singleton makes continuing load from the record store, as after a
		// restart.
		instance.set( null, null );
		Play.tap( FIRE );
		// A saved slot goes straight to the game and skips the story state 7.
		assertFalse( "no story", MenuTest.until( 8 ).contains( Byte.valueOf( (byte) 7 ) ) );
		assertTrue( scene.currentSave.exists );
		assertEquals( 1, scene.chapter );
		assertEquals( 1, scene.stage );
		play();
		// Continuing restarts at the stage entry, not where the hero stood on quitting, but it
		// keeps HP, gold, weapon, pickups and the door.
		assertEquals( "at the stage entry", 8 * 16 + 8, hero().getCellX() );
		assertEquals( 5, hero().getValue() );
		assertEquals( 1, hero().getGold() );
		assertEquals( 21, hero().getWeapon() );
		assertTrue( taken( 300 ) && taken( 301 ) && taken( 302 ) );
		assertTrue( "unlocked", door().isFree() );
		// The stage opened by the prop stays open after reloading.
		assertTrue( SaveData.getInstance().isStageCleared( prop ) );
	}

	@Test
	public void a4DeleteAsksThenFireEmptiesTheSlotAndTheSoftKeyKeepsIt () throws Exception
	{
		quit();
		Play.tap( FIRE );
		MenuTest.until( 15 );
		Play.tap( DELETE );
		// archivePhase 2 is the delete question; 1 is the slot list.
		assertEquals( "asks", 2, ( (Byte) field( canvas, "archivePhase" ) ).intValue() );
		Play.tap( BACK );
		assertEquals( 1, ( (Byte) field( canvas, "archivePhase" ) ).intValue() );
		assertTrue( ( (SaveState[]) field( canvas, "slotInfos" ) )[0].exists );
		Play.tap( DELETE );
		// Delete and then FIRE confirms; the screen stays on the slots (15).
		Play.tap( FIRE );
		assertEquals( 15, canvas.getState() );
		assertFalse( ( (SaveState[]) field( canvas, "slotInfos" ) )[0].exists );
		// Every store for save1 is cleared, including the chapter 2 record written in a2.
		assertFalse( stored( "player", (short) 0 ) || stored( "level", (short) 11 ) || stored( "stageOpen", (short) 0 )
			|| stored( "bigstage", (short) 1 ) || stored( "bigstage", (short) 2 ) );
	}

	@Test
	public void b1AnAbsentRecordGivesTheDefaults ()
	{
		SaveState fresh = SaveData.getInstance().loadPlayer( "save3" );
		assertFalse( fresh.exists );
		// save3 is never written, so every value here is a default.
		assertEquals( 1, fresh.chapter );
		assertEquals( 1, fresh.stage );
		assertEquals( "full HP", PlayerData.tileCount, fresh.health );
		assertEquals( 0, fresh.gold );
		SaveData.getInstance().loadStageProgress( "save3" );
		// Stage 1 counts as cleared even with no record; stage 2 does not.
		assertTrue( SaveData.getInstance().isStageCleared( 1 ) );
		assertFalse( SaveData.getInstance().isStageCleared( 2 ) );
		SaveRecord record = new SaveRecord();
		SaveData.getInstance().loadRecord( record, "save3", (short) 2 );
		// An absent record still gets its label and kind, with a count of 0.
		assertEquals( "save3", record.label );
		assertEquals( 2, record.kind );
		assertEquals( 0, record.count );
	}

	@Test
	public void b2OptionsSavedAtExitAreReadAtTheNextStart ()
	{
		SaveData.vibrationEnabled = false;
		// releaseAudio saves the options and initAudio reads them back, so the true set in between
		// is overwritten.
		canvas.releaseAudio();
		SaveData.vibrationEnabled = true;
		canvas.initAudio();
		assertFalse( SaveData.vibrationEnabled );
		// Vibration is saved as on again before the test ends.
		SaveData.vibrationEnabled = true;
		canvas.releaseAudio();
	}
}
