/*
 * Runs one board unit whose behaviour depends on config.cols: kind 1 walks back and forth inside a
 * column window, kind 2 walks or waits and, on catching the level player, faces and advances to
 * the player's column, kind 3 cycles a pose and a timed shift, and kind 4 moves along its facing
 * every tick. load must run before reset, because reset reads the loaded config and values to
 * build a small CommandList of linked steps and seek its entry slot. onActionStart and
 * canStartAction dispatch each command by type to paired start and check methods, and runActions
 * steps the list. Damage through moveTo or applyTick sends the list to a hurt slot, or, once the
 * value runs out, to a fallback chain ending in fade, dying or flee. The slot-index fields are
 * written by the builders and read by onFinish, applyTick and the charge checks.
 */
package game.actor;

import game.Effect;
import game.ItemTable;
import game.LevelData;
import game.ResourceManager;
import game.board.Command;
import game.board.CommandList;

import app.core.Rect;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BattleUnit extends Mover {

    /**
     * Rebuilt by the build*Steps method for this kind on every reset, so steps from an earlier
     * reset are dropped; onFinish also writes a step into it at loopStep.
     */
    private CommandList commandList;
    /**
     * Chooses how moveToTarget reads startX/startY: true passes them to setCell, false to
     * setCellByPixel.
     */
    private boolean flagged;
    private short startX;
    private short startY;
    private byte kind;
    /**
     * Looked up in ItemTable by hasTarget and passed to createEffect by notifyEnd.
     */
    private int targetId;
    private short effectId;
    /**
     * Signed by facing to give the walk step in checkPatrol and checkExit and the turn-away move
     * in checkWait. A value of 0 or below makes checkPatrol finish at once and starts a charge
     * unit on its wait step. A value of 0 makes checkWait never finish.
     */
    private short distance;
    /**
     * Half width of the patrol window that computeAnchors builds around the current column; load
     * scales it by the world scale.
     */
    private short range;
    private short power;
    /**
     * Used as the per-tick step size of the charge in advanceCharge, signed by facing.
     */
    private short delay;
    /**
     * The four hit-box extents measured from the unit's origin; buildHitBox turns them into
     * hitBox.
     */
    private short hitLeft;
    private short hitRight;
    private short hitTop;
    private short hitBottom;
    /**
     * Second move argument of the bounce unit's timed shift step, handed to moveBy by startShift.
     */
    private short duration;
    /**
     * minBound and maxBound are the patrol window from computeAnchors; lastY is the row at which
     * they were computed, so checkIdle can tell when the unit has changed rows.
     */
    private short minBound;
    private short maxBound;
    private short lastY;
    /**
     * The player's cell column captured by startCharge; advanceCharge uses it as the goal column.
     */
    private short resultValue;
    public RouteData config;
    private Rect hitBox;
    /**
     * Slot indexes into commandList recorded by the builders. Each builder sets only the ones its
     * kind uses, and the rest keep whatever value they already held, starting from 0.
     */
    private short firstStep;
    private short moveStep;
    private short loopStep;
    private short stepRetry;
    private short stepFallback;
    private short endStep;
    private short stepHit;
    private short stepAdjust;
    private short stepDone;
    private short waitStep;
    private short exitStep;

    /**
     * Corner at minus the left and top extents, with the summed extents as the other two
     * arguments: hitLeft 8, hitRight 8, hitTop 20 and hitBottom 0 give (-8, -20, 16, 20).
     */
    private void buildHitBox() {
        this.hitBox = new Rect(-this.hitLeft, -this.hitTop, this.hitLeft + this.hitRight, this.hitTop + this.hitBottom);
    }

    /**
     * Only initCharge builds hitBox, and only the charge branch of canStartAction reaches this
     * through sameTarget.
     */
    private boolean collidesWith(Mover mover) {
        return mover.overlaps(expandBounds(this.hitBox));
    }

    public BattleUnit() {
        this.phase = 2;
    }

    /**
     * Reads a fixed big-endian record of 39 bytes: height, zone id, flag, start x and y, kind, max
     * value, target id, effect id, visibility, then nine shorts ending with duration. The stream
     * must match this order and width exactly, and a short stream throws from DataInputStream.
     */
    public void load(DataInputStream dataInputStream) throws IOException {
        this.height = dataInputStream.readShort();
        int id = dataInputStream.readInt();
        // The zone found here becomes config, which reset and almost every other method
        // dereference.
        this.config = ResourceManager.getInstance().findZone(id);
        this.flagged = dataInputStream.readBoolean();
        this.startX = dataInputStream.readShort();
        this.startY = dataInputStream.readShort();
        this.kind = dataInputStream.readByte();
        this.maxValue = dataInputStream.readShort();
        this.targetId = dataInputStream.readInt();
        this.effectId = dataInputStream.readShort();
        this.visible = dataInputStream.readBoolean();
        this.distance = dataInputStream.readShort();
        this.range = dataInputStream.readShort();
        this.power = dataInputStream.readShort();
        this.delay = dataInputStream.readShort();
        this.hitLeft = dataInputStream.readShort();
        this.hitRight = dataInputStream.readShort();
        this.hitTop = dataInputStream.readShort();
        this.hitBottom = dataInputStream.readShort();
        this.duration = dataInputStream.readShort();
        // Applied once per load, so a stored range of 4 at a scale of 2 becomes 8; the product is
        // cast back to short.
        this.range = (short) (this.range * Sprite.world.getScale());
    }

    /**
     * Restores the full value, then builds the kind's steps. A cols value outside 1 to 4 builds
     * nothing and leaves commandList as it was.
     */
    public void reset() {
        this.value = this.maxValue;
        switch (this.config.cols) {
            case 1:
                initPatrol();
                return;
            case 2:
                initCharge();
                return;
            case 3:
                initBounce();
                return;
            case 4:
                initExit();
                return;
            default:
        }
    }

    private void initPatrol() {
        setMode((byte) 1);
        setStanceAndFacing((byte) 1, this.kind);
        clearTileAt(this.config.tileIndex);
        // Placement must come before computeAnchors, because the window is centred on the cell
        // this sets.
        moveToTarget();
        computeAnchors();
        resetFlags();
        buildPatrolSteps();
        this.commandList.seek(this.firstStep);
    }

    private void initCharge() {
        setMode((byte) 1);
        setStanceAndFacing((byte) 1, this.kind);
        clearTileAt(this.config.tileIndex);
        moveToTarget();
        computeAnchors();
        buildHitBox();
        resetFlags();
        buildChargeSteps();
        // A unit with distance 0 starts on the wait step. checkWait then never completes, so the
        // unit stays there until the player is caught and canStartAction seeks stepHit.
        this.commandList.seek(this.distance > 0 ? this.firstStep : this.endStep);
    }

    private void initBounce() {
        setMode((byte) 1);
        setStanceAndFacing((byte) 13, this.kind);
        clearTileAt(this.config.tileIndex);
        moveToTarget();
        resetFlags();
        buildBounceSteps();
        // Bounce units enter at the pose slot, which is also where the int and hurt steps loop
        // back to.
        this.commandList.seek(this.waitStep);
    }

    private void initExit() {
        setMode((byte) 1);
        setStanceAndFacing((byte) 15, this.kind);
        clearTileAt(this.config.tileIndex);
        moveToTarget();
        // Exit units get all four movement permissions and skip the patrol window, hit box and
        // resetFlags used by the other kinds.
        setCanMoveForward(true);
        setCanMoveBack(true);
        setCanMoveUp(true);
        setAutoRecover(true);
        buildExitSteps();
        this.commandList.seek(this.exitStep);
    }

    /**
     * Uses the loaded start coordinates, not the current position, so a reset always returns the
     * unit to its start.
     */
    private void moveToTarget() {
        if (!this.flagged) {
            setCellByPixel(this.startX, this.startY);
        } else {
            setCell(this.startX, this.startY);
        }
    }

    // walking range around the current cell
    private void computeAnchors() {
        int cellX = getCellX();
        int cellY = getCellY();
        // With the unit at column 20 and a scaled range of 6, the window is 14 to 26.
        this.minBound = (short) (cellX - this.range);
        this.maxBound = (short) (cellX + this.range);
        this.lastY = (short) cellY;
    }

    public void advance(int damage, boolean force) { applyTick(damage, force); }

    /** Units of the special definitions also count as elite kills. */
    public boolean isElite() {
        return config.seed == RouteData.SEED_SPECIAL || config.seed == RouteData.SEED_SPECIAL_ALT;
    }

    /**
     * Type-1 steps built here are served by the inherited onActionBegin and isActionDone through
     * the dispatch below.
     */
    private Command makeIntStep(short type, byte stance, int limit) { return createAction(type, stance, limit); }

    /**
     * Only patrol units force the value check, even when the damage is 0.
     */
    public void moveTo(int damage) {
        boolean force = false;
        if (this.config.cols == 1) {
            force = true;
        }
        applyTick(damage, force);
    }

    /**
     * A positive damage is subtracted from the value before the check. With damage of 0 the step
     * list is only redirected when force is true, and that is only the case for patrol units,
     * whose moveTo always passes true.
     */
    public void applyTick(int damage, boolean force) {
        if (damage > 0 || force) {
            if (damage > 0) {
                subtractValue(damage);
            }
            // With a value of 3 and damage 5, the value is no longer above zero, so the result
            // effects spawn and the list jumps to the fallback chain instead of the hurt slot.
            if (getValue() > 0) {
                this.commandList.seek(this.stepRetry);
                return;
            } else {
                // The effects are spawned before the seek, at the cell and facing the unit has
                // while still in its old step.
                reportResult();
                this.commandList.seek(this.stepFallback);
                return;
            }
        }
    }

    /**
     * Needs remaining value and visibility. Patrol units can act only in stance 1, while the other
     * three kinds can act in any stance except 7; an unknown kind never can.
     */
    public boolean canAct() {
        if (!hasValue()) {
            return false;
        }
        if (!isVisible()) {
            return false;
        }
        byte stance = getStance();
        switch (this.config.cols) {
            case 1:
                if (stance == 1) {
                    return true;
                }
                return false;
            case 2:
            case 3:
            case 4:
                if (stance != 7) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * onFinish reads this to choose between stopping and queueing a stance-3 shift; each kind
     * lists its own stances, and kind 4 or unknown kinds are never blocked.
     */
    protected boolean isBlocked() {
        byte stance = getStance();
        switch (this.config.cols) {
            case 1:
                if (stance == 7 || stance == 8) {
                    return true;
                }
                return false;
            case 2:
                if (stance == 7 || stance == 8 || stance == 12) {
                    return true;
                }
                return false;
            case 3:
                if (stance == 7 || stance == 14) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * True exactly when ItemTable returns an item for targetId.
     */
    public boolean hasTarget() {
        if (ItemTable.getInstance().getItem(this.targetId) != null) {
            return true;
        }
        return false;
    }

    /**
     * Called when flee or dying starts and when fade completes, just before the unit is removed.
     */
    private void notifyEnd() {
        createEffect(this.targetId);
        LevelData.getInstance().isItemEnabled(this.effectId);
    }

    /**
     * Chooses the second effect id by kind and seed. A patrol unit whose seed matches neither
     * pair, or an unknown kind, keeps 0. Effect 16 is always spawned first at the same cell and
     * facing.
     */
    private void reportResult() {
        int i = 0;
        switch (this.config.cols) {
            case 1:
                if (this.config.seed == RouteData.SEED_DEFAULT || this.config.seed == RouteData.SEED_DEFAULT_ALT) {
                    i = 17;
                } else if (this.config.seed == RouteData.SEED_SPECIAL || this.config.seed == RouteData.SEED_SPECIAL_ALT) {
                    i = 21;
                }
                break;
            case 2:
                i = 18;
                break;
            case 3:
                i = 19;
                break;
            case 4:
                i = 20;
                break;
        }
        int cellX = getCellX();
        int cellY = getCellY();
        byte facing = getFacing();
        Effect.getInstance().spawn((byte) 16, facing, cellX, cellY);
        Effect.getInstance().spawn((byte) i, facing, cellX, cellY);
    }

    public void update() { runActions(); }

    /**
     * Removed or invisible units skip stepping entirely, so their current step neither starts nor
     * checks.
     */
    public void runActions() {
        if (!isRemoved()) {
            if (isVisible()) {
                applyAction(this.commandList);
            }
        }
    }

    /**
     * Each kind maps stances to entries of config.exits. Stances it does not list leave the
     * current frame, but setFrameForRight still runs with the new facing.
     */
    protected void onStateChanged(byte newStance, byte newFacing) {
        switch (this.config.cols) {
            case 1:
                applyPatrolFrame(newStance, newFacing);
                return;
            case 2:
                applyChargeFrame(newStance, newFacing);
                return;
            case 3:
                applyBounceFrame(newStance, newFacing);
                break;
            case 4:
                applyExitFrame(newStance, newFacing);
                return;
            default:
        }
    }

    /**
     * Types outside 1 to 16 start nothing.
     */
    public void onActionStart(Command command) {
        switch (command.type) {
            case 1:
                onActionBegin(command);
                break;
            case 2:
                startPatrol(command);
                break;
            case 3:
                startShift(command);
                break;
            case 4:
                startHurt(command);
                break;
            case 5:
                startFade(command);
                break;
            case 6:
                startIdle(command);
                break;
            case 7:
                startWait(command);
                break;
            case 8:
                startFace(command);
                break;
            case 9:
                startCharge(command);
                break;
            case 10:
                onActionEnd(command);
                break;
            case 11:
                startFlee(command);
                break;
            case 12:
                startDying(command);
                break;
            case 13:
                startPose(command);
                break;
            case 14:
                startExit(command);
                break;
            case 15:
                startNoop(command);
                break;
            case 16:
                startResult(command);
                break;
        }
    }

    /**
     * Order matters: ready is cleared, the step's check runs, then kind hooks and motion run
     * whatever the check returned, and checkFinish receives that same result, which is also
     * returned.
     */
    public boolean canStartAction(Command command) {
        setReady(false);
        boolean z = false;
        switch (command.type) {
            case 1:
                z = isActionDone(command);
                break;
            case 2:
                z = checkPatrol(command);
                break;
            case 3:
                z = checkShift(command);
                break;
            case 4:
                z = checkHurt(command);
                break;
            case 5:
                z = checkFade(command);
                break;
            case 6:
                z = checkIdle(command);
                break;
            case 7:
                z = checkWait(command);
                break;
            case 8:
                z = checkFace(command);
                break;
            case 9:
                z = checkCharge(command);
                break;
            case 10:
                z = canEnd(command);
                break;
            case 11:
                z = checkFlee(command);
                break;
            case 12:
                z = checkDying(command);
                break;
            case 13:
                z = checkPose(command);
                break;
            case 14:
                z = checkExit(command);
                break;
            case 15:
                z = checkNoop(command);
                break;
            case 16:
                z = checkResult(command);
                break;
        }
        switch (this.config.cols) {
            case 1:
                if (command.type == 2) {
                    // Patrol units try to hit the player on every check of their walk step,
                    // pushing with config.flags and config.count.
                    attackWith(ResourceManager.getInstance().level, this.power, this.config.flags, this.config.count);
                }
                break;
            case 2:
                // The seek happens inside the check, so a charge unit that catches the player
                // leaves its walk or wait step for the face step at once.
                if ((command.type == 2 || command.type == 7) && sameTarget(ResourceManager.getInstance().level)) {
                    this.commandList.seek(this.stepHit);
                }
                break;
            case 3:
                if (command.type == 3) {
                    applyLoop();
                }
                break;
            case 4:
                if (command.type == 14) {
                    applyHit();
                }
                break;
        }
        // Exit units skip mode handling and motion updates entirely. Their movement comes only
        // from the moveCellX calls in checkExit and checkResult.
        if (this.config.cols != 4) {
            // Evaluated as (kind 2 and has value) or not removed, so a removed charge unit with
            // value left still gets its mode handling.
            if (this.config.cols == 2 && hasValue() || !isRemoved()) {
                switch (getMode()) {
                    case 1:
                        finishStep();
                        break;
                    case 2:
                        turnToTarget();
                        break;
                }
            }
            // Only units with value left are adjusted; a unit at zero keeps the motion it has.
            if (hasValue()) {
                autoAdjust();
            }
        }
        checkFinish(z);
        return z;
    }

    /**
     * Runs only on shift-step checks of bounce units, and only while getY() is negative. A hit
     * moves the player by config.count in moveBy's second argument, and this unit calls moveBy(0,
     * 0).
     */
    private void applyLoop() {
        PlayerData player = ResourceManager.getInstance().level;
        if (!player.canAct()) {
            return;
        }
        if (getY() < 0 && tryHitAt(player, moveArea(), player.getTile(), this.power)) {
            player.moveBy(0, this.config.count);
            moveBy(0, 0);
        }
    }

    /**
     * Passes false as the last argument, where checkPose and checkCharge pass true.
     */
    private void applyHit() {
        tryAttack(ResourceManager.getInstance().level, hitArea(), this.power, this.config.flags, false);
    }

    /**
     * hitArea and targetArea read the same frame index, config.exitIndex, while moveArea reads
     * config.endIndex.
     */
    private Rect hitArea() {
        return this.view.rectAt(this.config.exitIndex, 0);
    }

    private Rect moveArea() {
        return this.view.rectAt(this.config.endIndex, 0);
    }

    private Rect targetArea() {
        return this.view.rectAt(this.config.exitIndex, 0);
    }

    /**
     * Reads exits[0] to exits[8], so a charge config needs at least nine entries.
     */
    private void applyChargeFrame(byte newStance, byte newFacing) {
        switch (newStance) {
            case 1:
                this.view.copyFrom(this.config.exits[1]);
                break;
            case 2:
                this.view.copyFrom(this.config.exits[4]);
                break;
            case 3:
                this.view.copyFrom(this.config.exits[5]);
                break;
            case 7:
                this.view.copyFrom(this.config.exits[6]);
                break;
            case 8:
                this.view.copyFrom(this.config.exits[7]);
                break;
            case 9:
                this.view.copyFrom(this.config.exits[0]);
                break;
            case 10:
                this.view.copyFrom(this.config.exits[2]);
                break;
            case 11:
                this.view.copyFrom(this.config.exits[3]);
                break;
            case 12:
                this.view.copyFrom(this.config.exits[8]);
                break;
        }
        setFrameForRight(newFacing);
    }

    /**
     * Reads exits[0] to exits[5], so a bounce config needs at least six entries.
     */
    private void applyBounceFrame(byte newStance, byte newFacing) {
        switch (newStance) {
            case 2:
                this.view.copyFrom(this.config.exits[1]);
                break;
            case 3:
                this.view.copyFrom(this.config.exits[2]);
                break;
            case 4:
                this.view.copyFrom(this.config.exits[3]);
                break;
            case 7:
                this.view.copyFrom(this.config.exits[4]);
                break;
            case 13:
                this.view.copyFrom(this.config.exits[0]);
                break;
            case 14:
                this.view.copyFrom(this.config.exits[5]);
                break;
        }
        setFrameForRight(newFacing);
    }

    /**
     * Reads exits[0] to exits[7], so a patrol config needs at least eight entries.
     */
    private void applyPatrolFrame(byte newStance, byte newFacing) {
        switch (newStance) {
            case 1:
                this.view.copyFrom(this.config.exits[0]);
                break;
            case 2:
                this.view.copyFrom(this.config.exits[1]);
                break;
            case 3:
                this.view.copyFrom(this.config.exits[2]);
                break;
            case 4:
                this.view.copyFrom(this.config.exits[3]);
                break;
            case 5:
                this.view.copyFrom(this.config.exits[4]);
                break;
            case 6:
                this.view.copyFrom(this.config.exits[5]);
                break;
            case 7:
                this.view.copyFrom(this.config.exits[6]);
                break;
            case 8:
                this.view.copyFrom(this.config.exits[7]);
                break;
        }
        setFrameForRight(newFacing);
    }

    /**
     * Reads exits[0] to exits[3], so an exit config needs at least four entries.
     */
    private void applyExitFrame(byte newStance, byte newFacing) {
        switch (newStance) {
            case 7:
                this.view.copyFrom(this.config.exits[1]);
                break;
            case 8:
                this.view.copyFrom(this.config.exits[2]);
                break;
            case 15:
                this.view.copyFrom(this.config.exits[0]);
                break;
            case 16:
                this.view.copyFrom(this.config.exits[3]);
                break;
        }
        setFrameForRight(newFacing);
    }

    /**
     * Slots: 0 pose leads to 1 timed shift, then 2 int step, then back to 0; 3 hurt returns to 0,
     * and 4 dying ends the list. All five slots are used.
     */
    private void buildBounceSteps() {
        this.commandList = new CommandList(5);
        int i = 0;
        Command poseStep = makeStep((short) 13, (byte) 13);
        this.commandList.setCommand(i, poseStep);
        this.waitStep = (short) i;
        int i2 = i + 1;
        poseStep.next = (short) i2;
        Command shiftStep = makeTimedStep((short) 3, (byte) 2, 0, this.duration);
        this.commandList.setCommand(i2, shiftStep);
        this.loopStep = (short) i2;
        int i3 = i2 + 1;
        shiftStep.next = (short) i3;
        Command intStep = makeIntStep((short) 1, (byte) 4, -1);
        this.commandList.setCommand(i3, intStep);
        this.moveStep = (short) i3;
        int i4 = i3 + 1;
        intStep.next = this.waitStep;
        Command hurtStep = makeHurtStep((short) 4, (byte) 7);
        this.commandList.setCommand(i4, hurtStep);
        this.stepRetry = (short) i4;
        int i5 = i4 + 1;
        hurtStep.next = this.waitStep;
        Command dyingStep = makeDyingStep((short) 12, (byte) 14);
        this.commandList.setCommand(i5, dyingStep);
        this.stepFallback = (short) i5;
        // A next of -1 ends the chain; the dying check removes the unit before that matters.
        dyingStep.next = -1;
    }

    /**
     * Slots: 0 walk leads to 1 wait, which loops back to 0; 2 face, then 3 charge, whose end comes
     * from the seeks in advanceCharge. 4 adjust and 5 done return to 0, and 7 hurt returns to 0. 8
     * leads to 9 flee, which ends the list.
     */
    private void buildChargeSteps() {
        this.commandList = new CommandList(10);
        int i = 0;
        Command patrolStep = makeBoolStep((short) 2, (byte) 1, false);
        this.commandList.setCommand(i, patrolStep);
        this.firstStep = (short) i;
        this.moveStep = this.firstStep;
        int i2 = i + 1;
        patrolStep.next = (short) i2;
        Command waitCommand = makeFlaggedStep((short) 7, (byte) 9, 10, true);
        this.commandList.setCommand(i2, waitCommand);
        this.endStep = (short) i2;
        int i3 = i2 + 1;
        waitCommand.next = this.firstStep;
        Command faceStep = makeFaceStep((short) 8, (byte) 10);
        this.commandList.setCommand(i3, faceStep);
        this.stepHit = (short) i3;
        int i4 = i3 + 1;
        faceStep.next = (short) i4;
        Command chargeStep = makeChargeStep((short) 9, (byte) 11);
        this.commandList.setCommand(i4, chargeStep);
        int i5 = i4 + 1;
        chargeStep.next = -1;
        Command intStep = makeIntStep((short) 1, (byte) 9, -1);
        this.commandList.setCommand(i5, intStep);
        this.stepAdjust = (short) i5;
        int i6 = i5 + 1;
        intStep.next = this.firstStep;
        Command blockedStep = createActionAlt((short) 10, (byte) 9);
        this.commandList.setCommand(i6, blockedStep);
        this.stepDone = (short) i6;
        int i7 = i6 + 1;
        blockedStep.next = this.firstStep;
        // Slot 6 is only reserved here; onFinish fills it with a shift step that leads on to
        // moveStep.
        this.loopStep = (short) i7;
        int i8 = i7 + 1;
        Command hurtStep = makeHurtStep((short) 4, (byte) 7);
        this.commandList.setCommand(i8, hurtStep);
        this.stepRetry = (short) i8;
        int i9 = i8 + 1;
        hurtStep.next = this.firstStep;
        Command intStep2 = makeIntStep((short) 1, (byte) 8, -1);
        this.commandList.setCommand(i9, intStep2);
        this.stepFallback = (short) i9;
        int i10 = i9 + 1;
        intStep2.next = (short) i10;
        Command fleeStep = makeFleeStep((short) 11, (byte) 12);
        this.commandList.setCommand(i10, fleeStep);
        fleeStep.next = -1;
    }

    /**
     * Slots: 0 walk loops to itself; 1 hurt leads to 2, 3 (limit 10), then 4 idle, which returns
     * to 0. 6 fade ends the list, and slot 5 waits for onFinish.
     */
    private void buildPatrolSteps() {
        this.commandList = new CommandList(7);
        int i = 0;
        Command patrolStep = makeBoolStep((short) 2, (byte) 1, true);
        this.commandList.setCommand(i, patrolStep);
        this.firstStep = (short) i;
        int i2 = i + 1;
        patrolStep.next = this.firstStep;
        Command hurtStep = makeHurtStep((short) 4, (byte) 7);
        this.commandList.setCommand(i2, hurtStep);
        this.stepRetry = (short) i2;
        int i3 = i2 + 1;
        hurtStep.next = (short) i3;
        Command intStep = makeIntStep((short) 1, (byte) 4, -1);
        this.commandList.setCommand(i3, intStep);
        this.moveStep = (short) i3;
        int i4 = i3 + 1;
        intStep.next = (short) i4;
        Command intStep2 = makeIntStep((short) 1, (byte) 5, 10);
        this.commandList.setCommand(i4, intStep2);
        int i5 = i4 + 1;
        intStep2.next = (short) i5;
        Command idleStep = makeIdleStep((short) 6, (byte) 6);
        this.commandList.setCommand(i5, idleStep);
        int i6 = i5 + 1;
        idleStep.next = this.firstStep;
        this.loopStep = (short) i6;
        int i7 = i6 + 1;
        Command fadeStep = makeFadeStep((short) 5, (byte) 8);
        this.commandList.setCommand(i7, fadeStep);
        this.stepFallback = (short) i7;
        fadeStep.next = -1;
    }

    /**
     * Slot 0 walks until something seeks away; the fallback at 1 leads to 2, which also never
     * completes. Slots 3 and 4 of the five stay empty.
     */
    private void buildExitSteps() {
        this.commandList = new CommandList(5);
        int i = 0;
        Command exitCommand = makeExitStep((byte) 15);
        this.commandList.setCommand(i, exitCommand);
        this.exitStep = (short) i;
        int i2 = i + 1;
        exitCommand.next = -1;
        Command intStep = makeIntStep((short) 1, (byte) 8, -1);
        this.commandList.setCommand(i2, intStep);
        this.stepFallback = (short) i2;
        int i3 = i2 + 1;
        intStep.next = (short) i3;
        Command resultCommand = makeResultStep((byte) 16);
        this.commandList.setCommand(i3, resultCommand);
        resultCommand.next = -1;
    }

    /**
     * Needs the mover to be active, inside the expanded hit box, and with a clear span between the
     * two positions.
     */
    private boolean sameTarget(Mover mover) {
        if (mover.isActive() && collidesWith(mover) && isClearRect(getPosX(), getPosY(), mover.getPosX(), mover.getPosY())) {
            return true;
        }
        return false;
    }

    /**
     * Stores the stance as the only argument; the builders use it for pose steps.
     */
    public Command makeStep(short i, byte b) {
        Command newInstance = new Command(i);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    private void startPose(Command command) {
        setStance((byte) command.args[0]);
    }

    /**
     * The attack fires on each check while the view sits on the exitIndex frame, and the pose ends
     * when the view reports empty.
     */
    private boolean checkPose(Command command) {
        boolean z = false;
        if (this.view.currentIndex() == this.config.exitIndex) {
            tryAttack(ResourceManager.getInstance().level, targetArea(), this.power, this.config.flags, true);
        }
        if (this.view.isEmpty()) {
            z = true;
        }
        return z;
    }

    /**
     * Mode-2 handling run from canStartAction: set bounds, advance, then let updateState pick
     * among stances 2, 3 and 4.
     */
    private void turnToTarget() {
        setBounds(Sprite.noneDir, Sprite.cellShift);
        advance();
        updateState((byte) 2, (byte) 3, (byte) 4);
    }

    /**
     * An unblocked unit is given stance 3. With value left, a blocked unit just stops, and an
     * unblocked one gets a zero shift written at loopStep that continues to moveStep. Without
     * value, only bounce units stop and take the stance.
     */
    protected void onFinish() {
        boolean isBlocked = isBlocked();
        byte stance = getStance();
        if (!isBlocked) {
            stance = 3;
        }
        if (hasValue()) {
            if (isBlocked) {
                stopMoving();
            } else {
                Command shiftStep = makeTimedStep((short) 3, stance, 0, 0);
                // For bounce units loopStep is the slot holding the timed shift step, so this
                // replaces it with the zero-move version.
                this.commandList.setCommand(this.loopStep, shiftStep);
                shiftStep.next = this.moveStep;
                this.commandList.seek(this.loopStep);
            }
        } else if (this.config.cols == 3) {
            stopMoving();
            setStance(stance);
        }
    }

    /**
     * Argument layout: stance, then the two move amounts that startShift passes to moveBy.
     */
    public Command makeTimedStep(short i, byte b, int i2, int i3) {
        Command newInstance = new Command(i);
        newInstance.args = new int[3];
        newInstance.args[0] = b;
        newInstance.args[1] = i2;
        newInstance.args[2] = i3;
        return newInstance;
    }

    private void startShift(Command command) {
        byte b = (byte) command.args[0];
        int i = command.args[1];
        int i2 = command.args[2];
        // Two zero amounts stop the unit instead of calling moveBy, so the queued step from
        // onFinish halts the motion.
        if (i == 0 && i2 == 0) {
            stopMoving();
        } else {
            moveBy(i, i2);
        }
        setStance(b);
    }

    /**
     * Completes only on the tick the mode goes from 2 back to 1.
     */
    private boolean checkShift(Command command) {
        boolean z = false;
        byte moveState = getPrevMode();
        byte mode = getMode();
        if (moveState == 2 && mode == 1) {
            z = true;
        }
        return z;
    }

    /**
     * Argument layout: stance, tick count, then 1 or 0 for the turn flag read by checkWait.
     */
    public Command makeFlaggedStep(short i, byte b, int i2, boolean z) {
        Command newInstance = new Command(i);
        newInstance.args = new int[3];
        newInstance.args[0] = b;
        newInstance.args[1] = i2;
        newInstance.args[2] = z ? 1 : 0;
        return newInstance;
    }

    private void startWait(Command command) {
        setStance((byte) command.args[0]);
        this.timerCount = 0;
    }

    /**
     * With a count of 10 the tenth check completes. If the flag is set, the unit first turns and
     * tries one distance step along its new facing.
     */
    private boolean checkWait(Command command) {
        if (this.distance == 0) {
            return false;
        }
        int i = command.args[1];
        this.timerCount++;
        if (this.timerCount >= i) {
            if (command.args[2] == 1) {
                turnAround();
                tryMove(Sprite.signByFacing(this.distance, getFacing()), 1);
            }
            return true;
        }
        return false;
    }

    private Command makeFaceStep(short s, byte b) {
        Command command = new Command(s);
        command.args = new int[1];
        command.args[0] = b;
        return command;
    }

    /**
     * Sets the stance, then turns along the x axis toward the level player.
     */
    private void startFace(Command command) {
        setStance((byte) command.args[0]);
        faceTowardsX(ResourceManager.getInstance().level);
    }

    private boolean checkFace(Command command) {
        if (this.view.isEmpty()) {
            return true;
        }
        return false;
    }

    public Command makeChargeStep(short i, byte b) {
        Command newInstance = new Command(i);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    /**
     * The player's column is captured once, so the charge heads for where the player was when it
     * started.
     */
    private void startCharge(Command command) {
        setStance((byte) command.args[0]);
        PlayerData player = ResourceManager.getInstance().level;
        faceTowardsX(player);
        this.resultValue = (short) player.getCellX();
    }

    /**
     * Attacks with the exitIndex frame rectangle every tick, before moving.
     */
    private boolean checkCharge(Command command) {
        tryAttack(ResourceManager.getInstance().level, this.view.rectAt(this.config.exitIndex, 0), this.power, this.config.flags, true);
        return advanceCharge(this.resultValue);
    }

    // moves towards targetX; true once blocked or the target column is reached
    private boolean advanceCharge(int targetX) {
        boolean z = false;
        byte facing = getFacing();
        // The step is delay signed by facing. If canStepAside or tryMove returns true, the list
        // goes to the done slot; otherwise the column is compared with the goal.
        int step = Sprite.signByFacing(this.delay, facing);
        if (canStepAside(step)) {
            this.commandList.seek(this.stepDone);
            z = true;
        } else if (tryMove(step, 1)) {
            this.commandList.seek(this.stepDone);
            z = true;
        } else {
            int cellX = getCellX();
            // Moving right toward column 40 with the unit at 42 snaps it back to 40, then seeks
            // the adjust slot; a unit at 38 keeps going.
            if (step >= 0 && cellX >= targetX) {
                cellX = targetX;
                z = true;
            } else if (step < 0 && cellX <= targetX) {
                cellX = targetX;
                z = true;
            }
            if (z) {
                setCellX(cellX);
                this.commandList.seek(this.stepAdjust);
            }
        }
        return z;
    }

    public Command makeFleeStep(short i, byte b) {
        Command newInstance = new Command(i);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    /**
     * Notifies at the start, so the effect and item calls happen before the flee movement.
     */
    private void startFlee(Command command) {
        setStance((byte) command.args[0]);
        notifyEnd();
    }

    /**
     * Moves 6 along the facing and -6 in the other axis each tick, and removes the unit once its
     * tile leaves the camera's view rectangle.
     */
    private boolean checkFlee(Command command) {
        moveAndHalt(Sprite.signByFacing(6, getFacing()), -6);
        if (!getTile().intersects(Sprite.world.getCamera().getViewRect())) {
            setRemoved(true);
            return true;
        }
        return false;
    }

    public Command makeDyingStep(short i, byte b) {
        Command newInstance = new Command(i);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    private void startDying(Command command) {
        setStance((byte) command.args[0]);
        notifyEnd();
    }

    /**
     * In mode 2 this keeps waiting; the first check in mode 1 spawns effect 23 at the unit's cell
     * and removes it.
     */
    private boolean checkDying(Command command) {
        byte mode = getMode();
        if (mode == 2) {
            if (this.view.isEmpty()) {
                this.view.getWidth();
            }
        } else if (mode == 1) {
            byte facing = getFacing();
            int cellX = getCellX();
            int cellY = getCellY();
            Effect.getInstance().spawn((byte) 23, facing, cellX, cellY);
            setRemoved(true);
            return true;
        }
        return false;
    }

    /**
     * Argument layout: stance, then 1 or 0 for whether checkPatrol turns the unit around when a
     * walk ends.
     */
    public Command makeBoolStep(short i, byte b, boolean z) {
        Command newInstance = new Command(i);
        newInstance.args = new int[2];
        newInstance.args[0] = b;
        newInstance.args[1] = z ? 1 : 0;
        return newInstance;
    }

    private void startPatrol(Command command) {
        setStance((byte) command.args[0]);
    }

    // true when the walk ends at a range bound, an obstacle or a blocked move
    private boolean checkPatrol(Command command) {
        boolean z = false;
        boolean turn = command.args[1] == 1;
        byte facing = getFacing();
        if (this.distance > 0) {
            int step = Sprite.signByFacing(this.distance, facing);
            boolean retry = false;
            int cellX = getCellX();
            // Facing 4 ends at or past maxBound and facing 3 at or below minBound; with a window
            // of 14 to 26, a unit facing 4 at column 26 stops here.
            if (facing == 4 && cellX >= this.maxBound || facing == 3 && cellX <= this.minBound) {
                z = true;
            } else {
                // Both tests run before either is read. The walk ends when a step aside is
                // possible and the probe fails; otherwise tryMove decides.
                boolean aside = canStepAside(step);
                boolean probed = probe(step);
                if (aside && !probed) {
                    z = true;
                } else {
                    retry = true;
                }
            }
            if (retry && tryMove(step, 1)) {
                z = true;
            }
            // Turning only on completion makes the patrol loop on slot 0 reverse at each end of
            // its window.
            if (z && turn) {
                turnAround();
            }
        } else {
            z = true;
        }
        return z;
    }

    public Command makeIdleStep(short i, byte b) {
        Command newInstance = new Command(i);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    private void startIdle(Command command) {
        setStance((byte) command.args[0]);
    }

    /**
     * Runs when the idle frame ends; if the unit has changed rows, the patrol window is rebuilt
     * around its current column before walking resumes.
     */
    private boolean checkIdle(Command command) {
        boolean z = false;
        if (this.view.isEmpty()) {
            if (getCellY() != this.lastY) {
                computeAnchors();
            }
            z = true;
        }
        return z;
    }

    public Command makeHurtStep(short i, byte b) {
        Command newInstance = new Command(i);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    private void startHurt(Command command) {
        setStance((byte) command.args[0]);
    }

    /**
     * The hurt step lasts until checkGrounded reports true.
     */
    private boolean checkHurt(Command command) {
        return checkGrounded();
    }

    public Command makeFadeStep(short i, byte b) {
        Command newInstance = new Command(i);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    private void startFade(Command command) {
        setStance((byte) command.args[0]);
    }

    /**
     * Completion notifies and removes the unit in the same tick, once the fade frames are empty.
     */
    private boolean checkFade(Command command) {
        if (this.view.isEmpty()) {
            notifyEnd();
            setRemoved(true);
            return true;
        }
        return false;
    }

    /**
     * Always builds type 14, the walk handled by startExit and checkExit.
     */
    public Command makeExitStep(byte b) {
        Command newInstance = new Command(14);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    private void startExit(Command command) {
        setStance((byte) command.args[0]);
    }

    /**
     * These steps never report completion, so exit and result commands keep moving the unit along its
     * facing every tick until something else seeks away.
     */
    private boolean checkExit(Command command) {
        byte facing = getFacing();
        // Moves a full distance along the facing each tick.
        moveCellX(Sprite.signByFacing(this.distance, facing));
        return false;
    }

    /**
     * No builder here creates type 15, and its check never completes.
     */
    private void startNoop(Command command) {
    }

    private boolean checkNoop(Command command) {
        return false;
    }

    /**
     * Always builds type 16, handled by startResult and checkResult.
     */
    public Command makeResultStep(byte b) {
        Command newInstance = new Command(16);
        newInstance.args = new int[1];
        newInstance.args[0] = b;
        return newInstance;
    }

    private void startResult(Command command) {
        setStance((byte) command.args[0]);
    }

    private boolean checkResult(Command command) {
        // Uses a fixed 6 instead of distance, so every exit unit's fallback moves at the same
        // rate.
        moveCellX(Sprite.signByFacing(6, getFacing()));
        return false;
    }

    /**
     * The hit only counts if the target can act and its tile overlaps this unit's hit area. On a
     * hit the target takes damage through moveTo, and this unit runs moveTo(0), which for a
     * patrol unit forces its own value check.
     */
    public void attackWith(Mover mover, int damage, int targetPush, int selfPush) {
        if (mover.canAct()) {
            Rect tile = mover.getTile();
            if (hitArea().intersects(tile)) {
                knockBack(mover, targetPush, selfPush);
                mover.moveTo(damage);
                moveTo(0);
                drawLink(mover);
            }
        }
    }

    /**
     * Adds nothing to the inherited drawing.
     */
    public void paint(Graphics graphics) {
        super.paint(graphics);
    }
}
