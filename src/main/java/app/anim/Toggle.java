/*
 * Holds an on/off flag that subclasses such as Ramp check before doing work, plus shared angle
 * constants.
 */
package app.anim;

import app.core.MathUtil;

public abstract class Toggle
{
	/**
	 * Multiples of a right angle in the fixed-point form that MathUtil.toFixed returns.
	 */
	public static final long ANGLE_90 = MathUtil.toFixed( 90 );
	public static final long ANGLE_180 = MathUtil.toFixed( 180 );
	public static final long ANGLE_270 = MathUtil.toFixed( 270 );
	public static final long ANGLE_360 = MathUtil.toFixed( 360 );

	protected boolean active;


	/**
	 * Activate for processing
	 */
	public void activate ()
	{
		this.active = true;
	}


	/**
	 * Deactivate
	 */
	public void deactivate ()
	{
		this.active = false;
	}


	public boolean isActive ()
	{
		return this.active;
	}
}
