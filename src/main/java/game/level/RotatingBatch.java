/*
 * Moves the player along a path built through the trap's points. run picks the first or last point
 * as the start, builds the path, places the sprite there and resumes. Each later update advances
 * the path and copies its position to the player. A pending flag sets the player's stance once,
 * when the path reports completing 1.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.ResourceManager;
import game.actor.Sprite;

public class RotatingBatch extends Trap
{
    private short stepA;
    private short stepB;
    private boolean pending;

    public RotatingBatch()
    {
        this.kind = 38;
        this.state = 0;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        stepA = in.readShort();
        stepB = in.readShort();
    }

    public void initShape()
    {
        alignCenter();
    }

    public void run(Sprite sp, boolean pending, boolean forward)
    {
        // The parameter shadows the field, hence the qualifier.
        this.pending = pending;
        int startRow;
        if(forward)
        {
            startRow = 0;
        }
        else
        {
            startRow = points.length - 1;
        }
        // Example with three points: forward gives 0, 1, 2, while backward starts at 2 and gives
        // 2, 1, 0, with each added point followed by a step of stepA.
        layout(startRow);
        sp.setCell(path.getX(), path.getY());
        resume();
    }

    // 从起点向另一端依次加入路径点
    private void layout(int startRow)
    {
        path = new Path();
        addPoint(startRow);
        if(startRow == 0)
        {
            int i = 1;
            while(i < points.length)
            {
                addPathPoint(i, stepB, (short) 0);
                addPathStep(stepA);
                i++;
            }
        }
        else
        {
            int i = startRow - 1;
            while(i >= 0)
            {
                addPathPoint(i, stepB, (short) 0);
                addPathStep(stepA);
                i--;
            }
        }
    }

    public void stop() { pause(); }

    protected void onAfterUpdate()
    {
        if(path != null)
        {
            path.update();

            Sprite player = ResourceManager.getInstance().level;
            if(pending && path.hasCompleted(1))
            {
                player.setStance((byte) 27);
                pending = false;
            }
            player.setCell(path.getX(), path.getY());
        }
    }
}
