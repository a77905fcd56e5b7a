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

import app.core.Globals;
import app.text.TextBlock;
import game.actor.MapData;
import game.actor.PlayerData;
import game.board.Command;

/**
 * The shops of market chapter 4: the hero walks into the zone in front of the shop door, the script
 * opens the door, walks him in and opens ShopMenu (GameScene 7). m4_1 has the general store (shop
 * type 1: ITEM_1..4), its exit leads to m4_2 and the clothing store (type 2: ITEM_5, 8, 10, 11).
 * Each purchase rule (MapData.cols 3 heal, 4 angel ring, 5 key, 6 prop, 7 outfit) with enough gold,
 * too little, already owned and a condition not met, and the purchases kept in the slot.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ShopTest
{
	private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
	private static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, MENU = -6, BACK = -7;
	static GameCanvas canvas;
	static GameScene scene;
	static ShopMenu shop = ShopMenu.getInstance();

	@BeforeClass
	public static void boot ()
	{
		start( 4, 1 );
	}

	/** A new game in slot 1, entered at the stage as the story's FIRE enters chapter 1 (event 30). */
	static void start ( int chapter, int stage )
	{
		canvas = Play.boot();
		scene = GameScene.getInstance();
		Play.frames( 40 );
		Play.tap( BACK );
		MenuTest.until( 5 );
		Play.tap( FIRE );
		MenuTest.until( 15 );
		Play.tap( FIRE );
		MenuTest.until( 7 );
		Command enter = new Command( 30 );
		enter.args = new int[] { chapter, stage };
		canvas.nextButton.fire( enter );
		MenuTest.until( 8 );
		scene( 1 );
		Play.frames( 30 );
		Play.tap( Canvas.KEY_NUM0 );
		scene( 2 );
	}

	/** The text of the shop's message box. */
	static String message ()
	{
		TextBlock t = (TextBlock) field( MessageBox.getInstance(), "message" );
		StringBuffer s = new StringBuffer();
		for ( int i = 0; i < t.getLineCount(); i++ )
		{
			s.append( t.getLine( i ) );
		}
		return s.toString();
	}

	static int shopState ()
	{
		return ( (Byte) field( shop, "state" ) ).intValue();
	}

	static int cursor ()
	{
		return ( (game.board.CircularFlags) field( shop, "itemList" ) ).getCursor();
	}

	/** Walks right into the shop zone until the shop opens. */
	static void enterShop ()
	{
		for ( int i = 0; i < 200 && scene.getMode() != 1; i++ )
		{
			Play.frames( 1 );
		}
		Globals.keys.press( RIGHT );
		for ( int i = 0; i < 200 && scene.getMode() != 2; i++ )
		{
			Play.frames( 1 );
		}
		Globals.keys.release( RIGHT );
		scene( 7 );
		for ( int i = 0; i < 100 && ( (game.board.PieceMover) field( shop, "choiceMenu" ) ).getDirection() != 1; i++ )
		{
			Play.frames( 1 );
		}
	}

	static void moveTo ( int row )
	{
		for ( int i = 0; i < 20 && cursor() != row; i++ )
		{
			Play.tap( cursor() < row ? DOWN : UP );
		}
		assertEquals( row, cursor() );
	}

	/** Moves the cursor to the row, presses FIRE and returns the message it shows. */
	static String choose ( int row, int gold )
	{
		hero().setGold( gold );
		moveTo( row );
		Play.tap( FIRE );
		Play.frames( 10 );
		return message();
	}

	/** Answers the question or message with FIRE and waits for the list. */
	static void answer ()
	{
		Play.tap( FIRE );
		for ( int i = 0; i < 100 && shopState() != 1; i++ )
		{
			Play.frames( 1 );
		}
		assertEquals( 1, shopState() );
	}

	/** Buys the row with the gold given and checks the price was taken. */
	static void buy ( int row, int gold, int price )
	{
		assertEquals( "您确定要购买这个吗？", choose( row, gold ) );
		assertEquals( "asks first", 4, shopState() );
		answer();
		assertEquals( gold - price, hero().getGold() );
	}

	/** Refused: the message, nothing spent, FIRE back to the list. */
	static void refused ( int row, int gold, String text )
	{
		assertEquals( text, choose( row, gold ) );
		assertEquals( 3, shopState() );
		answer();
		assertEquals( gold, hero().getGold() );
	}

	@Test
	public void a1ShopDoorOpensTheShopListingItsItemsAndBackResumesPlay ()
	{
		assertEquals( 4, scene.chapter );
		enterShop();
		assertEquals( "walked in", 17 * 16 + 8, hero().getCellX() );
		int[] ids = (int[]) field( shop, "itemIds" );
		assertArrayEquals( new int[] { MapData.ITEM_1, MapData.ITEM_2, MapData.ITEM_3, MapData.ITEM_4 }, ids );
		assertArrayEquals( new short[] { 50, 100, 200, 300 }, (short[]) field( shop, "itemPrices" ) );
		for ( int i = 0; i < ids.length; i++ )
		{
			assertNotNull( ItemTable.getInstance().getItem( ids[i] ) );
		}
		assertEquals( 0, cursor() );
		Play.tap( DOWN );
		Play.tap( DOWN );
		assertEquals( 2, cursor() );
		Play.tap( UP );
		assertEquals( 1, cursor() );
		Play.tap( BACK );
		scene( 2 );
		for ( int i = 0; i < 200 && hero().getCellX() != 7 * 16 + 8; i++ )
		{
			Play.frames( 1 );
		}
		assertEquals( "walked out", 7 * 16 + 8, hero().getCellX() );
		Play.frames( 20 );
		assertEquals( "play resumes", 2, scene.getState() );
		assertEquals( 1, scene.getMode() );
		enterShop();
	}

	@Test
	public void b1HealNeedsLostHealthAndGold ()
	{
		refused( 0, 1000, "嘿，您的血量是满的！不如看看别的吧。" );
		hero().setValue( hero().getMaxValue() - 4 );
		refused( 0, 49, "您的钱不够啊。" );
		buy( 0, 60, 50 );
		assertEquals( hero().getMaxValue(), hero().getValue() );
	}

	@Test
	public void b2AngelRingIsBoughtOnce ()
	{
		refused( 2, 199, "您的钱不够啊。" );
		buy( 2, 250, 200 );
		assertTrue( hero().isCarrying( MapData.ITEM_3 ) );
		assertEquals( MapData.ITEM_3, hero().getCarried() );
		refused( 2, 1000, "您已经购买过了。" );
	}

	@Test
	public void b3KeyIsBoughtOnceAndHeld ()
	{
		refused( 3, 299, "您的钱不够啊。" );
		buy( 3, 400, 300 );
		assertTrue( hero().hasEquipped( MapData.KIND_A ) );
		assertEquals( MapData.KIND_A, hero().getWeapon() );
		refused( 3, 1000, "您已经装备了该钥匙。" );
	}

	@Test
	public void c1TheExitLeadsToTheClothingStoreAndSavesThePurchases ()
	{
		Play.tap( BACK );
		scene( 2 );
		Globals.keys.press( LEFT );
		scene( 5 );
		Globals.keys.release( LEFT );
		scene( 1 );
		Play.frames( 30 );
		Play.tap( FIRE );
		scene( 2 );
		assertEquals( 2, scene.stage );
		game.actor.SaveState save = SaveData.getInstance().loadPlayer( "save1" );
		assertEquals( 1000, save.gold );
		assertEquals( MapData.ITEM_3, save.carriedIds[0] );
		assertEquals( MapData.KIND_A, save.slots[0] );
		enterShop();
		assertArrayEquals( new int[] { MapData.ITEM_5, MapData.ITEM_8, MapData.ITEM_10, MapData.ITEM_11 },
				(int[]) field( shop, "itemIds" ) );
	}

	@Test
	public void c2MapUnlocksStageTwoOnce ()
	{
		assertFalse( SaveData.getInstance().isStageCleared( 2 ) );
		refused( 1, 99, "您的钱不够啊。" );
		buy( 1, 100, 100 );
		assertTrue( SaveData.getInstance().isStageCleared( 2 ) );
		refused( 1, 1000, "您已经购买过了。" );
	}

	@Test
	public void c3OutfitNeedsTheSpecialItemsOfStageOne ()
	{
		refused( 2, 5000, "您已经购买过该服装了。" );
		refused( 3, 5000, "您没有收集齐安普立顿农场的三个特殊道具！" );
		for ( int i = 1; i <= 3; i++ )
		{
			hero().addSkill( 100 + i, 1 );
		}
		refused( 3, 1199, "您的钱不够啊。" );
		buy( 3, 1300, 1200 );
		assertTrue( hero().hasItem( MapData.ITEM_11 ) );
		assertEquals( MapData.ITEM_11, hero().getCostume() );
		assertEquals( "the old outfit is worn again without paying", "更换服装成功。", choose( 2, 100 ) );
		answer();
		assertEquals( MapData.ITEM_10, hero().getCostume() );
	}

	@Test
	public void d1TheOutfitIsKeptInTheSlot ()
	{
		Play.tap( BACK );
		scene( 2 );
		Play.frames( 60 );
		Play.tap( MENU );
		Play.frames( 30 );
		for ( int i = 0; i < 4; i++ )
		{
			Play.tap( DOWN );
		}
		Play.tap( FIRE );
		Play.frames( 10 );
		Play.tap( FIRE );
		MenuTest.until( 5 );
		Play.tap( FIRE );
		MenuTest.until( 15 );
		Play.tap( FIRE );
		MenuTest.until( 8 );
		scene( 1 );
		Play.frames( 30 );
		Play.tap( FIRE );
		scene( 2 );
		assertEquals( 2, scene.stage );
		assertTrue( hero().hasItem( MapData.ITEM_11 ) );
		assertTrue( hero().isCarrying( MapData.ITEM_3 ) );
		assertEquals( 100, hero().getGold() );
		assertTrue( SaveData.getInstance().isStageCleared( 2 ) );
	}
}
