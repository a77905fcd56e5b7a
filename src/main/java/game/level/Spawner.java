/*
 * Timed action of kind 3 that starts on a circular path around its centre. It reads a radius, a
 * start angle, a direction flag and an angle step, and hands them to the path before the base
 * setup runs.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class Spawner extends TimedAction {

	private short orbitRadius, startAngle;
	private boolean clockwise;
	private short angleStep;

	public Spawner() {
		kind = 3;
		state = 2;
	}

	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		orbitRadius = in.readShort();
		startAngle = in.readShort();
		clockwise = in.readBoolean();
		angleStep = in.readShort();
	}

	/**
	 * orbitRadius is scaled before use, and the scaled value is also passed to moveTo.
	 */
	public void initShape() {
		// Centring comes first, then the radius is scaled by width before the path is built from
		// it.
		alignCenter();
		orbitRadius = scaleByWidth(orbitRadius);
		initPath(startAngle, clockwise, angleStep, orbitRadius);
		moveTo(orbitRadius, startAngle);
		super.initShape();
	}
	
}
