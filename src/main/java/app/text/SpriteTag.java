package app.text;

/**
 * Draws one of a renderer's TileCell sprites standing on the baseline, shifted by the offsets.
 */
public class SpriteTag extends MarkupTag
{
	private int index;
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;


	public SpriteTag ( int length, int index, int width, int height, int offsetX, int offsetY )
	{
		// Type 4. TextBlock raises the line height to height + offsetY, and width is the layout
		// advance.
		super( (byte)4, length );
		this.index = index;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}


	public int getIndex ()
	{
		return this.index;
	}


	public int getWidth ()
	{
		return this.width;
	}


	public int getHeight ()
	{
		return this.height;
	}


	public int getOffsetX ()
	{
		return this.offsetX;
	}


	public int getOffsetY ()
	{
		return this.offsetY;
	}
}
