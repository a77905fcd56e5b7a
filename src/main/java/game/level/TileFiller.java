/*
 * Trap of kind 34 that writes tile ids into the world grid under its view rect. initShape writes 0
 * if already filled and 7 otherwise. reset enters state 2 and writes 0, and the filled flag is set
 * once the state 2 animation reaches its last row. readExtra and writeExtra carry that flag as one
 * boolean.
 */
package game.level;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.core.Rect;
import game.GameCanvas;
import game.actor.Sprite;

public class TileFiller extends Trap {
	
	private boolean filled;
	
	public TileFiller() {
		kind = 34;
		state = 0;
	}
	
	public void initShape() {
		resetLayout();
		moveToPivot();
		setState((byte) 1);
		setTargetIndex(targetIndex);
		fillGrid(isFilled() ? 0 : 7);
	}

	// Writes the tile id into every cell under the view rect, from the bottom row upward.
	private void fillGrid(int id) {
		Rect viewport = view.getPoint();
		// The outer count comes from height over tile height and walks rows upward from the row
		// above getTileRow; with a height of 48 and 16-pixel tiles it covers 3 rows.
		int cols = viewport.height / Sprite.world.getTileHeight();
		int rows = viewport.width / Sprite.world.getTileWidth();
		int cx = getTileColumn();
		int cy = getTileRow() - 1;
		for (int c = 0; c < cols; ++c) {
			int ty = cy - c;
			for (int r = 0; r < rows; ++r) {
				int tx = cx + r;
				Sprite.world.setTile(tx, ty, id);
			}
		}
	}
	
	protected void onAfterUpdate() {
		switch (getState()) {
		case 2:
			if (view.isLastRow()) {
				setFilled(true);
			}
			break;
		}
	}

	public boolean isFilled() {
		return filled;
	}

	public void setFilled(boolean b) {
		filled = b;
	}

	public boolean canAct() {
		// Returns true only when not filled, ready and not in state 2.
		return isFilled() ? false : isReady() ? (getState() != 2 ? true : false) : false;
	}

	public void reset() {
		setState((byte) 2);
		fillGrid(0);
	}

	protected void onStateChanged(byte newState, byte newFacing) {
		switch (newState) {
		case 1:
			view.setColumn(getAction(0));
			break;
		case 2:
			view.setColumn(getAction(1));
			break;
		}
	}
	
	public void readExtra(DataInputStream in) throws IOException {
		setFilled(in.readBoolean());
	}
	
	public void writeExtra(DataOutputStream out) throws IOException {
		out.writeBoolean(isFilled());
	}
	
}
