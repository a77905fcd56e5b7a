/*
 * A stage hero built as a Mover and driven by a CommandList that buildActions assembles from
 * command codes 501 and 503 to 506. load reads its stats from a stream, and reset uses them to
 * restore value, position and flags, rebuild the command chain and start it at the idle move.
 * onActionStart and canStartAction dispatch on each command's type code to the start and
 * completion handlers below. Damage arrives through advance, which sends the chain to the wait
 * command or, at zero value, to the guard command, whose completion removes the hero and fires
 * event 1. load must run before reset, and reset before update, because reset reads stageData and
 * builds actions.
 */
package game.actor;

import app.core.Rect;
import game.GameScene;
import game.ResourceManager;
import game.board.Command;
import game.board.CommandList;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Hero extends Mover {

    /**
     * handleCheck sends the first low-value roll to checkAction and sets this, so every later roll
     * jumps straight to dashAction; reset clears it.
     */
    private boolean alternate;
    /**
     * Pixel start position read by load and applied by reset through setCellByPixel.
     */
    private short startX, startY;
    /**
     * Facing restored on each reset; load reads it as a short and narrows it to a byte.
     */
    private byte direction;
    private int seed;

    // action indices within actions
    private short idleAction, baseAction, checkAction, dashAction, guardAction;

    /**
     * attackRange and hitDamage are the speeds of the idle and dash move commands; lowerBound and
     * upperBound are the packed cell limits at which checkRange ends a move.
     */
    private short attackRange, hitDamage, lowerBound, upperBound, lifetime;
    public MapHeader stageData;
    public CommandList actions;
    /**
     * Set by loadSpan when a move command starts and read on every canStartAction pass of that
     * command to strike the player.
     */
    private short strikePush, strikeDamage, strikeFrame;

    public Hero() {
        phase = 3;
    }

    /**
     * Example: with value 10, n = 4 leaves 6 and seeks the wait command at baseAction. With n =
     * 12, setValue clamps to 0, so the else branch runs. n <= 0 with force true skips the damage
     * and only reseeks the chain.
     */
    public void advance(int n, boolean force) {
        if (n <= 0 && !force) {
            return;
        }
        if (n > 0) {
            subtractValue(n);
            GameScene.getInstance().onHeroDamaged();
        }
        // Value is clamped at zero by setValue, so zero here means defeated: the guard chain runs
        // and the run's records are saved through saveRunRecords.
        if (getValue() > 0) {
            actions.seek(baseAction);
        } else {
            ResourceManager.getInstance().level.addGold(50);
            actions.seek(guardAction);
            saveRunRecords();
        }
    }

    /**
     * The rejected stances 2, 3, 4 and 6 are the byte arguments given to the wait, check, 501 and
     * guard commands in buildActions, so the hero cannot be hit while those run or after its value
     * reaches zero.
     */
    public boolean canAct() {
        if (!hasValue()) {
            return false;
        }
        byte stance = getStance();
        if (stance == 2 || stance == 3 || stance == 4
                || stance == 6) {
            return false;
        }
        return true;
    }

    public void update() {
        if (isRemoved()) {
            return;
        }
        applyAction(actions);
    }

    /**
     * Stances 1 to 6 map in order to the first six entries of stageData.tileIndices; any other
     * stance keeps the current animation but still sets the frame for the facing.
     */
    protected void onStateChanged(byte newStance, byte newFacing) {
        switch (newStance) {
            case 0x01: 
                view.setAnimation(stageData.tileIndices[0]);
                break;
            case 0x02:
                view.setAnimation(stageData.tileIndices[1]);
                break;
            case 0x03:
                view.setAnimation(stageData.tileIndices[2]);
                break;
            case 0x04:
                view.setAnimation(stageData.tileIndices[3]);
                break;
            case 0x05:
                view.setAnimation(stageData.tileIndices[4]);
                break;
            case 0x06:
                view.setAnimation(stageData.tileIndices[5]);
                break;
        }
        setFrameForRight(newFacing);
    }

    // each command's next is the index run after it, -1 ends the chain
    private void buildActions() {
        // Resulting layout: 0 idle move (loops on itself), 1 wait, then 2 check, 3 command 501,
        // then 4 dash move (loops on itself), and 5 guard (ends the chain). The check command gets
        // no next because handleCheck always seeks on completion. Only six of the ten slots are
        // used.
        Command idle, wait, check, step, move, guard;
        actions = new CommandList(10);
        short i = 0;

        idle = newMoveAction(
                (byte) 1,
                attackRange, true, false);
        actions.setCommand(i, idle);
        idleAction = i;
        i++;
        // Pointing idle back at itself keeps the hero patrolling until advance or handleCheck
        // seeks elsewhere.
        idle.next = idleAction;

        wait = newWaitAction((byte) 2);
        actions.setCommand(i, wait);
        baseAction = i;
        i++;
        wait.next = i;

        check = newCheckAction((byte) 3);
        actions.setCommand(i, check);
        i++;

        step = createAction((short) 501, (byte) 4, -1);
        actions.setCommand(i, step);
        checkAction = i;
        i++;
        step.next = i;

        move = newMoveAction(
                (byte) 5, hitDamage, true, true);
        actions.setCommand(i, move);
        dashAction = i;
        i++;
        move.next = dashAction;

        guard = newGuardAction((byte) 6);
        actions.setCommand(i, guard);
        guardAction = i;

        guard.next = -1;
    }

    /**
     * Only the six codes used by buildActions are handled; any other type does nothing at start.
     */
    public void onActionStart(Command a) {
        switch (a.type) {
            case 501:
                onActionBegin(a);
                break;
            case 502:
                turnTowards(a);
                break;
            case 503:
                loadSpan(a);
                break;
            case 504:
                applyWait(a);
                break;
            case 505:
                applyCheck(a);
                break;
            case 506:
                applyGuard(a);
                break;
        }
    }

    public boolean canStartAction(Command a) {
        // Readiness is cleared before dispatch so the handlers and checkFinish see the state of
        // this pass only.
        setReady(false);
        boolean finish = false;
        switch (a.type) {
            case 501:
                finish = isActionDone(a);
                break;
            case 502:
                finish = waitForPosition(a);
                break;
            case 503:
                finish = checkRange(a);
                break;
            case 504:
                finish = checkIdle(a);
                break;
            case 505:
                finish = handleCheck(a);
                break;
            case 506:
                finish = tryGuard(a);
                break;
        }
        // The player is struck through the hero's frame rectangle at index strikeFrame, with
        // strikeDamage as the damage passed to the player's moveTo.
        if (a.type == 503) {
            // This runs on every pass while a move command is active, not only when it starts, so
            // contact deals damage each frame the rectangles overlap.
            strike(ResourceManager.getInstance().level,
                    strikeFrame, strikeDamage, strikePush, 0);
        }
        // autoAdjust can apply moveTo(maxValue), so it is skipped once the hero is already at zero
        // to avoid re-entering advance.
        if (hasValue()) {
            autoAdjust();
        }
        checkFinish(finish);
        return finish;
    }

    /**
     * Argument layout read back by loadSpan and checkRange: 0 stance, 1 speed, 2 turn flag, 3
     * ground flag.
     */
    public Command newMoveAction(byte mode, int speed, boolean turn, boolean onGround) {
        Command action = new Command(503);
        action.args = new int[4];
        action.args[0] = mode;
        action.args[1] = speed;
        action.args[2] = turn ? 1 : 0;
        action.args[3] = onGround ? 1 : 0;
        return action;
    }

    private void loadSpan(Command a) {
        byte stance = (byte) a.args[0];
        // The idle move passes false and the dash move passes true, so the two moves take their
        // strike damage, push and frame from different stageData fields.
        boolean onGround = a.args[3] != 0;
        setStance(stance);
        if (onGround) {
            strikeDamage = stageData.targetTile;
            strikePush = stageData.spawnCount;
            strikeFrame = stageData.startTile;
        } else {
            strikeDamage = stageData.moveRange;
            strikePush = stageData.frameDelay;
            strikeFrame = stageData.lastTile;
        }
    }

    /**
     * The move finishes at a cell limit for the current facing, or when canStepAside or tryMove
     * report success. Example: facing 4 with cellX at or beyond upperBound finishes at once. A
     * speed of zero or less finishes without moving.
     */
    private boolean checkRange(Command a) {
        boolean finish = false;
        short range = (short) a.args[1];
        boolean turn = a.args[2] == 1;
        byte facing = getFacing();
        if (range > 0) {
            int signedSpeed = Sprite.signByFacing(range, facing);
            if ((facing == 4 && getCellX() >= upperBound)
                    || (facing == 3 && getCellX() <= lowerBound)) {
                finish = true;
            } else if (canStepAside(signedSpeed)) {
                finish = true;
            } else if (tryMove(signedSpeed, 1)) {
                finish = true;
            }
            // Both move commands pass turn = true, so every finished pass reverses the facing and
            // the looping command walks back the other way.
            if (finish && turn) {
                turnAround();
            }
        } else {
            finish = true;
        }
        return finish;
    }

    public Command newWaitAction(byte stance) {
        Command action = new Command(504);
        action.args = new int[1];
        action.args[0] = stance;
        return action;
    }

    private void applyWait(Command a) {
        setStance((byte) a.args[0]);
    }

    private boolean checkIdle(Command a) {
        boolean finish = false;
        if (view.isAnimationDone()) {
            finish = true;
        }
        return finish;
    }

    public Command newCheckAction(byte stance) {
        Command action = new Command(505);
        action.args = new int[1];
        action.args[0] = stance;
        return action;
    }

    private void applyCheck(Command a) {
        setStance((byte) a.args[0]);
    }

    private boolean handleCheck(Command a) {
        // The roll is taken before the animation check. Once the animation ends, the completion
        // always seeks a new command: idle when the roll is 0, and the 501 or dash command when it
        // is 1.
        byte slot = rollOutcome();
        if (view.isAnimationDone()) {
            if (slot == 0) {
                actions.seek(idleAction);
            } else if (slot == 1) {
                if (alternate) {
                    actions.seek(dashAction);
                } else {
                    actions.seek(checkAction);
                    alternate = true;
                }
            }
            return true;
        }
        return false;
    }

    public Command newGuardAction(byte pose) {
        Command action = new Command(506);
        action.args = new int[1];
        action.args[0] = pose;
        return action;
    }

    private void applyGuard(Command a) {
        setStance((byte) a.args[0]);
    }

    private boolean tryGuard(Command a) {
        if (view.isAnimationDone()) {
            // The hero is marked removed before the event fires, so update skips it from the next
            // frame on.
            setRemoved(true);
            triggerEvent(1);
            return true;
        }
        return false;
    }

    public boolean isEnraged() { return rollOutcome() == 1; }

    // 1 once the remaining value drops to the stage's percentage of the maximum
    private byte rollOutcome() {
        // Example: maxValue 200 and stageData.flags 30 compare value * 100 against 6000, so value
        // 60 or less returns 1.
        int slot = (getValue() * 100 <= getMaxValue() * stageData.flags)
                ? 1
                : 0;
        return (byte) slot;
    }

    /**
     * Only a target that can act is hit. The target takes damage, and the hero calls moveTo(0),
     * which with force false leaves it untouched.
     */
    public void strike(Mover m, int frameIndex, int damage, int targetPush, int selfPush) {
        if (!m.canAct()) {
            return;
        }
        Rect t = m.getTile();
        // The hero's frame rectangle at frameIndex, column 0, is tested against the target's tile.
        Rect a = cellAt(frameIndex);
        if (a.intersects(t)) {
            knockBack(m, targetPush, selfPush);
            m.moveTo(damage);
            moveTo(0);
            drawLink(m);
        }
    }

    private Rect cellAt(int range) {
        return view.getFrameRect(range, 0);
    }

    public void reset() {
        // Assigned directly rather than through setValue, so previousValue keeps whatever it held
        // before the reset.
        value = maxValue;
        setMode((byte) 1);
        setStanceAndFacing((byte) 1, direction);
        clearTileAt(stageData.firstTile);
        setCellByPixel(startX, startY);
        alternate = false;
        resetFlags();
        // The chain is rebuilt from the current stat fields, so a load between resets takes effect
        // here; seek must follow because actions is replaced.
        buildActions();
        actions.seek(idleAction);
    }

    public void load(DataInputStream in) throws IOException {
        height = in.readShort();
        short stageIndex = in.readShort();
        stageData = ResourceManager.getInstance().findItem(
                stageIndex);
        startX = in.readShort();
        startY = in.readShort();
        direction = (byte) in.readShort();
        maxValue = in.readShort();
        attackRange = in.readShort();
        hitDamage = in.readShort();
        lowerBound = in.readShort();
        upperBound = in.readShort();
        seed = in.readInt();
        lifetime = in.readShort();
        // The bounds are passed through GameScene.packKey with 8 only after being read, so the
        // stream stores them unpacked while checkRange compares packed cell values.
        lowerBound = (short) GameScene.packKey(lowerBound, 8);
        upperBound = (short) GameScene.packKey(upperBound, 8);
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The overlay is painted after the sprite, so it is drawn on top.
        paintOverlay(g);
    }
}
