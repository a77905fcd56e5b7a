package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.GameScene;
import game.ResourceManager;
import game.actor.Mover;

public class Banner extends Trap
{
    private byte xOffset;
    private byte yOffset;
    private short width2;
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
        xOffset = in.readByte();
        yOffset = in.readByte();
        width2 = in.readShort();
        cursor.readState(in);
    }

    public void initShape()
    {
        alignTopLeft();
        moveToPivot();
        drawOutline(0, 0);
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

    public int getTargetChapter() { return getXOffset(); }

    public int getTargetStage() { return getYOffset(); }

    public int getTargetEntry() { return getWidth2(); }

    public int getXOffset()
    {
        return xOffset;
    }

    public int getYOffset()
    {
        return yOffset;
    }

    public int getWidth2()
    {
        return width2;
    }
}
