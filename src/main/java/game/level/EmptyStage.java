/*
 * Timed step of kind 18 with no fields of its own; it resets its layout and moves to its pivot
 * before the base setup.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class EmptyStage extends AbstractTimedStep {
	
	public EmptyStage() {
		kind = 18;
		state = 0;
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
	}
	
	public void initShape() {
		resetLayout();
		moveToPivot();
		super.initShape();
	}
	
}
