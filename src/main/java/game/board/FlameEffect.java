/*
 * Plays a two-part flame sprite sequence once and then holds a still final picture. render draws
 * the current state and moves the animated sprites forward one row. updateState must run every
 * frame to see when a sprite reaches its last row and move to the next state. First flameA plays
 * column 0; then flameA switches to column 2 while flameB plays column 1. When flameB ends, both
 * are drawn as fixed cells and isFinished returns true.
 */
package game.board;

import app.core.DataSource;
import app.core.GraphicsUtil;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import app.core.TileCell;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlameEffect {
    private TileCell flameA;
    private TileCell flameB;

    // 1: first flame animates, 2: second flame animates too, 3: both shown still
    private byte state;
    private boolean finished;

    public FlameEffect() {
        loadSprites();
        state = 1;
    }

    private void loadSprites() {
        // Both TileCells share one tile image and one animation description, loaded together from
        // /r0.
        ResourceLoader loader = new ResourceLoader("/r0", false);
        String[] fileNames = new String[] {
            "gf.png",
            "gf.sprite"
        };

        DataSource[] sources = loader.loadAll(fileNames);
        Image tileSet = sources[0].getImage();
        SpriteAnimation info = new SpriteAnimation(sources[1]);

        flameA = new TileCell(tileSet, info);
        flameA.setColumn(0);

        flameB = new TileCell(tileSet, info);
        flameB.setColumn(1);
    }

    public void updateState() {
        switch(state) {
            case 1:
                // flameA is switched to column 2 but not redrawn here; render draws it from the
                // next frame on.
                if (flameA.isLastRow()) {
                    flameA.setColumn(2);
                    state = 2;
                }
                break;
            case 2:
                if (flameB.isLastRow()) {
                    state = 3;
                    finished = true;
                }
                break;
        }
    }

    public void render(Graphics g, int x, int y) {
        // Clears the background before drawing. renderOffset does not clear, so it draws the final
        // picture over what is already there.
        GraphicsUtil.fillBackground(g, 0xFFFFFF);
        y = adjustY(y);
        switch(state) {
            case 1:
                renderFront(g, x, y);
                break;
            case 2:
                renderFront(g, x, y);
                renderBack(g, x, y);
                break;
            case 3:
                renderFinal(g, x, y);
                break;
        }
    }

    private int adjustY(int y) {
        // All flame drawing is placed 24 pixels above the y the caller passes in.
        y -= 24;
        return y;
    }

    private void renderFront(Graphics g, int x, int y) {
        int tileId = flameA.getTileId();
        int barId = tileId + 1;
        // Only while flameA shows tile ids 9 to 14 is an extra rectangle for the current tile
        // drawn from the tile set, in the colour set just before, beneath the sprite.
        if (barId >= 10 && barId <= 15) {
            g.setColor(0x84CB29);
            flameA.tileSet.getRect(tileId, 0).draw(g, x, y);
        }

        flameA.draw(g, x, y);
        flameA.advanceRow();
    }

    private void renderBack(Graphics g, int x, int y) {
        flameB.draw(g, x, y);
        flameB.advanceRow();
    }

    private void renderFinal(Graphics g, int x, int y) {
        // Cells 15 and 30 make up the held picture; no rows are advanced here.
        flameA.drawCell(g, 15, 0, x, y);
        flameB.drawCell(g, 30, 0, x, y);
    }

    public void renderOffset(Graphics g, int x, int y) {
        y = adjustY(y);
        renderFinal(g, x, y);
    }

    public boolean isFinished() {
        return finished;
    }
}
