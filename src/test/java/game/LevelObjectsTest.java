/*
 * Walks the hero through level objects in one emulator host, in test-name order. Each test carries
 * on with the position, HP, gold and keys the previous one left. Helpers either put the hero at a
 * map spawn or hold keys for a bounded number of frames. Objects are read through
 * LevelData.findObject by kind and id, and private fields by reflection. The timed waits return
 * false instead of failing, so each test asserts with its own message.
 */
package game;

import static game.Play.hero;
import static game.Play.field;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Globals;
import game.actor.PlayerData;
import game.level.Trap;

/**
 * Level objects, pickups and exits in play, in order in one host: the exit at m1_1 column 38 to m1_2, then m1_2's
 * objects, each reached from its spawn (the game's own entry placement): door 101 at column 10 (key 21), pickups at
 * columns 16-22, switch door 102 at column 30, portal 104 at 40, link 105 at 56 riding batch 106 to link 107 at 66,
 * lift 108 and falling marker 109 (exits 120 and 121 at columns 70 and 82 lead onto them), circling spawner 110,
 * swinging hazard 111, belt 112, rising floor 113, ladder 117, light quad 116, plain trap 115, cannon 118 (exit 122 at
 * column 144 leads into it) and block 114.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LevelObjectsTest
{
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
	private static GameScene scene;

	@BeforeClass
	public static void boot ()
	{
		Play.boot();
		scene = GameScene.getInstance();
		Play.frames( 40 );
		Play.tap( -7 );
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

	/** Presses any key at the loader until play runs. */
	static void play ()
	{
		// Unlike the CombatTest version, this one does not watch loadStep. It keeps tapping, up to
		// 300 times, until state 2.
		for ( int i = 0; i < 300 && scene.getState() != 2; i++ )
		{
			Play.tap( Canvas.KEY_NUM0 );
		}
		assertEquals( 2, scene.getState() );
	}

	static Trap object ( int kind, int id )
	{
		return LevelData.getInstance().findObject( kind, id );
	}

	/** Puts the hero at a spawn of the map, as an exit into the same map does. */
	static void spawn ( int id )
	{
		hero().spawnAt( id );
		// Ten frames let the new position settle before anything is checked.
		Play.frames( 10 );
	}

	/** Holds a key until the hero stops moving along x (or 200 frames). */
	static void walk ( int key )
	{
		Globals.keys.press( key );
		// x starts at −1 so the loop always runs. It stops once the x is unchanged over three
		// frames, which means the hero is blocked.
		int x = -1;
		for ( int i = 0; i < 200 && hero().getCellX() != x; i++ )
		{
			x = hero().getCellX();
			Play.frames( 3 );
		}
		Globals.keys.release( key );
		Play.frames( 3 );
	}

	/** Holds a key until the condition holds (or 300 frames); returns whether it did. */
	static boolean holdUntil ( int key, Condition condition )
	{
		Globals.keys.press( key );
		boolean met = waitFor( condition );
		Globals.keys.release( key );
		Play.frames( 3 );
		return met;
	}

	static boolean waitFor ( Condition condition )
	{
		// The condition is tested before each frame and once more after the 300th, so a late
		// success still counts.
		for ( int i = 0; i < 300; i++ )
		{
			if ( condition.met() )
			{
				return true;
			}
			Play.frames( 1 );
		}
		return condition.met();
	}

	interface Condition
	{
		boolean met ();
	}

	@Test
	public void a1ExitToAnotherMapShowsTheStageRecordedBannerAndLoadsItsEntry ()
	{
		// Spawn 10 stands before the exit at column 38. Holding RIGHT must show states 5, 4 and 1
		// in that order.
		spawn( 10 );
		assertTrue( "stage recorded", holdUntil( RIGHT, new Condition() { public boolean met () { return scene.getState() == 5; } } ) );
		assertTrue( "tile wipe", waitFor( new Condition() { public boolean met () { return scene.getState() == 4; } } ) );
		assertTrue( waitFor( new Condition() { public boolean met () { return scene.getState() == 1; } } ) );
		play();
		assertEquals( 1, scene.chapter );
		assertEquals( 2, scene.stage );
		// Entry 11 puts the hero at 3·16+8 = 56, on the ground at 22·16 = 352.
		assertEquals( "at entry 11", 3 * 16 + 8, hero().getCellX() );
		assertEquals( 22 * 16, hero().getCellY() );
	}

	@Test
	public void a2LockedDoorStopsTheHeroAndItsHintShowsTheMissingKey () throws Exception
	{
		walk( RIGHT );
		// The closed door stops him at 10·16−7 = 153.
		assertEquals( "stopped by the closed door at column 10", 10 * 16 - 7, hero().getCellX() );
		Object hint = field( object( 39, 101 ), "hintPanel" );
		// The hint panel has mode 2 and mapId 21, and a nonzero state means it is shown.
		assertEquals( "key hint", (byte) 2, field( hint, "mode" ) );
		assertEquals( 21, field( hint, "mapId" ) );
		assertFalse( (byte) 0 == ( (Byte) field( hint, "state" ) ).byteValue() );
		// Without key 21, FIRE leaves the door in state 1, and walking right still stops at 153.
		Play.tap( FIRE );
		Play.frames( 20 );
		assertEquals( "still closed without key 21", 1, object( 39, 101 ).getState() );
		walk( RIGHT );
		assertEquals( 10 * 16 - 7, hero().getCellX() );
	}

	@Test
	public void a3SwitchOpensAndClosesItsDoorWhichHurtsWhileOpen ()
	{
		final Trap gate = object( 44, 102 ), lever = object( 46, 103 );
		spawn( 13 );
		// Spawn 13 starts with the gate at 1 and the switch resting at 1. The switch then goes to
		// 2, which opens the gate to state 3.
		assertTrue( waitFor( new Condition() { public boolean met () { return gate.getState() == 1; } } ) );
		assertEquals( "the switch rests", 1, lever.getState() );
		assertTrue( waitFor( new Condition() { public boolean met () { return lever.getState() == 2; } } ) );
		assertTrue( "pressed: opens", waitFor( new Condition() { public boolean met () { return gate.getState() == 3; } } ) );
		final int hp = hero().getValue();
		// Walking left into the open gate must cost HP. Spawn 12 moves the hero away, so the gate
		// closes (4 or 1) and the switch returns to 1.
		assertTrue( "hurts while open", holdUntil( LEFT, new Condition() { public boolean met () { return hero().getValue() < hp; } } ) );
		spawn( 12 );
		assertTrue( "released: closes", waitFor( new Condition() { public boolean met () { return gate.getState() == 4 || gate.getState() == 1; } } ) );
		assertEquals( 1, lever.getState() );
	}

	@Test
	public void a4PickupsGiveGoldHealthTheKeyAndASpecialItem () throws Exception
	{
		int gold = hero().getGold(), hp = hero().getValue();
		// The hurt from the gate leaves room under the maximum, so the heal can be seen.
		assertTrue( hp < hero().getMaxValue() );
		// Walking past 23·16 = 368 crosses every pickup in columns 16-22.
		holdUntil( RIGHT, new Condition() { public boolean met () { return hero().getCellX() > 23 * 16; } } );
		assertEquals( "coin 31 is worth 1", gold + 1, hero().getGold() );
		assertEquals( "heal 1 gives 4", Math.min( hp + 4, hero().getMaxValue() ), hero().getValue() );
		assertEquals( "key 21 in hand", 21, hero().getWeapon() );
		assertTrue( hero().hasEquipped( 21 ) );
		// The key panel's targetIndex becomes 21 and its keyState 2.
		assertEquals( "on the key panel", 21, field( scene, "targetIndex" ) );
		assertEquals( (byte) 2, field( scene, "keyState" ) );
		assertEquals( "special item 41 in the stage's slots", 41, hero().getSkillRow( 1 )[0] );
		// Every pickup is used up, so the list of pickups is empty.
		assertEquals( 0, ItemTable.getInstance().pickups.size() );
	}

	@Test
	public void a5APickupTakenTwiceCountsOnce ()
	{
		int gold = hero().getGold();
		// The walk back below 240 and then past 368 again must give no gold and no second special
		// item.
		holdUntil( LEFT, new Condition() { public boolean met () { return hero().getCellX() < 15 * 16; } } );
		holdUntil( RIGHT, new Condition() { public boolean met () { return hero().getCellX() > 23 * 16; } } );
		assertEquals( gold, hero().getGold() );
		assertEquals( 0, hero().getSkillRow( 1 )[1] );
	}

	@Test
	public void a6TheDoorOpensWithItsKeyAndLetsTheHeroThrough ()
	{
		walk( LEFT );
		// From the right the door stops him at 11·16+7 = 183. FIRE with key 21 opens it (state 4)
		// and he walks on below 160.
		assertEquals( "stopped by the door from the right", 11 * 16 + 7, hero().getCellX() );
		Play.tap( FIRE );
		assertTrue( waitFor( new Condition() { public boolean met () { return object( 39, 101 ).getState() == 4; } } ) );
		walk( LEFT );
		assertTrue( "walked through", hero().getCellX() < 10 * 16 );
	}

	@Test
	public void a7PortalAndLinkCarryTheHeroToTheirTargets ()
	{
		spawn( 13 );
		// Portal 104 drops the hero between 808 and 820.
		assertTrue( "portal 104", holdUntil( RIGHT, new Condition() { public boolean met () { return hero().getCellX() >= 40 * 16 + 168; } } ) );
		assertTrue( hero().getCellX() < 40 * 16 + 180 );
		holdUntil( RIGHT, new Condition() { public boolean met () { return hero().getCellX() > 55 * 16; } } );
		// FIRE at link 105, past 880, starts the ride in mode 5. It ends in mode 1 at 66·16+16+30
		// = 1102, on the ground.
		Play.tap( FIRE );
		assertTrue( "riding batch 106", waitFor( new Condition() { public boolean met () { return hero().getMode() == 5; } } ) );
		assertTrue( waitFor( new Condition() { public boolean met () { return hero().getMode() == 1; } } ) );
		assertEquals( "out of link 107", 66 * 16 + 16 + 30, hero().getCellX() );
		assertEquals( 22 * 16, hero().getCellY() );
	}

	@Test
	public void a8LiftCarriesMarkerFallsSpawnerCircles ()
	{
		final Trap lift = object( 2, 108 ), spawner = object( 3, 110 );
		// The lift waits at 72·16 = 1152. Standing on it means y 19·16 = 304.
		assertEquals( "waits until stood on", 72 * 16, lift.getCellX() );
		assertTrue( "exit 120: on the lift", holdUntil( RIGHT, new Condition() { public boolean met () { return hero().getCellY() == 19 * 16; } } ) );
		// The hero's offset from the lift must stay the same while it carries him past 1184 up to
		// 1248.
		final int offset = hero().getCellX() - lift.getCellX();
		assertTrue( waitFor( new Condition() { public boolean met () { return lift.getCellX() > 74 * 16; } } ) );
		assertEquals( "carried", offset, hero().getCellX() - lift.getCellX() );
		assertTrue( waitFor( new Condition() { public boolean met () { return lift.getCellX() == 78 * 16; } } ) );
		// RIGHT stays held across the UP tap, so the jump carries the hero right onto the marker,
		// past 1328 at y 304.
		Globals.keys.press( RIGHT );
		Play.tap( UP );
		assertTrue( "exit 121: on the marker", holdUntil( RIGHT, new Condition() { public boolean met () {
			return hero().getCellY() == 19 * 16 && hero().getCellX() > 83 * 16; } } ) );
		// Once stood on, the marker falls and findObject no longer finds it. The hero lands at 352
		// in mode 1.
		assertTrue( "falls once stood on", waitFor( new Condition() { public boolean met () { return object( 1, 109 ) == null; } } ) );
		assertTrue( waitFor( new Condition() { public boolean met () { return hero().getCellY() == 22 * 16 && hero().getMode() == 1; } } ) );
		final int x = spawner.getCellX(), y = spawner.getCellY();
		// Circling means both coordinates of the spawner change.
		assertTrue( waitFor( new Condition() { public boolean met () { return spawner.getCellX() != x && spawner.getCellY() != y; } } ) );
	}

	@Test
	public void a9SwingHurtsBeltPushesAndTheFloorRises ()
	{
		spawn( 16 );
		final int hp = hero().getValue();
		// Spawn 16 puts the hero near swing 111. The test walks to 1600 and waits for the hurt.
		holdUntil( RIGHT, new Condition() { public boolean met () { return hero().getCellX() >= 100 * 16; } } );
		assertTrue( "swing 111 hurts", waitFor( new Condition() { public boolean met () { return hero().getValue() < hp; } } ) );
		int hurt = hero().getValue();
		// Ten more frames with no further loss show that a single touch deals a single hit.
		Play.frames( 10 );
		assertEquals( "one hit per touch", hurt, hero().getValue() );
		spawn( 17 );
		// Belt 112 pushes him past 1720, and he drops to 352 beyond 1744.
		assertTrue( "pushed along belt 112", hero().getCellX() > 107 * 16 + 8 );
		assertTrue( "off its end", waitFor( new Condition() { public boolean met () { return hero().getCellY() == 22 * 16; } } ) );
		assertTrue( hero().getCellX() > 109 * 16 );
		spawn( 19 );
		// The rising floor moves him from 344 up to 328 and back to 344.
		assertTrue( "on the rising floor, down", waitFor( new Condition() { public boolean met () { return hero().getCellY() == 21 * 16 + 8; } } ) );
		assertTrue( "lifted", waitFor( new Condition() { public boolean met () { return hero().getCellY() == 20 * 16 + 8; } } ) );
		assertTrue( "lowered", waitFor( new Condition() { public boolean met () { return hero().getCellY() == 21 * 16 + 8; } } ) );
	}

	@Test
	public void b1LadderClimbsTheLightQuadSpansItsCornersThePlainTrapOnlyLoads ()
	{
		// Trap 115 is read into guards but keeps column 0.
		Trap trap = (Trap) LevelData.getInstance().guards.elementAt( 0 );
		assertEquals( "read, not placed", 115, trap.getId() );
		assertEquals( 0, trap.getCellX() );
		// At 118·16+4 = 1892, holding UP must give climb mode 6 above y 336. UP is released before
		// the assert so it does not stay held.
		holdUntil( RIGHT, new Condition() { public boolean met () { return hero().getCellX() >= 118 * 16 + 4; } } );
		Globals.keys.press( UP );
		boolean climbed = waitFor( new Condition() { public boolean met () { return hero().getMode() == 6 && hero().getCellY() < 21 * 16; } } );
		Globals.keys.release( UP );
		assertTrue( climbed );
		app.core.Rect light = object( 42, 116 ).getHitBox();
		// The hit box of light 116 spans x 2048 to 2160 and y 224 to 352.
		assertEquals( 128 * 16, light.x );
		assertEquals( 14 * 16, light.y );
		assertEquals( 135 * 16, light.x + light.width );
		assertEquals( 22 * 16, light.y + light.height );
	}

	@Test
	public void b2CannonAimsWithLeftAndRightAndFiresWithFire () throws Exception
	{
		final Trap cannon = object( 32, 118 );
		Play.tap( Canvas.KEY_NUM3 );
		// Exit 122 first shows notice state 9. FIRE then returns to play with the hero in cannon
		// mode 4 and the cannon in state 2.
		assertTrue( "exit 122: its notice first", holdUntil( RIGHT, new Condition() { public boolean met () { return scene.getState() == 9; } } ) );
		Play.tap( FIRE );
		assertEquals( 2, scene.getState() );
		assertEquals( "in the cannon", 4, hero().getMode() );
		assertEquals( 2, cannon.getState() );
		assertEquals( "aims up (90)", 1, cannon.getFacing() );
		Play.tap( LEFT );
		// The facing codes 1, 5 and 6 are the 90, 135 and 45 degree aims. LEFT goes from 90 to
		// 135, and a second LEFT stays at 135.
		assertEquals( "135", 5, cannon.getFacing() );
		assertTrue( "arrow towards the other aims", ( (Boolean) field( field( cannon, "rightArrow" ), "visible" ) ).booleanValue() );
		assertFalse( ( (Boolean) field( field( cannon, "downArrow" ), "visible" ) ).booleanValue() );
		Play.tap( LEFT );
		assertEquals( "stays at the first aim", 5, cannon.getFacing() );
		// Two RIGHT taps go from 135 through 90 to 45, and the arrows show only the directions
		// still open.
		Play.tap( RIGHT );
		Play.tap( RIGHT );
		assertEquals( "45", 6, cannon.getFacing() );
		assertFalse( ( (Boolean) field( field( cannon, "rightArrow" ), "visible" ) ).booleanValue() );
		assertTrue( ( (Boolean) field( field( cannon, "downArrow" ), "visible" ) ).booleanValue() );
		final int x = hero().getCellX();
		Play.tap( FIRE );
		// Firing gives flight mode 8. He lands at 352 in mode 1, more than 16 px to the right, and
		// the cannon is back at state 1.
		assertTrue( "launched", waitFor( new Condition() { public boolean met () { return hero().getMode() == 8; } } ) );
		assertTrue( waitFor( new Condition() { public boolean met () { return hero().getMode() == 1 && hero().getCellY() == 22 * 16; } } ) );
		assertTrue( "up and to the right", hero().getCellX() > x + 16 );
		assertEquals( "the cannon rests again", 1, cannon.getState() );
	}

	@Test
	public void b3BlockBreaksUnderTheHeroAndDropsItsCoinOnce ()
	{
		final Trap block = object( 9, 114 );
		int gold = hero().getGold();
		// Spawn 18 stands on block 114. Forty frames after it breaks (state 2), exactly one coin
		// has been added to the gold.
		spawn( 18 );
		assertTrue( waitFor( new Condition() { public boolean met () { return block.getState() == 2; } } ) );
		Play.frames( 40 );
		assertEquals( "one coin", gold + 1, hero().getGold() );
	}

	@Test
	public void b4ViewOptionsThatKeepTheHeroOutOfTheWorldLetHimWalkInsideIt ()
	{
		final int[] x = new int[3];
		// The whole sequence runs in a single onGame job, so no frame can move the hero between
		// the three reads. resetFlags is called last, before any frame runs.
		CombatTest.onGame( new Runnable() { public void run () {
			ActionQueue.getInstance().setViewOptions( false, false, false, false );
			x[0] = hero().getCellX();
			hero().moveCellX( 4 );
			x[1] = hero().getCellX();
			hero().moveCellX( -4 );
			x[2] = hero().getCellX();
			hero().resetFlags();
		} } );
		// With all view options off, moveCellX shifts x by exactly +4 and −4, and nothing pushes
		// him back.
		assertEquals( x[0] + 4, x[1] );
		assertEquals( x[0], x[2] );
	}
}
