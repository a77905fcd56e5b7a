/*
 * Switch trap driven by tryAdvance. When the current state allows a start, and either item itemId
 * is used or a level object of kind 2 with linkedId exists, it moves from a resting state to a
 * transitional one. Later updates finish the transition through runAction, and every state change
 * picks a tile column. In four-state mode, variant 1 starts at state 1 and any other variant at
 * state 3.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.GameState;
import game.LevelData;

/**
 * Switch with two states (1 and 2) when reversible is false, or a four-state toggle (1 to 2 to 3 to
 * 4 to 1) when true. It needs a used item or a matching prop to advance.
 */
public class Relay extends Trap
{
    private boolean reversible;
    private short variant;
    private short linkedId;
    private short itemId;

    public Relay()
    {
        this.kind = 13;
        this.state = 0;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        reversible = in.readBoolean();
        variant = in.readShort();
        linkedId = in.readShort();
        itemId = in.readShort();
    }

    public void initShape()
    {
        alignTopLeft();
        moveToPivot();
        if(reversible)
            setState(variant == 1 ? (byte)1 : (byte)3);
        else
            setState((byte)1);
        setTargetIndex(targetIndex);
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        if(reversible)
            applyFrameFull(newState, newFacing);
        else
            applyFrameSimple(newState, newFacing);
    }

    public boolean tryAdvance()
    {
        boolean canAdvance = false;
        if(canStart())
        {
            boolean itemReady = checkItem();
            // Either condition alone is enough, and both are evaluated every time.
            boolean actorReady = LevelData.getInstance().findObject(2, linkedId) != null;
            if(itemReady || actorReady)
                canAdvance = true;
        }
        if(canAdvance)
        {
            if(reversible)
                advanceReversed();
            else
                advanceForward();
        }
        return canAdvance;
    }

    /**
     * isActive calls tryAdvance, so a true result means the switch has already moved.
     */
    public boolean isActive() { return tryAdvance(); }

    protected void onAfterUpdate()
    {
        if(reversible)
            updateReversed();
        else
            updateSimple();
    }

    private boolean checkItem()
    {
        boolean used = false;
        ItemDef item = LevelData.getInstance().findItemDef(itemId);
        if(item != null)
            used = item.isUsed();
        return used;
    }

    private boolean canStart()
    {
        byte state = getState();
        boolean canStart = false;
        if(reversible)
        {
            // The resting states are 1 and 3 in four-state mode and only 1 otherwise; states 2 and
            // 4 refuse requests until an update finishes them.
            if(state == 1 || state == 3)
                canStart = true;
        }
        else if(state == 1)
            canStart = true;
        return canStart;
    }

    private void applyFrameSimple(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1: view.setColumn(offsetBy(0)); break;
            case 2: view.setColumn(offsetBy(1)); break;
        }
    }

    private void updateSimple()
    {
        switch(getState())
        {
            case 2:
                // In the simple mode, state 2 returns to 1 through runAction, so the switch falls
                // back after each accepted request.
                runAction((byte)1);
                break;
        }
    }

    private void advanceForward()
    {
        if(getState() == 1)
            setState((byte)2);
    }

    private void applyFrameFull(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1: view.setColumn(offsetBy(0)); break;
            case 2: view.setColumn(offsetBy(1)); break;
            case 3: view.setColumn(offsetBy(2)); break;
            case 4: view.setColumn(offsetBy(3)); break;
        }
    }

    private void updateReversed()
    {
        switch(getState())
        {
            // From 2 the switch settles in 3, and from 4 it settles back in 1; for example, a
            // request at 1 goes 1, 2, 3, and the next accepted request goes 3, 4, 1.
            case 2:
                runAction((byte)3);
                break;
            case 4:
                runAction((byte)1);
                break;
        }
    }

    private void advanceReversed()
    {
        byte state = getState();
        if(state == 1)
            setState((byte)2);
        else if(state == 3)
            setState((byte)4);
    }
}
