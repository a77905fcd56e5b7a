/*
 * Moves a value from start toward target by a velocity that grows by the acceleration each step,
 * clamping at the target and clearing the inherited active flag there.
 */
package app.anim;

public class Ramp extends Toggle
{
	private int start;
	private int target;
	private int velocity;
	private int acceleration;

	private int value;
	private boolean rising;


	/**
	 * Does not activate, so begin or activate must follow or step does nothing. The direction is
	 * fixed here and setValue does not change it.
	 */
	public void init ( int start, int target, int velocity, int acceleration )
	{
		this.start = start;
		this.target = target;
		this.velocity = velocity;
		this.acceleration = acceleration;
		this.value = this.start;
		this.rising = target >= start;
	}


	public int getValue ()
	{
		return this.value;
	}


	public void setValue ( int value )
	{
		this.value = value;
	}


	public void step ()
	{
		if ( !this.isActive() )
		{
			return;
		}

		// The position uses the old velocity before it grows: start 0, target 10, velocity 3,
		// acceleration 1 gives 3, 7, then 12 clamped to 10.
		this.value += this.velocity;
		this.velocity += this.acceleration;
		if ( this.rising )
		{
			if ( this.value >= this.target )
			{
				this.value = this.target;
				deactivate();
			}
			return;
		}

		if ( this.value <= this.target )
		{
			this.value = this.target;
			deactivate();
		}
	}


	public void begin () { activate(); }
	public boolean isRunning () { return isActive(); }
	public int getTarget () { return getValue(); }
	public void setTarget ( int value ) { setValue( value ); }
}
