/*
 * A switch tied to an EdgeTrigger zone that the player crosses. initShape places the anchor and
 * marks the current tile under stance 1. It then hides the switch with stance 0 and gives the
 * trigger a zone built from the two corners in points. On each update, crossing the edge latches
 * the trigger and requests state 2, and being outside unlatches it and requests state 0.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.Rect;
import game.ResourceManager;
import game.actor.Mover;
import game.actor.Sprite;

public class EdgeSwitch extends Trap
{
    private EdgeTrigger trigger;
    private short anchorX;
    private short anchorY;

    public EdgeSwitch()
    {
        kind = 43;
        state = 0;
        // Built here so readState can fill it right after the base and anchor fields.
        trigger = new EdgeTrigger();
    }

    public void readState(DataInputStream s) throws IOException
    {
        super.readState(s);
        anchorX = s.readShort();
        anchorY = s.readShort();
        trigger.readState(s);
    }

    public void initShape()
    {
        // Must run before the zone is built, since it converts the corners in points to world
        // space.
        updateAnchor();
        setStance((byte) 1);
        markCurrentTile();
        setStance((byte) 0);

        // Create trigger zone from the corners in points[0] and points[1]
        Rect zone = Rect.fromCorners(
            points[0][0], points[0][1],
            points[1][0], points[1][1]
        );
        trigger.setZone(zone);
    }

    /**
     * When unlocked the anchor and both zone corners are converted to world space, with the tile
     * size added to the Y of the anchor and to the second corner, which
     * puts them at the cell's far edge; calling it twice converts the corners twice.
     */
    protected void updateAnchor()
    {
        if (locked)
        {
            setPosition(anchorX, anchorY);
        }
        else
        {
            short tileWidth = (short)Sprite.world.getTileWidth();
            short tileHeight = (short)Sprite.world.getTileHeight();
            setPosition(
                Sprite.world.toWorldX(anchorX), Sprite.world.toWorldY(anchorY) + tileHeight);
            points[0][0] = (short)Sprite.world.toWorldX(points[0][0]);
            points[0][1] = (short)Sprite.world.toWorldY(points[0][1]);
            points[1][0] = (short)(Sprite.world.toWorldX(points[1][0]) + tileWidth);
            points[1][1] = (short)(Sprite.world.toWorldY(points[1][1]) + tileHeight);
        }
    }

    public void onAfterUpdate()
    {
        Mover target = ResourceManager.getInstance().level;
        // Without a player value, nothing changes this frame.
        if (!target.hasValue())
        {
            return;
        }

        // Crossing is checked first. When neither test holds, the stance is left as it was.
        if (trigger.crossesEdge(target))
        {
            trigger.latch();
            setStance((byte) 1);
        }
        else if (trigger.isOutside(target))
        {
            trigger.unlatch();
            setStance((byte) 3);
        }

        // While the stance stays 1 or 3, the same state request repeats on every update.
        switch (getStance())
        {
            case 1:
                requestState((byte) 2);
                break;

            case 3:
                requestState((byte) 0);
                break;
        }
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch (newState)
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

    public void paint(Graphics g)
    {
        // Stance 0, set at the end of initShape, draws nothing.
        if (getStance() == 0)
        {
            return;
        }

        super.paint(g);
    }
}
