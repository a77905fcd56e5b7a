package app.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Rows of messages; a selected row is wrapped to the panel and split into pages, each message
 * starting a new page.
 */
public class ChoiceMenu
{
	private Vector rows = new Vector();
	/** String[] lines of each page of the selected row. */
	private Vector pages = new Vector();
	private int page;
	private int width;
	private int height;
	/**
	 * Default font, no character or line spacing, with tags read.
	 */
	private TextStyle style = new TextStyle( Font.getDefaultFont(), 0, 0, new MarkupParser() );


	public ChoiceMenu ()
	{
		// Nothing to do here
	}


	public void addRow ( String[] lines )
	{
		this.rows.addElement( lines );
	}


	/**
	 * Sets the panel size later rows are laid out to; the callback is not used by the menu.
	 */
	public void open ( Callback cb, int w, int h )
	{
		this.width = w;
		this.height = h;
	}


	public void select ( int row )
	{
		// Clears the pages of any earlier selection and returns to the first page.
		reset();
		String[] messages = (String[])this.rows.elementAt( row );
		int lineSpace = this.style.getLineSpacing();
		// n lines take n * fontHeight + (n - 1) * lineSpace, so n = (height + lineSpace) /
		// (fontHeight + lineSpace). For example, height 100, font 14 and spacing 2 give 102 / 16 =
		// 6. The minimum of 1 still pages a panel shorter than one line.
		int perPage = Math.max( 1, ( this.height + lineSpace ) / ( this.style.getFont().getHeight() + lineSpace ) );
		for ( int i = 0; i < messages.length; i++ )
		{
			Vector lines = wrap( messages[i] );
			// Pages are cut per message, so every message starts a new page.
			for ( int j = 0; j < lines.size(); j += perPage )
			{
				String[] p = new String[Math.min( perPage, lines.size() - j )];
				for ( int k = 0; k < p.length; k++ )
				{
					p[k] = (String)lines.elementAt( j + k );
				}
				this.pages.addElement( p );
			}
		}
	}


	/**
	 * Breaks text into lines no wider than the panel, between any two characters or tags, and at
	 * each '\n'.
	 */
	private Vector wrap ( String text )
	{
		Vector lines = new Vector();
		Font f = this.style.getFont();
		int start = 0;
		int x = 0;
		for ( int j = 0; j < text.length(); j++ )
		{
			char c = text.charAt( j );
			if ( c == '\n' )
			{
				lines.addElement( text.substring( start, j ) );
				start = j + 1;
				x = 0;
				continue;
			}
			// A tag is measured once at its '\', and the skip below keeps its body from being
			// measured or split across lines.
			MarkupTag tag = c == '\\' ? this.style.getParser().parseTag( text, j + 1 ) : null;
			int w = TextBlock.itemWidth( f, c, tag ) + this.style.getCharSpacing();
			// The j > start check puts at least one item on each line, so an item wider than the
			// panel stands alone.
			if ( x + w > this.width && j > start )
			{
				lines.addElement( text.substring( start, j ) );
				start = j;
				x = 0;
			}
			x += w;
			if ( tag != null )
			{
				j += tag.getLength();
			}
		}
		// The remainder is always added, so empty text gives one empty line and a trailing '\n'
		// gives a trailing empty line.
		lines.addElement( text.substring( start ) );
		return lines;
	}


	/** The current page. */
	public TextBlock buildText ()
	{
		// select must have run and produced a page.
		return new TextBlock( this.style, (String[])this.pages.elementAt( this.page ) );
	}


	public boolean hasMore ()
	{
		// advance does not check bounds, so callers test this first.
		return this.page < this.pages.size() - 1;
	}


	public void advance ()
	{
		this.page++;
	}


	public void reset ()
	{
		this.pages.removeAllElements();
		this.page = 0;
	}
}
