/*
 * JUnit checks of core helpers, run inside the emulator host that is started once before the
 * class: resource loading, record storage, rectangle overlap, fixed-point maths and the painting
 * of the segmented bar. Each test builds its own objects, except the storage test. That test uses
 * the shared Storage instance, so the records it writes stay there for the rest of the JVM.
 */
package app;

import static org.junit.Assert.*;

import app.core.DataSource;
import app.core.MathUtil;
import app.core.Rect;
import app.core.ResourceLoader;
import app.core.Storage;
import app.draw.SegmentedBar;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class CoreTest
{
	@BeforeClass
	public static void boot ()
	{
		Emulator.start();
	}

	@Test
	public void loadsNamedFileAndGivesEmptyBytesForMissingOne ()
	{
		ResourceLoader loader = new ResourceLoader( "/rtest", false );
		assertEquals( "hello", new String( loader.load( "hello.txt" ).getBytes() ) );
		// loadAll answers in request order. A missing name gives an entry with an empty byte array
		// instead of failing the whole batch.
		DataSource[] all = loader.loadAll( new String[] { "missing.bin", "hello.txt" } );
		assertEquals( 0, all[0].getBytes().length );
		assertEquals( 5, all[1].getBytes().length );
	}

	@Test
	public void storageRoundTripKeepsSlotsApartAndAbsentRecordStartsWithZero () throws Exception
	{
		Storage s = Storage.getInstance();
		// Two slots under the same store name and the same number 12 must stay apart from each
		// other.
		s.write( "level", "save1", (short)12, new byte[] { 7, 8 } );
		s.write( "level", "save2", (short)12, new byte[] { 9 } );
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( s.read( "level", "save1", (short)12 ) ) );
		// Each read starts with an int before the payload. It is nonzero for a record that exists.
		assertTrue( in.readInt() != 0 );
		assertEquals( 7, in.readByte() );
		assertEquals( 8, in.readByte() );
		// Asking for 13 instead of 12 on an existing slot reads back like an absent record: the
		// leading int is 0.
		assertEquals( 0, new DataInputStream( new ByteArrayInputStream( s.read( "level", "save1", (short)13 ) ) ).readInt() );

		s.delete( "level", "save1" );
		assertEquals( 0, new DataInputStream( new ByteArrayInputStream( s.read( "level", "save1", (short)12 ) ) ).readInt() );
		// save2 survives the delete of save1. Its 5 bytes are the 4-byte leading int plus its
		// single payload byte.
		assertEquals( 5, s.read( "level", "save2", (short)12 ).length );
	}

	@Test
	public void rectsTouchingAtAnEdgeIntersectButOnePixelApartDoNot ()
	{
		// This box covers x and y from 10 to 30, so the 5x5 rect at (30,30) only touches its
		// corner and still counts. The rect at x 31 is one pixel past the right edge and does not.
		Rect box = new Rect( 10, 10, 20, 20 );
		assertTrue( box.intersects( box.topEdge() ) );
		assertFalse( box.intersects( box.aboveEdge() ) );
		assertTrue( box.intersects( new Rect( 30, 30, 5, 5 ) ) );
		assertFalse( box.intersects( new Rect( 31, 10, 5, 5 ) ) );
	}

	@Test
	public void fixedPointConvertsRoundsParsesAndTurns ()
	{
		// The round trip must hold for negative values as well as positive ones.
		assertEquals( 7, MathUtil.fromFixed( MathUtil.toFixed( 7 ) ) );
		assertEquals( -3, MathUtil.fromFixed( MathUtil.toFixed( -3 ) ) );
		// round takes halves upward: 22.5 gives 23 and 22.4 gives 22.
		assertEquals( 23, MathUtil.round( MathUtil.parseFixed( "22.5" ) ) );
		assertEquals( 22, MathUtil.round( MathUtil.parseFixed( "22.4" ) ) );
		long radius = MathUtil.toFixed( 10 );
		// Both factors are fixed-point, so the product is shifted back once before rounding:
		// 10·cos 0 = 10, 10·cos 90 = 0, 10·sin 90 = 10.
		assertEquals( 10, MathUtil.round( radius * MathUtil.cosOf( MathUtil.toIndex( 0 ) ) >> MathUtil.SHIFT ) );
		assertEquals( 0, MathUtil.round( radius * MathUtil.cosOf( MathUtil.toIndex( 90 ) ) >> MathUtil.SHIFT ) );
		assertEquals( 10, MathUtil.round( radius * MathUtil.sinOf( MathUtil.toIndex( 90 ) ) >> MathUtil.SHIFT ) );
	}

	@Test
	public void segmentedBarLightsItsFirstBottomCellInsideTheBarWhereverItIsPainted ()
	{
		SegmentedBar bar = new SegmentedBar();
		bar.setup( 48, 32, 16, 16 );
		// After restart, a single update must light exactly the first cell.
		bar.restart();
		bar.update();
		Image image = Image.createImage( 100, 100 );
		bar.paint( image.getGraphics(), 10, 20, 0xFF0000 );
		int[] pixel = new int[1];
		// The point (50,44) is the centre of the bottom-right 16x16 cell once the paint offset
		// (10,20) is added. The alpha byte is masked off before the colour is compared.
		image.getRGB( pixel, 0, 1, 10 + 48 - 8, 20 + 32 - 8, 1, 1 );
		assertEquals( "bottom-right cell", 0xFF0000, pixel[0] & 0xFFFFFF );
		// The cell to its left, centred at x 34, must still show the white of a fresh mutable
		// image.
		image.getRGB( pixel, 0, 1, 10 + 48 - 24, 20 + 32 - 8, 1, 1 );
		assertEquals( "one cell only", 0xFFFFFF, pixel[0] & 0xFFFFFF );
	}
}
