/*
 * Selector trap of kind 32 that holds a current value chosen from, or clamped within, a list of
 * options. Each selection turns the value into a facing, treating it as an angle, and places three
 * CannonArrow markers around a cursor point. The markers are drawn only in state 2, and their
 * visibility follows the value's position in the list. In state 3 the animation sends a move to
 * the level sprite at row 3. On its last row it returns to state 1 and restores initialValue.
 * onStateChanged picks one of nine columns from the state and the facing.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.Bounds;
import app.core.MathUtil;
import game.ResourceManager;
import game.actor.Sprite;

public class ItemSelector extends Trap {

	private byte alignMode;
	private short[] options;
	private short initialValue, lowerBound, pulse, minValue, maxValue, currentValue, cursorX, cursorY;
	private CannonArrow leftArrow, rightArrow, downArrow;

	public ItemSelector() {
		kind = 32;
		state = 3;
	}

	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		alignMode = in.readByte();
		short count = in.readShort();
		// minValue and maxValue come from the first and last entries, so the clamping below
		// assumes the options are in ascending order; a count of zero makes options[0] throw.
		options = new short[count];
		for (int i = 0; i < count; ++i) {
			options[i] = in.readShort();
		}
		initialValue = in.readShort();
		lowerBound = in.readShort();
		pulse = in.readShort();
		minValue = options[0];
		maxValue = options[count - 1];
	}
	
	public void initShape() {
		createArrows();
		// Only modes 1, 2 and 3 align the shape; any other mode skips alignment.
		switch (alignMode) {
		case 1:
			resetLayout();
			break;
		case 2:
			alignBottomCenter();
			break;
		case 3:
			alignBottomRight();
			break;
		}
		moveToPivot();
		setState((byte) 1);
		// The cursor sits 20 units above the cell and must be set before selectValue, because
		// positionArrows places the arrows around cursorX and cursorY.
		setCursorOffset(0, -20);
		selectValue(initialValue);
	}

	private int getOptionCount() {
		return options.length;
	}

	private void selectValue(int value) {
		currentValue = (short) value;
		setFacing(Sprite.angleToFacing(value));
		positionArrows();
		updateArrowVisibility();
	}

	/**
	 * With options running from 10 to 50, 60 becomes 50 and 5 becomes 10.
	 */
	private int clampValue(int k) {
		if (k < minValue) {
			k = minValue;
		}
		else if (k > maxValue) {
			k = maxValue;
		}
		return k;
	}

	public void increase(int amount) {
		// Clamping keeps the result within the range, not on a listed option. A result that is not
		// in the list is treated as index 0 by indexOfValue.
		selectValue(clampValue(currentValue + amount));
	}

	public void decrease(int amount) {
		selectValue(clampValue(currentValue - amount));
	}

	/**
	 * Returns the index of the first match, or 0 when the value is absent.
	 */
	private int indexOfValue(int value) {
		int idx = 0;
		int count = getOptionCount();
		for (int i = 0; i < count; ++i) {
			if (options[i] == value) {
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	/**
	 * With options {10, 20, 30} and current value 20, the index goes from 1 to 0 and 10 is
	 * selected; at index 0 the selection stays at 10.
	 */
	public void selectPrevious() {
		int value = indexOfValue(currentValue);
		if (--value < 0) {
			value = 0;
		}
		selectValue(options[value]);
	}
	
	public void selectNext() {
		int value = indexOfValue(currentValue);
		// The index is capped at the last option, so at the end of the list selectNext selects the
		// same value again.
		if (++value > getOptionCount() - 1) {
			value = getOptionCount() - 1;
		}
		selectValue(options[value]);
	}

	protected void onAfterUpdate() {
		switch (getState()) {
		case 3:
			// Row 3 passes lowerBound, the current value and pulse to the level sprite; the last
			// row confirms and then restores initialValue.
			if (view.getRow() == 3) {
				ResourceManager.getInstance().level.setMove(lowerBound, currentValue, pulse);
			}
			if (view.isLastRow()) {
				confirm();
				selectValue(initialValue);
			}
			break;
		}
	}
	
	protected void clearCurrentTile() {
		// The target index is cleared only while in state 1.
		if (getState() == 1) {
			setTargetIndex(-1);
		}
	}
	
	protected void onStateChanged(byte newState, byte newFacing) {
		// Facing 1 maps to column 0, 1 or 2, facings 3 and 4 to column 3, 4 or 5, and facings 5
		// and 6 to column 6, 7 or 8, for states 1, 2 and 3. Any other facing leaves the column
		// unchanged.
		switch (newState) {
		case 1:
			switch (newFacing) {
			case 1:
				view.setColumn(0);
				break;
			case 3:
			case 4:
				view.setColumn(3);
				break;
			case 5:
			case 6:
				view.setColumn(6);
				break;
			}
			break;
		case 2:
			switch (newFacing) {
			case 1:
				view.setColumn(1);
				break;
			case 3:
			case 4:
				view.setColumn(4);
				break;
			case 5:
			case 6:
				view.setColumn(7);
				break;
			}
			// Only a change into state 2 passes the new facing on to the arrows.
			setArrowsState(newFacing);
			break;
		case 3:
			switch (newFacing) {
			case 1:
				view.setColumn(2);
				break;
			case 3:
			case 4:
				view.setColumn(5);
				break;
			case 5:
			case 6:
				view.setColumn(8);
				break;
			}
			break;
		}
		// This runs for every state, including states that set no column.
		setFrameForLeft(newFacing);
	}
	
	public void confirm() {
		setState((byte) 1);
	}

	/**
	 * Enters state 2, which shows the arrows, and moves the given sprite onto the cursor cell.
	 */
	public void attachTo(Sprite other) {
		setState((byte) 2);
		other.setCell(cursorX, cursorY);
	}

	public void attach(Sprite other) {
		attachTo(other);
	}

	public void scrollBack(int amount) {
		decrease(amount);
	}

	public void scrollForward(int amount) {
		increase(amount);
	}

	public void cancel() {
		setState((byte) 3);
		byte facing = Sprite.angleToFacing(currentValue);
		// The facing id is passed as the new facing, so the frame is picked from that value.
		onStateChanged(getState(), facing);
	}

	public void setCursorOffset(int offsetX, int offsetY) {
		cursorX = (short)(getCellX() + offsetX);
		cursorY = (short)(getCellY() + offsetY);
	}

	public void paint(Graphics g) {
		super.paint(g);
		// The arrows are painted over the base sprite, and only in state 2.
		if (getState() == 2) {
			leftArrow.paint(g);
			rightArrow.paint(g);
			downArrow.paint(g);
		}
	}

	private void createArrows() {
		leftArrow = new CannonArrow((byte) 0);
		leftArrow.reset();
		rightArrow = new CannonArrow((byte) 1);
		rightArrow.reset();
		downArrow = new CannonArrow((byte) 2);
		downArrow.reset();
	}

	private void setArrowsState(byte state) {
		leftArrow.setState(state);
		rightArrow.setState(state);
		downArrow.setState(state);
	}

	private void positionArrows() {
		int dir = Sprite.facingToAngle(getFacing());
		int px, py;
		// The left arrow is placed 30 units out along the facing angle, and the right and down
		// arrows 12 units out at that angle plus and minus 30.
		Bounds b = Sprite.makeBounds(cursorX, cursorY, 30, dir);
		px = (int)MathUtil.round(b.x);
		py = (int)MathUtil.round(b.y);
		leftArrow.setPosition(px, py);
		b = Sprite.makeBounds(cursorX, cursorY, 12, dir + 30);
		px = (int)MathUtil.round(b.x);
		py = (int)MathUtil.round(b.y);
		rightArrow.setPosition(px, py);
		b = Sprite.makeBounds(cursorX, cursorY, 12, dir - 30);
		px = (int)MathUtil.round(b.x);
		py = (int)MathUtil.round(b.y);
		downArrow.setPosition(px, py);
	}

	private void updateArrowVisibility() {
		int idx = indexOfValue(currentValue);
		int count = getOptionCount();
		// One option hides both the right and down arrows. The first index shows only the right
		// arrow, the last shows only the down arrow, and any middle index shows both. The left
		// arrow is never changed here.
		if (count == 1) {
			rightArrow.hide();
			downArrow.hide();
		} else if (idx == 0) {
			rightArrow.show();
			downArrow.hide();
		} else if (idx == count - 1) {
			rightArrow.hide();
			downArrow.show();
		} else {
			rightArrow.show();
			downArrow.show();
		}
	}
	
}
