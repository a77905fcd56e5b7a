package game.level;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Timed action (kind 2) moving along a path built from offsetX and offsetY. The path and position
 * must be set before super.initShape runs.
 */
public class Lift extends TimedAction
{
    private short offsetX;
    private short offsetY;

    public Lift()
    {
        this.kind = 2;
        this.state = 2;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        offsetX = in.readShort();
        offsetY = in.readShort();
    }

    public void initShape()
    {
        alignBottomLeft();
        buildPath(offsetX, offsetY, (short)0);
        moveToPivot();
        super.initShape();
    }
}
