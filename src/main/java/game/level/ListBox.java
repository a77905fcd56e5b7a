/*
 * Draws a straight bar between the first two path points: horizontal when both points share a y,
 * otherwise vertical. initShape gives the tracker bounds that start at the target tile's pivot and
 * span the distance between the points. paint draws the target tile as the head, repeats the next
 * tile as the middle segment, and draws the tile after that at the far point.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ListBox extends Trap
{
    private boolean horizontal;

    public ListBox()
    {
        this.kind = 19;
        this.state = 0;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        // Only points 0 and 1 are used; any pair with different y values, diagonal ones included,
        // is laid out vertically.
        horizontal = points[0][1] == points[1][1];
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        int baseId = getTargetIndex();
        int row = view.tileSet.getPivotX(baseId);
        int col = view.tileSet.getPivotY(baseId);
        int spanWidth;
        int spanHeight;
        if(horizontal)
        {
            // Along the bar's axis, the span is the signed distance from point 0 to point 1;
            // across it, the span is the base tile's size.
            spanWidth = points[1][0] - points[0][0];
            spanHeight = view.tileSet.getHeight(baseId);
        }
        else
        {
            spanWidth = view.tileSet.getWidth(baseId);
            spanHeight = points[1][1] - points[0][1];
        }
        tracker.setBounds(row, col, spanWidth, spanHeight);
    }

    public void paint(Graphics g)
    {
        int id = getTargetIndex();
        // Tile ids are consecutive: the target tile is the head, the next one is the repeated
        // segment, and the one after that is the tail.
        int headId = id + 1;
        int tailId = headId + 1;
        int headLength;
        int tailLength;
        int totalLength;
        int segmentLength;
        int segmentCount;
        int startPos;
        int x = getScreenX();
        int y = getScreenY();
        if(horizontal)
        {
            headLength = Math.abs(view.tileSet.getWidthAt(id));
            segmentLength = view.tileSet.getWidth(headId);
            tailLength = Math.abs(view.tileSet.getPivotX(tailId));
            totalLength = points[1][0] - points[0][0];
            // Head length and tail pivot are subtracted and the rest is rounded up to whole
            // segments; for example, total 100, head 10, tail 6 and segment 16 leave 84, which is
            // 5 remainder 4, so 6 segments are drawn.
            int segmentTotal = totalLength - headLength - tailLength;
            segmentCount = segmentTotal / segmentLength;
            if(segmentTotal % segmentLength != 0)
                segmentCount++;
            view.drawCell(g, id, 0, x, y);
            startPos = x + headLength;
            for(int i = 0; i < segmentCount; i++)
            {
                view.drawCell(g, headId, 0, startPos, y);
                startPos += segmentLength;
            }
            // The tail is drawn at x + totalLength however many segments came before it.
            view.drawCell(g, tailId, 0, x + totalLength, y);
        }
        else
        {
            // The vertical layout repeats the same arithmetic along y, using heights and pivot y.
            headLength = Math.abs(view.tileSet.getHeightAt(id));
            segmentLength = view.tileSet.getHeight(headId);
            tailLength = Math.abs(view.tileSet.getPivotY(tailId));
            totalLength = points[1][1] - points[0][1];
            int segmentTotal = totalLength - headLength - tailLength;
            segmentCount = segmentTotal / segmentLength;
            if(segmentTotal % segmentLength != 0)
                segmentCount++;
            view.drawCell(g, id, 0, x, y);
            startPos = y + headLength;
            for(int i = 0; i < segmentCount; i++)
            {
                view.drawCell(g, headId, 0, x, startPos);
                startPos += segmentLength;
            }
            view.drawCell(g, tailId, 0, x, y + totalLength);
        }
    }
}
