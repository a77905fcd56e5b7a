/*
 * Three-state trap: state 1 watches the player, state 2 waits for its animation's last row and
 * then moves to 3, and state 3 does nothing further. In state 1 the latch flag picks which check
 * runs: while unlatched, the player being behind calls onMatched; while latched, the player no
 * longer being behind clears the latch. Both checks need the player's hasValue to be true.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.actor.Mover;

public class GateTrigger extends Trap
{
    private short threshold;
    private short duration;
    private byte mode2;
    /**
     * Starts false; clearLatch is the only writer in this class.
     */
    private boolean latched;

    public GateTrigger()
    {
        this.kind = 16;
        this.state = 0;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        threshold = in.readShort();
        duration = in.readShort();
        // After the Trap fields the order is two shorts and then a byte.
        mode2 = in.readByte();
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setState((byte) 1);
        clearTileAt(targetIndex);
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch (newState)
        {
            case 1:
                view.setColumn(offsetBy(0));
                break;
            case 2:
                view.setColumn(offsetBy(1));
                break;
            case 3:
                view.setColumn(offsetBy(2));
                break;
        }
    }

    protected void onAfterUpdate()
    {
        switch (getState())
        {
            case 1:
                checkCondition();
                break;
            case 2:
                handleWaitDone();
                break;
            case 3:
                idle();
                break;
        }
    }

    private void checkCondition()
    {
        Mover p = game.ResourceManager.getInstance().level;
        if (!latched)
        {
            if (p.hasValue() && isBehind(p))
            {
                onMatched();
            }
        }
        else
        {
            if (p.hasValue() && !isBehind(p))
            {
                clearLatch();
            }
        }
    }

    private void handleWaitDone()
    {
        // State 2 ends only on the last animation row, so the switch to state 3 waits for the full
        // animation.
        if (view.isLastRow())
        {
            setState((byte) 3);
        }
    }

    private void idle()
    {
    }

    private void onMatched()
    {
    }

    private void clearLatch()
    {
        latched = false;
    }

    public boolean isFinished()
    {
        if (getState() == 3)
        {
            return true;
        }
        return false;
    }
}
