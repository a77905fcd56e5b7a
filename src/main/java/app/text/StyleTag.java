package app.text;

/**
 * Sets the drawing style: 0 plain, 1 outlined, 2 shadowed.
 */
public class StyleTag extends MarkupTag
{
	private byte style;


	public StyleTag ( int length, byte style )
	{
		// Type 2. Takes no width and is not counted as an item.
		super( (byte)2, length );
		this.style = style;
	}


	public byte getStyle ()
	{
		return this.style;
	}
}
