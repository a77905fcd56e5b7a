/*
 * Abstract base for traps that move between two path points and are painted clipped to a computed
 * rectangle. readState adds anchorX, activeFrame, idleFrame and margin to the base record.
 * handleAction turns a numbered request into queued path points when the trap rests on the
 * matching point. updateRect stores the rectangle from computeRect and passes its local-coordinate
 * intersection with baseRect to the tracker.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.GraphicsUtil;
import app.core.Rect;

public abstract class Panel extends Trap
{
    protected short anchorX;
    protected short activeFrame;
    protected short idleFrame;
    protected short margin;
    protected Rect baseRect;
    protected Rect currentRect;

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        anchorX = in.readShort();
        activeFrame = in.readShort();
        idleFrame = in.readShort();
        margin = in.readShort();
    }

    protected boolean hasMatchingState()
    {
        // True only when the path's mover exists, is in mode 2, and has finished.
        Mover node = path.getMover();
        if(node != null && node.getMode() == 2 && node.isFinished())
            return true;
        return false;
    }

    protected boolean hasOpenRequest()
    {
        // Requires resting on point 1, a ready path, and action type 2.
        if(isGrounded(1) && path.isReady() && path.getActionType() == 2)
            return true;
        return false;
    }

    protected boolean isGrounded(int index)
    {
        return matchesPoint(index);
    }

    protected Rect computeRect()
    {
        Rect rect = new Rect();
        int id = view.getTileId();
        int height = view.tileSet.getHeightAt(id);
        int x = view.tileSet.getPivotX(id);
        int width = view.tileSet.getWidth(id);
        rect.x = getCellX() + x;
        rect.width = width;
        // The rect runs from point 0's y plus the tile height minus margin down to the current
        // cell y plus the tile height; for example, point y 40, height 16, margin 4 and cell y 60
        // give y 52 and height 24.
        rect.y = points[0][1] + height - margin;
        rect.height = getCellY() + height - rect.y;
        return rect;
    }

    protected void updateRect()
    {
        currentRect = computeRect();
        Rect r0 = new Rect(currentRect);
        // The rect is moved into local coordinates before it is intersected with baseRect, so
        // baseRect must be set before this runs.
        r0.translate(-getCellX(), -getCellY());
        r0 = baseRect.intersection(r0);
        tracker.setBaseRect(r0);
    }

    protected void onLayout()
    {

    }

    public boolean handleAction(int step)
    {
        boolean processed = false;
        switch(step)
        {
            // Steps 1 and 4 need point 1, step 2 needs point 0, and step 3 tries point 0 first;
            // any other step, or an unmet point, returns false and queues nothing.
            case 1:
                if(isGrounded(1))
                {
                    addPathPointY(0, activeFrame);
                    processed = true;
                }
                break;
            case 2:
                if(isGrounded(0))
                {
                    addPathPointX(1, idleFrame);
                    processed = true;
                }
                break;
            case 3:
                if(isGrounded(0))
                {
                    addPathPointX(1, idleFrame);
                    processed = true;
                }
                else if(isGrounded(1))
                {
                    addPathPointY(0, activeFrame);
                    processed = true;
                }
                break;
            case 4:
                if(isGrounded(1))
                {
                    addPathPointY(0, activeFrame);
                    // Step 4 queues a full round trip: to point 0, an anchorX step, then back to
                    // point 1.
                    addPathStep(anchorX);
                    addPathPointX(1, idleFrame);
                    processed = true;
                }
                break;
        }
        return processed;
    }

    public void paint(Graphics g)
    {
        GraphicsUtil.fillRectAt(g);
        Rect r0 = new Rect(currentRect);
        // The rect is converted to screen coordinates and set as the clip, so the base paint draws
        // only inside it.
        r0.x = world.getCamera().getScreenX(r0.x);
        r0.y = world.getCamera().getScreenY(r0.y);
        g.setClip(r0.x, r0.y, r0.width, r0.height);
        super.paint(g);
        GraphicsUtil.paint(g);
    }
}
