/*
 * A switch cycling through stances 1, 2 and 3 that opens or closes the Gate found by doorId.
 * Stance 1 calls tickAndMove toward 2, using a timer set from pressX. In stance 2 the Gate opens
 * when the view row equals pressRow, and state 3 is then requested. Stance 3 uses a timer from
 * releaseX and closes the Gate when tickAndMove reports the move back to 1.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.LevelData;

public class DoorSwitch extends Trap
{
    private short pressX;
    private short pressRow;
    private short releaseX;
    private short doorId;

    public DoorSwitch()
    {
        kind = 46;
        state = 3;
    }

    public void readState(DataInputStream s) throws IOException
    {
        super.readState(s);
        pressX = s.readShort();
        // Stored one higher than the row that view.getRow reports in stance 2.
        pressRow = (short)(s.readShort() - 1);
        releaseX = s.readShort();
        doorId = s.readShort();
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setStance((byte) 1);
        clearTileAt(targetIndex);
    }

    protected void onAfterUpdate()
    {
        switch (getStance())
        {
            case 1:
                tickAndMove((byte) 2);
                break;

            case 2:
                if (view.getRow() == pressRow)
                {
                    Gate door = findDoor();
                    if (door != null)
                    {
                        door.open();
                    }
                }

                requestState((byte) 3);
                break;

            case 3:
                if (tickAndMove((byte) 1))
                {
                    Gate door = findDoor();
                    if (door != null)
                    {
                        door.close();
                    }
                }
                break;
        }
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        int frameIndex = 0;

        switch (newState)
        {
            case 1:
                frameIndex = 0;
                setTimer(pressX);
                break;

            case 2:
                frameIndex = 1;
                break;

            case 3:
                frameIndex = 2;
                setTimer(releaseX);
                break;
        }

        int col = offsetBy(frameIndex);
        view.setColumn(col);
    }

    private Gate findDoor()
    {
        // Kind 44 is looked up with doorId, and the match is cast to Gate. A null result means
        // none was found, and callers skip the door.
        return (Gate)LevelData.getInstance().findObject(44, doorId);
    }
}
