/*
 * Steps an integer index through 0 to limit-1, either wrapping around or bouncing between the
 * ends. Path.createAnimator builds one sized to its expanded path, and callers read getValue after
 * each advance.
 */
package app.anim;

public class PingPongCounter
{
	private int limit;
	private int value;
	/** 1 wraps around, 2 bounces back and forth */
	private byte mode;
	private byte step;


	PingPongCounter ( int limit )
	{
		this.limit = limit;
		this.value = 0;
		this.mode = 1;
		this.step = 1;
	}


	/**
	 * Any mode other than 1 or 2 makes advance do nothing.
	 */
	public void setMode ( byte mode )
	{
		this.mode = mode;
	}


	public int getValue ()
	{
		return value;
	}


	public void advance ()
	{
		// Wrap around
		if ( mode == 1 )
		{
			this.value += this.step;
			// With limit 4 the values run 0,1,2,3,0; a limit of 0 makes the remainder throw
			// ArithmeticException.
			this.value %= this.limit;
			return;
		}

		// Bounce back and forth
		if ( mode == 2 )
		{
			// With limit 4 this mode yields 0,1,2,3,3,2,1,0,1, flipping the sign of step at each
			// end.
			this.value += this.step;
			if ( this.value == limit )
			{
				this.value = limit - 1;
				this.step = (byte)-step;
			}
			else
			if ( this.value > limit )
			{
				this.value %= this.limit;
				this.value = limit - this.value;
				this.step = (byte)-step;
			}
			else
			if ( this.value < 0 )
			{
				this.value %= this.limit;
				this.value = -this.value;
				this.step = (byte)-step;
			}

			return;
		}
	}
}
