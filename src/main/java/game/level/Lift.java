package game.level;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Conveyor with a fixed starting speed from offsetX and offsetY. The speed and position must be
 * set before super.initShape runs.
 */
public class Lift extends Conveyor
{
    private short offsetX;
    private short offsetY;

    public Lift()
    {
        this.typeId = 2;
        this.category = 2;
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
        setSpeedInit(offsetX, offsetY, (short)0);
        moveToPivot();
        super.initShape();
    }
}
