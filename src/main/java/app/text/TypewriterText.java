/*
 * Reveals a TextBlock one item per draw call, like a typewriter. setText resets the count; each
 * draw advances it by one and then renders every item up to it, with the newest character in the
 * cursor colour and the few items behind it shifted up or down by the offsets table. finish jumps
 * to the fully revealed state. Markup is handled as in TextRenderer, except that style and colour
 * tags are not counted as items.
 */
package app.text;

import app.core.ArrayUtil;
import app.core.GraphicsUtil;
import app.core.TextFont;
import app.core.TileCell;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TypewriterText
{
	public TextFont[] glyphs;
	public TileCell[] sprites;
	private int color;
	private int bgColor;
	private int cursorColor;
	/** 0 plain, 1 outlined, 2 shadowed */
	private byte style = 0;
	/**
	 * Index of the newest visible item, -1 before the first draw.
	 */
	private int revealed;
	private int itemCount;
	private boolean finished;
	/**
	 * Vertical shifts for the items just behind the cursor, oldest first.
	 */
	private byte[] offsets;
	private byte offsetCount;

	private TextBlock text;


	public TypewriterText ()
	{
		// Nothing to do here
	}


	public void setColor ( int color )
	{
		this.color = color;
	}


	public void setBackColor ( int bgColor )
	{
		this.bgColor = bgColor;
	}


	public void setCursorColor ( int color )
	{
		this.cursorColor = color;
	}


	public void setStyle ( byte style )
	{
		this.style = style;
	}


	public void setOffsets ( byte[] offsets )
	{
		this.offsets = offsets;

		if ( offsets != null )
		{
			this.offsetCount = (byte)offsets.length;
		}
		else
		{
			this.offsetCount = 0;
		}
	}


	public void setText ( TextBlock text )
	{
		this.text = text;
		// Starting at -1 makes the first draw reveal item 0.
		this.revealed = -1;
		this.itemCount = this.text.getItemCount();
		this.finished = false;
	}


	public void finish ()
	{
		// Puts revealed past every offset window, so items below itemCount draw at the baseline
		// and none matches the cursor index.
		this.revealed = this.itemCount + this.offsetCount + 1;
		this.finished = true;
	}


	public boolean isFinished ()
	{
		return this.finished;
	}


	public void draw ( Graphics graphics, int x, int y, int align )
	{
		// Test and update reveal count

		if ( !this.finished )
		{
			this.revealed++;
			// offsetCount extra draws after the last item let the trailing shifted items settle:
			// with 5 items and 2 offsets, finish happens on the eighth draw, when revealed reaches
			// 7.
			if ( this.revealed > this.itemCount - 1 + this.offsetCount )
			{
				finish();
			}
		}

		// Draw any text partially or fully revealed

		drawRevealed( graphics, this.text, x, y, align );
	}


	private void drawRevealed ( Graphics g, TextBlock target, int x, int y, int anchor )
	{
		int fg = this.color;
		int bg = this.bgColor;
		byte style = this.style;

		// Set to foreground color

		g.setColor( fg );

		TextStyle blockStyle = target.getStyle();
		MarkupParser parser = blockStyle.getParser();
		Font f = blockStyle.getFont();
		int charSpace = blockStyle.getCharSpacing();
		int lineSpace = blockStyle.getLineSpacing();

		int lineCount = target.getLineCount();
		int startY = ArrayUtil.alignY( y, target.getHeight(), anchor, f );

		// Counts the items seen so far, in the same numbering as revealed.
		int n = -1;
		// The window of shifted items is the offsetCount items just before the cursor.
		int firstLowered = this.revealed - this.offsetCount;
		int lastLowered = this.revealed - 1;

		for ( int i = 0; i < lineCount; i++ )
		{
			String line = target.getLine( i );
			int lineWidth = target.getLineWidth( i );
			int lineHeight = target.getLineHeight( i );

			int startX = ArrayUtil.alignX( x, lineWidth, anchor );
			int px = startX;
			int py = startY + lineHeight;
			int tx = px;
			int ty = py;

			for ( int j = 0; j < line.length(); j++ )
			{
				// May process as regular text,
				// or an embedded command/function

				char glyph = line.charAt( j );
				MarkupTag tag = null;
				if ( parser != null && glyph == '\\' )
				{
					tag = parser.parseTag( line, j + 1 );
				}
				int width = 0;
				int skip = 0;

				// Style and color tags are not counted as revealed characters
				boolean doesDraw = true;
				if ( tag != null )
				{
					byte type = tag.getType();
					switch ( type )
					{
						case 2:
						case 1:
							doesDraw = false;
					}
				}

				if ( doesDraw )
				{
					n++;
				}

				// Style and colour tags leave n unchanged, so one just after the newest item is
				// still applied; the first item past revealed ends the whole draw, since every
				// later item has a higher index.
				if ( n <= this.revealed )
				{
					if ( n >= firstLowered && n <= lastLowered )
					{
						// Get differential raised/lowered offset
						for ( int k = this.offsetCount; k >= 1; k-- )
						{
							// k is the distance behind the cursor and picks offsets[offsetCount -
							// k]: with offsets {-3, -1} and revealed 5, item 3 rises 3, item 4
							// rises 1, and item 5, the cursor, stays on the baseline.
							if ( n == this.revealed - k )
							{
								int offset = this.offsets[this.offsetCount - k];
								ty = py + offset;
								break;
							}
						}
					}
					else
					{
						ty = py;
					}

					if ( tag != null )
					{
						byte type = tag.getType();
						switch ( type )
						{
							case 2: // style
								style = ( (StyleTag)tag ).getStyle();
								break;

							case 1: // color
								ColorTag colorTag = (ColorTag)tag;
								int value = colorTag.getValue();
								switch ( colorTag.getTarget() )
								{
									case 0: // foreground
										fg = value;
										g.setColor( fg );
										break;

									case 1: // background
										bg = value;
										break;
								}
								break;

							case 4: // sprite
							{
								SpriteTag spriteTag = (SpriteTag)tag;
								width = spriteTag.getWidth();
								tx = px - spriteTag.getOffsetX();
								// Built from ty, so a sprite inside the window moves with its
								// offset.
								ty = ty - spriteTag.getOffsetY() - spriteTag.getHeight();
								int spriteIndex = spriteTag.getIndex();
								TileCell spriteCell = this.sprites[spriteIndex];
								spriteCell.drawAt( g, tx, ty );
								spriteCell.advanceRow();
								break;
							}

							case 3: // image
							{
								ImageTag image = (ImageTag)tag;
								width = image.getWidth();
								int centerX = px + ( width >> 1 );
								int slot = image.getFontIndex();
								int glyphIndex = image.getGlyph();
								this.glyphs[slot].drawGlyph( g, glyphIndex, 0, centerX, ty,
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
						// The newest item, when it is a character, is drawn as the cursor.
						if ( n == this.revealed )
						{
							// Draw the cursor glyph in the cursor color,
							// without shadow or outline effects

							int argb = g.getColor();
							g.setColor( this.cursorColor );
							g.drawChar( glyph, px, ty, glyphAnchor );
							// Restoring the saved colour keeps any colour tag's value for the
							// characters that follow.
							g.setColor( argb );
						}
						else
						{
							switch ( style )
							{
								case 0: // plain
									g.drawChar( glyph, px, ty, glyphAnchor );
									break;

								case 1: // outlined
									GraphicsUtil.drawCharOutlined(
										g, glyph, px, ty, fg, bg, glyphAnchor );
									break;

								case 2: // shadowed
									GraphicsUtil.drawCharShadowed(
										g, glyph, px, ty, fg, bg, glyphAnchor );
							}
						}
					}
				}
				else
				{
					// Skip rest of block

					return;
				}

				j += skip;
				px += width + charSpace;
			}

			startY = py + lineSpace;
		}
	}
}
