package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class Nudger extends AbstractTimedStep {
	
	private short pauseFrames, pathSpeed;
	
	public Nudger() {
		kind = 4;
		state = 0;
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		pauseFrames = in.readShort();
		pathSpeed = in.readShort();
	}
	
	public void initShape() {
		resetLayout();
		// Builds a path at pathSpeed, pausing pauseFrames at each point, with no acceleration, before
		// the pivot move and the base setup.
		buildPath(pauseFrames, pathSpeed, (short)0);
		moveToPivot();
		super.initShape();
	}
	
}
