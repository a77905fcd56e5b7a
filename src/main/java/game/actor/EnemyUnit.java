package game.actor;

import game.ResourceManager;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Orb widget (bonus asset c1): placed on the map or scattered by the hurt player; touching it
 * gives the player one orb back. Scattered orbs blink out after a while.
 */
public class EnemyUnit extends Sprite {

    private short startX;
    private short startY;
    private byte startFacing;
    private byte lifetime;

    // short column, short row, short facing
    public void readState(DataInputStream in) throws IOException {
        startX = in.readShort();
        startY = in.readShort();
        // Facing is stored as a short and narrowed to a byte.
        startFacing = (byte) in.readShort();
    }

    /** 1-based slot of the bonus asset; there is only c1. */
    public int getSpriteIndex() {
        return 1;
    }

    /** Places a map orb from its record. */
    public void place() {
        setStanceAndFacing((byte) 1, startFacing);
        setCellByPixel(startX, startY);
        setMode((byte) 1);
    }

    /** Places a scattered orb at a cell; it lives 50 frames, blinking in the last 20. */
    public void scatterAt(int x, int y, byte facing) {
        setStanceAndFacing((byte) 1, facing);
        setCell(x, y);
        setMode((byte) 1);
        // Map orbs placed by place keep lifetime 0 and never expire.
        lifetime = 50;
    }

    /** Launches the orb along its facing. */
    public void launch(int speedX, int speedY) {
        moveBy(speedX, speedY);
    }

    public void update() {
        if (isRemoved()) {
            return;
        }
        if (getMode() == 2) {
            setBounds(Sprite.noneDir, Sprite.cellShift);
            advance();
            updateState((byte) 1, (byte) 1, (byte) 1);
        } else {
            finishStep();
        }
        // Counts down only when positive; expiry removes the orb before the pickup check, so it
        // cannot be collected in that frame.
        if (lifetime > 0 && --lifetime == 0) {
            setRemoved(true);
            return;
        }
        PlayerData player = ResourceManager.getInstance().level;
        // A blocked player cannot collect orbs.
        if (!player.isBlocked() && overlaps(player.currentTile())) {
            player.addOrbs(1);
            setRemoved(true);
        }
        view.advanceRow();
    }

    /**
     * A step finishes only once the orb sits on the grid, where onFinish halts it.
     */
    protected boolean canFinish() {
        return isOnGrid();
    }

    protected void onFinish() {
        stopMoving();
    }

    protected void onStateChanged(byte newStance, byte newFacing) {
        view.setColumn(0);
    }

    public void paint(Graphics g) {
        // Lifetime 0 or above 20 always draws; in the last 20 frames only even counts draw, so the
        // orb blinks every other frame.
        if (lifetime == 0 || lifetime > 20 || lifetime % 2 == 0) {
            super.paint(g);
        }
    }
}
