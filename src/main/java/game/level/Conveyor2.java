/*
 * Cycles a four-state trap through 1, 2, 3, 4 and back to 1, where each state change picks tile
 * column offsetBy(0) to offsetBy(3). Entering states 1 and 3 loads the timer from firstTarget or
 * secondTarget. After every update, the Mover held in ResourceManager's level field is moved to
 * the trap's hit-box y whenever their hit boxes intersect.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.Rect;
import game.ResourceManager;
import game.actor.Mover;

public class Conveyor2 extends Trap
{
    private short firstTarget;
    private short secondTarget;

    public Conveyor2()
    {
        this.kind = 47;
        this.state = 3;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        firstTarget = in.readShort();
        secondTarget = in.readShort();
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setState((byte)1);
        setTargetIndex(-1);
    }

    protected void onAfterUpdate()
    {
        switch(getState())
        {
            // States 1 and 3 are left through tickAndMove and states 2 and 4 through runAction, so
            // the order is 1, 2, 3, 4, 1.
            case 1: tickAndMove((byte)2); break;
            case 2: runAction((byte)3); break;
            case 3: tickAndMove((byte)4); break;
            case 4: runAction((byte)1); break;
        }
        notifyLinked(ResourceManager.getInstance().level);
    }

    private void notifyLinked(Mover entity)
    {
        // Only rect.y is copied, so an overlapping mover changes height but keeps its x.
        Rect rect = getHitBox();
        if(entity.getHitBox().intersects(rect))
            entity.setCellY(rect.y);
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
        {
            // States 1 and 3 read their own targets from readState, so the two halves of the cycle
            // can be timed separately.
            case 1:
                view.setColumn(offsetBy(0));
                setTimer(firstTarget);
                break;
            case 2: view.setColumn(offsetBy(1)); break;
            case 3:
                view.setColumn(offsetBy(2));
                setTimer(secondTarget);
                break;
            case 4: view.setColumn(offsetBy(3)); break;
        }
    }
}
