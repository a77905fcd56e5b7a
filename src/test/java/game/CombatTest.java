/*
 * Plays combat end to end in one emulator host. The tests run in name order and share the game's
 * singletons, so each one starts where the previous one left the hero, the stage and the saves.
 * boot walks the menus into a new game. The helpers drive input through Play and Globals.keys, run
 * state changes on the display's serial thread through onGame so they fall between frames, and
 * read private GameScene fields and methods by reflection. Every wait polls one frame at a time up
 * to a fixed cap and then asserts, so a stuck game fails the test instead of hanging it.
 */
package game;

import static game.Play.hero;
import static game.Play.field;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Globals;
import app.core.TileCell;
import game.actor.BattleScript;
import game.actor.BattleUnit;
import game.actor.Hero;
import game.actor.Mover;
import game.actor.PlayerData;
import game.actor.Stage;

/**
 * Enemies, bosses, damage and the continue screen, played in one host. m1_5 holds one enemy of each
 * behaviour (patrol at column 14, charge at 28, bounce at 38, a flyer at 50) and a heal pickup at
 * column 2; m1_6, m2_6 and m3_6 hold the Hero, Stage and BattleScript bosses (48 HP, rage at 50 %,
 * 25 % for the BattleScript) and the hidden exit lamp, Timer 1. The hero (12 HP, 3 hearts) stomps for 16.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class CombatTest
{
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2;
	private static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, BACK = -7;
	private static GameScene scene;
	private static ResourceManager world;

	@BeforeClass
	public static void boot ()
	{
		// Each MenuTest.until waits for the given canvas state before the next tap is sent.
		// Sending taps earlier could land on the wrong screen.
		Play.boot();
		scene = GameScene.getInstance();
		world = ResourceManager.getInstance();
		Play.frames( 40 );
		Play.tap( BACK );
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

	/** Runs r on the game's event thread, between frames, and waits for it. */
	static void onGame ( final Runnable r )
	{
		// A one-element array lets the anonymous Runnable set a flag that this method can read.
		final boolean[] done = new boolean[1];
		Display.getDisplay( GameMidlet.getInstance() ).callSerially( new Runnable()
		{
			public void run ()
			{
				r.run();
				done[0] = true;
			}
		} );
		// Frames are advanced until callSerially has run the job, for at most 500 polls. The
		// assert then fails if it never ran.
		for ( int i = 0; i < 500 && !done[0]; i++ )
		{
			Play.frames( 0 );
		}
		assertTrue( done[0] );
	}

	/** Waits for the stage loader to reach 100 %, presses a key and waits for play. */
	static void play ()
	{
		// loadStep is read by reflection on each poll. The key tap is only sent once the loader
		// reports state 1 and 100.
		waitFor( new Check() { boolean ok () { return scene.getState() == 1 && loadStep() == 100; } } );
		Play.tap( Canvas.KEY_NUM0 );
		waitFor( new Check() { boolean ok () { return scene.getState() == 2; } } );
	}

	/** Enters the stage as an exit does (saved, then the slot's player record), then plays it. */
	static void enter ( final int chapter, final int stage )
	{
		onGame( new Runnable()
		{
			public void run ()
			{
				// Saving first means the player record loaded back from the slot matches the
				// current run before the stage changes.
				scene.saveAll();
				scene.setCurrentSave( SaveData.getInstance().loadPlayer( GameScene.saveSlotName ) );
				scene.enterStage( chapter, stage );
			}
		} );
		play();
		// chapter and stage are compared only after play has resumed in the new stage.
		assertEquals( chapter, scene.chapter );
		assertEquals( stage, scene.stage );
	}

	abstract static class Check
	{
		abstract boolean ok ();
	}

	/** Polls each frame, up to 20 s. */
	static void waitFor ( Check check )
	{
		// After the loop the check runs once more, so the assert reports the final state.
		for ( int i = 0; i < 1000 && !check.ok(); i++ )
		{
			Play.frames( 0 );
		}
		assertTrue( check.ok() );
	}

	static int loadStep ()
	{
		try
		{
			// Any reflection failure is rethrown unchecked, so these helpers can be called inside
			// Check.ok, which declares no exceptions.
			return ( (Number) field( scene, "loadStep" ) ).intValue();
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
	}

	/** Continue-screen phase: 1 waits for a key, 2 and 3 run the hero off before the restart. */
	static int panelMode ()
	{
		try
		{
			return ( (Number) field( scene, "panelMode" ) ).intValue();
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
	}

	/**
	 * Finds the first actor whose config.cols equals the given behaviour number (1 patrol, 2
	 * charge, 3 bounce, 4 flyer, as the tests use them). It returns null when none is left, for
	 * example after that enemy was removed.
	 */
	static BattleUnit unit ( int behaviour )
	{
		Vector actors = world.actors;
		for ( int i = 0; i < actors.size(); i++ )
		{
			BattleUnit unit = (BattleUnit) actors.elementAt( i );
			if ( unit.config.cols == behaviour )
			{
				return unit;
			}
		}
		return null;
	}

	static int hpIcon ( int index ) throws Exception
	{
		// Gives the sprite column that the heart at this index currently shows. The tests read 0
		// at full health.
		return ( (TileCell[]) field( scene, "hpSprites" ) )[index].getColumn();
	}

	static void hit ( final Mover target, final int damage )
	{
		// Runs moveTo with the damage on the game thread. The tests read it as dealing that much
		// damage: a hopper goes from 16 to 12 after a hit of 4.
		onGame( new Runnable() { public void run () { target.moveTo( damage ); } } );
	}

	/** Taps the key until the check holds (the continue screen reads keys on its animation's last frame only). */
	static void tapUntil ( int key, Check check )
	{
		// At most ten taps. Each tap runs frames, so a screen that reads keys only on some frames
		// still gets one in time.
		for ( int i = 0; i < 10 && !check.ok(); i++ )
		{
			Play.tap( key );
		}
		assertTrue( check.ok() );
	}

	/** Holds the keys until the check holds (up to 300 frames), then releases them. */
	static void hold ( int[] keys, Check check )
	{
		// The keys stay down across every polled frame and are all released before the final
		// assert, so a failing check never leaves a key stuck down for the next test.
		for ( int k = 0; k < keys.length; k++ )
		{
			Globals.keys.press( keys[k] );
		}
		for ( int i = 0; i < 300 && !check.ok(); i++ )
		{
			Play.frames( 0 );
		}
		for ( int k = 0; k < keys.length; k++ )
		{
			Globals.keys.release( keys[k] );
		}
		assertTrue( check.ok() );
	}

	/** Records what the boss HUD draws: the bar fills and the images. */
	static class Recorder extends Graphics
	{
		/**
		 * barWidth starts at −1 so a test can tell that no fillRect ran. fillRect keeps the colour
		 * set at the moment of the fill, and the last fill wins.
		 */
		int color, barColor, barWidth = -1;
		Vector images = new Vector();
		int iconX;

		public void setColor ( int c ) { color = c; }
		public int getColor () { return color; }
		public void fillRect ( int x, int y, int w, int h ) { barColor = color; barWidth = w; }
		public void drawImage ( Image img, int x, int y, int anchor ) { images.addElement( img ); iconX = x; }
		public void drawRegion ( Image img, int sx, int sy, int w, int h, int t, int x, int y, int a ) { }
		/**
		 * The clip getters report the whole 240x320 screen that the emulator is started with, so
		 * nothing that is painted is treated as clipped away.
		 */
		public int getClipX () { return 0; }
		public int getClipY () { return 0; }
		public int getClipWidth () { return 240; }
		public int getClipHeight () { return 320; }
		public void setClip ( int x, int y, int w, int h ) { }
		public void clipRect ( int x, int y, int w, int h ) { }
	}

	/** Paints the boss bar and the off-screen marker (GameScene.paintBossBar / paintBossIcon). */
	static Recorder paintBossHud ()
	{
		final Recorder g = new Recorder();
		onGame( new Runnable()
		{
			public void run ()
			{
				try
				{
					// Both painters are private, so they are looked up and made accessible by
					// reflection before each call.
					Method bar = GameScene.class.getDeclaredMethod( "paintBossBar", Graphics.class );
					Method icon = GameScene.class.getDeclaredMethod( "paintBossIcon", Graphics.class, int.class );
					bar.setAccessible( true );
					icon.setAccessible( true );
					bar.invoke( scene, g );
					icon.invoke( scene, g, 20 );
				}
				catch ( Exception e )
				{
					throw new RuntimeException( e );
				}
			}
		} );
		return g;
	}

	/** A boss beaten: its record is kept, the exit Timer 1 shows and the victory camera pan runs. */
	static void assertVictory ( final Mover boss ) throws Exception
	{
		final GameScene scene = GameScene.getInstance();
		// The first wait ends on removal or on mode 2. The exit object of kind 9, id 1 must then
		// become visible, and the mode must still be 2 at that point.
		waitFor( new Check() { boolean ok () { return boss.isRemoved() || scene.getMode() == 2; } } );
		waitFor( new Check() { boolean ok () { return LevelData.getInstance().findObject( 9, 1 ).isVisible(); } } );
		assertEquals( "victory script (ActionQueue.startVictory)", 2, scene.getMode() );
		// After victory the record holds gold and a score of 0. The final wait lets play return to
		// mode 1 before the next test.
		assertEquals( "the run's score went into the record", 0, scene.saveData.score );
		assertTrue( scene.saveData.gold > 0 );
		waitFor( new Check() { boolean ok () { return scene.getMode() == 1; } } );
	}

	static boolean flashing ()
	{
		return ( (Boolean) field( hero(), "flashing" ) ).booleanValue();
	}

	@Test
	public void a1HitsPushTheHeroBackFlashHimLowerTheHpIconsAndAHealPickupRestoresThem () throws Exception
	{
		// Only the four enemies are actors; the heal pickup is not counted.
		enter( 1, 5 );
		assertEquals( 4, world.actors.size() );
		assertEquals( 0, hpIcon( 2 ) );
		final int[] reach = new int[1];
		// reach keeps the farthest column reached while walking right, so the pushback can be
		// measured from it once the first hit lands.
		hold( new int[] { RIGHT }, new Check() { boolean ok () {
			reach[0] = Math.max( reach[0], hero().getCellX() );
			return hero().getValue() < 12; } } );
		// The patrol's touch costs 2 HP (12 to 10). The third heart changes to column 3 and the
		// second stays at 0.
		assertEquals( "the patrolling enemy hit", 10, hero().getValue() );
		assertEquals( "third heart at 2 of 4", 3, hpIcon( 2 ) );
		assertEquals( 0, hpIcon( 1 ) );
		assertTrue( "flashes", flashing() );
		// Action 12 lasts through the knockback. The pushback is checked once it ends, and it must
		// be at least 24 px behind reach.
		waitFor( new Check() { boolean ok () { return hero().getAction() != 12; } } );
		assertTrue( "pushed back", hero().getCellX() <= reach[0] - 24 );
		final int back = hero().getCellX();
		final BattleUnit patrol = unit( 1 );
		int touches = 0;
		// While more than five flash frames remain, the hero is put onto the patrol again and
		// again. The HP must stay at 10, and then he is moved back out of its way.
		while ( ( (Number) field( hero(), "flashFrames" ) ).intValue() > 5 )
		{
			onGame( new Runnable() { public void run () { hero().setCell( patrol.getCellX(), hero().getCellY() ); } } );
			touches++;
		}
		onGame( new Runnable() { public void run () { hero().setCell( back, hero().getCellY() ); } } );
		assertTrue( touches > 0 );
		assertEquals( "no second hit while flashing", 10, hero().getValue() );
		// Action 1 must return before walking left to the heal pickup at column 2.
		waitFor( new Check() { boolean ok () { return hero().getAction() == 1; } } );
		final int hp = hero().getValue();
		hold( new int[] { LEFT }, new Check() { boolean ok () { return hero().getValue() > hp; } } );
		// The heal of 4 is capped at the maximum of 12. The test accepts either heart column 9 or
		// 0 afterwards.
		assertEquals( "ITEM_1 heals 4", Math.min( 12, hp + 4 ), hero().getValue() );
		int icon = hpIcon( 2 );
		assertTrue( "third heart refilled: " + icon, icon == 9 || icon == 0 );
	}

	@Test
	public void a2EnemiesMoveByTheirBehaviourAndFallToTheHerosJump ()
	{
		final BattleUnit patrol = unit( 1 ), flyer = unit( 4 );
		int flyerX = flyer.getCellX();
		Play.frames( 5 );
		// In five frames the flyer's column must drop, so it moves left.
		assertTrue( "flies", flyer.getCellX() < flyerX );
		hold( new int[] { RIGHT }, new Check() { boolean ok () { return hero().getCellX() >= 170; } } );
		// The jump is timed for when the patrol faces 3 and is no more than 32 px ahead of the
		// hero.
		waitFor( new Check() { boolean ok () { return patrol.getFacing() == 3 && patrol.getCellX() - hero().getCellX() <= 32; } } );
		// UP with RIGHT held until the patrol is removed is the stomp. The hero must still be at
		// full HP afterwards.
		hold( new int[] { UP, RIGHT }, new Check() { boolean ok () { return patrol.isRemoved(); } } );
		assertFalse( world.actors.contains( patrol ) );
		assertEquals( 12, hero().getValue() );
	}

	@Test
	public void a3AtZeroHpTheContinueScreenShowsAndFireRestartsAtTheCheckpoint ()
	{
		// Ring 3 is carried but not selected, so the full 12 damage puts the hero into action 13.
		onGame( new Runnable() { public void run () { hero().addCarried( 3 ); hero().takeDamage( 12 ); } } );
		assertEquals( "a ring carried but not selected does not keep him up", 13, hero().getAction() );
		waitFor( new Check() { boolean ok () { return scene.getState() == 6; } } );
		Play.frames( 10 );
		assertEquals( "waits for a key", 6, scene.getState() );
		// panelMode leaves 1 once a FIRE tap has been read.
		tapUntil( FIRE, new Check() { boolean ok () { return panelMode() != 1; } } );
		waitFor( new Check() { boolean ok () { return scene.getState() == 2; } } );
		assertEquals( 1, scene.chapter );
		assertEquals( 5, scene.stage );
		// The restart gives 12 HP, the checkpoint at 4·16+8 = 72 and all four enemies again, the
		// patrol included, which was removed earlier.
		assertEquals( 12, hero().getValue() );
		assertEquals( 4 * 16 + 8, hero().getCellX() );
		assertEquals( "enemies back", 4, world.actors.size() );
	}

	@Test
	public void a4BackOnTheContinueScreenQuitsToTheMainMenu ()
	{
		onGame( new Runnable() { public void run () { hero().takeDamage( 12 ); } } );
		waitFor( new Check() { boolean ok () { return scene.getState() == 6; } } );
		// BACK takes the canvas out of state 8. The states gathered until menu 5 must include 4.
		tapUntil( BACK, new Check() { boolean ok () { return GameCanvas.getInstance().getState() != 8; } } );
		assertTrue( MenuTest.until( 5 ).contains( Byte.valueOf( (byte) 4 ) ) );
		Play.tap( FIRE );
		MenuTest.until( 15 );
		Play.tap( FIRE );
		// A second new game is started through the same menus and must resume in stage 5.
		MenuTest.until( 8 );
		play();
		assertEquals( 5, scene.stage );
	}

	@Test
	public void a5AtZeroHpASelectedRingHealsInsteadOfFalling ()
	{
		onGame( new Runnable()
		{
			public void run ()
			{
				// This time ring 3 is also selected. The lethal hit is then healed by 12, the ring
				// is used up and play stays in state 2.
				hero().addCarried( 3 );
				hero().setCarriedIndex( 3 );
				hero().takeDamage( 12 );
			}
		} );
		assertEquals( "ITEM_3 heals 12", 12, hero().getValue() );
		assertFalse( hero().hasCarried() );
		Play.frames( 20 );
		assertEquals( 2, scene.getState() );
	}

	@Test
	public void a6EnemyBehaviours ()
	{
		final BattleUnit patrol = unit( 1 ), charger = unit( 2 ), hopper = unit( 3 );
		// patrol: walks left to the end of its range (3 cells left of column 14), turns and walks back
		waitFor( new Check() { boolean ok () { return patrol.getFacing() == 3; } } );
		// The turn from facing 3 to facing 4 must happen between 14·16+8−48 = 184 and 200, and the
		// patrol must then move right again.
		waitFor( new Check() { boolean ok () { return patrol.getFacing() == 4; } } );
		int turnX = patrol.getCellX();
		assertTrue( turnX >= 14 * 16 + 8 - 48 && turnX < 14 * 16 + 8 - 32 );
		Play.frames( 5 );
		assertTrue( patrol.getCellX() > turnX );
		// bounce: hops in place
		int top = hopper.getCellY();
		// The highest point is tracked over 40 frames. The hopper stays at column 616 yet rises
		// above 22·16−8 = 344.
		for ( int i = 0; i < 40; i++ )
		{
			top = Math.min( top, hopper.getCellY() );
			Play.frames( 0 );
		}
		assertEquals( 38 * 16 + 8, hopper.getCellX() );
		assertTrue( top < 22 * 16 - 8 );
		// charge: faces the hero seen in its sight box and runs at him
		onGame( new Runnable() { public void run () { hero().setCell( charger.getCellX() - 70, hero().getCellY() ); } } );
		waitFor( new Check() { boolean ok () { return charger.getStance() == 11; } } );
		assertEquals( 3, charger.getFacing() );
		onGame( new Runnable() { public void run () { hero().setCell( 4 * 16 + 8, hero().getCellY() ); } } );
	}

	@Test
	public void a7AnEnemyHitBelowItsHpSurvivesAndAHitToZeroRemovesIt ()
	{
		final BattleUnit hopper = unit( 3 );
		// 4 damage takes the hopper from 16 to 12 and leaves it in the actor list.
		hit( hopper, 4 );
		Play.frames( 10 );
		assertEquals( "hurt, not removed", 12, hopper.getValue() );
		assertFalse( hopper.isRemoved() );
		assertTrue( world.actors.contains( hopper ) );
		// The remaining 12 brings it to 0. It is removed and shows stance 14.
		hit( hopper, 12 );
		waitFor( new Check() { boolean ok () { return hopper.isRemoved(); } } );
		assertEquals( "dying", 14, hopper.getStance() );
	}

	@Test
	public void b1TheHeroBossFightsWithItsHpBarAndOffScreenIcon () throws Exception
	{
		enter( 1, 6 );
		// hasInfo is the world flag this boss stage sets; stages 2-6 and 3-6 check hasHero and
		// hasBoss.
		assertTrue( world.hasInfo );
		final Mover boss = world.current;
		assertTrue( boss instanceof Hero );
		int x = boss.getCellX();
		Recorder g = paintBossHud();
		// A full bar is 107 px wide, and this is its normal colour.
		assertEquals( "full bar", 107, g.barWidth );
		assertEquals( 10518847, g.barColor );
		assertTrue( "off screen: marker at the right edge", g.images.contains( field( scene, "bossIcon" ) ) );
		// With the boss off screen, the marker is drawn at 240−20 = 220.
		assertEquals( 240 - 20, g.iconX );
		Play.frames( 5 );
		assertTrue( "walks", boss.getCellX() < x );
		hold( new int[] { RIGHT }, new Check() { boolean ok () { return boss.getCellX() - hero().getCellX() <= 40; } } );
		// The stomp takes 16 of the 48 HP. The bar then fills 107·32/48 = 71 px with integer
		// division, and no marker shows once the boss is on screen.
		hold( new int[] { UP, RIGHT }, new Check() { boolean ok () { return boss.getValue() < 48; } } );
		assertEquals( "stomped", 32, boss.getValue() );
		g = paintBossHud();
		assertEquals( 107 * 32 / 48, g.barWidth );
		assertFalse( "on screen: no marker", g.images.contains( field( scene, "bossIcon" ) ) );
		// The test ends once the boss has hurt the hero.
		waitFor( new Check() { boolean ok () { return hero().getValue() < 12; } } );
	}

	@Test
	public void b2TheHeroBossEntersItsRagePhaseAtHalfHp ()
	{
		final Mover boss = world.current;
		assertFalse( boss.isEnraged() );
		// A hit of 16 takes HP from 32 to 16, below half, so the boss turns enraged at once,
		// reaches stance 5 and the bar changes colour.
		hit( boss, 16 );
		assertEquals( 16, boss.getValue() );
		assertTrue( boss.isEnraged() );
		waitFor( new Check() { boolean ok () { return boss.getStance() == 5; } } );
		assertEquals( "the enraged bar colour", 15129476, paintBossHud().barColor );
	}

	@Test
	public void b3TheHeroBossBeatenGivesTheExitTimerAndVictory () throws Exception
	{
		final Mover boss = world.current;
		// The exit object is hidden until the last hit, and Play.lamp runs after the victory.
		assertFalse( LevelData.getInstance().findObject( 9, 1 ).isVisible() );
		hit( boss, 16 );
		assertVictory( boss );
		assertTrue( boss.isRemoved() );
		Play.lamp();
	}

	@Test
	public void c1TheStageBossJumpsAndItsRagePhaseRaisesAPlatformWithCannonAndPortal () throws Exception
	{
		enter( 2, 6 );
		assertTrue( world.hasHero );
		final Mover boss = world.current;
		assertTrue( boss instanceof Stage );
		assertEquals( 107, paintBossHud().barWidth );
		// A jump shows as the boss's y going above 344.
		waitFor( new Check() { boolean ok () { return boss.getCellY() < 22 * 16 - 8; } } );
		assertFalse( LevelData.getInstance().findObject( 32, 1 ).isVisible() );
		// 24 damage is half of 48, which is enough for the rage phase. The objects of kinds 32 and
		// 33, both id 1, then show, and tile (10,10) turns to id 1.
		hit( boss, 24 );
		assertTrue( boss.isEnraged() );
		waitFor( new Check() { boolean ok () { return LevelData.getInstance().findObject( 32, 1 ).isVisible(); } } );
		assertTrue( LevelData.getInstance().findObject( 33, 1 ).isVisible() );
		assertEquals( "platform tiles on row 10", 1, tileId( 10, 10 ) );
	}

	static int tileId ( int column, int row ) throws Exception
	{
		// getTile is private, so it is called by reflection on the tile map held in Sprite.world.
		Method tile = app.tilemap.TileMap.class.getDeclaredMethod( "getTile", int.class, int.class );
		tile.setAccessible( true );
		return ( (app.tilemap.Tile) tile.invoke( game.actor.Sprite.world, column, row ) ).getId();
	}

	@Test
	public void c2TheStageBossBeaten () throws Exception
	{
		final Mover boss = world.current;
		hit( boss, 24 );
		assertVictory( boss );
		assertTrue( boss.isRemoved() );
		Play.lamp();
	}

	@Test
	public void d1TheScriptBossFlashesWhenHitAndAttacksAfterTheSecondStompBeforeItCanBeBeaten ()
	{
		enter( 3, 6 );
		assertTrue( world.hasBoss );
		final Mover boss = world.current;
		assertTrue( boss instanceof BattleScript );
		assertEquals( 107, paintBossHud().barWidth );
		// The first stomp leaves 32 HP, and canAct is false while the boss flashes. The second hit
		// must only land after stance 6 has passed and canAct is true again.
		hit( boss, 16 );
		assertEquals( 32, boss.getValue() );
		assertFalse( "flashing", boss.canAct() );
		waitFor( new Check() { boolean ok () { return boss.getStance() == 6; } } );
		waitFor( new Check() { boolean ok () { return boss.canAct(); } } );
		hit( boss, 16 );
		// After the second hit 16 HP remain, and the boss must reach attack stance 9.
		waitFor( new Check() { boolean ok () { return boss.getStance() == 9; } } );
		assertEquals( "attacks with a stomp's worth of HP left", 16, boss.getValue() );
	}

	@Test
	public void d2TheScriptBossBeaten () throws Exception
	{
		final Mover boss = world.current;
		int gold = hero().getGold();
		// The last 16 HP pays 150 gold. This is already visible once onGame returns, before the
		// victory wait starts.
		hit( boss, 16 );
		assertEquals( gold + 150, hero().getGold() );
		assertVictory( boss );
		Play.lamp();
	}
}
