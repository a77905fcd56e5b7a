/*
 * A sprite can enter upward when it overlaps the full hit box, and downward only when it overlaps
 * the tracker's inset rect. Attaching snaps the sprite's cell x to the tracker's centre. A loaded
 * boolean is exposed through isEnabled3.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.actor.Sprite;

public class FlagStep extends Trap
{
    private boolean enabled2;

    public FlagStep()
    {
        this.kind = 36;
        this.state = 0;
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setState((byte) 1);
        clearTileAt(targetIndex);
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        // A single boolean follows the Trap fields.
        enabled2 = in.readBoolean();
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1:
                view.setColumn(offsetBy(0));
                break;
        }
    }

    public boolean isEnabled3()
    {
        return enabled2;
    }

    public void centerOnLadder(Sprite sp)
    {
        // Only x changes, so the sprite keeps its y.
        sp.setCellX(tracker.getCenterX());
    }

    public boolean canUseHitBox(Sprite sp)
    {
        return sp.overlaps(getHitBox());
    }

    public void attach(Sprite sp) { centerOnLadder(sp); }

    public boolean canEnterUp(Sprite sp) { return canUseHitBox(sp); }

    public boolean canEnterDown(Sprite sp) { return canUseInnerBox(sp); }

    public boolean canUseInnerBox(Sprite sp)
    {
        return sp.overlaps(tracker.getInsetRect());
    }
}
