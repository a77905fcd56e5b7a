package app.text;

/**
 * Sets the foreground (target 0) or background (target 1) colour.
 */
public class ColorTag extends MarkupTag
{
	private int value;
	private int target;


	public ColorTag ( int length, int value, int target )
	{
		// Type 1. Colour tags take no width and are not counted as items.
		super( (byte)1, length );
		this.value = value;
		this.target = target;
	}


	public int getValue ()
	{
		return this.value;
	}


	public int getTarget ()
	{
		return this.target;
	}
}
