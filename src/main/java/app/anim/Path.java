package app.anim;

import app.core.Point;

import java.util.Vector;

/**
 * Builds a list of points from corner points, then expands it into evenly spaced steps for
 * animation.
 */
public class Path extends Toggle
{
	private Vector points = new Vector();
	private Vector expanded;
	private int speed = 1;


	public Path ()
	{
		// Nothing to do here
	}


	public void addPoint ( int x, int y )
	{
		Point point = new Point( x, y );
		this.points.addElement( point );
	}


	public void setSpeed ( int speed )
	{
		this.speed = speed;
	}


	/**
	 * Must be called after all points are added and before size or getPoint, which read the
	 * expanded list.
	 */
	public void expand ()
	{
		this.expanded = interpolate( this.points, this.speed );
	}


	public int size ()
	{
		return this.expanded.size();
	}


	public Point getPoint ( int i )
	{
		return (Point)this.expanded.elementAt( i );
	}


	/**
	 * From a path composed of connected horizontal and vertical segments,
	 * create a path with intermediate points
	 * @param points The given / supplied path
	 * @param speed The distance in integer units between intermediate points
	 * @return A vector of expanded points
	 */
	private Vector interpolate ( Vector points, int speed )
	{
		Vector result = new Vector();
		int count = points.size();
		// Requires at least one point; an empty path throws here.
		result.addElement( points.elementAt( 0 ) );
		for ( int i = 1; i < count; i++ )
		{
			Point pi = (Point)points.elementAt( i - 1 );
			Point pj = (Point)points.elementAt( i );
			int xi = pi.x;
			int yi = pi.y;
			int xj = pj.x;
			int yj = pj.y;
			// Only horizontal or vertical segments get in-between points; a diagonal segment adds
			// just its endpoint.
			if ( yi == yj )
			{
				int dx = Math.abs( xj - xi );
				int nSteps = stepCount( dx, speed );
				int sx = xj >= xi ? speed : -speed;
				for ( int j = 0; j < nSteps; j++ )
				{
					Point pm = new Point();
					pm.x = xi + ( j + 1 ) * sx;
					pm.y = yi;
					result.addElement( pm );
				}
			}
			else
			if ( xi == xj )
			{
				int dy = Math.abs( yj - yi );
				int nSteps = stepCount( dy, speed );
				int sy = yj >= yi ? speed : -speed;
				for ( int j = 0; j < nSteps; j++ )
				{
					Point pm = new Point();
					pm.y = yi + ( j + 1 ) * sy;
					pm.x = xi;
					result.addElement( pm );
				}
			}

			// The endpoint is always added exactly, so the last step of a segment can be shorter
			// than speed.
			result.addElement( new Point( xj, yj ) );
		}

		return result;
	}


	/**
	 * Number of in-between points, excluding the endpoint: distance 10, speed 3 gives 3; speed 5
	 * gives 1, since 10 is the endpoint itself.
	 */
	private int stepCount ( int distance, int speed )
	{
		int nSteps = distance / speed;
		if ( distance % speed == 0 )
		{
			nSteps--;
		}

		return nSteps;
	}


	/**
	 * The counter spans every expanded point index, so expand must already have run.
	 */
	public PingPongCounter createAnimator ()
	{
		int count = this.size();

		return new PingPongCounter( count );
	}
}
