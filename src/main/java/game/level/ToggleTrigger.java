/*
 * Invisible trigger of kind 29 that tracks whether the level sprite is in front of it. It turns
 * on, showing the view and entering state 1, when the sprite is not behind it. It turns off,
 * entering state 3, when the sprite is behind it again. State 1 moves to state 2 on its last
 * animation row, and state 3 hides the view on its last row.
 */
package game.level;

import game.ResourceManager;
import game.actor.Mover;

public class ToggleTrigger extends Trap {
	
	private boolean toggled;
	
	public ToggleTrigger() {
		kind = 29;
		state = 0;
	}
	
	public void initShape() {
		resetLayout();
		moveToPivot();
		setTargetIndex(targetIndex);
		view.setVisible(false);
	}
	
	protected void onAfterUpdate() {
		Mover player = ResourceManager.getInstance().level;
		// The toggled flag makes turnOn and turnOff fire only on a change; with no value on the
		// level sprite, neither fires.
		if (!toggled) {
			if (player.hasValue()) {
				if (!isBehind(player)) {
					turnOn();
				}
			}
		} else {
			if (player.hasValue()) {
				if (isBehind(player)) {
					turnOff();
				}
			}
		}
		switch (getState()) {
		case 1:
			if (view.isLastRow()) {
				setState((byte) 2);
			}
			break;
		case 3:
			if (view.isLastRow()) {
				view.setVisible(false);
			}
			break;
		}
	}

	private void turnOff() {
		toggled = false;
		setState((byte) 3);
	}

	private void turnOn() {
		toggled = true;
		view.setVisible(true);
		setState((byte) 1);
	}

	protected void onStateChanged(byte newState, byte newFacing) {
		switch (newState) {
		case 1:
			view.setColumn(getAction(0));
			break;
		case 2:
			view.setColumn(getAction(1));
			break;
		case 3:
			view.setColumn(getAction(2));
			break;
		}
	}
	
}
