package game;

import static org.junit.Assert.*;
import static game.ShopTest.*;
import static game.Play.hero;
import static game.Play.scene;
import static game.Play.field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.core.Globals;
import game.actor.MapData;

/**
 * The shops of market chapter 5: the general store of m5_1 (shop type 3), whose exit leads to m5_3
 * and its store (type 4: ITEM_6, 7, 9, 10, 12, 13): the ticket to stage 3, and the outfits that need
 * the special items of stage 2 (ITEM_12) or 100 % in total (ITEM_13).
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class Shop5Test
{
	@BeforeClass
	public static void boot ()
	{
		start( 5, 1 );
	}

	@Test
	public void a1GeneralStoreThenTheExitToTheStoreOfM53 ()
	{
		enterShop();
		assertArrayEquals( new int[] { MapData.ITEM_1, MapData.ITEM_2, MapData.ITEM_3, MapData.ITEM_4 },
				(int[]) field( shop, "itemIds" ) );
		Play.tap( -7 );
		scene( 2 );
		Globals.keys.press( Canvas.KEY_NUM4 );
		scene( 5 );
		Globals.keys.release( Canvas.KEY_NUM4 );
		scene( 1 );
		Play.frames( 30 );
		Play.tap( Canvas.KEY_NUM5 );
		scene( 2 );
		assertEquals( 3, scene.stage );
		enterShop();
		assertArrayEquals( new int[] { MapData.ITEM_6, MapData.ITEM_7, MapData.ITEM_9, MapData.ITEM_10, MapData.ITEM_12,
				MapData.ITEM_13 }, (int[]) field( shop, "itemIds" ) );
		assertArrayEquals( new short[] { 800, 800, 1000, 3000, 2000, 2000 }, (short[]) field( shop, "itemPrices" ) );
	}

	@Test
	public void b2LastOutfitsNeedStageTwoItemsAndFullCompletion ()
	{
		refused( 4, 5000, "您没有收集齐霍布斯小镇的三个特殊道具！" );
		for ( int i = 1; i <= 3; i++ )
		{
			hero().addSkill( 200 + i, 2 );
		}
		refused( 5, 5000, "您的总完成度没有达到百分之百!" );
		buy( 4, 2000, 2000 );
		assertEquals( MapData.ITEM_12, hero().getCostume() );
	}
}
