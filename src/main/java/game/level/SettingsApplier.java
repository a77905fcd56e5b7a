/*
 * Trap of kind 23 that reads a target id and two triples of flag, level and value. When apply
 * runs, or key 1 is handled, it hands the triples to the left and right sides of the scene's
 * dialog box and sends a dialog event to the target.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.GameScene;
import game.BattleMenu;

public class SettingsApplier extends Trap {
	
	private short targetId;
	private boolean flagA;
	private byte levelA;
	private short valueA;
	private boolean flagB;
	private byte levelB;
	private short valueB;
	
	public SettingsApplier() {
		kind = 23;
		state = 0;
	}
	
	public void readState(DataInputStream in) throws IOException {
		super.readState(in);
		targetId = in.readShort();
		flagA = in.readBoolean();
		levelA = in.readByte();
		valueA = in.readShort();
		flagB = in.readBoolean();
		levelB = in.readByte();
		valueB = in.readShort();
	}
	
	public void initShape() {
		// Without a view, initShape skips all setup, and onStateChanged below returns just as
		// early.
		if (view == null) return;
		alignBottomCenter();
		moveToPivot();
		setState((byte) 1);
		setTargetIndex(targetIndex);
	}
	
	protected void onStateChanged(byte newState, byte newFacing) {
		if (view == null) return;
		view.setColumn(getAction(0));
	}
	
	public void apply() {
		BattleMenu dialog = GameScene.getInstance().dialogBox;
		int confirm = 1;
		// The code is 2 only when both flags are false, and 1 when either is set.
		if (flagA == false && flagB == false) {
			confirm = 2;
		}
		dialog.setLeft(flagA, levelA, valueA);
		dialog.setRight(flagB, levelB, valueB);
		// Both sides are set on the dialog before the event is sent.
		GameScene.getInstance().sendDialogEvent(targetId, (byte)confirm);
	}

	public boolean handleAction(int key) {
		boolean b = false;
		switch (key) {
		case 1:
			apply();
			b = true;
			break;
		}
		return b;
	}

}
