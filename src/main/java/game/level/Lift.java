package game.level;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Timed action (kind 2) moving along its points at pathSpeed, pausing pauseFrames at each. The path
 * and position must be set before super.initShape runs.
 */
public class Lift extends TimedAction
{
    private short pauseFrames;
    private short pathSpeed;

    public Lift()
    {
        this.kind = 2;
        this.state = 2;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        pauseFrames = in.readShort();
        pathSpeed = in.readShort();
    }

    public void initShape()
    {
        alignBottomLeft();
        buildPath(pauseFrames, pathSpeed, (short)0);
        moveToPivot();
        super.initShape();
    }
}
