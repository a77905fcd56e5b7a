/*
 * Panel of kind 8 whose path holds only its pivot point. On each update it follows that path,
 * refreshes its rect and then runs its layout.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.Rect;
import game.GameCanvas;

public class Screen extends Panel {
	
	public Screen() {
		kind = 8;
		state = 2;	
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
	}
	
	public void initShape() {
		resetLayout();
		path = new Path();
		addPoint(pivotIndex);
		moveToPivot();
		setState((byte) 1);
		setTargetIndex(targetIndex);
		// The base rect is a new Rect built from the canvas bounds, set before computeRect derives
		// the current rect.
		baseRect = new Rect(GameCanvas.getBounds());
		currentRect = computeRect();
	}
	
	protected void onStateChanged(byte newState, byte newFacing) {
		switch (newState) {
		case 1:
			view.setColumn(getAction(0));
			break;
		}
	}
	
	protected void onAfterUpdate() {
		updateFromPath();
		updateRect();
		onLayout();
	}
	
}
