/*
 * Runs a script of delays, moves and loops one step per update call; each entry is a short array
 * whose first slot is the opcode. A delay or move entry creates a Mover on its first update and
 * steps it on every call. Moves also copy the Mover's position into posX and posY. Once the Mover
 * finishes, the entry is removed or skipped. A loop start records loopStart and loopCount, and a
 * loop end either jumps back, repeats forever for -1, or removes the whole loop block after the
 * last pass. ready is false only while a Mover runs.
 */
package game.level;

import java.util.Vector;

public class Path
{
    private Vector queue = new Vector();
    /**
     * Finished entries outside a loop are removed, so this index then stays where it is.
     */
    private short currentIndex = 0;
    /**
     * Only one loop is tracked at a time; a second loop start overwrites these.
     */
    private short loopStart;
    private short loopCount;
    private byte actionType = 0;
    private boolean ready = true;
    private short posX;
    private short posY;
    private Mover mover;
    private short completed = 0;

    public short getX()
    {
        return posX;
    }

    public short getY()
    {
        return posY;
    }

    public Mover getMover()
    {
        return mover;
    }

    public byte getActionType()
    {
        return actionType;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setPosition(short x, short y)
    {
        posX = x;
        posY = y;
    }

    public void addLinear(short endX, short endY, short speed, short acceleration)
    {
        short[] data = new short[5];
        data[0] = 2;
        data[1] = endX;
        data[2] = endY;
        data[3] = speed;
        data[4] = acceleration;
        enqueue(data);
    }

    public void addTimed(short startAngle, short centerX, short centerY, short radius, short angleStep)
    {
        short[] data = new short[6];
        data[0] = 3;
        data[1] = startAngle;
        data[2] = centerX;
        data[3] = centerY;
        data[4] = radius;
        data[5] = angleStep;
        enqueue(data);
    }

    public void addDelay(short frames)
    {
        short[] data = new short[2];
        data[0] = 1;
        data[1] = frames;
        enqueue(data);
    }

    public void addLoop(short iterations)
    {
        short[] data = new short[2];
        data[0] = 4;
        data[1] = iterations;
        enqueue(data);
    }

    public void addLoopEnd()
    {
        short[] data = new short[1];
        data[0] = 5;
        enqueue(data);
    }

    private boolean isQueueEmpty()
    {
        return queue.size() == 0;
    }

    // Each queued entry starts with its opcode: 1 delay, 2 linear move, 3 timed move, 4 loop start, 5 loop end
    public void update()
    {
        if (isQueueEmpty())
        {
            actionType = 0;
            ready = true;
            return;
        }

        short[] action = (short[])queue.elementAt(currentIndex);
        short opcode = action[0];

        switch (opcode)
        {
            case 1:
            case 2:
            case 3:
                if (mover == null)
                {
                    if (opcode == 2)
                    {
                        // A linear move starts from the current posX and posY, so it continues
                        // from where the last move ended. A timed move carries its own centre
                        // instead.
                        mover = Mover.createLinear(posX, posY, action[1], action[2], action[3], action[4]);
                    }
                    else if (opcode == 3)
                    {
                        mover = Mover.createTimed(action[1], action[2], action[3], action[4], action[5]);
                    }
                    else
                    if (opcode == 1)
                    {
                        mover = Mover.createDelay(action[1]);
                    }

                    actionType = (byte)opcode;
                    ready = false;
                }
                mover.step();

                if (opcode == 2 || opcode == 3)
                {
                    posX = mover.getX();
                    posY = mover.getY();
                }

                if (mover.isFinished())
                {
                    mover = null;
                    ready = true;
                    completed++;
                    advance();
                }
                break;

            case 4:
                actionType = (byte)opcode;
                loopStart = currentIndex;
                loopCount = action[1];
                currentIndex++;
                ready = true;
                break;

            case 5:
                actionType = (byte)opcode;
                if (loopCount == -1)
                {
                    currentIndex = (short)(loopStart + 1);
                    ready = true;
                    break;
                }
                
                // For addLoop(2), addDelay(5), addLoopEnd, the first end drops loopCount to 1 and
                // jumps back to the delay. The second end drops it to 0 and removes the end, the
                // delay and the start, leaving currentIndex on the entry that followed the loop.
                loopCount--;
                if (loopCount == 0)
                {
                    ready = true;
                    // Removal runs from the end index downward, so the lower indices still point
                    // at the right entries while deleting.
                    for (int i = currentIndex; i >= loopStart; i--)
                    {
                        queue.removeElementAt(i);
                    }

                    currentIndex = loopStart;
                    break;
                }

                currentIndex = (short)(loopStart + 1);
                ready = true;
                break;

            case 0:
                break;
        }
        
        return;
    }

    private void advance()
    {
        // Outside a counted loop loopCount is 0, so the finished entry is deleted and the next one
        // slides into currentIndex. Inside a loop the entry is kept for the next pass.
        if (loopCount == 0)
        {
            queue.removeElementAt(currentIndex);
        }
        else
        {
            currentIndex++;
        }
    }

    private void enqueue(short[] data)
    {
        queue.addElement(data);
    }

    public boolean hasCompleted(int count)
    {
        // True only for an exact count of finished delay and move entries; completed is never
        // reset.
        return completed == count;
    }
}
