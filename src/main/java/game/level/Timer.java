/*
 * Rests in state 1 until restart puts it in state 2. In state 2, each update waits for the view's
 * last row, then sets broken and creates an effect for dropItemId. Commands of type 305 are
 * checked with canApplyFlag and applied with applyFlag.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.board.Command;

/**
 * Trap that plays its frame-2 animation, then counts as broken and spawns item dropItemId.
 */
public class Timer extends Trap
{
    private boolean loop;
    private int dropItemId;
    private boolean broken;

    public Timer()
    {
        this.kind = 9;
        this.state = 1;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        loop = in.readBoolean();
        dropItemId = in.readInt();
    }

    public void initShape()
    {
        alignBottomCenter();
        moveToPivot();
        setState((byte)1);
        setTargetIndex(targetIndex);
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1: view.setColumn(offsetBy(0)); break;
            case 2: view.setColumn(offsetBy(1)); break;
        }
    }

    protected void onAfterUpdate()
    {
        switch(getState())
        {
            case 2:
                // The break animation drops its item once.
                if(view.isLastRow() && !broken)
                {
                    broken = true;
                    // restart does not clear broken, so entering state 2 again plays the animation
                    // without creating another effect.
                    createEffect(dropItemId);
                }
                break;
        }
    }

    public void restart()
    {
        setState((byte)2);
    }

    public boolean canAdvance()
    {
        // Removed or hidden timers return false; visible ones return true only while not in state
        // 2.
        if(isRemoved())
            return false;
        else if(!isVisible())
            return false;
        return !isPhaseTwo();
    }

    public boolean isOpen() { return isPhaseTwo(); }

    public boolean isBroken() { return broken; }

    public boolean isPhaseTwo()
    {
        return getState() == 2;
    }

    public boolean shouldStop()
    {
        // When running is false this returns true whatever loop is; otherwise loop decides.
        if(!running)
            return true;
        return loop;
    }

    public void onActionStart(Command command)
    {
        switch(command.type)
        {
            case 305: applyFlag(command); break;
        }
    }

    public boolean canStartAction(Command command)
    {
        boolean canStart = false;
        // Any command type other than 305 is refused.
        switch(command.type)
        {
            case 305: canStart = canApplyFlag(command); break;
        }
        return canStart;
    }
}
