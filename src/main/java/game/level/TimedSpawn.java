package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class TimedSpawn extends AbstractTimedStep
{
    private short spawnId;
    private short spawnCount;
    private boolean spawnOnce;
    private short spawnDelay;

    public TimedSpawn()
    {
        this.kind = 5;
        this.state = 0;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        spawnId = in.readShort();
        spawnCount = in.readShort();
        spawnOnce = in.readBoolean();
        spawnDelay = in.readShort();
    }

    public void initShape()
    {
        alignCenter();
        spawnId = scaleByWidth(spawnId);
        initPath(spawnCount, spawnOnce, spawnDelay, spawnId);
        moveTo(spawnId, spawnCount);
        super.initShape();
    }
}
