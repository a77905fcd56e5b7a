/*
 * Plays a scripted scene in which three figures sharing one image, a donkey and a car are placed,
 * the car drives in, the figures are hidden after a pause, and the car and donkey leave. After
 * that, the car and donkey loop back and forth across the screen. The constructor builds the
 * command list once. After start(), each update call runs advanceProgram, which executes the
 * current command and then polls its completion check through runStep until it links to the next
 * index. When the script runs off its end, update switches to updateCars. loadSprites must run
 * before update or paint, because both dereference all five tiles.
 */
package game;

import app.core.DataSource;
import app.core.GameFlags;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import app.core.TileCell;
import game.actor.Sprite;
import game.board.Command;
import game.board.CommandList;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChaseScene {
	/**
	 * Created lazily, so the constructor and with it the script are built only once per run.
	 */
	private static ChaseScene instance;

	private static final byte TARGET_PLAYER = 1;
	private static final byte TARGET_MIDDLE = 2;
	private static final byte TARGET_TRAIL = 3;
	private static final byte TARGET_DONKEY = 4;
	private static final byte TARGET_CAR = 5;

	/**
	 * Stored per tile in the *Dir fields; applyAnimation turns DIR_REVERSE into orientation 2 and
	 * any other value into 0.
	 */
	private static final byte DIR_REVERSE = 3;
	private static final byte DIR_FORWARD = 4;

	/**
	 * Used as Command types, with type 5 written as a literal for sprite moves; a type of 0 or
	 * below ends the script.
	 */
	private static final byte ACTION_NONE = 0;
	private static final byte ACTION_MOVE_X = 1;
	private static final byte ACTION_FLAG = 2;
	private static final byte ACTION_REPEAT = 3;
	private static final byte ACTION_FRAME = 4;

	private static final byte MODE_RUN = 0;
	private static final byte MODE_WAIT = 1;

	private static final int REPEAT_STEPS = 10;

	/**
	 * 0 before start() (update does nothing), 2 while the script plays, MODE_WAIT while the car
	 * and donkey loop.
	 */
	private byte mode;

	private CommandList program;

	public TileCell lead;
	public TileCell middle;
	public TileCell trail;
	public TileCell donkey;
	public TileCell car;

	private byte leadDir;
	private byte middleDir;
	private byte trailDir;
	private byte donkeyDir;
	private byte carDir;

	/**
	 * Shared counter: count commands set it and count down, while timed set commands reset it to 0
	 * and count up, so each command's executor prepares it before its check reads it.
	 */
	private int repeat;

	private short startX;
	private short leftLimit;
	private short rightLimit;
	private short endX;
	private short step;

	/**
	 * Direction of the current loop pass; it is flipped only by beginForward and beginBackward.
	 */
	private boolean forward;

	private ChaseScene() {
		// initPositions must come first, because the last script command copies endX when it is
		// built; reversing the calls would bake in 0.
		initPositions();
		buildProgram();
	}

	public static ChaseScene getInstance() {
		if (instance == null) {
			instance = new ChaseScene();
		}
		return instance;
	}

	public void loadSprites() {
		Image playerImg = null;
		Image donkeyImg = null;
		Image carImg = null;
		ResourceLoader loader = new ResourceLoader("/r1", false);
		DataSource[] data = loader.loadAll(new String[] {"friend.png", "friend.sprite", "donkey.png", "donkey.sprite", "car.png", "car.sprite" });
		// The resources are loaded on every call, but tiles are only built while lead is null, so
		// a repeated call keeps the existing tiles and their positions until releaseSprites clears
		// them.
		if (lead == null) {
			playerImg = data[0].getImage();
			SpriteAnimation playerSprite = new SpriteAnimation(data[1]);
			donkeyImg = data[2].getImage();
			SpriteAnimation donkeySprite = new SpriteAnimation(data[3]);
			carImg = data[4].getImage();
			SpriteAnimation carSprite = new SpriteAnimation(data[5]);

			// All three figures share one image and one SpriteAnimation; they differ only by the
			// column chosen in setLeadDir, setMidDir and setTrailDir.
			lead = new TileCell(playerImg, playerSprite);
			middle = new TileCell(playerImg, playerSprite);
			trail = new TileCell(playerImg, playerSprite);
			donkey = new TileCell(donkeyImg, donkeySprite);
			car = new TileCell(carImg, carSprite);
		}
	}

	public void releaseSprites() {
		lead = null;
		middle = null;
		trail = null;
		donkey = null;
		car = null;
	}

	public void start() {
		mode = 2;
	}

	/**
	 * Returns true once the script is absent or has ended, and false while update should keep
	 * calling it.
	 */
	private boolean advanceProgram() {
		if (program == null) {
			return true;
		}
		Command cmd = program.currentCommand();
		if (cmd.type <= ACTION_NONE) {
			return true;
		}
		byte state = program.getMode();
		// In run mode the command's action happens once. Commands with done set also get their
		// completion check in this same call; others are not checked in this call.
		if (state == MODE_RUN) {
			execute(cmd);
			program.markExecuted();
			if (cmd.done) {
				state = MODE_WAIT;
			}
		}
		boolean result = false;
		if (state == MODE_WAIT) {
			result = runStep(cmd);
		}
		Command current = program.currentCommand();
		boolean stepChanged = false;
		// If executing changed the current command, no next link is followed here.
		if (cmd.type != current.type) {
			stepChanged = true;
		} else if (result) {
			short next = cmd.next;
			// The last command links to -1, so reaching it ends the script: markSkipped, then true
			// makes update enter the loop.
			if (next < 0 || next >= program.size()) {
				program.markSkipped();
				return true;
			}
			program.seek(next);
			current = program.currentCommand();
			stepChanged = true;
		}
		// The recursion lets a run of commands with done set, such as the ten built by
		// addMoveStep, be handled within one update instead of one per tick.
		if (stepChanged && current.done) {
			return advanceProgram();
		}
		return false;
	}

	private void execute(Command cmd) {
		switch (cmd.type) {
		case ACTION_MOVE_X:
			executeMove(cmd);
			break;
		case ACTION_FLAG:
			executeSet(cmd);
			break;
		case ACTION_REPEAT:
			executeCount(cmd);
			break;
		case ACTION_FRAME:
			executeFlag(cmd);
			break;
		case 5:
			executeSpriteMove(cmd);
			break;
		default:
			break;
		}
	}

	/**
	 * Besides returning the check's result, each poll advances the animation row of all five
	 * tiles, so tiles animate only while a check is being polled.
	 */
	private boolean runStep(Command cmd) {
		boolean result = false;
		switch (cmd.type) {
		case ACTION_MOVE_X:
			result = isReady(cmd);
			break;
		case ACTION_FLAG:
			result = checkCounter(cmd);
			break;
		case ACTION_REPEAT:
			result = tickCounter(cmd);
			break;
		case ACTION_FRAME:
			result = checkPassed(cmd);
			break;
		case 5:
			result = checkSpriteReached(cmd);
			break;
		default:
			break;
		}
		lead.advanceRow();
		middle.advanceRow();
		trail.advanceRow();
		donkey.advanceRow();
		car.advanceRow();
		return result;
	}

	// Builds the command script played after start(); each command links to the next by index.
	private void buildProgram() {
		// The script fills indices 0 to 19 of the 22 slots.
		CommandList list = new CommandList(22);
		program = list;
		short pc = 0;
		// With centerX 49, the figures stand at 73, 94 and 114, the donkey at 49, and the car
		// later stops at donkeyWalk 99.
		int centerX = GameFlags.layout == 13 ? 93 : 49;

		int lineA = centerX + 24;
		int lineB = centerX + 45;
		int lineC = centerX + 65;
		int ground = GameFlags.screenHeight - 24;

		int donkeyWalk = centerX + 50;
		int carRoad = GameFlags.screenHeight - 8;
		// Each call adds a face-forward command and an absolute placement. The car uses operation
		// 2 (column 1) and starts offscreen at -64 on its own road line.
		pc = addMoveStep(list, pc, TARGET_PLAYER, (byte) 1, lineA, ground);
		pc = addMoveStep(list, pc, TARGET_MIDDLE, (byte) 1, lineB, ground);
		pc = addMoveStep(list, pc, TARGET_TRAIL, (byte) 1, lineC, ground);
		pc = addMoveStep(list, pc, TARGET_DONKEY, (byte) 1, centerX, ground);
		pc = addMoveStep(list, pc, TARGET_CAR, (byte) 2, -64, carRoad);

		// The car drives to donkeyWalk at speed 5, facing forward since -64 <= 99. It uses column
		// 0 while moving and switches to column 1 on arrival.
		Command move = newSpriteInstr(TARGET_CAR, donkeyWalk, 5, (byte) 1, (byte) 2);
		list.setCommand(pc, move);
		pc++;
		move.next = pc;

		// Ten ticks pass before the figures are hidden.
		Command count = newCountInstr(REPEAT_STEPS);
		list.setCommand(pc, count);
		pc++;
		count.next = pc;

		pc = addFlagStep(list, pc, TARGET_PLAYER);
		pc = addFlagStep(list, pc, TARGET_MIDDLE);
		pc = addFlagStep(list, pc, TARGET_TRAIL);

		// The car drives off the right side to screenWidth + 48, the same x that startX uses.
		move = newSpriteInstr(TARGET_CAR, GameFlags.screenWidth + 40 + 8, 5, (byte) 1, (byte) 2);
		list.setCommand(pc, move);
		pc++;
		move.next = pc;

		// Steps of -1 make each of these wait for the end of the donkey's animation row. Direction
		// -1 keeps its current facing while operations 2, 3 and 4 pick columns 1, 2 and 3.
		move = newSetInstr(TARGET_DONKEY, (byte) 2, (byte) -1, -1);
		list.setCommand(pc, move);
		pc++;
		move.next = pc;

		move = newSetInstr(TARGET_DONKEY, (byte) 3, (byte) -1, -1);
		list.setCommand(pc, move);
		pc++;
		move.next = pc;

		move = newSetInstr(TARGET_DONKEY, (byte) 4, (byte) -1, -1);
		list.setCommand(pc, move);
		pc++;
		move.next = pc;

		// The donkey walks to endX in column 4; next = -1 ends the script after it arrives.
		move = newSpriteInstr(TARGET_DONKEY, endX, 5, (byte) 5, (byte) 5);
		list.setCommand(pc, move);
		pc++;
		move.next = -1;
	}

	/**
	 * Returns the index after the two commands it filled, so calls can be chained.
	 */
	private short addMoveStep(CommandList list, short pc, byte target, byte operation, int point, int groundY) {
		Command face = newSetInstr(target, operation, DIR_FORWARD, 0);
		list.setCommand(pc, face);
		pc++;
		face.next = pc;

		Command walk = newMoveInstr(target, point, groundY);
		list.setCommand(pc, walk);
		pc++;
		walk.next = pc;

		return pc;
	}

	private short addFlagStep(CommandList list, short pc, byte target) {
		Command flag = newFlagInstr(target, false);
		list.setCommand(pc, flag);
		pc++;
		flag.next = pc;

		return pc;
	}

	private Command newMoveInstr(byte target, int x, int y) {
		Command cmd = new Command(ACTION_MOVE_X);
		cmd.args = new int[3];
		cmd.args[0] = target;
		cmd.args[1] = x;
		cmd.args[2] = y;
		cmd.done = true;
		return cmd;
	}

	/**
	 * Places the tile absolutely; isReady always returns true, so the command completes in the
	 * same call.
	 */
	private void executeMove(Command cmd) {
		byte target = (byte) cmd.args[0];
		int x = cmd.args[1];
		int y = cmd.args[2];
		TileCell tile = spriteFor(target);
		tile.setOffset(x, y);
		return;
	}

	private boolean isReady(Command cmd) {
		return true;
	}

	// steps: 0 finishes at once, -1 waits for the animation row to end, otherwise the number of ticks to wait
	private Command newSetInstr(byte target, byte operation, byte direction, int steps) {
		Command cmd = new Command(ACTION_FLAG);
		cmd.args = new int[4];
		cmd.args[0] = target;
		cmd.args[1] = operation;
		cmd.args[2] = direction;
		cmd.args[3] = steps;
		if (steps == 0) {
			cmd.done = true;
		}
		return cmd;
	}

	/**
	 * A direction of -1 keeps the tile's current facing, and operation 0 changes nothing. repeat
	 * is reset so that checkCounter counts this command's ticks from zero.
	 */
	private void executeSet(Command cmd) {
		byte target = (byte) cmd.args[0];
		byte operation = (byte) cmd.args[1];
		byte direction = (byte) cmd.args[2];
		if (direction == -1) {
			direction = directionFor(target);
		}
		if (operation != ACTION_NONE) {
			applyOp(target, operation, direction);
		}
		repeat = 0;
		return;
	}

	private void applyOp(byte target, byte operation, byte direction) {
		switch (target) {
		case TARGET_PLAYER:
			setLeadDir(operation, direction);
			break;
		case TARGET_MIDDLE:
			setMidDir(operation, direction);
			break;
		case TARGET_TRAIL:
			setTrailDir(operation, direction);
			break;
		case TARGET_DONKEY:
			setDonkeyDir(operation, direction);
			break;
		case TARGET_CAR:
			setCarDir(operation, direction);
			break;
		default:
			break;
		}
	}

	/**
	 * For steps 3, the first two polls return false and the third returns true.
	 */
	private boolean checkCounter(Command cmd) {
		byte target = (byte) cmd.args[0];
		int steps = cmd.args[3];
		if (steps == 0) {
			return true;
		}
		if (steps == -1) {
			TileCell tile = spriteFor(target);
			return tile.isLastRow();
		}
		repeat++;
		if (repeat >= steps) {
			return true;
		}
		return false;
	}

	private Command newCountInstr(int steps) {
		Command cmd = new Command(ACTION_REPEAT);
		cmd.args = new int[1];
		cmd.args[0] = steps;
		return cmd;
	}

	/**
	 * With REPEAT_STEPS 10, tickCounter returns true on the tenth poll.
	 */
	private void executeCount(Command cmd) {
		repeat = cmd.args[0];
		return;
	}

	private boolean tickCounter(Command cmd) {
		boolean done = false;
		repeat--;
		if (repeat <= 0) {
			done = true;
		}
		return done;
	}

	private Command newFlagInstr(byte target, boolean state) {
		Command cmd = new Command(ACTION_FRAME);
		cmd.args = new int[2];
		cmd.args[0] = target;
		cmd.args[1] = state ? 1 : 0;
		return cmd;
	}

	private void executeFlag(Command cmd) {
		byte target = (byte) cmd.args[0];
		boolean visible = cmd.args[1] != 0;
		TileCell tile = spriteFor(target);
		tile.setVisible(visible);
		return;
	}

	private boolean checkPassed(Command cmd) {
		return true;
	}

	private Command newSpriteInstr(byte target, int targetX, int speed, byte startOp, byte endOp) {
		Command cmd = new Command(5);
		cmd.args = new int[5];
		cmd.args[0] = target;
		cmd.args[1] = targetX;
		cmd.args[2] = speed;
		cmd.args[3] = startOp;
		cmd.args[4] = endOp;
		return cmd;
	}

	/**
	 * Faces forward when the tile is left of or on the target, otherwise in reverse, and applies
	 * the start operation with that facing.
	 */
	private void executeSpriteMove(Command cmd) {
		byte target = (byte) cmd.args[0];
		int targetX = cmd.args[1];
		byte operation = (byte) cmd.args[3];
		TileCell tile = spriteFor(target);
		int currentX = tile.getOffsetX();
		byte direction = (byte) (currentX <= targetX ? DIR_FORWARD : DIR_REVERSE);
		applyOp(target, operation, direction);
		return;
	}

	/**
	 * The done test uses the x read before moveBy, so on the finishing tick the tile moves once
	 * more past the target. setOffsetX then snaps it back onto targetX after the end operation is
	 * applied.
	 */
	private boolean checkSpriteReached(Command cmd) {
		boolean done = false;
		byte target = (byte) cmd.args[0];
		int targetX = cmd.args[1];
		int speed = cmd.args[2];
		byte afterOp = (byte) cmd.args[4];
		TileCell tile = spriteFor(target);
		int currentX = tile.getOffsetX();
		int dirStep = Sprite.signByFacing(speed, directionFor(target));
		byte direction = directionFor(target);
		tile.moveBy(dirStep, 0);
		if (direction == DIR_FORWARD) {
			if (currentX >= targetX) {
				done = true;
			}
		} else if (direction == DIR_REVERSE) {
			if (currentX <= targetX) {
				done = true;
			}
		}
		if (done) {
			applyOp(target, afterOp, direction);
			tile.setOffsetX(targetX);
		}
		return done;
	}

	/**
	 * Returns null for an unknown target.
	 */
	private TileCell spriteFor(byte target) {
		TileCell tile = null;
		switch (target) {
		case TARGET_PLAYER:
			tile = lead;
			break;
		case TARGET_MIDDLE:
			tile = middle;
			break;
		case TARGET_TRAIL:
			tile = trail;
			break;
		case TARGET_DONKEY:
			tile = donkey;
			break;
		case TARGET_CAR:
			tile = car;
			break;
		default:
			break;
		}
		return tile;
	}

	/**
	 * Unknown targets report DIR_FORWARD.
	 */
	private byte directionFor(byte target) {
		byte direction = DIR_FORWARD;
		switch (target) {
		case TARGET_PLAYER:
			direction = leadDir;
			break;
		case TARGET_MIDDLE:
			direction = middleDir;
			break;
		case TARGET_TRAIL:
			direction = trailDir;
			break;
		case TARGET_DONKEY:
			direction = donkeyDir;
			break;
		case TARGET_CAR:
			direction = carDir;
			break;
		default:
			break;
		}
		return direction;
	}

	/**
	 * The operation is ignored for the three figures; each one always uses its own fixed column.
	 */
	private void setLeadDir(byte operation, byte direction) {
		lead.setColumn(0);
		leadDir = direction;
		return;
	}

	private void setMidDir(byte operation, byte direction) {
		middle.setColumn(1);
		middleDir = direction;
		return;
	}

	private void setTrailDir(byte operation, byte direction) {
		trail.setColumn(2);
		trailDir = direction;
		return;
	}

	/**
	 * Operations 1 to 5 pick columns 0 to 4; any other value keeps the current column but still
	 * updates the facing.
	 */
	private void setDonkeyDir(byte operation, byte direction) {
		switch (operation) {
		case TARGET_PLAYER:
			donkey.setColumn(0);
			break;
		case TARGET_MIDDLE:
			donkey.setColumn(1);
			break;
		case TARGET_TRAIL:
			donkey.setColumn(2);
			break;
		case TARGET_DONKEY:
			donkey.setColumn(3);
			break;
		case TARGET_CAR:
			donkey.setColumn(4);
			break;
		default:
			break;
		}
		applyAnimation(donkey, direction);
		donkeyDir = direction;
		return;
	}

	/**
	 * Operation 1 picks column 0 and 2 picks column 1; other values only update the facing.
	 */
	private void setCarDir(byte operation, byte direction) {
		switch (operation) {
		case TARGET_PLAYER:
			car.setColumn(0);
			break;
		case TARGET_MIDDLE:
			car.setColumn(1);
			break;
		default:
			break;
		}
		applyAnimation(car, direction);
		carDir = direction;
		return;
	}

	private void applyAnimation(TileCell tile, byte direction) {
		int substate = 0;
		if (direction == DIR_REVERSE) {
			substate = 2;
		}
		tile.setOrientation(substate);
	}

	public void onEnter() {
		return;
	}

	/** Runs the script, then loops the car and donkey once it has ended. */
	public void update() {
		if (mode == MODE_WAIT) {
			updateCars();
		} else if (mode == 2) {
			// When the script ends, the loop starts with a backward pass from the right.
			if (advanceProgram()) {
				mode = MODE_WAIT;
				beginBackward();
			}
		}
	}

	public void paint(Graphics g) {
		// Tiles are drawn in this order, so the car is painted over the others.
		lead.draw(g);
		middle.draw(g);
		trail.draw(g);
		donkey.draw(g);
		car.draw(g);
	}

	/**
	 * True only in the loop phase, not while the script plays or before start().
	 */
	public boolean isRunning() {
		if (mode == MODE_WAIT)
			return true;
		return false;
	}

	private void initPositions() {
		// With a screenWidth of 176, startX is 224 and endX is 220; the loop turns at endX on the
		// right and at rightLimit -44 on the left.
		startX = (short) (GameFlags.screenWidth + 40 + 8);
		leftLimit = -48;
		rightLimit = -44;
		endX = (short) (GameFlags.screenWidth + 12 + 32);
		step = (short) (GameFlags.spriteGap + 40);
	}

	/**
	 * Both tiles move 5 per tick, so the gap of step between them stays fixed. The turn points
	 * test the donkey's x, which trails the car in both directions.
	 */
	private void updateCars() {
		if (forward) {
			car.moveBy(5, 0);
			donkey.moveBy(5, 0);
			if (donkey.getOffsetX() >= endX) {
				beginBackward();
			}
		} else {
			car.moveBy(-5, 0);
			donkey.moveBy(-5, 0);
			if (donkey.getOffsetX() <= rightLimit) {
				beginForward();
			}
		}
		car.advanceRow();
		donkey.advanceRow();
		return;
	}

	/**
	 * The car starts at -48 in column 0 and the donkey starts step further left in column 4, both
	 * facing forward.
	 */
	private void beginForward() {
		forward = true;
		applyOp(TARGET_CAR, ACTION_MOVE_X, DIR_FORWARD);
		car.setOffsetX(leftLimit);
		applyOp(TARGET_DONKEY, TARGET_CAR, DIR_FORWARD);
		donkey.setOffsetX(leftLimit - step);
		return;
	}

	/**
	 * Mirrors beginForward from startX, with the donkey step to the right of the car. Its y is
	 * copied from the car so both share one line after the script.
	 */
	private void beginBackward() {
		forward = false;
		applyOp(TARGET_CAR, ACTION_MOVE_X, DIR_REVERSE);
		car.setOffsetX(startX);
		applyOp(TARGET_DONKEY, TARGET_CAR, DIR_REVERSE);
		donkey.setOffsetX(startX + step);
		donkey.setOffsetY(car.getOffsetY());
		return;
	}

}
