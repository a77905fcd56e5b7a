/*
 * Animated step that acts on the player at one animation row. In state 1 it waits until canFire,
 * and state 2 pushes the player by triggerA when the row equals checkA. State 3, entered through
 * onHit, does the same with triggerB and checkB, and both states return to 1 on the last row.
 * canFire needs the player not finished and able to see this sprite; onRemove drives the states.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.ResourceManager;
import game.actor.Mover;
import game.actor.PlayerData;

public class ScriptedStep extends Trap
{
    private short triggerA;
    private short checkA;
    private short triggerB;
    private short checkB;

    public ScriptedStep()
    {
        this.kind = 31;
        // Initial field value only; initShape replaces it with state 1.
        this.state = 3;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        triggerA = in.readShort();
        // Stored as the file value minus one, so a file value of 5 matches row 4.
        checkA = (short)(in.readShort() - 1);
        triggerB = in.readShort();
        checkB = (short)(in.readShort() - 1);
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setState((byte) 1);
        // Passes -1 here rather than targetIndex.
        clearTileAt(-1);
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

    public void onRemove()
    {
        byte step = getState();
        PlayerData player = ResourceManager.getInstance().level;
        switch(step)
        {
            case 1:
                if(canFire(player))
                {
                    setState((byte) 2);
                }
                break;
            case 2:
                // 动画到达指定帧时作用于玩家
                if(view.getRow() == checkA)
                {
                    if(canFire(player))
                    {
                        fireAt(player, triggerA);
                    }
                }
                // Checked after the row test, so a trigger on the last row still fires before the
                // reset.
                if(view.isLastRow())
                {
                    setState((byte) 1);
                }
                break;
            case 3:
                if(view.getRow() == checkB)
                {
                    if(canFire(player))
                    {
                        fireAt(player, triggerB);
                    }
                }
                if(view.isLastRow())
                {
                    setState((byte) 1);
                }
                break;
        }
    }

    public boolean canFire(Mover player)
    {
        if(!player.isFinished() && player.canSeeSprite(this))
        {
            return true;
        }
        return false;
    }

    private void fireAt(Mover player, int step)
    {
        // Snaps the player's y to four above the tile's y before the push, so each push starts
        // from the same height.
        player.setCellY(getTile().y - 4);
        player.moveByPixels(0, step);
    }

    public void onHit(Mover player)
    {
        setState((byte) 3);
    }
}
