/*
 * Builds a path at speed 16 through the trap's points and places a tile cell at every point of the
 * expanded path, highlighting one cell at a time. Each update advances every cell's row. When the
 * highlighted cell reaches its last row, the ping-pong selector moves on and the highlight follows
 * it. flipped, read from the stream, picks the selector mode.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.anim.Path;
import app.anim.PingPongCounter;
import app.core.Point;
import app.core.TileCell;
import app.tilemap.Camera;

public class MultiPath extends Trap
{
    private boolean flipped;
    private TileCell[] nodes;
    private Path graph;
    private PingPongCounter pathSelector;

    public MultiPath()
    {
        this.kind = 28;
        this.state = 0;
    }

    public void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        flipped = in.readBoolean();
    }

    public void initShape()
    {
        alignCenter();
        graph = new Path();
        graph.setSpeed(16);
        for(int i = 0; i < points.length; i++)
            graph.addPoint(points[i][0], points[i][1]);
        graph.expand();
        pathSelector = graph.createAnimator();
        pathSelector.setMode(flipped ? (byte)1 : (byte)2);
        // The node count comes from graph.size() after expand, not from points.length.
        int pointCount = graph.size();
        nodes = new TileCell[pointCount];
        for(int i = 0; i < pointCount; i++)
        {
            nodes[i] = new TileCell(view.image, view.tileSet);
            Point p = graph.getPoint(i);
            nodes[i].setOffset(p.x, p.y);
        }
        selectNode(0);
    }

    protected void onAfterUpdate()
    {
        for(int i = 0; i < nodes.length; i++)
        {
            nodes[i].advanceRow();
        }
        int selected = pathSelector.getValue();
        // Only the highlighted cell's last row triggers a switch; the other cells keep animating
        // without changing the selection.
        if(nodes[selected].isLastRow())
        {
            pathSelector.advance();
            selected = pathSelector.getValue();
            selectNode(selected);
        }
    }

    private void selectNode(int index)
    {
        // The selected index gets column offsetBy(0) and every other node offsetBy(1).
        for(int i = 0; i < nodes.length; i++)
            if(i == index)
                nodes[i].setColumn(offsetBy(0));
            else
                nodes[i].setColumn(offsetBy(1));
    }

    public void paint(Graphics g)
    {
        Camera camera = world.getCamera();
        for(int i = 0; i < nodes.length; i++)
        {
            TileCell node = nodes[i];
            // Node offsets are world positions, converted through the camera on each paint.
            node.drawAt(g, camera.toScreenX(node.getOffsetX()), camera.toScreenY(node.getOffsetY()));
        }
    }
}
