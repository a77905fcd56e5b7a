/*
 * Conveyor trap that, while in state 2, pushes the level sprite and then each actor sideways along
 * the belt on every update. readState loads the belt facing, speed and forward flag, and initShape
 * turns the flag into stance 2 or 1. setForward and setBackward keep that flag in step with states
 * 2 and 1. handleAction maps keys 1 to 3 onto forward, backward and reversing the facing.
 * onStateChanged picks the animation column from the state and from whether the facing is 4.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import game.ResourceManager;
import game.actor.BattleUnit;
import game.actor.Sprite;

public class Conveyor extends Trap {
	
	private byte beltFacing;
	private short beltSpeed;
	private boolean forward;
	
	public Conveyor() {
		kind = 35;
		state = 1;
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		beltFacing = in.readByte();
		beltSpeed = in.readShort();
		forward = in.readBoolean();
	}
	
	public void initShape() {
		resetLayout();
		moveToPivot();
		if (forward) {
			setStanceAndFacing((byte) 2, beltFacing);
		} else {
			setStanceAndFacing((byte) 1, beltFacing);
		}
		setTargetIndex(targetIndex);
	}

	protected void onAfterUpdate() {
		switch (getState()) {
		case 2:
			// The level sprite is pushed first, then every entry of the actor list in index order;
			// each entry is cast to BattleUnit.
			applyTo(ResourceManager.getInstance().level);
			Vector players = ResourceManager.getInstance().actors;
			int count = players.size();
			for (int i = 0; i < count; ++i) {
				BattleUnit player = (BattleUnit)players.elementAt(i);
				applyTo(player);
			}
			break;
		}
	}
	
	// Pushes the sprite along the belt and keeps it from drifting back against the belt direction.
	private void applyTo(Sprite other) {
		if (!other.isRemoved() && other.canSeeSprite(this)) {
			short prevCellX = other.getPrevCellX();
			// The cell change is taken before tryMove, so it reflects motion made before this
			// push, not the push itself.
			int diff = other.getCellX() - prevCellX;
			// Facing 3 pushes by -beltSpeed and facing 4 by +beltSpeed; any other facing pushes
			// nothing.
			switch (getFacing()) {
				case 3:
					other.tryMove(-beltSpeed, 1);
					// If the sprite had moved right against a leftward belt, the previous cell
					// read before tryMove is written back.
					if (diff > 0) {
						other.setPrevCellX(prevCellX);
					}
					break;
				case 4:
					other.tryMove(beltSpeed, 1);
					if (diff < 0) {
						other.setPrevCellX(prevCellX);
					}
					break;	
			}
		}
	}
	
	protected void onStateChanged(byte newState, byte newFacing) {
		switch (newState) {
		case 1:
			if (newFacing == 4) {
				view.setColumn(getAction(0));
			} else {
				view.setColumn(getAction(2));
			}
			break;
		case 2:
			if (newFacing == 4) {
				view.setColumn(getAction(1));
			} else {
				view.setColumn(getAction(3));
			}
			break;
		}
	}
	
	public void setForward() {
		forward = true;
		setState((byte) 2);
	}

	public void setBackward() {
		forward = false;
		setState((byte) 1);
	}

	/**
	 * Facing 4 becomes 3, and any other facing, not just 3, becomes 4.
	 */
	public void toggleDirection() {
		if (getFacing() == 4) {
			setFacing((byte) 3);
		} else {
			setFacing((byte) 4);
		}
	}

	/**
	 * Returns true only for keys 1, 2 and 3; any other key changes nothing.
	 */
	public boolean handleAction(int key) {
		boolean b = false;
		switch (key) {
		case 1:
			setForward();
			b = true;
			break;
		case 2:
			setBackward();
			b = true;
			break;
		case 3:
			toggleDirection();
			b = true;
			break;
		}
		return b;
	}
	
}
