/*
 * Draws a TextBlock's lines at an anchored position with a plain, outlined or shadowed look. draw
 * sends blocks whose style has a markup parser to a per-character path that also handles colour,
 * style, sprite and image tags; other blocks are drawn one whole line at a time. The colour,
 * background and style set on the renderer are the starting state of each call.
 */
package app.text;

import app.core.ArrayUtil;
import app.core.GraphicsUtil;
import app.core.TextFont;
import app.core.TileCell;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
	/**
	 * Fonts for image tags, indexed by the tag's font index.
	 */
	public TextFont[] glyphs;
	/**
	 * Sprite cells for sprite tags, indexed by the tag's sprite index.
	 */
	public TileCell[] sprites;
	private int color;
	private int backColor;
	/** 0 plain, 1 outlined, 2 shadowed */
	private byte style = 0;


	public TextRenderer ()
	{
		// Nothing to do here
	}


	public void setColor ( int color )
	{
		this.color = color;
	}


	public void setBackColor ( int backColor )
	{
		this.backColor = backColor;
	}


	public void setStyle ( byte style )
	{
		this.style = style;
	}


	public void draw ( Graphics g, TextBlock target, int x, int y, int anchor )
	{
		if ( target.getStyle().getParser() != null )
		{
			drawMarkup( g, target, x, y, anchor );
			return;
		}

		drawPlain( g, target, x, y, anchor );
	}


	private void drawPlain ( Graphics g, TextBlock target, int x, int y, int anchor )
	{
		int fg = this.color;
		int bg = this.backColor;
		byte style = this.style;

		// Set to foreground color
		g.setColor( fg );

		TextStyle blockStyle = target.getStyle();
		MarkupParser parser = blockStyle.getParser();
		Font f = blockStyle.getFont();
		int charSpace = blockStyle.getCharSpacing();
		int lineSpace = blockStyle.getLineSpacing();

		int lineCount = target.getLineCount();
		// startY is the top of the current line; glyphs are drawn anchored at the bottom, one line
		// height below it.
		int startY = ArrayUtil.alignY( y, target.getHeight(), anchor, f );
		for ( int i = 0; i < lineCount; i++ )
		{
			String line = target.getLine( i );
			int lineWidth = target.getLineWidth( i );
			int lineHeight = target.getLineHeight( i );
			// alignX uses each line's own width, so a centred or right-anchored block aligns its
			// lines one by one.
			int startX = ArrayUtil.alignX( x, lineWidth, anchor );
			int px = startX;
			int py = startY + lineHeight;
			int glyphAnchor = Graphics.BOTTOM | Graphics.LEFT;
			// A style outside 0 to 2 matches no case and the line is not drawn.
			switch ( style )
			{
				case 0: // plain
					g.drawString( line, px, py, glyphAnchor );
					break;

				case 1: // outlined
					GraphicsUtil.drawStringOutlined(
							g, line, px, py, fg, bg, glyphAnchor );
					break;

				case 2: // shadowed
					GraphicsUtil.drawStringShadowed(
							g, line, px, py, fg, bg, glyphAnchor );
			}
			// The next line's top sits lineSpace below this line's bottom.
			startY = py + lineSpace;
		}
	}


	private void drawMarkup ( Graphics g, TextBlock target, int x, int y, int anchor )
	{
		// Local copies let tags change colour and style for the rest of this call, across lines,
		// without changing the next call.
		int fg = this.color;
		int bg = this.backColor;
		byte style = this.style;

		g.setColor( fg );

		TextStyle blockStyle = target.getStyle();
		MarkupParser parser = blockStyle.getParser();
		Font f = blockStyle.getFont();
		int charSpace = blockStyle.getCharSpacing();
		int lineSpace = blockStyle.getLineSpacing();

		int lineCount = target.getLineCount();
		int startY = ArrayUtil.alignY( y, target.getHeight(), anchor, f );
		for ( int i = 0; i < lineCount; i++ )
		{
			String line = target.getLine( i );
			int lineWidth = target.getLineWidth( i );
			int lineHeight = target.getLineHeight( i );
			int startX = ArrayUtil.alignX( x, lineWidth, anchor );
			int px = startX;
			int py = startY + lineHeight;
			for ( int j = 0; j < line.length(); j++ )
			{
				// May process as regular text,
				// or an embedded command/function

				char glyph = line.charAt( j );
				MarkupTag tag = null;
				// A backslash starts a tag only if the parser returns one; when parseTag gives
				// null the backslash is drawn as an ordinary character.
				if ( parser != null && glyph == '\\' )
				{
					tag = parser.parseTag( line, j + 1 );
				}

				int width = 0;
				int skip = 0;
				if ( tag != null )
				{
					byte type = tag.getType();
					// Handled types are 1 colour, 2 style, 3 image and 4 sprite; any other type
					// draws nothing and leaves width 0.
					switch ( type )
					{
						case 2: // style
						{
							style = ( (StyleTag)tag ).getStyle();
							break;
						}

						case 1: // color
						{
							ColorTag colorTag = (ColorTag)tag;
							int value = colorTag.getValue();
							switch ( colorTag.getTarget() )
							{
								case 0: // foreground
									fg = value;
									// The background is only passed to the outline and shadow
									// helpers, so only the foreground needs setColor.
									g.setColor( fg );
									break;

								case 1: // background
									bg = value;
									break;
							}
							break;
						}

						case 4: // sprite
						{
							SpriteTag spriteTag = (SpriteTag)tag;
							width = spriteTag.getWidth();
							int tx = px - spriteTag.getOffsetX();
							// The sprite's bottom sits on the baseline py, moved up by its y
							// offset and left by its x offset.
							int ty = py - spriteTag.getOffsetY() - spriteTag.getHeight();
							int n = spriteTag.getIndex();
							TileCell spriteCell = this.sprites[n];
							spriteCell.drawAt( g, tx, ty );
							// advanceRow is called after every draw of this cell.
							spriteCell.advanceRow();
							break;
						}

						case 3: // image
						{
							ImageTag image = (ImageTag)tag;
							width = image.getWidth();
							int slot = image.getFontIndex();
							int n = image.getGlyph();
							// The glyph is centred in the tag's width with its bottom on py.
							int centerX = px + ( width >> 1 );
							this.glyphs[slot].drawGlyph( g, n, 0, centerX, py,
								Graphics.BOTTOM | Graphics.HCENTER );
							break;
						}
					}
					skip = tag.getLength();
				}
				else
				{
					width = f.charWidth( glyph );
					int glyphAnchor = Graphics.BOTTOM | Graphics.LEFT;
					switch ( style )
					{
						case 0: // plain
							g.drawChar( glyph, px, py, glyphAnchor );
							break;

						case 1: // outlined
							GraphicsUtil.drawCharOutlined(
								g, glyph, px, py, fg, bg, glyphAnchor );
							break;

						case 2: // shadowed
							GraphicsUtil.drawCharShadowed(
								g, glyph, px, py, fg, bg, glyphAnchor );
							break;
					}
				}
				// Together with the loop's own j++ this skips the backslash and the tag's
				// getLength() characters after it.
				j += skip;
				// Style and colour tags leave width 0, so px moves by charSpace alone.
				px += width + charSpace;
			}
			startY = py + lineSpace;
		}
	}
}
