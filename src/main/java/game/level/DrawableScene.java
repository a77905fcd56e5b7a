/*
 * Event with a hit counter that runs a four-state cycle: 1 closed, 2 animating towards 3, 3 open,
 * and 4 animating back to 1. Board commands of types 302, 303 and 304 drive it: canStartAction
 * checks a command and onActionStart applies it, with 302 moving to state 2 and 303 to state 4. It
 * opens only while hits is positive and the inherited requirement holds, and opening calls
 * healOrHurt with getHeight() and switches the scene mode.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.GraphicsUtil;
import app.core.Rect;
import app.tilemap.Camera;
import game.ActionQueue;
import game.GameScene;
import game.actor.Sprite;
import game.board.Command;

public class DrawableScene extends BaseEvent
{
    private short hits;

    public DrawableScene()
    {
        this.kind = 41;
        this.state = 0;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        // Read after all BaseEvent fields.
        hits = in.readShort();
    }

    public void initShape()
    {
        // Creates the hint cell before any layout.
        super.initShape();

        alignBottomLeft();
        moveToPivot();
        setState((byte) 1);

        initLayout();
        // regionBox and the cursor zone both come from the state-0 cell, so they are fixed here,
        // after positioning.
        computeRegion(0);

        showEntry();
    }

    protected void onAfterUpdate()
    {
        // 状态 2 结束后转到 3，状态 4 结束后回到 1
        switch(getState())
        {
            // States 2 and 4 are transitions; states 1 and 3 hold until a command arrives.
            case 2:
                moveWhenReady((byte) 3);
                break;
            case 4:
                moveWhenReady((byte) 1);
                break;
        }
        // Runs in every state, so hints track the player even mid-transition.
        updateSteps();
    }

    public void paint(Graphics g)
    {
        GraphicsUtil.save(g);
        Camera cam = Sprite.world.getCamera();
        Rect zone = findCell();
        // Converts the cell from world to screen coordinates before the outline is drawn.
        zone.x = cam.toScreenX(zone.x);
        zone.y = cam.toScreenY(zone.y);

        GraphicsUtil.drawRect(g, zone);

        // Colour 0 is black in MIDP's RGB form.
        g.setColor(0);
        cam.fillRect(g, cursor.getZone());

        super.paint(g);
        GraphicsUtil.restore(g);

        // Painted after the graphics state is restored.
        hintPanel.paint(g);
    }

    private Rect findCell()
    {
        int cell = offsetBy(0);
        int flatIdx = view.tileSet.getFrame(cell, 0);
        return view.getRectAt(flatIdx, 0);
    }

    protected boolean canOpen()
    {
        // With no hits left the event never opens, whatever the requirement.
        if(hits <= 0)
        {
            return false;
        }
        return super.canOpen();
    }

    protected boolean isActive()
    {
        if(isClosed() && hits > 0)
        {
            return true;
        }
        return false;
    }

    protected boolean hasHint()
    {
        if(hits > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns canOpen's answer; true runs onEnter and false runs onExit, so every call ends in one
     * of them.
     */
    public boolean tryProcess(Sprite sp)
    {
        boolean active = false;
        boolean npc = false;
        if(canOpen())
        {
            active = true;
        }
        else
        {
            npc = true;
        }
        if(active)
        {
            onEnter();
        }
        else if(npc)
        {
            onExit();
        }
        return active;
    }

    protected void onEnter()
    {
        super.onEnter();

        ActionQueue.getInstance().healOrHurt(getHeight(), false);
        GameScene.getScene().setMode((byte) 2);
    }

    /**
     * canUse only accepts sprites in the closed or open state, not while animating.
     */
    protected boolean isValidState(byte state)
    {
        if(state != 1 && state != 3)
        {
            return false;
        }
        return true;
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch(newState)
        {
            case 1:
                view.setColumn(offsetBy(0));
                // entryRegion is refreshed only on entering state 1.
                entryRegion = view.getRect(0);
                break;
            case 2:
                view.setColumn(offsetBy(1));
                break;
            case 3:
                view.setColumn(offsetBy(2));
                break;
            case 4:
                view.setColumn(offsetBy(3));
                break;
        }
    }

    private void restartTimer()
    {
        setState((byte) 2);
    }

    private void stopTimer()
    {
        setState((byte) 4);
    }

    public boolean isFinished()
    {
        if(getState() == 3)
        {
            return true;
        }
        return false;
    }

    public boolean isClosed()
    {
        if(getState() == 1)
        {
            return true;
        }
        return false;
    }

    public short getActiveState() { return getHits(); }

    public short getHits()
    {
        return hits;
    }

    /**
     * Each factory returns a bare command whose type selects the branch in onActionStart and
     * canStartAction.
     */
    public Command newEventA()
    {
        Command inst = new Command();
        inst.type = 302;
        return inst;
    }

    private void onEventA(Command instruction)
    {
        restartTimer();
    }

    private boolean checkEventA(Command instruction)
    {
        return isFinished();
    }

    public Command newEventB()
    {
        Command inst = new Command();
        inst.type = 303;
        return inst;
    }

    private void onEventB(Command instruction)
    {
        stopTimer();
    }

    private boolean checkEventB(Command instruction)
    {
        return isClosed();
    }

    public Command newEventC()
    {
        Command inst = new Command();
        inst.type = 304;
        return inst;
    }

    private void onEventC(Command instruction)
    {
    }

    private boolean checkEventC(Command instruction)
    {
        // Posts hits as the scene's pending item and always reports ready; onEventC adds nothing.
        GameScene.getScene().setPendingItem(hits);
        return true;
    }

    public void onActionStart(Command instruction)
    {
        switch(instruction.type)
        {
            case 302:
                onEventA(instruction);
                break;
            case 303:
                onEventB(instruction);
                break;
            case 304:
                onEventC(instruction);
                break;
        }
    }

    public boolean canStartAction(Command instruction)
    {
        // These two calls run for every command, including unknown types, which return false.
        tickCounter();
        setReady(false);
        boolean result = false;
        switch(instruction.type)
        {
            case 302:
                result = checkEventA(instruction);
                break;
            case 303:
                result = checkEventB(instruction);
                break;
            case 304:
                result = checkEventC(instruction);
                break;
        }
        return result;
    }
}
