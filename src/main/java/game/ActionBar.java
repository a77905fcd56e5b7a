/*
 * Places an action bar at an origin copied once from GameFlags and drives one TileCell renderer
 * that is shared through a static field. Each entry method stores a state from 1 to 5 and switches
 * the renderer to the matching column. paintBar draws the renderer at the origin and then advances
 * it one row, so repeated paints step through the rows while the isWaiting checks report the
 * renderer's last row. The remaining draw helpers hand fixed offsets from the origin to
 * GameCanvas. renderer must be assigned before any state change or paint.
 */
package game;

import app.core.GameFlags;
import app.core.Rect;
import app.core.TileCell;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionBar {
    private static ActionBar instance;
    /**
     * Static, so every caller shares one renderer, and the single instance uses it without owning
     * it.
     */
    public static TileCell renderer;

    private byte state;
    private int x;
    private int y;

    /**
     * The origin is read only here, so later changes to GameFlags.baseX or baseY do not move the
     * bar.
     */
    private ActionBar() {
        x = GameFlags.baseX;
        y = GameFlags.baseY;
    }

    public static ActionBar getInstance() {
        if (instance == null) {
            instance = new ActionBar();
        }
        return instance;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * State n selects column n - 1, so state 3 selects column 2. Any other value is still stored
     * but leaves the renderer's column as it was.
     */
    private void setState(byte state) {
        switch (state) {
            case 1:
                renderer.setColumn(0);
                break;
            case 2:
                renderer.setColumn(1);
                break;
            case 3:
                renderer.setColumn(2);
                break;
            case 4:
                renderer.setColumn(3);
                break;
            case 5:
                renderer.setColumn(4);
                break;
        }
        this.state = state;
    }

    public byte getState() {
        return state;
    }

    public void enterStateFour() {
        setState((byte) 4);
    }

    public void enterStateFive() {
        setState((byte) 5);
    }

    public void enterStateOne() {
        setState((byte) 1);
    }

    public void enterStateTwo() {
        setState((byte) 2);
    }

    public void enterStateThree() {
        setState((byte) 3);
    }

    /**
     * All three checks return the renderer's isLastRow result and do not look at the stored state.
     */
    public boolean isWaitingA() {
        return renderer.isLastRow();
    }

    public boolean isWaitingB() {
        return renderer.isLastRow();
    }

    public boolean isWaitingC() {
        return renderer.isLastRow();
    }

    public boolean isStateFourOrFive() {
        if (state != 4 && state != 5) {
            return false;
        }
        return true;
    }

    public boolean isStateOne() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    /**
     * The box is built around the origin and then moved by it. With an origin of (120, 300) it
     * starts at (36, 127) and is 168 by 82.
     */
    public Rect createBarRect() {
        Rect rect = new Rect(-84, -173, 168, 82);
        rect.translate(x, y);
        return rect;
    }

    public void paintBar(Graphics graphics) {
        // typeCode is the tile id plus one, so the backing fill is drawn only for tile ids 0, 1, 4
        // and 5.
        int tileId = renderer.getTileId();
        int typeCode = tileId + 1;
        if (typeCode == 1 || typeCode == 2 || typeCode == 5 || typeCode == 6) {
            graphics.setColor(13680024);
            // The fill uses the tile set's rectangle for this tile at row 0, moved to the origin,
            // and is drawn before the tile so it sits behind it.
            Rect rect = renderer.tileSet.getRectAt(tileId, 0);
            rect.translate(x, y);
            graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
        renderer.drawAt(graphics, x, y);
        // The row advances on every paint, so painting twice in one frame skips a row.
        renderer.advanceRow();
    }

    public void drawIcon(Graphics graphics, Image image) {
        // The icon is centred on x with its top edge 199 pixels above y.
        graphics.drawImage(image, x, y - 199, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawNavArrows(Graphics graphics, boolean leftEnabled, boolean rightEnabled) {
        // The arrows are drawn 145 pixels above the bar's origin.
        int rowY = y - 145;
        GameCanvas.getInstance().drawNavArrows(graphics, GameFlags.baseX, rowY, leftEnabled, rightEnabled);
    }

    public void drawPageNumber(Graphics graphics, int page, int total) {
        int yOffset = y - 68;
        GameCanvas.getInstance().drawPageNumber(graphics, page, total, x, yOffset);
    }

    public void drawScrollArrows(Graphics graphics) {
        // The arrow spans from 219 to 68 pixels above the origin, and both ends are passed to
        // GameCanvas.
        int topY = y - 219;
        int bottomY = y - 68;
        GameCanvas.getInstance().drawUpArrow(graphics, x, topY, bottomY);
    }
}
