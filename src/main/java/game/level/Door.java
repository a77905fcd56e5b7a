/*
 * Models a door whose stage is one of seven states: 1 counts as closed, 4 and 7 as open, and 2, 3,
 * 5 and 6 lie between them. tryActivate opens toward the side the actor faces, while tryTrigger
 * and reverseDirection close it. onAfterUpdate drives each in-between state on to its resting
 * state. The same moves can be queued as board commands 300 and 301, with the facing in args[0].
 * When rangeEnabled is set, checkRangeExit closes the door again once the player moves past the
 * edges of the open frames.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.Rect;
import game.LevelData;
import game.ResourceManager;
import game.actor.Sprite;
import game.board.Command;

public class Door extends BaseEvent
{
    private byte phase2;
    private boolean rangeEnabled;
    private short triggerId;
    private Rect openRange;
    private Rect closeRange;

    public Door()
    {
        this.kind = 39;
        // Starts in open state 4 until initShape applies phase2.
        this.state = 4;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        // Holds the starting state; applyPhaseEffect pairs it with a facing.
        phase2 = in.readByte();
        rangeEnabled = in.readBoolean();
        // Passed to LevelData.isItemEnabled on entry, and also returned as the visibility.
        triggerId = in.readShort();
    }

    public void initShape()
    {
        // Order matters: the shape is aligned and moved before the phase sets a frame, and
        // initRanges runs last because it reads frame rectangles from view after the layout and
        // region are computed.
        super.initShape();
        alignBottomLeft();
        moveToPivot();
        applyPhaseEffect();
        initLayout();
        computeRegion(0);
        showEntry();
        initRanges();
    }

    private void applyPhaseEffect()
    {
        // Phases 2 to 4 get facing 3, and phases 1 and 5 to 7 get facing 4. Any other value
        // applies nothing.
        switch(phase2)
        {
            case 1: applyPhase(phase2, (byte)4); break;
            case 2:
            case 3:
            case 4: applyPhase(phase2, (byte)3); break;
            case 5:
            case 6:
            case 7: applyPhase(phase2, (byte)4); break;
        }
    }

    /**
     * The new state picks the frame, offsetBy(newState - 1). Only the resting states 1, 4 and 7
     * also refresh entryRegion from the new frame.
     */
    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1:
                view.setColumn(offsetBy(0));
                entryRegion = view.getRect(0);
                break;
            case 2: view.setColumn(offsetBy(1)); break;
            case 3: view.setColumn(offsetBy(2)); break;
            case 4:
                view.setColumn(offsetBy(3));
                entryRegion = view.getRect(0);
                break;
            case 5: view.setColumn(offsetBy(4)); break;
            case 6: view.setColumn(offsetBy(5)); break;
            case 7:
                view.setColumn(offsetBy(6));
                entryRegion = view.getRect(0);
                break;
        }
    }

    public boolean tryActivate(Sprite actor)
    {
        boolean triggered = false;
        boolean inZone = false;
        // Both tests compare the actor's cell X with regionBox.x. An actor standing exactly on
        // that column passes either test, so its facing alone decides.
        if(isEntering(actor))
        {
            if(canOpen())
            {
                activate((byte)3);
                triggered = true;
            }
            else
            {
                // The actor approaches, but canOpen refuses, so onExit runs instead of onEnter.
                inZone = true;
            }
        }
        else if(isLeaving(actor))
        {
            if(canOpen())
            {
                activate((byte)4);
                triggered = true;
            }
            else
            {
                inZone = true;
            }
        }
        // The result is true only when the door began opening.
        if(triggered)
            onEnter();
        else if(inZone)
            onExit();
        return triggered;
    }

    protected void onEnter()
    {
        super.onEnter();
        LevelData.getInstance().isItemEnabled(triggerId);
    }

    /**
     * Unlike tryActivate, this closes without checking canOpen.
     */
    public boolean tryTrigger(Sprite actor)
    {
        // Facing 3 closes through state 2 and facing 4 through state 5, and both end at state 1.
        boolean triggered = false;
        if(isEntering(actor))
        {
            deactivate((byte)3);
            triggered = true;
        }
        else if(isLeaving(actor))
        {
            deactivate((byte)4);
            triggered = true;
        }
        return triggered;
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        hintPanel.paint(g);
    }

    protected void onAfterUpdate()
    {
        switch(getState())
        {
            // Each in-between state runs to a resting state: 2 and 5 go to closed state 1, 3 goes
            // to open state 4, and 6 goes to open state 7.
            case 2: runAction((byte)1); break;
            case 3: runAction((byte)4); break;
            case 5: runAction((byte)1); break;
            case 6: runAction((byte)7); break;
        }
        checkRangeExit();
        updateSteps();
    }

    protected boolean isValidState(byte state)
    {
        if(state == 1 || state == 4 || state == 7)
            return true;
        return false;
    }

    private boolean isEntering(Sprite actor)
    {
        int x = regionBox.x;
        if(x <= actor.getCellX() && actor.getFacing() == 3)
            return true;
        return false;
    }

    private boolean isLeaving(Sprite actor)
    {
        int x = regionBox.x;
        if(x >= actor.getCellX() && actor.getFacing() == 4)
            return true;
        return false;
    }

    /**
     * Facing 3 enters state 3, which settles at 4. Facing 4 enters state 6, which settles at 7.
     * Other facings do nothing.
     */
    private void activate(byte facing)
    {
        if(facing == 3)
            applyPhase((byte)3, facing);
        else if(facing == 4)
            applyPhase((byte)6, facing);
    }

    private void deactivate(byte facing)
    {
        if(facing == 3)
            applyPhase((byte)2, facing);
        else if(facing == 4)
            applyPhase((byte)5, facing);
    }

    public boolean isOpen()
    {
        byte state = getState();
        if(state == 4 || state == 7)
            return true;
        return false;
    }

    public boolean isClosed()
    {
        if(getState() == 1)
            return true;
        return false;
    }

    public short getTriggerId()
    {
        return triggerId;
    }

    /** Doors with a trigger are drawn as exits on the map. */
    public short getVisibility() { return triggerId; }

    public void onActionStart(Command command)
    {
        switch(command.type)
        {
            case 300: runOpen(command); break;
            case 301: runClose(command); break;
        }
    }

    public boolean canStartAction(Command command)
    {
        // The counter tick and ready reset happen before the type check, so even an unknown
        // command type gets them, and it returns false.
        tickCounter();
        setReady(false);
        boolean canStart = false;
        switch(command.type)
        {
            // True only once the door already is in the target state: open for 300, closed for
            // 301.
            case 300: canStart = checkOpen(command); break;
            case 301: canStart = checkClose(command); break;
        }
        return canStart;
    }

    public Command createOpenCommand(byte facing)
    {
        Command command = new Command();
        command.type = 300;
        command.args = new int[1];
        command.args[0] = facing;
        return command;
    }

    private void runOpen(Command command)
    {
        activate((byte)command.args[0]);
    }

    private boolean checkOpen(Command command)
    {
        return isOpen();
    }

    public Command createCloseCommand(byte facing)
    {
        Command command = new Command();
        command.type = 301;
        command.args = new int[1];
        command.args[0] = facing;
        return command;
    }

    private void runClose(Command command)
    {
        deactivate((byte)command.args[0]);
    }

    private boolean checkClose(Command command)
    {
        return isClosed();
    }

    private void initRanges()
    {
        if(!rangeEnabled)
            return;
        int index;
        // offsetBy(3) and offsetBy(6) are the frames onStateChanged shows for open states 4 and 7,
        // so the two ranges are the rectangles of those open frames.
        index = view.tileSet.getFrame(offsetBy(3), 0);
        openRange = view.getRectAt(index, 0);
        index = view.tileSet.getFrame(offsetBy(6), 0);
        closeRange = view.getRectAt(index, 0);
    }

    protected void checkRangeExit()
    {
        if(!rangeEnabled)
            return;
        Sprite player = ResourceManager.getInstance().level;
        int x = player.getCellX();
        byte facing = player.getFacing();
        byte state = getState();
        // For example, with openRange.x 10, a player at cell X 8 facing 3 while the door is in
        // state 4 makes it reverse.
        if(state == 4)
        {
            if(x < openRange.x && facing == 3 || x > closeRange.x && facing == 4)
                reverseDirection();
        }
        else if(state == 7)
            if(x > closeRange.x + closeRange.width && facing == 4 ||
                    x < openRange.x + openRange.width && facing == 3)
                reverseDirection();
    }

    /**
     * The door closes toward the opposite facing: facing 3 goes through state 5 and facing 4
     * through state 2, and both end closed at state 1.
     */
    private void reverseDirection()
    {
        byte facing = getFacing();
        if(facing == 3)
            deactivate((byte)4);
        else if(facing == 4)
            deactivate((byte)3);
    }
}
