/*
 * Base for traps that tick an effect on every update and, while the player can act and is behind
 * this trap, call renderAt with the player and the loaded timeout. Subclasses read their own
 * fields after readState here and finish their setup through initShape.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.ResourceManager;
import game.actor.PlayerData;

public abstract class AbstractTimedStep extends Trap
{
    protected boolean startsRunning;
    protected short timeout;

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        // After the Trap fields the stream holds a boolean and then a short, in that order.
        startsRunning = in.readBoolean();
        timeout = in.readShort();
    }

    public void initShape()
    {
        setState((byte) 1);
        clearTileAt(targetIndex);
        running = startsRunning;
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

    protected void onAfterUpdate()
    {
        tickEffect();
        PlayerData player = ResourceManager.getInstance().level;
        if(player.canAct())
        {
            if(isBehind(player))
            {
                renderAt(player, timeout, 8);
            }
        }
    }

    public boolean handleAction(int itemId)
    {
        return applyAction(itemId);
    }
}
