package app.text;

import javax.microedition.lcdui.Font;

/**
 * Font, spacing and markup parser (null for none) of a text block.
 */
public class TextStyle
{
	private Font font;
	private int charSpacing;
	private int lineSpacing;
	private MarkupParser parser;


	/**
	 * A null parser turns tags off, and TextBlock then ignores charSpacing for width.
	 */
	public TextStyle ( Font font, int charSpacing, int lineSpacing, MarkupParser parser )
	{
		this.font = font;
		this.charSpacing = charSpacing;
		this.lineSpacing = lineSpacing;
		this.parser = parser;
	}


	public Font getFont ()
	{
		return this.font;
	}


	/** Pixels added after each character or tag. */
	public int getCharSpacing ()
	{
		return this.charSpacing;
	}


	/** Pixels between lines. */
	public int getLineSpacing ()
	{
		return this.lineSpacing;
	}


	public MarkupParser getParser ()
	{
		return this.parser;
	}
}
