/*
 * An abstract Sprite that adds a value clamped between 0 and maxValue, horizontal movement limited
 * by four flags, attachment to a Trap found in the level's lists, frame-counted flashing, and
 * end-of-run helpers. Subclasses supply canAct and advance; moveTo feeds damage into advance
 * without forcing. pickTarget and the measure methods store a target and offsets, which chase
 * consumes on each call to follow that target. probe runs a trial move and target search, then
 * restores the target, offsets and x position.
 */
package game.actor;

import app.core.Rect;
import game.ActionQueue;
import game.Effect;
import game.GameScene;
import game.LevelData;
import game.SaveRecord;
import game.level.TimedAction;
import game.level.Timer;
import game.level.Trap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract public class Mover extends Sprite {

    /**
     * Limits read by moveClamped; resetFlags restores these four defaults.
     */
    protected boolean canMoveForward = true;
    protected boolean canMoveBack = false;
    protected boolean canMoveUp = false;
    protected boolean autoRecover = true;

    /**
     * setValue keeps value in 0..maxValue and copies the old value into previousValue before each
     * change.
     */
    protected short maxValue, value, previousValue;
    protected Trap target;
    /**
     * The mover's position relative to its target, captured when the target is picked and kept
     * constant while chase follows it.
     */
    protected int offsetX, offsetY;
    protected boolean flashing;
    protected byte flashFrames;
    protected Sprite attacker;
    public Motion motion = new Motion();

    /** Horizontal drift; a mover at rest can be reached both from above (left) and from below (right). */
    public static class Motion {
        private int speed;

        public void setSpeed(int v) { speed = v; }

        public boolean isRightMoving() { return speed >= 0; }

        public boolean isLeftMoving() { return speed <= 0; }
    }

    public void setCanMoveForward(boolean can) {
        canMoveForward = can;
    }

    public void setCanMoveBack(boolean can) {
        canMoveBack = can;
    }

    public void setCanMoveUp(boolean can) {
        canMoveUp = can;
    }

    public void setAutoRecover(boolean recover) {
        autoRecover = recover;
    }

    public void resetFlags() {
        canMoveForward = true;
        canMoveBack = false;
        canMoveUp = false;
        autoRecover = true;
    }

    /**
     * Backward clamps use minX and then maxX, and forward clamps use minX and then maxX, each
     * applied to the tile edge at half the width from the center. The maxX clamp going back and
     * the minX clamp going forward only keep a mover that is already outside from coming in. The
     * later clamp wins when both apply. A zero delta leaves the position unchanged.
     */
    protected void moveClamped(int delta, int minX, int maxX) {
        // Example: half 8, cellX 20, delta -15, minX 0 and canMoveBack false give a target of 5;
        // its left edge -3 is below 0, so the target becomes 8.
        int half = getTile().width >> 1;
        int target = getCellX() + delta;
        if (delta < 0) {  
            //back
            if (!canMoveBack && target - half < minX) {
                target = minX + half;
            }
            if (!autoRecover && getCellX() - half >= maxX && target - half < maxX) {
                target = maxX + half;
            }
            setCellX(target);
        } else if (delta > 0) {
            //forward
            if (!canMoveForward && getCellX() + half <= minX && target + half > minX) {
                target = minX - half;
            }
            if (!canMoveUp && target + half > maxX) {
                target = maxX - half;
            }
            setCellX(target);
        }
    }

    public void moveCellX(int delta) {
        if (delta == 0) {
            return;
        }
        // The bounds span the whole world width, from 0 to Sprite.world.getWidth().
        moveClamped(delta, 0, Sprite.world.getWidth());
    }

    abstract public boolean canAct();

    public boolean isHittable() { return canAct(); }

    public void setAttacker(Sprite s) { attacker = s; }

    /** True once the value has dropped to the boss's rage threshold; only bosses have one. */
    public boolean isEnraged() { return false; }

    public void moveTo(int n) {
        advance(n, false);
    }

    abstract public void advance(int n, boolean forced);

    protected void chooseState(byte walkPose, byte idlePose) {
        // The stance changes only in mode 1 and only when checkGrounded reports ground; a zero
        // value selects the second pose.
        if (checkGrounded() && getMode() == 1) {
            if (getValue() > 0) {
                setStance(walkPose);
            } else {
                setStance(idlePose);
            }
        }
    }

    protected boolean checkGrounded() {
        boolean ground = false;
        // A finished animation is rewound here so looping stances keep playing.
        if (view.isAnimationDone()) {
            view.resetAnimation();
        }
        byte mode = getMode();
        // Mode 2 never counts as grounded; in mode 1 the mover is snapped to the grid and is
        // grounded only when getX() then returns 0.
        if (mode != 2) {
            if (mode == 1) {
                snapToGrid();
                if (getX() == 0) {
                    ground = true;
                }
            }
        }
        return ground;
    }

    public void setValue(int val) {
        // Example: with maxValue 100, 130 stores 100 and -5 stores 0; the result is narrowed to a
        // short.
        if (val > maxValue) {
            val = maxValue;//clamp
        } else if (val < 0) {
            val = 0;
        }
        previousValue = value;
        value = (short) val;
    }

    public short getValue() {
        return value;
    }

    public void addValue(int delta) {
        setValue(value + delta);
    }

    public void subtractValue(int delta) {
        setValue(value - delta);
    }

    public short getMaxValue() {
        return maxValue;
    }

    public boolean hasValue() {
        return value > 0;
    }

    public boolean isActive() { return hasValue(); }

    protected void autoAdjust() {
        // Being 24 or more below the world bottom applies damage equal to maxValue. Otherwise, for
        // a mover that can act, a getDist(24) result of 8 applies 1 damage and 16 applies
        // maxValue.
        if (getTile().y >= Sprite.world.getBottom() + 24) {
            moveTo(maxValue);
        } else if (canAct()) {
            switch (getDist(24)) {
                case 8:
                    moveTo(1);
                    break;
                case 16:
                    moveTo(maxValue);
                    break;
            }
        }
    }

    public boolean isFinished() {
        return false;
    }

    public void onEvent(int event) {
    }

    public void setMode(byte mode) {
        super.setMode(mode);
        switch (mode) {
            case 2:
                // Entering mode 2 drops any attached target, so chase does nothing until a new one
                // is picked.
                target = null;
                break;
        }
    }

    protected void clearTarget() {
        target = null;
    }

    protected Trap pickTarget(Vector targets) {
        Trap matched = findTargetIn(targets);
        Trap trap = matched;
        if (trap != null) {
            // Status 2 records both axis offsets, so chaseMoving follows in x and y; status 3
            // records only the height above the trap's tile top, for the vertical-only
            // chaseStatic.
            switch (trap.getStatus()) {
                case 2:
                    measureTarget(trap);
                    break;
                case 3:
                    measureOffset(trap);
                    break;
            }

            short kind = trap.getKind();
            if (kind == 1 || kind == 2 || kind == 3) {
                // Kinds 1 to 3 are cast to TimedAction, then resumed and retriggered on contact.
                TimedAction board = (TimedAction) trap;
                board.resume();
                board.retrigger();
            }
        }
        return matched;
    }

    protected void measureTarget(Trap trap) {
        offsetX = getCellX() - trap.getCellX();
        offsetY = getCellY() - trap.getCellY();
    }

    protected void measureOffset(Trap trap) {
        offsetY = getCellY() - trap.getTile().y;
    }

    public void chase() {
        if (target == null) {
            return;
        }
        switch (target.getStatus()) {
            case 2:
                chaseMoving(target);
                break;
            case 3:
                chaseStatic(target);
                break;
        }
    }

    private void chaseMoving(Trap t) {
        int delta;
        // Facing 3 or 4 forces a fixed step of +10 or -10; any other result follows the target's x
        // plus the stored offset. Each axis is then capped by its clamp method through Math.min.
        int facing = pickAlignedFacing();
        if (facing == 3) {
            delta = +10;
        } else if (facing == 4) {
            delta = -10;
        } else {
            delta = t.getCellX() + offsetX - getCellX();
        }
        delta = Math.min(delta, clampAlongPath(delta));
        int dy = t.getCellY() + offsetY - getCellY();
        dy = Math.min(dy, clampOther(dy));
        setCellPos(delta, dy);
    }

    private void chaseStatic(Trap c) {
        int dy = c.getTile().y + offsetY - getCellY();
        setCellPos(0, dy);
    }

    protected boolean canFinish() {
        // The target is cleared first, so a grid-aligned mover finishes with no target. Otherwise
        // the lists are searched in order (heroes, ropes, guards, shops), and the first match
        // becomes the target.
        target = null;
        if (isOnGrid()) {
            return true;
        }
        LevelData levelData = LevelData.getInstance();
        target = pickTarget(levelData.heroes);
        if (target != null) {
            return true;
        }
        target = pickTarget(levelData.ropes);
        if (target != null) {
            return true;
        }
        target = pickTarget(levelData.guards);
        if (target != null) {
            return true;
        }
        target = pickTarget(levelData.shops);
        if (target != null) {
            return true;
        }
        return false;
    }

    // tries the move, checks for a target there and restores the previous state
    protected boolean probe(int signedSpeed) {
        // The y position is not saved, and calls that pickTarget makes on a found TimedAction are
        // not undone.
        Trap savedTarget = target;
        int savedX = offsetX;
        int savedY = offsetY;
        int x = getCellX();
        moveCellX(signedSpeed);
        boolean canFinish = canFinish();
        target = savedTarget;
        offsetX = savedX;
        offsetY = savedY;
        setCellX(x);
        return canFinish;
    }

    protected void setFlash(int frames) {
        flashing = true;
        flashFrames = (byte) frames;
    }

    protected void stopFlash() {
        flashing = false;
        flashFrames = 0;
        view.setVisible(true);
    }

    protected void updateFlash(boolean show) {
        if (flashing) {
            if (show) {
                // Visibility follows the counter's parity: even counts show the sprite and odd
                // counts hide it. Example: setFlash(3) gives hidden, shown, hidden, shown, then
                // stopFlash once the count drops to -1.
                boolean hidden = (flashFrames & 1) == 0;
                view.setVisible(hidden);
            }
            flashFrames--;
            if (flashFrames < 0) {
                stopFlash();
            }
        }
    }

    public void paintOverlay(Graphics g) {
    }

    protected void drawLink(Mover m) {
        // Effect 22 is placed halfway between the two movers horizontally and at this mover's tile
        // center vertically.
        int cx = (m.getCellX() + getCellX()) / 2;
        Rect t = getTile();
        int cy = t.centerY();
        byte facing = getFacing();
        Effect.getInstance().spawn((byte) 22, facing, cx, cy);
    }

    protected void triggerEvent(int eventId) {
        LevelData ldatabase = LevelData.getInstance();
        // The object with category 9 and the given id is cast to Timer; if it exists, it is shown,
        // the victory sequence starts and the scene switches to mode 2.
        Sprite exit = (Timer) ldatabase.findObject(9, eventId);
        if (exit != null) {
            exit.setVisible(true);
            exit.setSpriteType((byte) 1);

            ActionQueue.getInstance().startVictory();
            GameScene.getInstance().setMode((byte) 2);
        }
    }

    /**
     * Records the best time and score, then clears the running values.
     */
    protected void saveRunRecords() {
        SaveRecord saveData = GameScene.getInstance().saveData;
        // A timeB of 0 counts as no recorded time, so the first run always stores its time; after
        // that, only a smaller timeA replaces it.
        if (saveData.timeB == 0L
                || saveData.timeB > saveData.timeA) {
            saveData.timeB = saveData.timeA;
        }

        if (saveData.score > saveData.gold) {
            saveData.gold = saveData.score;
        }
        saveData.stats.add((byte) 10, 1);
        // Stat 9 grows by timeA divided by 60000, truncated; for example, 150000 adds 2.
        saveData.stats.add((byte) 9, (int) (saveData.timeA / 60000L));
        //clear
        saveData.timeA = 0L;
        saveData.score = 0;
    }

}
