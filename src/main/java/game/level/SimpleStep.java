/*
 * Single-state step whose view always shows column offsetBy(0), whatever state it is given; one
 * extra byte is loaded and kept.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class SimpleStep extends Trap
{
    private byte kind2;

    public SimpleStep()
    {
        this.kind = 24;
        this.state = 0;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        kind2 = in.readByte();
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
        // There is no switch on newState here, unlike the other steps.
        view.setColumn(offsetBy(0));
    }
}
