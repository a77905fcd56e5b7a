/*
 * Holds a piece's position, a target position and a direction code, and moves the target through a
 * CommandBuffer motor. A start method loads the motor with one or two move segments, or with a
 * countdown, and sets the direction. The caller then calls updateTarget each tick. It steps the
 * motor, copies the ramp value into targetX or targetY, and sets the direction the caller passes
 * once the motor has nothing pending.
 */
package game.board;

import app.core.GameFlags;

public class PieceMover {
    private int x;
    private int y;
    private int targetX;
    private int targetY;
    private byte direction;
    private CommandBuffer motor = new CommandBuffer();

    public void setX(int q) { x = q; }
    public void setY(int q) { y = q; }
    public void setPosition(int p, int q) { 
        setX(p);
        setY(q);
    }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getTargetX() { return targetX; }
    public int getTargetY() { return targetY; }
    public byte getDirection() { return direction; }
    public void setDirection(byte d) { direction = d; }

    /**
     * Also writes the value into the motor's ramp target, so both hold the same value.
     */
    public void setTargetX(int q) {
        targetX = q;
        motor.getRamp().setTarget(targetX);
    }
    
    public void updateTarget(boolean axis, byte thisDirection) {
        motor.step();
        int q = motor.getRamp().getTarget();
        if (axis)
            targetX = q;
        else
            targetY = q;

        // While work is pending, the direction set by the start method stays in place.
        if (!motor.isPending())
            setDirection(thisDirection);
    }

    /**
     * The moving coordinate starts at its segment's start value, and the other coordinate is
     * pinned to the current position.
     */
    private void assignTarget(int dTarget, boolean axis) {
        if (axis) {
            targetX = dTarget;
            targetY = y;
        }
        else {
            targetY = dTarget;
            targetX = x;
        }
    }

    /**
     * Codes 2 to 5 give true and codes 6 to 9 give false; through assignTarget, true moves targetX
     * and false moves targetY. Any other code counts as true.
     */
    private boolean isForwardDirection(byte d) {
        boolean forward = true;
        switch (d) {
            case 2:
            case 3:
            case 4:
            case 5:
                forward = true;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                forward = false;
                break;
        }
        return forward;
    }

    public void startMove(int from, int to, int velocity, int acceleration, 
                          byte thisDirection) {
        boolean forward = isForwardDirection(thisDirection);
        motor.init(1);
        motor.appendMove(from, to, velocity, acceleration);
        motor.finish();
        assignTarget(from, forward);
        setDirection(thisDirection);
    }

    /**
     * Sets direction 1 and leaves the targets as they are.
     */
    public void startCountdown(int steps) {
        motor.init(1);
        motor.appendCountdown(steps);
        motor.finish();
        setDirection((byte) 1);
    }

    public void startCurvedMove(int from, int to, int velocity1, int acceleration1, 
                                int velocity2, int acceleration2, byte thisDirection) {
        // Codes 2, 4, 6 and 8 overshoot: from 0 to 64 the first segment ends at 80 and the second
        // comes back to 64. Codes 3, 5, 7 and 9 pull back first: from 0 to 64 the first segment
        // goes to -16. Any other code gives an empty first segment.
        int mid = from;
        switch (thisDirection) {
            case 2:
            case 4:
            case 6:
            case 8:
                mid = to + (to >= from ? 16 : -16);
                break;
            case 3:
            case 5:
            case 7:
            case 9:
                mid = from + (to >= from ? -16 : 16);
                break;
        }

        boolean forward = isForwardDirection(thisDirection);
        motor.init(2);
        motor.appendMove(from, mid, velocity1, acceleration1);
        motor.appendMove(mid, to, velocity2, acceleration2);
        motor.finish();
        assignTarget(from, forward);
        setDirection(thisDirection);
    }

    public void stepRight(int base) {
        // The four step methods use the same velocity and acceleration magnitudes; what changes is the
        // sign and which end, x or base, is the start.
        startCurvedMove(base, x, 32, 48, 
                        -8, 2, 
                        (byte) 2);
    }

    /**
     * Goes from x to base with code 3, so it first moves 16 away from base.
     */
    public void stepDown(int base) {
        startCurvedMove(x, base, -8, 2, 
                        32, 48, 
                        (byte) 3);
    }

    public void stepLeft(int base) {
        startCurvedMove(base, x, -32, -48, 
                        8, -2, 
                        (byte) 4);
    }
    
    public void stepUp(int base) {
        startCurvedMove(x, base, 8, -2, 
                        -32, -48, 
                        (byte) 5);
    }
    
    /**
     * Goes from -x to x with an overshoot: for x 20 the path is -20, then 36, then 20.
     */
    public void reverseX() {
        stepRight(-x);
    }

    /**
     * Goes from x to x + GameFlags.tileGap, pulling back 16 first.
     */
    public void stepDownGap() {
        stepDown(GameFlags.tileGap + x);
    }

    /**
     * Goes from x + GameFlags.tileGap back to x, overshooting x by 16 first.
     */
    public void stepLeftGap() {
        stepLeft(GameFlags.tileGap + x);
    }

    /**
     * Goes from x to -x after a pull-back: for x 20 the path is 36, then -20.
     */
    public void reverseY() {
        stepUp(-x);
    }
}
