package app.text;

/**
 * Reads inline tags. A tag is '\', a letter, comma-separated numbers and ';':
 * <ul>
 * <li>{@code \cRRGGBB;} foreground and {@code \bRRGGBB;} background colour (hex)</li>
 * <li>{@code \sN;} style: 0 plain, 1 outlined, 2 shadowed</li>
 * <li>{@code \iFONT,GLYPH,WIDTH;} a cell of glyphs[FONT]</li>
 * <li>{@code \pINDEX,WIDTH,HEIGHT,OFFSETX,OFFSETY;} sprites[INDEX]</li>
 * </ul>
 */
public class MarkupParser
{
	/**
	 * The tag starting at index (just after the '\'), or null if there is none.
	 */
	public MarkupTag parseTag ( String line, int index )
	{
		// With no ';' there is no tag, so callers measure the '\' as a plain character.
		int end = line.indexOf( ';', index );
		if ( end < 0 )
		{
			return null;
		}
		// Counts the letter through the ';'. "c00FF00;" gives 8, so a caller at the '\' adding it
		// lands on the ';'.
		int length = end - index + 1;
		String body = line.substring( index + 1, end );
		// An unknown letter gives null.
		switch ( line.charAt( index ) )
		{
			case 'c':
				// Bad hex or bad numbers throw NumberFormatException; nothing here catches it.
				return new ColorTag( length, Integer.parseInt( body, 16 ), 0 );

			case 'b':
				return new ColorTag( length, Integer.parseInt( body, 16 ), 1 );

			case 's':
				return new StyleTag( length, (byte)Integer.parseInt( body ) );

			case 'i':
			{
				int[] a = numbers( body, 3 );
				return new ImageTag( length, a[0], a[1], a[2] );
			}

			case 'p':
			{
				int[] a = numbers( body, 5 );
				return new SpriteTag( length, a[0], a[1], a[2], a[3], a[4] );
			}
		}
		return null;
	}


	private static int[] numbers ( String body, int count )
	{
		int[] a = new int[count];
		int start = 0;
		for ( int i = 0; i < count; i++ )
		{
			// Extra fields are ignored. Too few fields make substring throw on the first missing
			// one.
			int comma = body.indexOf( ',', start );
			if ( comma < 0 )
			{
				comma = body.length();
			}
			a[i] = Integer.parseInt( body.substring( start, comma ) );
			start = comma + 1;
		}
		return a;
	}
}
