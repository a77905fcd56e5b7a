/*
 * Static step that shows column offsetBy(0) in state 1 and, when the loaded flag is set, ends its
 * setup in state 3.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class FlaggedStep extends Trap
{
    private boolean flagged;

    public FlaggedStep()
    {
        this.kind = 40;
        this.state = 1;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        flagged = in.readBoolean();
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setState((byte) 1);
        clearTileAt(targetIndex);

        if(flagged)
        {
            // Writes the field directly after setState(1), rather than calling setState(3).
            state = 3;
        }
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
}
