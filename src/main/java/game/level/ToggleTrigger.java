package game.level;

import game.ResourceManager;
import game.actor.Mover;

public class ToggleTrigger extends Trap {
	
	private boolean toggled;
	
	public ToggleTrigger() {
		kind = 29;
		layer = 0;
	}
	
	public void initShape() {
		resetLayout();
		moveToPivot();
		setTargetIndex(startIndex);
		actor.setFlag(false);
	}
	
	/**
	 * toggled flips on when the player is outside and back off when the player returns. The flag
	 * is cleared only after the off action finishes.
	 */
	protected void onAfterUpdate() {
		Mover player = ResourceManager.getInstance().level;
		if (!toggled) {
			if (player.hasValue()) {
				if (isOutside(player)) {
					turnOn();
				}
			}
		} else {
			if (player.hasValue()) {
				if (!isOutside(player)) {
					turnOff();
				}
			}
		}
		switch (getState()) {
		case 1:
			if (actor.isDone()) {
				setState((byte) 2);
			}
			break;
		case 3:
			if (actor.isDone()) {
				actor.setFlag(false);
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
		actor.setFlag(true);
		setState((byte) 1);
	}

	protected void onStateChanged(byte prev, byte state) {
		switch (prev) {
		case 1:
			actor.setAction(getAction(0));
			break;
		case 2:
			actor.setAction(getAction(1));
			break;
		case 3:
			actor.setAction(getAction(2));
			break;
		}
	}
	
}
