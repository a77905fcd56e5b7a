/*
 * Two-ended link: entry rects A and B and landing points A and B are captured once in initShape
 * from the view. play places a sprite at point A and use places it at point B. canUseA and canUseB
 * test a sprite against each entry, with an extra direction check when the start facing is 3 or 4.
 * Cost and the open flag are loaded and only returned.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.Point;
import app.core.Rect;
import game.actor.Sprite;

public class PortalLink extends Trap
{
    private byte startFacing;
    private short cost;
    private boolean open;
    private Rect entryA;
    private Rect entryB;
    private Point regionA;
    private Point regionB;

    public PortalLink()
    {
        this.kind = 37;
        this.state = 1;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        startFacing = in.readByte();
        cost = in.readShort();
        // After the Trap fields the stream order is byte, short, boolean.
        open = in.readBoolean();
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setStanceAndFacing((byte) 1, startFacing);
        clearTileAt(targetIndex);
        // Read after alignment, the pivot move and the stance, so they match the placed view.
        entryA = view.getRect(1);
        entryB = view.getRect(2);
        regionA = view.getScreenPoint(0);
        regionB = view.getScreenPoint(1);
    }

    public void placeAtRegionA(Sprite sp)
    {
        sp.setCell(regionA.x, regionA.y);
    }

    public void placeAtRegionB(Sprite sp)
    {
        sp.setCell(regionB.x, regionB.y);
    }

    public void play(Sprite sp) { placeAtRegionA(sp); }

    public void use(Sprite sp) { placeAtRegionB(sp); }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1:
                view.setColumn(offsetBy(0));
                break;
        }
    }

    public boolean isOpen()
    {
        return open;
    }

    public short getCost()
    {
        return cost;
    }

    // 朝向 3 或 4 时还需额外的方向检查
    public boolean canUseA(Sprite sp)
    {
        if(startFacing == 3 || startFacing == 4)
        {
            if(isPassing(sp) && sp.overlaps(entryA))
            {
                return true;
            }
        }
        else if(sp.overlaps(entryA))
        {
            // Example: a start facing of 1 needs only the overlap.
            return true;
        }
        return false;
    }

    // 朝向 3 或 4 时需朝向匹配
    public boolean canUseB(Sprite sp)
    {
        if(startFacing == 3 || startFacing == 4)
        {
            if(hasSameFacing(sp) && sp.overlaps(entryB))
            {
                return true;
            }
        }
        else if(sp.overlaps(entryB))
        {
            return true;
        }
        return false;
    }
}
