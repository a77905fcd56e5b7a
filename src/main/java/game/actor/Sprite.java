/*
 * Base class for actors that move on a tile grid shared through the static world. It keeps a pixel
 * position (cellX/cellY) that is pushed into both the drawn TileCell and the HitBox tracker, plus
 * per-tick velocities posX/posY. advance adds speed to posY, capped at limit, and then moves by
 * both velocities. tryMove and tryMoveAlong shorten each step to the nearest tile or LevelData
 * object and report whether it was cut short. updateState turns those results into rise, fall and
 * land stances, and every stance or facing change passes through applyStanceFacing so subclasses
 * see it in onStateChanged. Further helpers push targets with a decaying offset, run CommandList
 * actions, and update, prune or paint whole vectors of sprites.
 */
package game.actor;

import app.core.FixedRect;
import app.core.Rect;
import app.core.MathUtil;
import app.core.SpriteAnimation;
import app.core.TileCell;
import app.core.TileMath;
import app.core.TileSprite;

import game.GridView;
import game.ItemTable;
import game.LevelData;
import game.board.CommandList;
import game.board.Command;
import game.board.HitBox;
import game.level.TimedAction;
import game.level.Timer;
import game.level.Door;
import game.level.Trap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
	public byte facing;
	private byte prevFacing;
	public static byte noneDir;
	/**
	 * Subtracted from speed when advance runs while isSliding reports true.
	 */
	public static byte stepUnit;
	public static byte cellShift;
	/**
	 * Passed as the per-tick slowdown to moveTowardsStep by attackWith and knockBack.
	 */
	public static byte effectKind;
	/**
	 * One grid is shared by every Sprite, and it must be assigned before any tile probe, column
	 * conversion or camera call is made.
	 */
	public static GridView world;
	private byte stance;
	public TileCell view;
	protected byte phase;
	public short width;
	protected short height;
	/**
	 * Its offset follows setCellX/setCellY, so collision rectangles move with the sprite.
	 */
	protected HitBox tracker = new HitBox();
	/**
	 * World position in pixels despite the name: setCellByPixel converts a column and row to
	 * pixels before storing them here.
	 */
	private short cellX;
	private short cellY;
	private short prevCellX;
	private short prevCellY;
	private boolean removed;
	/**
	 * Set on every change of cellX (rowChanged on every change of cellY); this class does not
	 * reset either flag.
	 */
	public boolean cellChanged;
	public boolean rowChanged;
	private boolean ready;
	/**
	 * Counts ticks since the last setReady(true); tickCounter wraps it back to 0 before it can
	 * overflow.
	 */
	private int timer;
	public short radius;
	/**
	 * Horizontal distance applied per tick by advance and snapToGrid; setPrevX saves the old value
	 * into prevX before replacing it.
	 */
	private int posX;
	private int prevX;
	/**
	 * Vertical distance per tick; advance adds speed to it every call, and negative values are
	 * treated as rising.
	 */
	private int posY;
	private int prevY;
	/**
	 * Added to posX on each snapToGrid call; it carries the opposite sign of posX so the push
	 * shrinks toward zero.
	 */
	private int offset;
	/**
	 * Added to posY on each advance call; limit caps the result.
	 */
	private int speed;
	private int limit;
	/**
	 * True when the last horizontal move in advance was cut short by a tile or object.
	 */
	protected boolean moving;
	/**
	 * True when the last vertical move in advance was cut short.
	 */
	protected boolean aligned;
	private byte prevMode;
	/**
	 * 1 zeroes velocities, offset and speed; 2 clears only offset (see setMode).
	 */
	private byte mode;
	protected boolean visible = true;
	/**
	 * Chooses where createEffect spawns: 0 at the tracker centre, 1 at the top of the outer rect.
	 */
	private byte shape = 0;
	/**
	 * Countdown for tickTimer and count-up for isActionDone; onActionBegin resets it.
	 */
	protected short timerCount;

	public abstract void update();

	protected abstract void onStateChanged(byte newStance, byte newFacing);

	public void setImage(Image imageData, SpriteAnimation sa) {
		this.view = new TileCell(imageData, sa);
	}

	public void setSheet(TileSprite tm, SpriteAnimation ani) {
		this.view = new TileCell(tm, ani);
	}

	public short getHeight() {
		return height;
	}

	public byte getPhase() {
		return phase;
	}

	public void setHeight(int v) {
		this.height = (short) v;
	}

	public short getWidth() {
		return width;
	}

	/**
	 * Reads the tracker centre, not posX; getX returns the velocity field.
	 */
	public int getPosX() {
		return tracker.getCenterX();
	}

	public int getPosY() {
		return tracker.getCenterY();
	}

	protected void refreshView() {
		if (view != null) {
			view.advanceRow();
		}
	}

	public void setStance(byte v) {
		setStanceAndFacing(v, facing);
	}

	public void setFacing(byte v) {
		setStanceAndFacing(stance, v);
	}

	/**
	 * Calls through only when stance or facing actually differs, so a repeated request does not
	 * re-run onStateChanged or reset the ready timer.
	 */
	public void setStanceAndFacing(byte newStance, byte newFacing) {
		if ((this.stance != newStance) || (this.facing != newFacing)) {
			applyStanceFacing(newStance, newFacing);
		}
	}

	/**
	 * onStateChanged runs before the fields change, so a subclass can still read the old stance
	 * and facing from the fields while receiving the new ones as arguments.
	 */
	protected void applyStanceFacing(byte newStance, byte newFacing) {
		onStateChanged(newStance, newFacing);
		setReady(true);
		prevFacing = facing;
		facing = newFacing;
		stance = newStance;
	}

	/**
	 * Only a true value clears the timer; passing false leaves the count running.
	 */
	protected void setReady(boolean v) {
		ready = v;
		if (ready) {
			timer = 0;
		}
	}

	protected void tickCounter() {
		timer++;
		if (timer >= 2147483637) {
			timer = 0;
		}
	}

	protected boolean isReady() {
		return ready;
	}

	/**
	 * Sets both velocities; each setter first moves the current value into prevX or prevY.
	 */
	public void setPosition(int posX, int posY) {
		setPrevX(posX);
		setPrevY(posY);
	}

	/**
	 * Despite the name this writes posX; the former posX becomes prevX.
	 */
	public void setPrevX(int v) {
		prevX = posX;
		posX = v;
	}

	public void setPrevY(int v) {
		prevY = posY;
		posY = v;
	}

	final public int getX() {
		return posX;
	}

	final public int getY() {
		return posY;
	}

	public int getPrevY() {
		return prevY;
	}

	public void setSpeed(int v) {
		speed = v;
	}

	final public int getSpeed() {
		return speed;
	}

	/**
	 * Example: setMode(1) while moving at (5, -8) leaves prevX 5 and prevY -8, velocities 0, and
	 * offset and speed 0; prevMode keeps the old mode.
	 */
	public void setMode(byte v) {
		switch (v) {
		case 1:
			setPosition(0, 0);
			offset = 0;
			speed = 0;
			break;
		case 2:
			offset = 0;
			break;
		case 0:
			break;
		}
		prevMode = mode;
		mode = v;
	}

	public byte getMode() {
		return mode;
	}

	public byte getPrevMode() {
		return prevMode;
	}

	/**
	 * Horizontal magnitude follows the current facing, and the vertical value is negated, so a
	 * positive my becomes a negative (rising) Y velocity in mode 2.
	 */
	public void moveBy(int mx, int my) {
		moveAndHalt(signByFacing(mx, getFacing()), -my);
	}

	/**
	 * Nothing happens for amount 0 or less; otherwise posX is set toward facing and offset to the
	 * opposite sign, so snapToGrid slows it by speed each tick.
	 */
	protected void moveTowardsStep(byte facing, int amount, int speed) {
		if (amount > 0) {
			int s = signByFacing(amount, facing);
			setTarget(s, s > 0 ? -speed : speed);
		}
	}

	/**
	 * Drops the sprite one pixel, switches to mode 2 and zeroes both velocities.
	 */
	protected void stopMoving() {
		setCellY(cellY + 1);
		moveAndHalt(0, 0);
	}

	/**
	 * Reads the flags set by the last advance: moving means the horizontal step was cut short,
	 * aligned means the vertical one was.
	 */
	protected void updateState(byte riseStance, byte fallStance, byte landStance) {
		byte s = getStance();
		// A negative previous Y means the sprite is still rising; the stance switches to
		// fallStance once Y is no longer negative.
		if (getPrevY() < 0) {
			// Blocked while rising, so upward velocity is cancelled and gravity takes over next
			// tick.
			if (aligned) {
				setPrevY(0);
			}
			if ((getY() >= 0) && (s == riseStance)) {
				setStance(fallStance);
			}
		} else {
			if (moving) {
				// A horizontal block stops horizontal velocity.
				setPrevX(0);
				if ((isBlocked() == false) && (s != fallStance)) {
					setStance(fallStance);
				}
			}
			// On contact along the vertical axis, mode 1 resets position, offset and speed before
			// landStance is applied.
			if (aligned) {
				setMode((byte) 1);
				if (isBlocked() == false) {
					setStance(landStance);
				}
				// Called after landing; whether onFinish runs depends on canFinish.
				finishStep();
			}
		}
	}

	/**
	 * With the default canFinish returning true, onFinish is skipped; a subclass must return false
	 * from canFinish to reach it.
	 */
	protected void finishStep() {
		if (canFinish()) {
			return;
		}
		onFinish();
	}

	protected boolean canFinish() {
		return true;
	}

	protected void onFinish() {
	}

	protected boolean isBlocked() {
		return false;
	}

	protected void setBounds(int newSpeed, int newLimit) {
		speed = newSpeed;
		limit = newLimit;
	}

	protected void moveAndHalt(int dx, int dy) {
		setMode((byte) 2);
		setPosition(dx, dy);
	}

	/**
	 * nextY is the old velocity plus half the acceleration, so the distance moved this tick
	 * averages the start and end speeds; e.g. posY 4, speed 2, limit 10 moves 5 and leaves posY 6.
	 */
	protected void advance() {
		int oldY = getY();
		int oldX = getX();
		int nextY = oldY + (speed >> 1);
		if (isSliding()) {
			// Sliding ignores limit and uses speed minus stepUnit as the increase.
			setPrevY(getY() + (speed - stepUnit));
		} else {
			int s = oldY + speed;
			if (s > limit) {
				s = limit;
			}
			setPrevY(s);
		}
		// Horizontal move uses the velocity from before this tick; the results become the moving
		// and aligned flags read by updateState.
		moving = tryMove(oldX, 1);
		aligned = tryMoveAlong(nextY, 1);
	}

	protected boolean isSliding() {
		return false;
	}

	/**
	 * Moves cellX by at most dist and returns true when the step was shortened.
	 */
	public boolean tryMove(int dist, int axis) {
		if (dist == 0) {
			return false;
		}
		// In mode 1 the sprite first shifts one tile height up or down when detectTurn reports a
		// step in the ground ahead.
		if ((axis == 1) && (getMode() == 1)) {
			switch (detectTurn(dist)) {
			case 1:
				setCellPos(0, -world.getTileHeight());
				break;
			case 2:
				setCellPos(0, world.getTileHeight());
			}
		}
		LevelData lvl = LevelData.getInstance();
		// every entry is the distance still free against one kind of obstacle
		int[] nums = new int[15];
		nums[0] = dist;
		nums[1] = scaleByMode(axis, dist);
		nums[2] = nearestWallDistance(lvl.heroes, dist);
		nums[3] = nearestWallDistance(lvl.towers, dist);
		nums[4] = nearestWallDistance(lvl.bullets, dist);
		nums[5] = nearestWallDistance(lvl.monsters, dist);
		nums[6] = nearestWallDistance(lvl.ladders, dist);
		nums[7] = nearestWallDistance(lvl.waters, dist);
		nums[8] = nearestWallDistance(lvl.spikes, dist);
		nums[9] = nearestWallDistance(lvl.platforms, dist);
		nums[10] = nearestWallDistance(lvl.particles, dist);
		nums[11] = nearestWallDistance(lvl.ropes, dist);
		nums[12] = nearestWallDistance(lvl.guards, dist);
		nums[13] = nearestWallDistance(lvl.shops, dist);
		nums[14] = nearestWallDistance(lvl.tiles, dist);

		// dist itself is a candidate, so the chosen step never goes past it: the smallest value
		// for a positive move, the largest for a negative one. Example: dist 8 with a tile gap of
		// 5 and an object gap of 3 moves 3.
		int mv;
		if (dist > 0) {
			mv = TileMath.min(nums);
		} else {
			mv = TileMath.max(nums);
		}
		moveCellX(mv);
		return mv != dist;
	}

	/**
	 * Same scheme as tryMove, but it moves cellY and uses edge gaps for object lists; axis 3
	 * exempts guards and shops.
	 */
	protected boolean tryMoveAlong(int dist, int axis) {
		if (dist == 0) {
			return false;
		}
		LevelData lvl = LevelData.getInstance();
		int[] nums = new int[15];
		nums[0] = dist;
		nums[1] = scaleWide(dist);
		nums[2] = scaleByAxis(axis, dist);
		nums[3] = nearestSpriteDistance(lvl.heroes, dist);
		nums[4] = nearestSpriteDistance(lvl.towers, dist);
		nums[5] = nearestSpriteDistance(lvl.bullets, dist);
		nums[6] = nearestSpriteDistance(lvl.ladders, dist);
		nums[7] = nearestSpriteDistance(lvl.waters, dist);
		nums[8] = nearestSpriteDistance(lvl.spikes, dist);
		nums[9] = nearestSpriteDistance(lvl.platforms, dist);
		nums[10] = nearestSpriteDistance(lvl.particles, dist);
		nums[11] = nearestSpriteDistance(lvl.ropes, dist);
		if (axis == 3) {
			// guards and shops do not limit this movement
			if (dist > 0) {
				nums[12] = 2147483637;
			} else if (dist < 0) {
				nums[12] = -2147483638;
			}
			nums[13] = nums[12];
		} else {
			nums[12] = nearestObstacleDist(lvl.guards, dist);
			nums[13] = nearestObstacleDist(lvl.shops, dist);
		}
		nums[14] = nearestSpriteDistance(lvl.tiles, dist);

		int mv;
		if (dist > 0) {
			mv = TileMath.min(nums);
		} else {
			mv = TileMath.max(nums);
		}
		moveCellY(mv);
		return mv != dist;
	}

	/**
	 * Picks the tile clamp for tryMove: axis 1 uses the step-size mask, axis 2 uses mask 6, and
	 * any other value yields 0.
	 */
	private int scaleByMode(int mode, int v) {
		int r = 0;
		switch (mode) {
		case 1:
			r = clampAlongPath(v);
			break;
		case 2:
			r = clampSpeed(v);
			break;
		case 3:
			break;
		}
		return r;
	}

	/**
	 * Tile clamp for tryMoveAlong: 1 adds flag 32 on the positive side, 2 uses mask 6, 3 uses the
	 * step-size mask, and any other value yields 0.
	 */
	private int scaleByAxis(int axis, int v) {
		int r = 0;
		switch (axis) {
		case 1:
			r = scaleWithFlag(v);
			break;
		case 2:
			r = clampDistance(v);
			break;
		case 3:
			r = scaleInterval(v);
		}
		return r;
	}

	// 1 or 2 when the tiles just ahead call for a vertical shift, else 0
	protected byte detectTurn(int dist) {
		Rect gb = getTile();
		// First probe: one pixel beyond the leading edge and one pixel below the bottom; flag 4 at
		// foot level with flag 1 directly above asks for an upward shift.
		int p1X = dist > 0 ? gb.x + gb.width + 1 : gb.x - 1;
		int p1Y = gb.y + gb.height + 1;
		int col = world.toColumn(p1X);
		int row = world.toRow(p1Y);
		int t = world.getTileFlags(col, row - 1, 4);
		if ((t == 4) && (world.getTileFlags(col, row - 2, 1) == 1)) {
			return 1;
		}
		// Second probe: one pixel inside the leading edge below the feet; flag 1 there with flag 4
		// in the column behind asks for a downward shift.
		p1X = dist > 0 ? gb.x + gb.width - 1 : gb.x + 1;
		p1Y = gb.y + gb.height + 1;
		col = world.toColumn(p1X);
		row = world.toRow(p1Y);
		if (dist > 0) {
			t = world.getTileFlags(col, row, 1);
			if ((t == 1) && (world.getTileFlags(col - 1, row, 4) == 4)) {
				return 2;
			}
		} else {
			t = world.getTileFlags(col, row, 1);
			if ((t == 1) && (world.getTileFlags(col + 1, row, 4) == 4)) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Zero amount is returned unchanged; the sign selects which tracker probe limits the move,
	 * with a separate tile mask for each side.
	 */
	protected int clampForward(int amount, int upMask, int downMask) {
		int v = amount;
		if (amount > 0) {
			v = tracker.probeDown(amount, world, downMask);
		} else if (amount < 0) {
			v = tracker.probeUp(amount, world, upMask);
		}
		return v;
	}

	protected int clampBackward(int amount, int leftMask, int rightMask) {
		int v = amount;
		if (amount > 0) {
			v = tracker.probeRight(amount, world, rightMask);
		} else if (amount < 0) {
			v = tracker.probeLeft(amount, world, leftMask);
		}
		return v;
	}

	protected int clampAlongPath(int amount) {
		int sz = getStepSize();
		return clampForward(amount, sz, sz);
	}

	protected int clampOther(int amount) {
		int sz = getStepSize();
		return clampBackward(amount, sz, sz);
	}

	protected int clampSpeed(int amount) {
		int sz = 6;
		return clampForward(amount, sz, sz);
	}

	protected int clampDistance(int amount) {
		int sz = 6;
		return clampBackward(amount, sz, sz);
	}

	/**
	 * These three helpers ask the tracker about tiles matching the step-size mask: isAtTarget
	 * needs result 2, isMoving any nonzero result, and isStill a zero result from the bottom
	 * search.
	 */
	protected boolean isAtTarget() {
		int sz = getStepSize();
		if (tracker.findAlongTop(world, sz) == 2) {
			return true;
		}
		return false;
	}

	protected boolean isMoving() {
		int sz = getStepSize();
		if (tracker.findAlongTop(world, sz) != 0) {
			return true;
		}
		return false;
	}

	protected boolean isStill() {
		int sz = getStepSize();
		if (tracker.findAlongBottom(world, sz) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Builds one-pixel columns ahead of the shrunk and the expanded rects, shifted one rect width
	 * back when forward is false, and samples the tile at each column's lower far corner. Returns
	 * true only when the shrunk probe finds flag 2 and the expanded probe does not.
	 */
	protected boolean canTurn(boolean forward) {
		boolean mapObj1 = false;
		boolean mapObj2 = false;
		final Rect shrinkedBounds = tracker.getShrunkRect();
		final Rect fullBounds = tracker.getExpandedRect();
		Rect aheadCliff1 = null;
		Rect aheadCliff2 = null;
		if (forward) {
			aheadCliff1 = new Rect(shrinkedBounds.x + shrinkedBounds.width, shrinkedBounds.y, 1, shrinkedBounds.height);
			aheadCliff2 = new Rect(fullBounds.x + fullBounds.width, fullBounds.y, 1, fullBounds.height);
		} else {
			aheadCliff1 = new Rect(shrinkedBounds.x - shrinkedBounds.width, shrinkedBounds.y, 1, shrinkedBounds.height);
			aheadCliff2 = new Rect(fullBounds.x - fullBounds.width, fullBounds.y, 1, fullBounds.height);
		}
		int tc1 = world.toColumn(aheadCliff1.x + aheadCliff1.width);
		int tr1 = world.toRow(aheadCliff1.y + aheadCliff1.height);
		int tk1 = world.getTileFlags(tc1, tr1, 2);
		if (tk1 == 2) {
			mapObj1 = true;
		}
		tc1 = world.toColumn(aheadCliff2.x + aheadCliff2.width);
		tr1 = world.toRow(aheadCliff2.y + aheadCliff2.height);
		tk1 = world.getTileFlags(tc1, tr1, 2);
		if (tk1 == 0) {
			mapObj2 = true;
		}
		boolean blocked = false;
		if (mapObj1 && mapObj2) {
			blocked = true;
		}
		return blocked;
	}

	/**
	 * With the default step size, the positive side uses mask 70 | 32 = 102.
	 */
	protected int scaleWithFlag(int v) {
		return clampBackward(v, getStepSize(), getStepSize() | 32);
	}

	protected int scaleInterval(int v) {
		int sz = getStepSize();
		return clampBackward(v, sz, sz);
	}

	protected int scaleWide(int v) {
		int sz = 128;
		return clampBackward(v, sz, sz);
	}

	protected boolean isOnGrid() {
		if (tracker.findAlongRect(world, getStepSize() | 32) != 0) {
			return true;
		}
		return false;
	}

	protected boolean isOnTile() {
		if (tracker.findAlongRect(world, 128) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Used as the tile-flag mask for most tracker probes; subclasses can override it to change
	 * what stops them.
	 */
	protected int getStepSize() {
		return 70;
	}

	/**
	 * Like moveTowardsStep but uses the current facing and skips the amount check.
	 */
	protected void moveByAmount(int amount, int speed) {
		int s = signByFacing(amount, getFacing());
		setTarget(s, s > 0 ? -speed : speed);
	}

	protected void setTarget(int o, int s) {
		setPrevX(o);
		offset = s;
	}

	/**
	 * Applies posX, then reduces it by offset until the sign would flip. Example: posX -10, offset
	 * 3 moves -10, -7, -4, -1; the next value would be 2, so clearOffset zeroes both.
	 */
	protected void snapToGrid() {
		boolean movingRight = (offset > 0) && (posX < 0);
		boolean movingLeft = (offset < 0) && (posX > 0);
		if (movingRight || movingLeft) {
			tryMove(posX, 1);
			int res = posX + offset;
			if (((movingRight) && (res < 0)) || ((movingLeft) && (res > 0))) {
				setPrevX(res);
			} else {
				clearOffset();
			}
		}
	}

	protected void clearOffset() {
		offset = 0;
		setPrevX(0);
	}

	/**
	 * All four ints are converted to fixed point before the FixedRect is built.
	 */
	public static FixedRect makeBounds(int x, int y, int distance, int angle) {
		return FixedRect.of(MathUtil.toFixed(x), MathUtil.toFixed(y), MathUtil.toFixed(distance), MathUtil.toFixed(angle));
	}

	/** Animation for a facing: anim for facing 3 (left), anim + 1 otherwise. */
	public static int getDirectedAnimation(int anim, byte facing) {
		return facing == 3 ? anim : anim + 1;
	}

	// facing 3 points to the negative side
	public static int signByFacing(int amount, byte facing) {
		// The sign of amount is discarded; only facing decides it, and any facing other than 3
		// gives the positive side.
		int abs = Math.abs(amount);
		if (facing == 3) {
			return -abs;
		}
		return abs;
	}

	public void setCell(int c, int r) {
		setCellX(c);
		setCellY(r);
	}

	/**
	 * A repeated value does nothing, so prevCellX keeps the position from before the last real
	 * move; the value is truncated to short.
	 */
	public void setCellX(int c) {
		if (cellX != c) {
			prevCellX = cellX;
			cellX = (short) c;
			if (view != null) {
				view.setOffsetX(c);
			}
			tracker.setOffsetX(c);
			cellChanged = true;
		}
	}

	public void setCellY(int r) {
		if (cellY != r) {
			prevCellY = cellY;
			cellY = (short) r;
			if (view != null) {
				view.setOffsetY(r);
			}
			tracker.setOffsetY(r);
			rowChanged = true;
		}
	}

	public void setPrevCellX(int c) {
		prevCellX = (short) c;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean be) {
		removed = be;
	}

	/**
	 * view must be set; the stance changes only once its animation reaches the last row.
	 */
	public void moveWhenReady(byte v) {
		if (view.isLastRow()) {
			setStance(v);
		}
	}

	public void setTimer(int v) {
		timerCount = ((short) v);
	}

	public boolean tickAndMove(byte v) {
		boolean atEnd = tickTimer();
		if (atEnd) {
			setStance(v);
		}
		return atEnd;
	}

	/**
	 * Keeps counting down past zero, so it continues to report true until setTimer is called
	 * again.
	 */
	public boolean tickTimer() {
		timerCount = ((short) (timerCount - 1));
		if (timerCount <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Places the sprite at the bottom centre of the given tile.
	 */
	public void setCellByPixel(int c, int r) {
		setCell(cellToPixelX(c), cellToPixelY(r));
	}

	/**
	 * Example: if columnToX(3) is 48 and tiles are 16 wide, the result is 48 + 8 = 56, the
	 * column's centre.
	 */
	public static int cellToPixelX(int c) {
		return world.columnToX(c) + (world.getTileWidth() >> 1);
	}

	/**
	 * Uses the top of the next row, which is the bottom edge of row r.
	 */
	public static int cellToPixelY(int r) {
		int bottomY = world.rowToY(r + 1);
		return bottomY;
	}

	final public int getCellX() {
		return cellX;
	}

	final public int getCellY() {
		return cellY;
	}

	final public short getPrevCellX() {
		return prevCellX;
	}

	final public short getPrevCellY() {
		return prevCellY;
	}

	public boolean isInView() {
		Rect rc = world.getCamera().getViewRect();
		return getHitBox().intersects(rc);
	}

	/**
	 * Tests against the view rect doubled about its centre; a 240x320 view at (0,0) becomes (-120,
	 * -160, 480, 640).
	 */
	public boolean isNearView() {
		Rect rc = world.getCamera().getViewRect();
		Rect expRc = new Rect(rc.x - (rc.width >> 1), rc.y - (rc.height >> 1), rc.width << 1, rc.height << 1);
		if (getHitBox().intersects(expRc)) {
			return true;
		}
		return false;
	}

	public int getScreenX() {
		return world.getCamera().toScreenX(cellX);
	}

	public int getScreenY() {
		return world.getCamera().toScreenY(cellY);
	}

	public int getTileColumn() {
		return world.toColumn(cellX);
	}

	public int getTileRow() {
		return world.toRow(cellY);
	}

	public void setCellPos(int mx, int my) {
		moveCellX(mx);
		moveCellY(my);
	}

	public void moveCellX(int mx) {
		if (mx != 0) {
			setCellX(cellX + mx);
		}
	}

	public void moveCellY(int my) {
		if (my != 0) {
			setCellY(cellY + my);
		}
	}

	public byte getStance() {
		return stance;
	}

	public byte getAction() {
		return getStance();
	}

	public void setState(byte v) {
		setStance(v);
	}

	public byte getFacing() {
		return facing;
	}

	public void faceTowardsX(Sprite target) {
		// Equal positions choose facing 3, the negative side.
		byte dir = getCellX() >= target.getCellX() ? (byte) 3 : (byte) 4;
		setFacing(dir);
	}

	public void turnAround() {
		setFacing(oppositeFacing(getFacing()));
	}

	/**
	 * Faces against the target's facing; any target facing other than 3 gives 3.
	 */
	public void faceOpposite(Sprite target) {
		byte setDir = target.getFacing() == 3 ? (byte) 4 : (byte) 3;
		setFacing(setDir);
	}

	public boolean hasSameFacing(Sprite target) {
		return getFacing() == target.getFacing();
	}

	/**
	 * True when the two face each other: this one on the left or level facing 4 while the target
	 * faces 3, or on the right facing 3 while the target faces 4.
	 */
	public boolean isPassing(Sprite target) {
		if (getCellX() <= target.getCellX()) {
			if ((getFacing() == 4) && (target.getFacing() == 3)) {
				return true;
			}
		} else if ((getFacing() == 3) && (target.getFacing() == 4)) {
			return true;
		}
		return false;
	}

	/**
	 * Swaps 3 with 4 and 1 with 2; any other value, diagonals included, returns 0.
	 */
	public static byte oppositeFacing(byte facing) {
		byte r = 0;
		if (facing == 3) {
			r = 4;
		} else if (facing == 4) {
			r = 3;
		} else if (facing == 1) {
			r = 2;
		} else if (facing == 2) {
			r = 1;
		}
		return r;
	}

	/**
	 * Maps 0..180 degrees to facings in 45-degree sectors; e.g. 100 lies between 67.5 and 112.5
	 * and gives 1. Angles outside that range return 0.
	 */
	public static byte angleToFacing(int angle) {
		byte facing = 0;
		final long ang22_5 = MathUtil.parseFixed("22.5");
		final long ang67_5 = MathUtil.parseFixed("67.5");
		final long ang112_5 = MathUtil.parseFixed("112.5");
		final long ang157_5 = MathUtil.parseFixed("157.5");
		final long zero = MathUtil.toFixed(0L);
		final long ang180 = MathUtil.toFixed(180L);
		final long angVal = MathUtil.toFixed(angle);
		if ((angVal >= zero) && (angVal < ang22_5)) {
			facing = 4;
		} else if ((angVal >= ang22_5) && (angVal < ang67_5)) {
			facing = 6;
		} else if ((angVal >= ang67_5) && (angVal < ang112_5)) {
			facing = 1;
		} else if ((angVal >= ang112_5) && (angVal < ang157_5)) {
			facing = 5;
		} else if ((angVal >= ang157_5) && (angVal <= ang180)) {
			facing = 3;
		}
		return facing;
	}

	/**
	 * Inverse of angleToFacing for the upper half; facingToAngle(6) is 45, which maps back to 6.
	 * Unknown facings give 0.
	 */
	public static int facingToAngle(byte facing) {
		int angle = 0;
		switch (facing) {

		case 4:
			angle = 0;
			break;
		case 3:
			angle = 180;
			break;
		case 1:
			angle = 90;
			break;
		case 2:
			angle = 270;
			break;
		case 6:
			angle = 45;
			break;
		case 5:
			angle = 135;
			break;
		case 7:
			angle = 225;
			break;
		case 8:
			angle = 315;
			break;
		case 0:
			break;
		}
		return angle;
	}

	/**
	 * getTile, getHitBox and getBounds all return the tracker's computed rect.
	 */
	public Rect getTile() {
		return tracker.getComputedRect();
	}

	public Rect getHitBox() {
		return tracker.getComputedRect();
	}

	public Rect getBounds() {
		return getHitBox();
	}

	/**
	 * Applies the view orientation, when a view exists, and then the sprite position to a Rect
	 * built from src; null input gives null.
	 */
	protected Rect expandBounds(Rect src) {
		if (src != null) {
			Rect cpy = new Rect(src);
			if (view != null) {
				cpy.transform(view.getOrientation());
			}
			cpy.translate(cellX, cellY);
			return cpy;
		}
		return null;
	}

	protected int gapToSprite(Sprite s, int amount) {
		int v = amount;
		if (amount > 0) {
			v = tracker.slideToBottom(s.tracker, amount);
		} else if (amount < 0) {
			v = tracker.slideToTop(s.tracker, amount);
		}
		return v;
	}

	protected int gapToSpriteEdge(Sprite s, int amount) {
		int v = amount;
		if (amount > 0) {
			v = tracker.slideToRight(s.tracker, amount);
		} else if (amount < 0) {
			v = tracker.slideToLeft(s.tracker, amount);
		}
		return v;
	}

	protected int gapTo(Sprite s, int amount) {
		return tracker.measureGap(s.tracker, amount);
	}

	/**
	 * Every element must be a Trap (types 1-3 also TimedAction, type 9 a Timer), or the casts
	 * throw. Returns the smallest-magnitude gap, starting from amount so it never exceeds it.
	 */
	protected int nearestObstacleDist(Vector sprites, int amount) {
		int v = amount;
		for (int i = 0; i < sprites.size(); i++) {
			Trap sp = (Trap) sprites.elementAt(i);
			if (sp.isVisible()) {
				short pt = sp.getType();
				byte stan = sp.getStatus();
				boolean alive = true;
				if (stan != 0) {
					alive = false;
				}
				// An object with a nonzero status counts even off screen; status 0 counts only
				// while in view.
				if ((!alive) || (sp.isInView())) {
					if (((amount < 0) && (sp.isOneWay()))
							|| (((pt == 1) || (pt == 2) || (pt == 3)) && (((TimedAction) sp).isDisabled()))) {
						continue;
					}
					if (pt == 9) {
						Timer tmr = (Timer) sp;
						if ((tmr.isOpen()) || (tmr.isBroken())) {
							continue;
						}
					}
					int res = gapTo(sp, amount);
					if (Math.abs(res) < Math.abs(v)) {
						v = res;
					}
				}
			}
		}
		return v;
	}

	/**
	 * Returns 3 if the top-offset search finds something, otherwise 4 if the bottom search does,
	 * otherwise -1, using mask 6.
	 */
	protected int pickAlignedFacing() {
		int sz = getWalkSpeed();
		if (tracker.findTopOffset(world, sz) != 0) {
			return 3;
		} else if (tracker.findBottomOffset(world, sz) != 0) {
			return 4;
		}
		return -1;
	}

	/**
	 * Same filter as nearestObstacleDist but one-way objects are not skipped; type 39 must be a
	 * Door and counts only while closed.
	 */
	protected int nearestWallDistance(Vector sprites, int amount) {
		int v = amount;
		for (int i = 0; i < sprites.size(); i++) {
			Trap sp = (Trap) sprites.elementAt(i);
			if (sp.isVisible()) {
				short pt = sp.getType();
				byte stan = sp.getStatus();
				boolean alive = true;
				if (stan != 0) {
					alive = false;
				}
				if ((!alive) || (sp.isInView())) {
					if (((pt == 1) || (pt == 2) || (pt == 3)) && (((TimedAction) sp).isDisabled())) {
						continue;
					}
					if ((pt == 39) && (((Door) sp).isClosed() == false)) {
						continue;
					}
					if (pt == 9) {
						Timer tmr = (Timer) sp;
						if ((tmr.isOpen()) || (tmr.isBroken())) {
							continue;
						}
					}
					int res = gapToSprite(sp, amount);
					if (Math.abs(res) < Math.abs(v)) {
						v = res;
					}
				}
			}
		}
		return v;
	}

	/**
	 * Same filter as nearestObstacleDist, measuring with the edge gap used by tryMoveAlong.
	 */
	protected int nearestSpriteDistance(Vector sprites, int amount) {
		int v = amount;
		for (int i = 0; i < sprites.size(); i++) {
			Trap sp = (Trap) sprites.elementAt(i);
			if (sp.isVisible()) {
				short pt = sp.getType();
				byte stan = sp.getStatus();
				boolean alive = true;
				if (stan != 0) {
					alive = false;
				}
				if ((!alive) || (sp.isInView())) {
					if (((amount < 0) && (sp.isOneWay()))
							|| (((pt == 1) || (pt == 2) || (pt == 3)) && (((TimedAction) sp).isDisabled()))) {
						continue;
					}
					if (pt == 9) {
						Timer tmr = (Timer) sp;
						if ((tmr.isOpen()) || (tmr.isBroken())) {
							continue;
						}
					}
					int res = gapToSpriteEdge(sp, amount);
					if (Math.abs(res) < Math.abs(v)) {
						v = res;
					}
				}
			}
		}
		return v;
	}

	/**
	 * Returns the first visible entry with a nonzero status that is not disabled, open or broken
	 * and whose tracker overlaps on X; null if none.
	 */
	public Trap findTargetIn(Vector sprites) {
		for (int i = 0; i < sprites.size(); i++) {
			final Trap cur = (Trap) sprites.elementAt(i);
			final byte stan = cur.getStatus();
			short pt = cur.getType();
			if ((cur.isVisible()) && (stan != 0)) {
				if (((pt == 1) || (pt == 2) || (pt == 3)) && ((TimedAction) cur).isDisabled()) {
					continue;
				}
				if (pt == 9) {
					Timer tmr = (Timer) cur;
					if ((tmr.isOpen()) || (tmr.isBroken())) {
						continue;
					}
				}
				if (canSeeSprite(cur)) {
					return cur;
				}
			}
		}
		return null;
	}

	public boolean canSeeSprite(Sprite other) {
		return tracker.overlapsX(other.tracker);
	}

	protected boolean isBehind(Sprite other) {
		return tracker.overlapsY(other.tracker);
	}

	protected int getDist(int amount) {
		return tracker.findAlongCurrent(world, amount);
	}

	/**
	 * True when the rect touches no tile with flag 2.
	 */
	protected static boolean isClearRect(int x, int y, int w, int h) {
		Rect probe = Rect.fromCorners(x, y, w, h);
		int result = HitBox.scanFirstHit(probe, world, 2);
		if (result == 0) {
			return true;
		}
		return false;
	}

	private int getWalkSpeed() {
		return 6;
	}

	/**
	 * Checks the rect shifted sideways by amount, then the same rect one tile lower; either hit
	 * under mask 102 means false.
	 */
	protected boolean canStepAside(int amount) {
		Rect blockedRect = getTile();
		Rect horRect = new Rect(blockedRect);
		int mask = 102;
		horRect.translate(amount, 0);
		int horRes = HitBox.findOffset(horRect, world, mask);
		horRect.translate(0, world.getTileHeight());
		int vertRes = HitBox.findOffset(horRect, world, mask);
		if ((horRes != 0) || (vertRes != 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Orientation 2 for facings 3 and 5, else 0, set on both the view and the tracker anchor so
	 * the hit box matches the drawing; view must be set.
	 */
	protected void setFrameForLeft(byte v) {
		int frm = 0;
		if ((v == 3) || (v == 5)) {
			frm = 2;
		}
		view.setOrientation(frm);
		tracker.setAnchor(frm);
	}

	protected void setFrameForRight(byte v) {
		int frm = 0;
		if ((v == 4) || (v == 6)) {
			frm = 2;
		}
		view.setOrientation(frm);
		tracker.setAnchor(frm);
	}

	/**
	 * Removed, hidden or view-less sprites draw nothing; the position goes through the camera each
	 * call.
	 */
	public void paint(Graphics g) {
		if (removed) {
			return;
		}
		if (!visible) {
			return;
		}
		if (view != null) {
			int sx = getScreenX();
			int sy = getScreenY();
			view.drawAt(g, sx, sy);
		}
	}

	public boolean overlaps(Rect rect) {
		return rect.intersects(tracker.getComputedRect());
	}

	protected static boolean overlapsSprite(Sprite a, Rect b) {
		return b.intersects(a.tracker.getComputedRect());
	}

	/**
	 * -1 selects the view's current tile; the frame rect loses one pixel of height before becoming
	 * the tracker's base rect.
	 */
	protected void clearTileAt(int v) {
		int tID = v;
		if (v == -1) {
			tID = view.getTileId();
		}
		Rect sz = view.tileSet.getFrameRect(tID, 0);
		sz.height--;
		tracker.setBaseRect(sz);
	}

	protected void markTile(int v) {
		int tID = v;
		if (v == -1) {
			tID = view.getTileId();
		}
		Rect sz = view.tileSet.getFrameRect(tID, 0);
		tracker.setBaseRect(sz);
	}

	protected void markCurrentTile() {
		int id = view.getTileId();
		tracker.setBaseRect(view.tileSet.getFrameBounds(id));
	}

	protected void clearCurrentTile() {
		clearTileAt(-1);
	}

	protected void markCurrent() {
		markCurrentTile();
	}

	/**
	 * On overlap the target receives moveTo(sp) and true is returned.
	 */
	public boolean tryHitAt(Mover target, Rect rc1, Rect rc2, int sp) {
		boolean hit = false;
		if (rc1.intersects(rc2)) {
			target.moveTo(sp);
			hit = true;
		}
		return hit;
	}

	public boolean tryHit(Mover target, Rect rc1, int sp) {
		return tryHitAt(target, rc1, target.getTile(), sp);
	}

	/**
	 * With ondead the target turns against this sprite, so the push goes along this sprite's
	 * facing: attacker facing 4 makes the target face 3 and be pushed toward 4. Without it the
	 * target is pushed opposite its own facing.
	 */
	public void attackWith(Mover target, int sp, boolean ondead) {
		if (ondead) {
			target.faceOpposite(this);
		}
		if (sp > 0) {
			byte dir = oppositeFacing(target.getFacing());
			target.moveTowardsStep(dir, sp, effectKind);
		}
	}

	/**
	 * Nothing happens unless target.canAct(); sp goes to moveTo, sp1 is the push distance.
	 */
	public boolean tryAttack(Mover target, Rect rc1, int sp, int sp1, boolean ondead) {
		if (target.canAct()) {
			if (tryHit(target, rc1, sp)) {
				attackWith(target, sp1, ondead);
				return true;
			}
		}
		return false;
	}

	/**
	 * Both sprites turn toward each other and are pushed apart; a target level with or right of
	 * this sprite uses the second branch.
	 */
	protected void knockBack(Mover target, int targetPush, int selfPush) {
		byte dir = effectKind;
		byte dir0 = 0;
		byte dir1 = 0;
		byte dir2 = 0;
		byte dir3 = 0;
		if (target.getCellX() < getCellX()) {
			dir0 = 4;
			dir1 = 3;
			dir2 = 3;
			dir3 = 4;
		} else {
			dir0 = 3;
			dir1 = 4;
			dir2 = 4;
			dir3 = 3;
		}
		target.setFacing(dir0);
		target.moveTowardsStep(dir1, targetPush, dir);
		setFacing(dir2);
		moveTowardsStep(dir3, selfPush, dir);
	}

	public void moveByPixels(int x, int y) {
		moveBy(x, y);
	}

	public void setVisible(boolean isVisible) {
		visible = isVisible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setSpriteType(byte v) {
		shape = v;
	}

	protected Skill createEffect(int v) {
		int px = 0;
		int py = 0;
		switch (shape) {
		// Unknown shapes fall through to the centre point; shape 1 uses the top of the outer rect as Y.
		default:
		case 0:
			px = tracker.getCenterX();
			py = tracker.getCenterY();
			break;
		case 1:
			px = tracker.getCenterX();
			py = tracker.getOuterRect().y;
		}
		byte facing = getFacing();
		// The spawned effect takes this sprite's current facing.
		return ItemTable.getInstance().spawn(v, px, py, facing);
	}

	/**
	 * Walks backwards so removing index i does not shift entries not yet visited.
	 */
	public static void updateAll(Vector sprites) {
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Sprite sp = (Sprite) sprites.elementAt(i);
			sp.update();
			if (sp.isRemoved()) {
				sprites.removeElementAt(i);
			}
		}
	}

	/**
	 * Only sprites near the view update, but removed ones are dropped wherever they are.
	 */
	public static void updateAndPrune(Vector sprites) {
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Sprite sp = (Sprite) sprites.elementAt(i);
			if (sp.isNearView()) {
				sp.update();
			}
			if (sp.isRemoved()) {
				sprites.removeElementAt(i);
			}
		}
	}

	/**
	 * No pruning here; removed sprites stay in the vector.
	 */
	public static void updateVisible(Vector sprites) {
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Sprite sp = (Sprite) sprites.elementAt(i);
			if (sp.isNearView()) {
				sp.update();
			}
		}
	}

	public static void updateEach(Vector sprites) {
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Sprite sp = (Sprite) sprites.elementAt(i);
			sp.update();
		}
	}

	/**
	 * The size is read once, so the vector must not shrink while painting.
	 */
	public static void paintEach(Graphics g, Vector sprites) {
		int sz = sprites.size();
		for (int i = 0; i < sz; i++) {
			Sprite sp = (Sprite) sprites.elementAt(i);
			sp.paint(g);
		}
	}

	public static void paintVisible(Graphics g, Vector sprites) {
		int sz = sprites.size();
		for (int i = 0; i < sz; i++) {
			Sprite sp = (Sprite) sprites.elementAt(i);
			if (sp.isInView()) {
				sp.paint(g);
			}
		}
	}

	protected void applyAction(CommandList tl) {
		Command cur = tl.currentCommand();
		short step = cur.type;
		// Commands with a type of zero or less are ignored entirely, neither started nor checked.
		if (step <= 0) {
			return;
		}
		// Mode 0 starts the command; only mode 1 asks canStartAction whether it is finished.
		byte mode = tl.getMode();
		if (mode == 0) {
			onActionStart(cur);
			tl.markExecuted();
		}
		boolean ready = false;
		if (mode == 1) {
			ready = canStartAction(cur);
		}
		// only advance when the handlers did not switch to another command
		Command s2 = tl.currentCommand();
		// Command handlers can seek the list elsewhere; the skip and jump happen only if the
		// current command is still the one that was started, compared by its type.
		if (cur.type == s2.type) {
			if (ready) {
				tl.markSkipped();
				short goTo = cur.next;
				if ((goTo >= 0) && (goTo < tl.size())) {
					tl.seek(goTo);
				}
			}
		}
	}

	public void onActionStart(Command c) {
	}

	public boolean canStartAction(Command c) {
		return true;
	}

	/**
	 * Advances the animation row only while not ready and not playing once.
	 */
	protected void checkFinish(boolean playOnce) {
		if ((isReady() == false) && (playOnce == false)) {
			view.advanceRow();
		}
	}

	/**
	 * args[0] is the stance and args[1] the limit, the layout read by onActionBegin and
	 * isActionDone.
	 */
	public Command createAction(short type, byte stance, int limit) {
		Command c = new Command(type);
		c.args = new int[2];
		c.args[0] = stance;
		c.args[1] = limit;
		return c;
	}

	/**
	 * Stance 0 keeps the current stance; the counter restarts either way.
	 */
	protected void onActionBegin(Command c) {
		byte s = (byte) c.args[0];
		if (s != 0) {
			setStance(s);
		}
		timerCount = 0;
	}

	// a limit of -1 waits for the animation, 0 finishes at once
	protected boolean isActionDone(Command c) {
		int maxt = c.args[1];
		if (maxt == 0) {
			return true;
		}
		if (maxt == -1) {
			return view.isLastRow();
		}
		// Example with limit 3: the first two calls return false, the third returns true.
		timerCount = ((short) (timerCount + 1));
		if (timerCount >= maxt) {
			return true;
		}
		return false;
	}

	/**
	 * onActionStep reads args[0] as a facing, not a stance.
	 */
	public Command createActionSimple(short type, byte stance) {
		Command c = new Command(type);
		c.args = new int[1];
		c.args[0] = stance;
		return c;
	}

	protected void onActionStep(Command c) {
		setFacing((byte) c.args[0]);
	}

	protected boolean canRun(Command c) {
		return true;
	}

	public Command createActionAlt(short type, byte stance) {
		Command c = new Command(type);
		c.args = new int[1];
		c.args[0] = stance;
		return c;
	}

	/**
	 * Turns around first, then applies args[0] as the stance.
	 */
	protected void onActionEnd(Command c) {
		turnAround();
		setStance((byte) c.args[0]);
	}

	protected boolean canEnd(Command c) {
		return true;
	}

	/**
	 * args[1] is compared with cellX by turnTowards and isAtPosition, and args[2] is the step per
	 * call.
	 */
	public Command createActionRange(short type, byte stance, int targetCol, int step) {
		Command c = new Command(type);
		c.args = new int[3];
		c.args[0] = stance;
		c.args[1] = targetCol;
		c.args[2] = step;
		return c;
	}

	protected void turnTowards(Command c) {
		// Faces 4 when at or left of args[1], else 3.
		byte dir = getCellX() <= c.args[1] ? (byte) 4 : (byte) 3;
		setStanceAndFacing((byte) c.args[0], dir);
	}

	protected boolean waitForPosition(Command c) {
		return isAtPosition(c.args[1], c.args[2]);
	}

	/**
	 * Moves one step toward facing on each call, then reports whether cellX has reached col from
	 * that side; facings other than 3 and 4 give false.
	 */
	protected boolean isAtPosition(int col, int amount) {
		boolean atTarget = false;
		byte facing = getFacing();
		int s = signByFacing(amount, facing);
		tryMove(s, 1);
		int pos = getCellX();
		if (facing == 4) {
			if (pos >= col) {
				atTarget = true;
			}
		} else if (facing == 3) {
			if (pos <= col) {
				atTarget = true;
			}
		}
		return atTarget;
	}

	/**
	 * args[0] is 1 to show and 0 to hide, read by applyFlag.
	 */
	public Command createFlagAction(short type, boolean show) {
		Command c = new Command(type);
		c.args = new int[1];
		c.args[0] = show ? 1 : 0;
		return c;
	}

	protected void applyFlag(Command cmd) {
		setVisible(cmd.args[0] != 0);
	}

	protected boolean canApplyFlag(Command cmd) {
		return true;
	}
}
