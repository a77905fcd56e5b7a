/*
 * Each update checks the hero held by ResourceManager and, if he is passing and overlaps the zone,
 * moves his cell to the destination point. The zone and destination are taken from the view's rect
 * 1 and screen point 0 in initShape, so updates rely on initShape having run. delay is read from
 * the stream and is only returned by getDelay.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.Point;
import app.core.Rect;
import game.ResourceManager;
import game.actor.Sprite;

public class Portal extends Trap
{
    private byte startFacing;
    private short delay;
    private Rect zone;
    private Point destination;

    public Portal()
    {
        this.kind = 33;
        this.state = 3;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        startFacing = in.readByte();
        delay = in.readShort();
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        // State 1 is applied with the facing read from the stream; state 1 is also the only state
        // that chooses a column.
        applyPhase((byte)1, startFacing);
        setTargetIndex(targetIndex);
        zone = view.getRect(1);
        destination = view.getScreenPoint(0);
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1: view.setColumn(offsetBy(0)); break;
        }
    }

    /** Carries the hero to the destination when he walks into the zone. */
    protected void onAfterUpdate()
    {
        Sprite player = ResourceManager.getInstance().level;
        if(isEntityInZone(player))
            teleportEntity(player);
    }

    public void teleportEntity(Sprite entity)
    {
        // Only the cell position changes; the entity's other state is untouched.
        entity.setCell(destination.x, destination.y);
    }

    public boolean isEntityInZone(Sprite entity)
    {
        if(isPassing(entity) && entity.overlaps(zone))
            return true;
        return false;
    }

    public short getDelay()
    {
        return delay;
    }
}
