/*
 * One-way switch: it sits in state 1 until the player's hit box overlaps it, then moves to state 2
 * and stays there. onStateChanged shows column offsetBy(0) for state 1 and offsetBy(1) for state
 * 2.
 */
package game.level;

import game.ResourceManager;
import game.actor.PlayerData;

public class ConditionalStep extends Trap
{
    public ConditionalStep()
    {
        this.kind = 20;
        this.state = 0;
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setState((byte) 1);
        initLayout();
    }

    public void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1:
                view.setColumn(offsetBy(0));
                break;
            case 2:
                view.setColumn(offsetBy(1));
                break;
        }
    }

    protected void onAfterUpdate()
    {
        PlayerData player = ResourceManager.getInstance().level;
        // The state check keeps the switch from firing again once it has moved to 2.
        if(getState() == 1 && overlaps(player.getHitBox()))
        {
            setState((byte) 2);
        }
    }
}
