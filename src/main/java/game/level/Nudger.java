package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class Nudger extends AbstractTimedStep {
	
	private short offsetX, offsetY;
	
	public Nudger() {
		kind = 4;
		state = 0;
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		offsetX = in.readShort();
		offsetY = in.readShort();
	}
	
	public void initShape() {
		resetLayout();
		// Builds a path offset by (offsetX, offsetY) with a zero third argument, before the pivot
		// move and the base setup.
		buildPath(offsetX, offsetY, (short)0);
		moveToPivot();
		super.initShape();
	}
	
}
