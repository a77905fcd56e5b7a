/*
 * Invisible zone that asks LevelData about the target item each time the player freshly crosses
 * into its hit box. The edge trigger latches on entry and unlatches once the player is outside, so
 * each crossing makes one call.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.LevelData;
import game.ResourceManager;
import game.actor.Mover;

public class Dialog extends Trap
{
    private short target;
    private EdgeTrigger cursor;

    public Dialog()
    {
        this.kind = 12;
        this.state = 0;
        this.cursor = new EdgeTrigger();
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        target = in.readShort();
        // Edge trigger data follows target in the stream.
        cursor.readState(in);
    }

    public void initShape()
    {
        alignTopLeft();
        drawOutline(0, 0);
        cursor.setZone(getHitBox());
    }

    protected void onAfterUpdate()
    {
        Mover player = ResourceManager.getInstance().level;
        // Nothing happens while the player's hasValue is false, and that includes unlatching.
        if(!player.hasValue())
        {
            return;
        }
        if(cursor.crossesEdge(player))
        {
            cursor.latch();
            LevelData.getInstance()
                    .isItemEnabled(target);
        }
        else if(cursor.isOutside(player))
        {
            cursor.unlatch();
        }
    }

    public void paint(Graphics g)
    {
    }

    public boolean handleAction(int itemId)
    {
        return applyAction(itemId);
    }
}
