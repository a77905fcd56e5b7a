package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class Spawner extends TimedAction {

	private short spawnDelay, spawnCount;
	private boolean loopPath;
	private short spawnKind;

	public Spawner() {
		kind = 3;
		state = 2;
	}

	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		spawnDelay = in.readShort();
		spawnCount = in.readShort();
		loopPath = in.readBoolean();
		spawnKind = in.readShort();
	}

	/**
	 * spawnDelay is scaled before use, and the scaled value is also passed to moveTo.
	 */
	public void initShape() {
		alignCenter();
		spawnDelay = scaleByWidth(spawnDelay);
		initPath(spawnCount, loopPath, spawnKind, spawnDelay);
		moveTo(spawnDelay, spawnCount);
		super.initShape();
	}
	
}
