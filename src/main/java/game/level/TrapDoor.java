/*
 * A kind 27 trap that aligns to its pivot, marks its tile under stance 1, and shows frame offset 0
 * on entering state 1.
 */
package game.level;

public class TrapDoor extends Trap
{
    public TrapDoor()
    {
        kind = 27;
        state = 0;
    }

    public void initShape()
    {
        alignBottomLeft();
        moveToPivot();
        setStance((byte) 1);
        markCurrentTile();
    }

    protected void onStateChanged(byte newState, byte newFacing)
    {
        switch (newState)
        {
            case 1:
                int col = offsetBy(0);
                view.setColumn(col);
                break;
        }
    }
}
