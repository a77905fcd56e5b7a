/*
 * A gate trap that cycles through stances: 1 hidden, 2 shown and opening, 3 attacking, and 4
 * closing, which leads back to 1. open and close start the cycle from outside. While the gate is
 * in stance 2 or 3, each after-update step tries to hit the player (the ResourceManager's level
 * object) with the hit area read from its state.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.ResourceManager;

public class Gate extends Trap
{
    private short hitWidth;
    private short hitHeight;

    public Gate()
    {
        kind = 44;
        state = 3;
    }

    /**
     * Reads the Trap fields first, then the short width and height of the hit area, so the stored
     * record must keep that order.
     */
    public void readState(DataInputStream s) throws IOException
    {
        super.readState(s);
        hitWidth = s.readShort();
        hitHeight = s.readShort();
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setStance((byte) 1);
        markCurrentTile();
    }

    /**
     * Stance 2 hits once and asks for stance 3, which hits again on every call. Stance 4 asks for
     * stance 1, which hides the gate again.
     */
    protected void onAfterUpdate()
    {
        switch (getStance())
        {
            case 2:
                attack();
                requestState((byte) 3);
                break;

            case 3:
                attack();
                break;

            case 4:
                requestState((byte) 1);
                break;
        }
    }

    public void open()
    {
        setStance((byte) 2);
    }

    public void close()
    {
        setStance((byte) 4);
    }

    private void attack()
    {
        tryAttack(ResourceManager.getInstance().level, view.getRect(0), hitWidth, hitHeight, false);
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        int frameIndex;
        switch (newState)
        {
            case 1:
                frameIndex = offsetBy(0);
                view.setColumn(frameIndex);
                view.setVisible(false);
                break;

            case 2:
                frameIndex = offsetBy(0);
                view.setColumn(frameIndex);
                view.setVisible(true);
                break;

            case 3:
                frameIndex = offsetBy(1);
                view.setColumn(frameIndex);
                break;

            case 4:
                frameIndex = offsetBy(2);
                view.setColumn(frameIndex);
                break;
        }
    }
}
