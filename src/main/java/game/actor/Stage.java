/*
 * Drives a scripted enemy actor through a linked chain of commands. readState loads its config,
 * spawn point, step parameters and column bounds. start then resets health and calls buildScript,
 * which stores the slot index of each key command in the *Step fields. Each update hands the chain
 * to applyAction. onActionStart begins a command by type, and canStartAction runs that type's
 * per-frame completion check plus hit tests. Steps jump with script.seek, choosing branches by
 * rageMode, which becomes 1 once health falls to config.mode percent. advance takes damage and
 * seeks the win or lose steps, while onStateChanged picks the animation for each state.
 */
package game.actor;

import game.Effect;
import game.GameScene;
import game.LevelData;
import game.ResourceManager;
import game.board.Command;
import game.board.CommandList;
import game.level.ItemSelector;
import game.level.Portal;
import app.core.ArrayUtil;
import app.tilemap.Camera;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Stage extends Mover {

	public EventData config;

	/**
	 * Built by buildScript, so it is null until start runs; canAct and checkPlayerHit test it
	 * before reading its cursor.
	 */
	public CommandList script;

	/**
	 * Either 0 or 1. start resets it to 0 and isTimedDone recomputes it from computeChance. At 1,
	 * states 2 and 5 rewrite tiles, and the wait, jump and timer steps take their alternate
	 * branches.
	 */
	private byte rageMode;

	/**
	 * Filled by readState in declaration order down to flagsValue; startDir is narrowed to a byte
	 * and the column bounds are packed after reading.
	 */
	private short spawnX;
	private short spawnY;
	private byte startDir;
	private short startParam;

	private short loopLimit;
	private short timerLength;
	private short resetLimit;

	public short targetX;
	public short targetY;
	private short exitX;
	private short exitY;
	private short limitX;

	private short minColumn;
	private short maxColumn;

	private int seed;

	private short flagsValue;

	/**
	 * Slot indices inside script, assigned by buildScript and passed to script.seek to jump along
	 * the chain.
	 */
	private short firstStep;

	private short retryStep;

	private short branchStep;

	private short attackStep;

	private short moveStep;

	private short idleStep;

	private short switchStep;

	private short loopStep;

	private short backStep;

	private short pendingStep;

	private short endStep;

	private short tweenStep;

	private short triggerStep;

	private short returnStep;

	private short winStep;

	private short loseStep;

	private short exitStep;

	public Stage() {
		phase = 4;
	}

	/**
	 * Acting needs an active actor that is in state 1 to 5 or 15. It also needs a script that,
	 * when in mode 1, is not parked on backStep or pendingStep.
	 */
	public boolean canAct() {
		if (!isActive()) {
			return false;
		} else {
			if (script != null
					&& script.getMode() == 1) {
				int id = script.getCursor();
				if (id == backStep || id == pendingStep) {
					return false;
				}
			}

			switch (getState()) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 15:
					return true;
				default:
					return false;
			}
		}
	}

	public boolean isIdle() {
		if (rageMode == 1 && getState() == 1) {
			return true;
		}
		return false;
	}

	public void advance(int damage, boolean force) {
		// Nothing happens unless there is damage or force is set. force alone still runs the
		// survive or lose branch without calling takeDamage.
		if (damage > 0 || force) {
			if (damage > 0) {
				subtractValue(damage);
				GameScene.getInstance().onEnemyHit();
			}

			// A surviving hit in state 15 jumps to winStep. Any other surviving hit sets state 6,
			// which isBlocked treats as blocked and canStartAction turns into 7 when its animation
			// ends.
			if (getValue() > 0) {
				if (getState() == 15) {
					script.seek(winStep);
				} else {
					setState((byte) 6);
				}
			} else {
				// On death the level gains 100 gold and the chain jumps to loseStep, whose 539 and
				// 540 commands play the final animations and then remove the actor.
				ResourceManager.getInstance().level.addGold(100);
				script.seek(loseStep);
				saveRunRecords();
			}
		}
	}

	/**
	 * Undoes what rage state 5 set up: clears the tile row, hides the two level objects, drops
	 * effects 24 and 25 from spawnRandomEnemies, and restarts at triggerStep.
	 */
	public void resetTurn() {
		fillArea(0);
		setFlags(false);
		script.seek(triggerStep);
		Effect.getInstance().removeEffects((byte) 24);
		Effect.getInstance().removeEffects((byte) 25);
	}

	public boolean canResetTurn() {
		if (getState() == 15) {
			return true;
		}
		return false;
	}

	/**
	 * Needs readState first, since config, the spawn point and every step parameter come from it;
	 * buildScript must precede the seek because it assigns firstStep.
	 */
	public void start() {
		value = maxValue;
		rageMode = 0;
		setMode((byte) 1);
		setStanceAndFacing((byte) 1, startDir);
		clearTileAt(config.x);
		setCellByPixel(spawnX, spawnY);
		resetFlags();
		buildScript();
		script.seek(firstStep);
	}

	public void update() {
		if (isRemoved()) {
			return;
		}

		applyAction(script);
	}

	private void playStep(Command command) {
		// Facing is corrected at the column bounds before the state is set.
		turnAtBounds();
		setState((byte) command.args[0]);
	}

	private boolean updateCounter(Command command) {
		boolean finished = false;
		int animIndex = view.getRow();
		// Through frame 8 the view is switched to the directed animation, from its frame 1. Frame 9
		// spawns the falling effects and fires the scene trigger.
		if (animIndex <= 8) {
			final byte dir = getFacing();
			int index = Sprite.getDirectedAnimation(command.args[1], dir);
			int frame = 1;
			setFrame(index, frame);
		}
		if (animIndex == 9) {
			spawnRandomEnemies();
			GameScene.getInstance().shake(1, false);
		}
		// Returns true only on the view's last row, ending the 537 command.
		if (view.isLastRow()) {
			finished = true;
		}
		return finished;
	}

	private void spawnRandomEnemies() {
		// Each effect starts at camera x plus a random offset up to the camera width, above zero
		// at y = -(20 + random(30)); random 12 gives y = -32. Each waits 8 + random(8) and is type
		// 24 or 25 with even odds.
		final int count = ArrayUtil.randomRange(4, 7);

		Camera c = Sprite.world.getCamera();
		int minX = c.getX();
		int maxX = c.getWidth();
		for (int i = 0; i < count; i++) {
			int x = minX + ArrayUtil.randomRange(0, maxX);
			int y = -(20 + ArrayUtil.random(30));
			int delay = 8 + ArrayUtil.random(8);

			int eff = ArrayUtil.random(100) < 50 ? 24 : 25;
			EffectSprite e = Effect.getInstance().spawn((byte) eff, (byte) 3, x, y);
			e.setTargetY(config.flag);
			e.setTargetX(config.delay);
			e.setDelay(delay);
		}
	}

	/**
	 * Returns the completion check chosen by command type, true meaning the command finished;
	 * unlisted types stay false. Afterwards it runs hit tests, promotes state 6, runs movement for
	 * the current mode, and passes the result to checkFinish.
	 */
	public boolean canStartAction(Command command) {
		setReady(false);
		boolean running = false;
		switch (command.type) {
			case 531:
				running = isActionDone(command);
				break;
			case 532:
				running = canRun(command);
				break;
			case 533:
				running = isFlickerDone(command);
				break;
			case 534:
			case 538:
				running = isMoveDone(command);
				break;
			case 535:
				running = isTimedDone(command);
				break;
			case 536:
				running = isWaitDone(command);
				break;
			case 537:
				running = updateCounter(command);
				break;
			case 539:
				running = isFinalDone(command);
				break;
			case 540:
				running = isEndDone(command);
				break;
			default:
				break;
		}
		// Attack hits are tested only during 533 commands and player contact only during 534; 538
		// shares isMoveDone but skips the contact test.
		if (command.type == 533) {
			checkAttackHit();
		} else if (command.type == 534) {
			checkPlayerHit();
		}
		// State 6 from advance becomes 7 once its animation reaches the last row; updateJump later
		// sends state 7 to moveStep.
		if (getState() == 6 && view.isLastRow()) {
			setState((byte) 7);
		}
		if (isActive() || !isRemoved()) {
			switch (getMode()) {
				case 1:
					finishStep();
					break;
				case 2:
					openMenu();
					break;
				default:
					break;
			}
		}
		if (isActive()) {
			autoAdjust();
		}
		checkFinish(running);
		return running;
	}

	/**
	 * For states 6 and 7, onFinish keeps the current state and stops instead of rewriting
	 * branchStep.
	 */
	protected boolean isBlocked() {
		byte state = getState();
		if (state == 6 || state == 7) {
			return true;
		}
		return false;
	}

	/**
	 * While getPrevY is negative it only waits to land: state 3 becomes 4 once y reaches 0.
	 * Otherwise, when aligned, mode returns to 1 and the chain jumps by state. State 4 goes to
	 * endStep in rage or attackStep otherwise, 7 to moveStep, 13 to returnStep; other states keep
	 * their place.
	 */
	protected void updateJump(byte riseState, byte fallState, byte landState) {
		byte state = getState();
		if (getPrevY() < 0) {
			if (aligned) {
				setPrevY(0);
			}
			if (getY() >= 0 && state == 3) {
				setState((byte) 4);
			}
		} else {
			if (moving) {
				setPrevX(0);
			}
			if (aligned) {
				setMode((byte) 1);
				if (state == 4) {
					script.seek(rageMode == 1 ? endStep : attackStep);
				} else if (state == 7) {
					script.seek(moveStep);
				} else if (state == 13) {
					script.seek(returnStep);
				}
			}
		}
	}

	protected void onStateChanged(byte newStance, byte newFacing) {
		// Sprite.applyStanceFacing passes the new state as newStance and the new facing as
		// newFacing, and most states map to config.animations[newStance - 1]. State 12 facing 3
		// uses slot 11; otherwise it plays animation 17 directly.
		switch (newStance) {
			case 1:
				view.setColumn(config.animations[0]);
				break;

			case 2:
				view.setColumn(config.animations[1]);

				if (rageMode == 1) {
					fillArea(5);
				}

				break;

			case 3:
				view.setColumn(config.animations[2]);
				break;

			case 4:
				view.setColumn(config.animations[3]);
				break;

			case 5:
				view.setColumn(config.animations[4]);

				if (rageMode == 1) {
					fillArea(1);
					setFlags(true);
				}

				break;
			case 6:
				view.setColumn(config.animations[5]);
				break;
			case 7:
				view.setColumn(config.animations[6]);
				break;
			case 8:
				view.setColumn(config.animations[7]);
				break;
			case 9:
				view.setColumn(config.animations[8]);
				break;
			case 10:
				view.setColumn(config.animations[9]);
				break;
			case 11:
				view.setColumn(config.animations[10]);
				break;
			case 12:
				if (newFacing == 3) {
					view.setColumn(config.animations[11]);
					break;
				}
				view.setColumn(17);
				break;
			case 13:
				view.setColumn(config.animations[12]);
				break;
			case 14:
				view.setColumn(config.animations[13]);
				break;
			case 15:
				view.setColumn(config.animations[14]);
				break;
			case 16:
				view.setColumn(config.animations[15]);
				break;
			case 17:
				view.setColumn(config.animations[16]);
				break;
			case 18:
				view.setColumn(config.animations[17]);
				break;
			default:
				break;

		}

		// setFrameForRight is skipped whenever the new state is 12.
		if (newStance != 12) {
			setFrameForRight(newFacing);
		}
	}

	/**
	 * Two-slot layout [state, value]; for the 537 step, updateCounter hands the value to
	 * getDirectedAnimation.
	 */
	private Command createStepWithValue(short type, byte arg1, int arg2) {
		Command cmd = new Command(type);
		cmd.args = new int[2];
		cmd.args[0] = arg1;
		cmd.args[1] = arg2;

		return cmd;
	}

	/**
	 * Layout [state, ticks], read by startTimed and isTimedDone.
	 */
	public Command createTimedStep(byte arg1, int arg2) {
		Command cmd = new Command(535);
		cmd.args = new int[2];
		cmd.args[0] = arg1;
		cmd.args[1] = arg2;

		return cmd;
	}

	private void startTimed(Command command) {
		setState((byte) command.args[0]);
		setTimer(command.args[1]);
	}

	/**
	 * When the timer expires, a change into rage jumps to switchStep and an unchanged mode jumps
	 * to idleStep. A change out of rage seeks nothing.
	 */
	private boolean isTimedDone(Command command) {
		boolean result = tickTimer();

		if (result) {
			byte type = computeChance();
			if (rageMode != type) {
				rageMode = type;
				if (rageMode == 1) {
					script.seek(switchStep);
				}
			} else {
				script.seek(idleStep);
			}
		}

		return result;
	}

	// 1 once health has dropped to the configured percentage of its maximum
	private byte computeChance() {
		// Integer products avoid division rounding: maxValue 200 and config.mode 30 give 6000, so
		// value 60 yields 1 and value 61 yields 0.
		int v = (getValue() * 100 <= getMaxValue() * config.mode) ? 1 : 0;
		return (byte) v;
	}

	public Command createWaitStep(byte arg0) {
		Command cmd = new Command(536);
		cmd.args = new int[1];
		cmd.args[0] = arg0;
		return cmd;
	}

	private void startWait(Command command) {
		setState((byte) command.args[0]);
	}

	/**
	 * At the animation end it jumps to backStep in rage or to retryStep otherwise; both slots hold
	 * a 533 step in state 2.
	 */
	private boolean isWaitDone(Command command) {
		boolean result = false;

		if (view.isLastRow()) {
			if (rageMode == 1) {
				script.seek(backStep);
			} else {
				script.seek(retryStep);
			}
			result = true;
		}

		return result;
	}

	public Command createFinalStep(byte arg0) {
		Command cmd = new Command(539);
		cmd.args = new int[1];
		cmd.args[0] = arg0;
		return cmd;
	}

	private void startFinal(Command command) {
		setState((byte) command.args[0]);
	}

	private boolean isFinalDone(Command command) {
		if (view.isLastRow()) {
			return true;
		}
		return false;
	}

	public Command createEndStep(byte arg0) {
		Command cmd = new Command(540);
		cmd.args = new int[1];
		cmd.args[0] = arg0;
		return cmd;
	}

	private void startEnd(Command command) {
		setState((byte) command.args[0]);
	}

	/**
	 * Removal and event 1 happen on the frame of the last animation row; exitStep's next is -1, so
	 * nothing follows.
	 */
	private boolean isEndDone(Command command) {
		if (view.isLastRow()) {

			setRemoved(true);
			triggerEvent(1);

			return true;
		}
		return false;
	}

	private void checkAttackHit() {
		int frameId = view.getTileId();
		// Only the frame whose tile id equals config.y deals damage, using that frame's rectangle
		// at index 0 with config.height and config.width.
		if (frameId == config.y) {
			PlayerData d = ResourceManager.getInstance().level;
			tryAttack(d, view.getRectAt(config.y, 0),
				config.height, config.width, true);
		}
	}

	// pushes the player back when touched, unless the actor is retreating
	private void checkPlayerHit() {
		PlayerData level = ResourceManager.getInstance().level;

		if (!level.canAct()) {
			return;
		}

		if (!(getY() < 0)) {
			return;
		}

		if (!tryHitAt(level, view.getRectAt(config.hitFrame, 0), level.getTile(),
			config.count)) {
			return;
		}

		// The player is moved vertically by config.colIndex whenever contact lands; only the
		// actor's own moveBy(0, 0) below is skipped on the back and pending slots.
		level.moveBy(0, config.colIndex);

		if (script != null) {
			if (script.getMode() == 1) {
				int id = script.getCursor();
				if (id == backStep || id == pendingStep) {
					return;
				}
			}
		}

		moveBy(0, 0);
	}

	/**
	 * Runs each frame in mode 2: sets bounds, advances movement, then lets updateJump settle the
	 * landing and pick the next step.
	 */
	private void openMenu() {
		setBounds(Sprite.noneDir, Sprite.cellShift);
		advance();
		updateJump((byte) 3, (byte) 4, (byte) 5);

	}


	private byte getState() { return getStance(); }

	private void stop() { stopMoving(); }

	private Command createBasicStep(short type, byte stance, int limit) { return createAction(type, stance, limit); }

	// switches the view to the animation once, starting at the given frame
	private void setFrame(int anim, int frame) {
		if (view.getColumn() != anim) {
			view.setColumn(anim);
			view.setRow(frame);
		}
	}

	public boolean isEnraged() { return computeChance() == 1; }

	/**
	 * Builds a 533 command using the given value as its state and -1 as its limit.
	 */
	private Command makeStep(byte direction) {
		return createBasicStep((short) 533, direction, -1);
	}

	private void startFlicker(Command command) {
		turnAtBounds();
		onActionBegin(command);
	}

	private boolean isFlickerDone(Command command) {
		return isActionDone(command);
	}

	/**
	 * Builds the chain of commands that drives this actor; the stored step
	 * indices are used to jump within the chain.
	 */
	private void buildScript() {
		// Created with 20; the code below fills slots 0 to 18.
		script = new CommandList(20);

		int id = 0;

		Command c = createBasicStep((short) 531, (byte) 1, startParam);
		script.setCommand(id, c);
		firstStep = (short) id;
		id++;

		// Each link is set on the previous command after id is bumped, so it points at the slot
		// about to be filled.
		c.next = (short) id;

		c = makeStep((byte) 2);
		script.setCommand(id, c);
		retryStep = (short) id;
		id++;

		c.next = (short) id;

		// branchStep moves toward targetX and targetY; onFinish may later replace this slot with a
		// zero move.
		c = createStep((short) 534, (byte) 3, targetX,
			targetY);
		script.setCommand(id, c);
		branchStep = (short) id;
		id++;

		c.next = (short) id;

		c = createBasicStep((short) 531, (byte) 5, -1);
		script.setCommand(id, c);
		attackStep = (short) id;
		id++;

		// The attack step closes the main cycle, slots 0 to 3, back to firstStep.
		c.next = firstStep;

		c = createBasicStep((short) 531, (byte) 8, -1);
		script.setCommand(id, c);
		moveStep = (short) id;
		id++;

		c.next = (short) id;

		c = createTimedStep((byte) 9, timerLength);
		script.setCommand(id, c);
		id++;

		c.next = (short) id;

		c = createWaitStep((byte) 10);
		script.setCommand(id, c);
		idleStep = (short) id;
		id++;

		c.next = backStep;

		c = createBasicStep((short) 531, (byte) 11, -1);
		script.setCommand(id, c);
		switchStep = (short) id;
		id++;

		c.next = (short) id;

		c = makeStep((byte) 2);
		script.setCommand(id, c);
		backStep = (short) id;
		id++;

		c.next = (short) id;

		c = createStep((short) 534, (byte) 3, 0,
			exitX);
		script.setCommand(id, c);
		pendingStep = (short) id;
		id++;

		c.next = (short) id;

		c = createBasicStep((short) 531, (byte) 5, -1);
		script.setCommand(id, c);
		endStep = (short) id;
		id++;

		c.next = (short) id;

		c = createBasicStep((short) 531, (byte) 1, loopLimit);
		script.setCommand(id, c);
		loopStep = (short) id;
		id++;

		c.next = (short) id;

		// exitY here is the animation base that updateCounter passes to getDirectedAnimation.
		c = createStepWithValue((short) 537, (byte) 12,
			exitY);
		script.setCommand(id, c);
		tweenStep = (short) id;
		id++;

		// Slots 11 and 12 repeat until a seek leaves them.
		c.next = loopStep;

		c = createStep((short) 538, (byte) 13, 0,
			limitX);
		script.setCommand(id, c);
		triggerStep = (short) id;
		id++;

		c.next = (short) id;

		c = createBasicStep((short) 531, (byte) 14, -1);
		script.setCommand(id, c);
		returnStep = (short) id;
		id++;

		c.next = (short) id;

		c = createBasicStep((short) 531, (byte) 15, resetLimit);
		script.setCommand(id, c);
		id++;

		// Slots 15 and 16 both continue into idleStep at slot 6.
		c.next = idleStep;

		c = createBasicStep((short) 531, (byte) 16, -1);
		script.setCommand(id, c);
		winStep = (short) id;
		id++;

		c.next = idleStep;

		c = createFinalStep((byte) 17);
		script.setCommand(id, c);
		loseStep = (short) id;
		id++;

		c.next = (short) id;

		c = createEndStep((byte) 18);
		script.setCommand(id, c);
		exitStep = (short) id;
		id++;

		c.next = -1;
	}

	/**
	 * Starting half of each command type, paired with the checks in canStartAction; 534 and 538
	 * share startMoveTo.
	 */
	public void onActionStart(Command command) {
		switch (command.type) {
			case 531:
				onActionBegin(command);
				break;
			case 532:
				onActionStep(command);
				break;
			case 533:
				startFlicker(command);
				break;
			case 534:
			case 538:
				startMoveTo(command);
				break;
			case 535:
				startTimed(command);
				break;
			case 536:
				startWait(command);
				break;
			case 537:
				playStep(command);
				break;
			case 539:
				startFinal(command);
				break;
			case 540:
				startEnd(command);
				break;
			default:
				break;
		}
	}

	/**
	 * Example: finishing in state 3 while active sets nextState to 4. branchStep is then replaced
	 * by a 534 move to (0, 0) in state 4, which startMoveTo turns into a stop. The old next link
	 * is kept, and the original target is gone until start rebuilds the chain.
	 */
	protected void onFinish() {
		boolean isDead = isBlocked();
		byte nextState = isDead ? getState() : (byte) 4;
		if (isActive()) {
			if (isDead) {
				stop();
			} else {
				short index = branchStep;

				Command cmd = script.getCommand(index);
				int next = cmd.next;

				cmd = createStep((short) 534, nextState, 0, 0);
				script.setCommand(index, cmd);
				cmd.next = (short) next;

				script.seek(index);
			}
		} else {
			stop();
			setState(nextState);
		}
	}

	/**
	 * Compared against the packed bounds from readState: at or left of minColumn faces 4, at or
	 * right of maxColumn faces 3, between them keeps the facing.
	 */
	private void turnAtBounds() {
		int col = getCellX();

		if (col <= minColumn) {
			setFacing((byte) 4);
		} else if (col >= maxColumn) {
			setFacing((byte) 3);
		}
	}

	public Command createStep(short type, byte state, int x, int y) {
		Command c = new Command(type);
		c.args = new int[3];
		c.args[0] = state;
		c.args[1] = x;
		c.args[2] = y;

		return c;
	}

	private void startMoveTo(Command command) {
		byte v = (byte) command.args[0];
		int x = command.args[1];
		int y = command.args[2];
		// A zero offset on both axes means stop in place rather than move.
		if (x == 0 && y == 0) {
			stop();
		} else {
			moveBy(x, y);
		}
		setState(v);
	}

	/**
	 * Finishes only on the frame where the previous mode is 2 and the current mode is 1, the
	 * switch updateJump makes on landing.
	 */
	private boolean isMoveDone(Command command) {
		boolean isFinished = false;
		int x = getPrevMode();
		int y = getMode();
		boolean done = false;
		if (x == 2) {
			if (y == 1) {
				done = true;
			}
		}
		if (done) {
			isFinished = true;
		}
		return isFinished;
	}

	private void fillArea(int value) {
		// Covers row 10, columns 5 to 32 inclusive, 28 tiles: value 0 in resetTurn, 5 and 1 in
		// rage states 2 and 5.
		int minX = 5, minY = 10, maxX = 32, maxY = 10;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				Sprite.world.setTile(x, y, value);
			}
		}

	}

	/**
	 * Both lookups are expected to find an object, since visibility is set on each result
	 * directly.
	 */
	private void setFlags(boolean value) {
		LevelData level = LevelData.getInstance();
		Sprite flag = (ItemSelector) level.findObject(32, 1);
		Sprite portal = (Portal) level.findObject(33, 1);
		flag.setVisible(value);
		portal.setVisible(value);
	}

	/**
	 * Reads a fixed 40-byte record: 17 shorts, the int seed, then flagsValue. The column bounds
	 * are passed through GameScene.packKey with 8 after reading, and turnAtBounds compares
	 * getCellX against these packed values.
	 */
	public void readState(DataInputStream dais) throws IOException {
		height = dais.readShort();
		short id = dais.readShort();
		config = ResourceManager.getInstance().findProp(id);

		spawnX = dais.readShort();
		spawnY = dais.readShort();

		startDir = (byte) dais.readShort();
		maxValue = dais.readShort();

		startParam = dais.readShort();

		loopLimit = dais.readShort();
		timerLength = dais.readShort();
		resetLimit = dais.readShort();

		targetX = dais.readShort();
		targetY = dais.readShort();
		exitX = dais.readShort();
		exitY = dais.readShort();
		limitX = dais.readShort();

		minColumn = dais.readShort();
		maxColumn = dais.readShort();

		seed = dais.readInt();

		flagsValue = dais.readShort();

		minColumn = (short) GameScene.packKey(minColumn, 8);
		maxColumn = (short) GameScene.packKey(maxColumn, 8);
	}

	public void paint(Graphics g) {
		super.paint(g);

		// Drawn after super.paint so the overlay sits on top of the sprite.
		paintOverlay(g);
	}

}
