/*
 * Countdown trap: state 1 ticks its effect, and retrigger starts state 2, which ticks and counts
 * remaining down from delay. State 3 marks the trap removed on the animation's last row. The
 * instant flag picks resume or pause at setup.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class TimedAction extends Trap
{
    private boolean repeats;
    private short delay;
    private boolean instant;
    private short remaining;

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        repeats = in.readBoolean();
        delay = in.readShort();
        instant = in.readBoolean();
    }

    public void initShape()
    {
        setState((byte) 1);
        clearTileAt(targetIndex);
        // The countdown is preset here too, though retrigger resets it again before state 2.
        remaining = delay;
        if(instant)
        {
            resume();
        }
        else
        {
            pause();
        }
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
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
        byte step = getState();
        switch(step)
        {
            case 1:
                tickEffect();
                break;
            case 2:
                tickEffect();
                // Example: a delay of 3 reaches 0 on the third update in state 2, while a delay of
                // 0 goes to -1 and ends on the first.
                remaining--;
                // 计时结束后进入状态 3
                if(remaining <= 0)
                {
                    setState((byte) 3);
                }
                break;
            case 3:
                if(view.isLastRow())
                {
                    setRemoved(true);
                }
                break;
        }
    }

    public void retrigger()
    {
        // Ignored without repeats or while counting, so a running countdown is never restarted;
        // from state 1 or 3 it starts over.
        if(repeats && getState() != 2)
        {
            remaining = delay;
            setState((byte) 2);
        }
    }

    public boolean isDisabled() { return isDone(); }

    public boolean isDone()
    {
        return getState() == 3;
    }

    public boolean handleAction(int itemId)
    {
        return applyAction(itemId);
    }
}
