/*
 * Tracks the top y of a TextBlock that scrolls through a rectangle: alignStart or alignCenter
 * places it, callers advance it, and isOffscreen reports when it has fully left.
 */
package app.text;

import app.core.Rect;

public class Marquee
{
	private Rect bounds = new Rect();
	/** A TextBlock for drawing the scrolling message */
	private TextBlock target;
	/** The current Y position for scrolling the marquee */
	private int position;


	public Marquee ()
	{
		// Nothing to do here
	}


	public void setBounds ( int left, int top, int width, int height )
	{
		this.bounds.setBounds( left, top, width, height );
	}


	public Rect getBounds ()
	{
		return this.bounds;
	}


	public void setTarget ( TextBlock target )
	{
		this.target = target;
	}


	public TextBlock getTarget ()
	{
		return this.target;
	}


	public int getPosition ()
	{
		return this.position;
	}


	public void advance ( int dy )
	{
		this.position += dy;
	}


	public boolean isOffscreen ()
	{
		int height = this.target.getHeight();
		// With bounds.y 10 and text height 30 this holds once position drops below -20, so
		// scrolling out needs a negative dy.
		return this.position + height < this.bounds.y ? true : false;
	}


	public void alignStart ()
	{
		// Places the text top just under the bounds, so y 10 and height 100 give 110.
		this.position = this.bounds.y + this.bounds.height;
	}


	public void alignCenter ()
	{
		// Bounds y 10 and height 100 with text height 30 give 10 + 35 = 45; a target must be set
		// first.
		this.position = this.bounds.y + ( ( this.bounds.height - this.target.getHeight() ) / 2 );
	}
}
