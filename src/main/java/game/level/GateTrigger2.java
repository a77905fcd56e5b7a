/*
 * Panel of kind 6 that reads a list of shorts and two flags, and may build a two-leg path that it
 * follows on each update. After refreshing its rect, it calls renderAt on the level sprite when
 * that sprite has a value, overlaps an expanded area and the paired entry in values is positive.
 * The primary area is row 1 of the view at the target index. The secondary area is row 2, and it
 * exists only in reverse order.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.Rect;
import game.GameCanvas;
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
		state = 2;
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		valueCount = in.readShort();
		// onAfterUpdate reads values[0] and values[1] on every call, so the stream must supply at
		// least two entries.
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
		addPoint(pivotIndex);
		// The extra path points are built only when startActive is set; reverseOrder swaps whether
		// idleFrame or anchorX feeds the X point and the Y point.
		if (startActive) {
			closePath();
			if (reverseOrder) {
				addPathPointX(1, idleFrame);
				addPathStep(activeFrame);
				addPathPointY(0, anchorX);
				addPathStep(activeFrame);
			}
			else {
				addPathPointX(1, anchorX);
				addPathStep(activeFrame);
				addPathPointY(0, idleFrame);
				addPathStep(activeFrame);
			}
			finishPath();
		}
		moveToPivot();
		setState((byte) 1);
		setTargetIndex(targetIndex);
		baseRect = new Rect(GameCanvas.getBounds());
		currentRect = computeRect();
		
		int center = getTargetIndex();
		primaryArea = view.getRectAt(center, 1);
		// secondaryArea stays null unless reverseOrder is set, and it is only read on the
		// reverseOrder branch below.
		if (reverseOrder) {
			secondaryArea = view.getRectAt(center, 2);
		}
	}
	
	protected void onStateChanged(byte newState, byte newFacing) {
		switch (newState) {
		case 1:
			view.setColumn(getAction(0));
			break;
		}
	}
	
	protected void onAfterUpdate() {
		updateFromPath();
		updateRect();
		if (values[0] > 0 && values[1] > 0) {
			if (hasMatchingState()) {
				Rect area = getHitBox();
				int cx = area.x + (area.width / 2);
				int cy = area.y + area.height;
			}
		}
		Mover player = ResourceManager.getInstance().level;
		// With no value on the level sprite, every overlap check below is skipped.
		if (!player.hasValue()) {
			return;
		}
		// Under an open request, reverse order checks the secondary area with values[1], and
		// otherwise the primary area with values[0].
		if (hasOpenRequest()) {
			if (reverseOrder) {
				if (values[1] > 0) {
					if (overlapsSprite(player, expandBounds(secondaryArea))) {
						renderAt(player, values[1], 8);
					}
				}
			} else {
				if (values[0] > 0) {
					if (overlapsSprite(player, expandBounds(primaryArea))) {
						renderAt(player, values[0], 8);
					}
				}
			}
		}
		// In reverse order the primary area is also checked on every update whether or not a
		// request is open, so two renderAt calls can happen in one update.
		if (reverseOrder) {
			if (values[0] > 0) {
				if (overlapsSprite(player, expandBounds(primaryArea))) {
					renderAt(player, values[0], 8);
				}
			}
		}
	}
	
}
