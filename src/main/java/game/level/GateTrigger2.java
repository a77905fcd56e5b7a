package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.Rect;
import game.ResourceManager;
import game.actor.Mover;
import game.actor.Sprite;

public class GateTrigger2 extends Panel {
	
	private Rect primaryArea, secondaryArea;
	private short valueCount;
	private short[] values;
	private boolean startActive, reverseOrder;
	
	public GateTrigger2() {
		kind = 6;
		layer = 2;
	}
	
	/**
	 * The field order below is the stream layout and must match the writer exactly: a short count,
	 * that many shorts, then two booleans.
	 */
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		valueCount = in.readShort();
		// A negative count makes the array allocation throw NegativeArraySizeException.
		values = new short[valueCount];
		for (int i = 0; i < valueCount; ++i) {
			values[i] = in.readShort();
		}
		startActive = in.readBoolean();
		reverseOrder = in.readBoolean();
	}
	
	public void initShape() {
		resetLayout();
		path = new Path();
		addPoint(endIndex);
		// The path gets its extra closing points only when the gate starts active; reverseOrder
		// picks which frame is visited first.
		if (startActive) {
			closePath();
			if (reverseOrder) {
				addPathPointX(1, idleFrame);
				playFrame(activeFrame);
				setFrame(0, endFrame);
				playFrame(activeFrame);
			}
			else {
				addPathPointX(1, endFrame);
				playFrame(activeFrame);
				setFrame(0, idleFrame);
				playFrame(activeFrame);
			}
			finishPath();
		}
		moveToPivot();
		setState((byte) 1);
		setTargetIndex(startIndex);
		baseRect = new Rect(GameLogic.getBounds());
		currentRect = computeRect();
		
		int center = getCenterIndex();
		primaryArea = actor.frames.frameAt(center, 1);
		// secondaryArea is only assigned in reverse order, and it is only read in that mode too.
		if (reverseOrder) {
			secondaryArea = actor.frames.frameAt(center, 2);
		}
	}
	
	protected void onStateChanged(byte prev, byte state) {
		switch (prev) {
		case 1:
			actor.setAction(getAction(0));
			break;
		}
	}
	
	protected void onAfterUpdate() {
		clearLayout();
		updateRect();
		// values must hold at least two entries, or indexing values[1] throws.
		if (values[0] > 0 && values[1] > 0) {
			if (hasMatchingState()) {
				Rect area = getArea();
				int cx = area.x + (area.width / 2);
				int cy = area.y + area.height;
			}
		}
		Mover player = ResourceManager.getInstance().level;
		// Without a value on the player, no overlap check runs.
		if (!player.hasValue()) {
			return;
		}
		if (hasOpenRequest()) {
			if (reverseOrder) {
				if (values[1] > 0) {
					if (Sprite.overlapsMover(player, toWorldRect(secondaryArea))) {
						renderAt(player, values[1], 8);
					}
				}
			} else {
				if (values[0] > 0) {
					if (Sprite.overlapsMover(player, toWorldRect(primaryArea))) {
						renderAt(player, values[0], 8);
					}
				}
			}
		}
		// In reverse order the primary area is checked every update, whether or not an open
		// request exists.
		if (reverseOrder) {
			if (values[0] > 0) {
				if (Sprite.overlapsMover(player, toWorldRect(primaryArea))) {
					renderAt(player, values[0], 8);
				}
			}
		}
	}
	
}
