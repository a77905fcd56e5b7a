/*
 * Plays a short one-shot animation of a board item when fire or fireId is called, then passes the
 * Command it was fired with to a Listener. The animation moves forward only when draw is called:
 * each call draws one step and then advances, so the caller's draw loop sets its speed. In frame
 * mode a TileCell runs through the rows of a chosen column and then returns to an idle column. In
 * the bounce modes a glyph, a label or an image is shifted vertically by the offsets table.
 * Starting a run sets the shared GameState busy flag.
 */
package game.board;

import app.core.GraphicsUtil;
import app.core.TextFont;
import app.core.TileCell;
import game.GameState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
    /**
     * Set once by a constructor; it picks the branch taken in start, reset and draw.
     */
    private byte mode;
    private static final byte MODE_FRAME = 1;
    private static final byte MODE_SPRITE_BOUNCE = 2;
    private static final byte MODE_TEXT_BOUNCE = 3;
    private static final byte MODE_IMAGE_BOUNCE = 4;

    private boolean playing;

    private TileCell sprite;
    /**
     * In frame mode this is the resting column; in sprite bounce mode it is the glyph index drawn
     * from font.
     */
    private int idleFrame;
    /**
     * In frame mode this is the column to play; in the bounce modes it counts steps through
     * offsets.
     */
    private int frameIndex;
    private boolean flipped;

    private Image image;
    private TextFont font;
    private String label;

    /**
     * Vertical pixel shifts for successive draw calls while bouncing: the item is drawn at y+1,
     * y+3, y-1 and then y, after which the run resets.
     */
    private static final byte[] offsets = {1, 3, -1, 0};

    private Listener listener;
    private Command event;

    /**
     * Works on its own TileCell built from s, starting on the idle column. Orientation 2 is
     * applied when flip is set.
     */
    public Animation(TileCell s, int idle, int index, boolean flip) {
        mode = MODE_FRAME;
        sprite = new TileCell(s);
        idleFrame = idle;
        frameIndex = index;
        sprite.setColumn(idleFrame);
        flipped = flip;
        if (flipped)
            sprite.setOrientation(2);
    }

    public Animation(Image img) {
        mode = MODE_IMAGE_BOUNCE;
        image = img;
    }

    public void fireId(int itemId) {
        fire(new Command(itemId));
    }

    public void fire(Command item) {
        // A fire that arrives during a run is dropped, not queued, so the listener gets only the
        // event that started the current run.
        if (playing) 
            return;
        event = item;
        start();
    }

    private void start() {
        switch (mode) {
            case MODE_FRAME:
                // Orientation 2 is applied again after the column change, as in the constructor.
                sprite.setColumn(frameIndex);
                if (flipped)
                    sprite.setOrientation(2);
                break;
            case MODE_IMAGE_BOUNCE:
            case MODE_SPRITE_BOUNCE:
            case MODE_TEXT_BOUNCE:
                frameIndex = 0;
                break;
        }
        playing = true;
        GameState.getInstance().busy = true;
    }

    private void reset() {
        switch(mode) {
            case MODE_FRAME:
                sprite.setColumn(idleFrame);
                break;
            case MODE_IMAGE_BOUNCE:
            case MODE_SPRITE_BOUNCE:
            case MODE_TEXT_BOUNCE:
                frameIndex = 0;
                break;
        }
        playing = false;
        // Clears playing before notifying, so the listener can fire again at once.
        notifyListener();
    }

    /**
     * The a argument is passed unchanged to every drawing call.
     */
    public void draw(Graphics g, int x, int y, int a) {
        switch(mode) {
            case MODE_FRAME:
                drawFrame(g, x, y);
                break;
            case MODE_SPRITE_BOUNCE:
                drawSpriteBounce(g, x, y, a);
                break;
            case MODE_TEXT_BOUNCE:
                drawTextBounce(g, x, y, a);
                break;
            case MODE_IMAGE_BOUNCE:
                drawImageBounce(g, x, y, a);
                break;
        }
    }

    private void drawFrame(Graphics g, int x, int y) {
        // advanceRow runs on every call whether or not a run is playing, so the idle column keeps
        // cycling too.
        sprite.draw(g, x, y);
        sprite.advanceRow();
        // The run ends on the draw that leaves the sprite on the last row of the playing column.
        if (sprite.getColumn() == frameIndex && 
            sprite.isLastRow()) {
            reset();
        }
    }

    private void drawSpriteBounce(Graphics g, int x, int y, int a) {
        if (!playing) {
            font.drawGlyph(g, idleFrame, 0, x, y, a);
        } else {
            byte bounce = offsets[frameIndex];
            font.drawGlyph(g, idleFrame, 0, x, y + bounce, a);
            frameIndex ++;
            // A bounce always lasts exactly offsets.length draw calls, and the playing flag must be
            // cleared before frameIndex runs past the array.
            if (frameIndex >= offsets.length)
                reset();
        }
    }

    /**
     * Follows the same step sequence as drawSpriteBounce but draws label through GraphicsUtil.
     */
    private void drawTextBounce(Graphics g, int x, int y, int a) {
        if (!playing) {
            GraphicsUtil.drawText(g, label, x, y, a);
        } else {
            byte bounce = offsets[frameIndex];
            GraphicsUtil.drawText(g, label, x, y + bounce, a);
            frameIndex ++;
            if (frameIndex >= offsets.length)
                reset();
        }
    }

    private void drawImageBounce(Graphics g, int x, int y, int a) {
        if (!playing) {
            g.drawImage(image, x, y, a);
        } else {
            byte bounce = offsets[frameIndex];
            g.drawImage(image, x, y + bounce, a);
            frameIndex ++;
            if (frameIndex >= offsets.length)
                reset();
        }
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * With no listener set, the finished event is dropped.
     */
    private void notifyListener() {
        if (listener != null)
            listener.handle(event);
    }
}
