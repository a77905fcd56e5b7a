/*
 * Trap of kind 48 that starts in state 1 at its pivot. On each update it moves its cell by
 * shotDelay in X and shotCount in Y, then calls tryAttack against the level sprite. That call uses
 * view rect 0 and the startX and startY values. onReset only returns it to the pivot.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.ResourceManager;

public class ProgressBar extends Trap {
	
	private short startX, startY, shotDelay, shotCount;
	
	public ProgressBar() {
		kind = 48;
		state = 0;
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		startX = in.readShort();
		startY = in.readShort();
		shotDelay = in.readShort();
		shotCount = in.readShort();
	}
	
	public void initShape() {
		resetLayout();
		moveToPivot();
		setState((byte) 1);
		markCurrentTile();
	}
	
	public void onReset() {
		moveToPivot();
	}
	
	protected void onAfterUpdate() {
		moveCellX(shotDelay);
		moveCellY(shotCount);
		shootAt();
	}
	
	private void shootAt() {
		tryAttack(
			ResourceManager.getInstance().level,
			view.getRect(0),
			startX,
			startY,
			false
		);
	}
	
	protected void onStateChanged(byte newState, byte newFacing) {
		switch (newState) {
		case 1:
			view.setColumn(getAction(0));
			break;
		}
	}
	
}
