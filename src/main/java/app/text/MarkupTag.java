package app.text;

/**
 * A tag read after a '\' in a line of text.
 */
public class MarkupTag
{
	/**
	 * Callers cast by type: 3 is ImageTag and 4 is SpriteTag.
	 */
	private byte type;
	private int length;


	protected MarkupTag ( byte type, int length )
	{
		this.type = type;
		this.length = length;
	}


	/** 1 colour, 2 style, 3 image, 4 sprite. */
	public byte getType ()
	{
		return this.type;
	}


	/** Characters taken by the tag after the '\'. */
	public int getLength ()
	{
		return this.length;
	}
}
