package game.actor;

import javax.microedition.lcdui.Graphics;

/**
 * One effect animation played once at a place. A falling effect (boss B debris) waits delay
 * frames, then drops targetX pixels a frame until it reaches the row targetY.
 */
public class EffectSprite extends Sprite {

    private int layer;
    private int targetX;
    private int targetY;
    private int delay;

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public void setTargetX(int step) {
        targetX = step;
    }

    public void setTargetY(int y) {
        targetY = y;
    }

    public void setDelay(int frames) {
        delay = frames;
    }

    public void update() {
        // While waiting, the animation does not advance and paint draws nothing.
        if (delay > 0) {
            delay--;
            return;
        }
        // targetX is the fall step in pixels per frame; 0 means the effect does not fall.
        if (targetX > 0 && getCellY() < targetY) {
            // The last step is clipped so it lands exactly on targetY, e.g. step 4 with 2 rows
            // left moves 2.
            moveCellY(Math.min(targetX, targetY - getCellY()));
        } else if (view.isLastRow()) {
            setRemoved(true);
        }
        view.advanceRow();
    }

    protected void onStateChanged(byte newStance, byte newFacing) {
    }

    public void paint(Graphics g) {
        if (delay == 0) {
            super.paint(g);
        }
    }
}
