package app.text;

/**
 * Draws one cell of a renderer's TextFont, centred in a reserved width.
 */
public class ImageTag extends MarkupTag
{
	private int fontIndex;
	private int glyph;
	private int width;


	public ImageTag ( int length, int fontIndex, int glyph, int width )
	{
		// Type 3. The given width is what layout advances by, whatever the cell size.
		super( (byte)3, length );
		this.fontIndex = fontIndex;
		this.glyph = glyph;
		this.width = width;
	}


	public int getFontIndex ()
	{
		return this.fontIndex;
	}


	public int getGlyph ()
	{
		return this.glyph;
	}


	public int getWidth ()
	{
		return this.width;
	}
}
