package game.level;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Timed action (kind 1) that is only aligned and pivoted before the base setup.
 */
public class Marker extends TimedAction
{
    public Marker()
    {
        this.kind = 1;
        this.state = 1;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        super.initShape();
    }
}
