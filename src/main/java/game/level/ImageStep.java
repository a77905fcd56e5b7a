/*
 * Static step with one state and no extra data. paintTinted fills the rect of the view's first
 * cell with a given colour through the world camera.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.Rect;
import app.tilemap.Camera;
import game.actor.Sprite;

public class ImageStep extends Trap
{
    public ImageStep()
    {
        this.kind = 17;
        this.state = 0;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setState((byte) 1);
        initLayout();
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

    public void paintTinted(Graphics g, int color)
    {
        Rect cell = view.getRect(0);
        Camera cam = Sprite.world.getCamera();
        // The colour stays set on g after the call.
        g.setColor(color);
        cam.fillRect(g, cell);
    }
}
