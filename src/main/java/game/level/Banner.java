/*
 * Invisible exit marker: when the player crosses into its hit box it latches its edge trigger and
 * posts getHeight() to the scene as the pending item. Leaving the zone unlatches it, so each fresh
 * entry posts again. The chapter, stage and entry values are only stored and returned.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.GameScene;
import game.ResourceManager;
import game.actor.Mover;

public class Banner extends Trap
{
    private byte targetChapter;
    private byte targetStage;
    private short targetEntry;
    public EdgeTrigger cursor;

    public Banner()
    {
        this.kind = 14;
        this.state = 0;
        this.cursor = new EdgeTrigger();
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        targetChapter = in.readByte();
        targetStage = in.readByte();
        targetEntry = in.readShort();
        // The edge trigger's own data follows the four Banner fields in the stream.
        cursor.readState(in);
    }

    public void initShape()
    {
        alignTopLeft();
        moveToPivot();
        drawOutline(0, 0);
        // Runs after the alignment and pivot moves, so the zone matches the final hit box.
        cursor.setZone(getHitBox());
    }

    protected void onAfterUpdate()
    {
        Mover player = ResourceManager.getInstance().level;
        if(!player.hasValue())
        {
            return;
        }
        if(cursor.crossesEdge(player))
        {
            cursor.latch();
            GameScene.getScene()
                    .setPendingItem(getHeight());
        }
        else if(cursor.isOutside(player))
        {
            cursor.unlatch();
        }
    }

    public void paint(Graphics g)
    {
    }

    public short getExitId() { return getHeight(); }

    public int getTargetChapter()
    {
        return targetChapter;
    }

    public int getTargetStage()
    {
        return targetStage;
    }

    public int getTargetEntry()
    {
        return targetEntry;
    }
}
