/*
 * Orbiting timed step: after the base fields it reads the orbit radius, start angle, direction and
 * angle step. It then sets up a path from these values, places itself at the start angle and runs
 * the base setup.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

public class TimedSpawn extends AbstractTimedStep
{
    private short orbitRadius;
    private short startAngle;
    private boolean clockwise;
    private short angleStep;

    public TimedSpawn()
    {
        this.kind = 5;
        this.state = 0;
    }

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        orbitRadius = in.readShort();
        startAngle = in.readShort();
        clockwise = in.readBoolean();
        angleStep = in.readShort();
    }

    public void initShape()
    {
        alignCenter();
        // Overwrites the loaded radius with its scaled value.
        orbitRadius = scaleByWidth(orbitRadius);
        initPath(startAngle, clockwise, angleStep, orbitRadius);
        moveTo(orbitRadius, startAngle);
        super.initShape();
    }
}
