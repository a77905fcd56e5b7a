package app.text;

import javax.microedition.lcdui.Font;

/**
 * Lines of text laid out in a TextStyle, with each line's width and height.
 */
public class TextBlock
{
	private TextStyle style;
	private String[] lines;
	private int[] widths;
	private int[] heights;
	private int height;
	private int itemCount;


	public TextBlock ( TextStyle style, String[] lines )
	{
		this.style = style;
		this.lines = lines;
		this.widths = new int[lines.length];
		this.heights = new int[lines.length];
		for ( int i = 0; i < lines.length; i++ )
		{
			measure( i );
			// Line spacing falls only between lines. Three lines of 14 with spacing 2 give 46.
			this.height += this.heights[i] + ( i > 0 ? style.getLineSpacing() : 0 );
		}
	}


	/**
	 * Width as the renderers advance: each character or tag takes its width plus char spacing.
	 * Height is the font height, or more for a sprite standing on the line.
	 */
	private void measure ( int i )
	{
		String line = this.lines[i];
		Font f = this.style.getFont();
		MarkupParser parser = this.style.getParser();
		int width = 0;
		int lineHeight = f.getHeight();
		for ( int j = 0; j < line.length(); j++ )
		{
			char c = line.charAt( j );
			MarkupTag tag = null;
			// Without a parser, '\' is an ordinary character.
			if ( parser != null && c == '\\' )
			{
				tag = parser.parseTag( line, j + 1 );
			}
			width += itemWidth( f, c, tag ) + this.style.getCharSpacing();
			// Colour and style tags are not counted, matching what a typewriter reveals.
			if ( tag == null || tag.getType() >= 3 )
			{
				this.itemCount++;
			}
			if ( tag != null && tag.getType() == 4 )
			{
				SpriteTag sprite = (SpriteTag)tag;
				// A sprite of height 20 at offsetY 4 makes the line at least 24 high.
				lineHeight = Math.max( lineHeight, sprite.getHeight() + sprite.getOffsetY() );
			}
			if ( tag != null )
			{
				// Skips the tag body; the loop's j++ then steps past the ';'.
				j += tag.getLength();
			}
		}
		// Without a parser the font's stringWidth is used, so character spacing never adds width.
		this.widths[i] = parser == null ? f.stringWidth( line ) : width;
		this.heights[i] = lineHeight;
	}


	/** Width of a character, or of an image or sprite tag; 0 for colour and style tags. */
	static int itemWidth ( Font f, char c, MarkupTag tag )
	{
		if ( tag == null )
		{
			return f.charWidth( c );
		}
		switch ( tag.getType() )
		{
			case 3:
				return ( (ImageTag)tag ).getWidth();

			case 4:
				return ( (SpriteTag)tag ).getWidth();
		}
		// Colour, style and unknown tags take no width.
		return 0;
	}


	public TextStyle getStyle ()
	{
		return this.style;
	}


	public int getHeight ()
	{
		return this.height;
	}


	public int getLineCount ()
	{
		return this.lines.length;
	}


	public String getLine ( int i )
	{
		return this.lines[i];
	}


	/** Width of line i. */
	public int getLineWidth ( int i )
	{
		return this.widths[i];
	}


	/** Height of line i: its bottom (where glyphs stand) below the line top. */
	public int getLineHeight ( int i )
	{
		return this.heights[i];
	}


	/** Characters, images and sprites in the block: what a typewriter reveals one by one. */
	public int getItemCount ()
	{
		return this.itemCount;
	}
}
