package game.level;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Conveyor that is only aligned and pivoted before the base setup.
 */
public class Marker extends Conveyor
{
    public Marker()
    {
        this.typeId = 1;
        this.category = 1;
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
