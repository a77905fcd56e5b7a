/*
 * Draws an animated panel at a map position. The mode chooses which block of frames it uses, and
 * in mode 1 a hint number is drawn over some frames. The shared template and font come from load
 * and are cleared by release; createCell copies the template, so load must run first. show, hide,
 * fadeOut, finish and dismiss set a state whose frame the mode's applyFrame method picks. update
 * moves a state on when the animation reaches its last row, and paint draws and then advances one
 * row per call.
 */
package game.level;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.ArrayUtil;
import app.core.DataSource;
import app.core.Point;
import app.core.ResourceLoader;
import app.core.SpriteAnimation;
import app.core.TextFont;
import app.core.TileCell;
import app.tilemap.Camera;
import game.GameScene;
import game.actor.MapData;

public class HintPanel
{
    private byte mode;
    private byte state;
    private byte param;
    /**
     * Only mode 2 reads it, to shift frames for MapData.KIND_B and KIND_C.
     */
    private int mapId;
    private int hintIndex;
    private TileCell cell;
    private short offsetX;
    private short offsetY;
    private static TileCell template;
    private static TextFont font;

    public static void load()
    {
        // All three files are read on every call, but the template and font are built only when
        // missing, so repeated calls keep the first ones until release.
        ResourceLoader rsc = new ResourceLoader("/r12", false);
        Image panelImage = null;
        Image textImage = null;
        DataSource[] sources = rsc.loadAll(
            new String[] { "doorHint.png", "doorHint.sprite", "doorHintNums.png" });

        if (template == null)
        {
            panelImage = sources[0].getImage();
            SpriteAnimation spriteInfo = new SpriteAnimation(sources[1]);
            template = new TileCell(panelImage, spriteInfo);
        }

        if (font == null)
        {
            textImage = sources[2].getImage();
            font = TextFont.create(textImage, 1, 10);
        }
    }

    public static void release()
    {
        template = null;
        font = null;
    }

    public void createCell()
    {
        // Needs load to have built template first.
        cell = new TileCell(template);
    }

    public void setMode(byte mode)
    {
        this.mode = mode;
    }

    public void setMapId(int mapId)
    {
        this.mapId = mapId;
    }

    public void setHintIndex(int hintIndex)
    {
        this.hintIndex = hintIndex;
    }

    public void setPosition(int x, int y)
    {
        offsetX = (short)x;
        offsetY = (short)y;
    }

    /**
     * The only call that sets param; later state changes reuse it.
     */
    public void show(byte param)
    {
        applyState((byte) 1, param);
    }

    public void hide()
    {
        setState((byte) 2);
    }

    public void fadeOut()
    {
        // Ignored in states 0 and 4.
        if ((state != 0) && (state != 4))
        {
            setState((byte) 3);
        }
    }

    public void finish()
    {
        setState((byte) 4);
    }

    public void dismiss()
    {
        // Modes 3 and 4 have no case for state 5, so dismiss does nothing there.
        if ((mode != 3) && (mode != 4))
        {
            setState((byte) 5);
        }
    }

    private void reset()
    {
        setState((byte) 0);
    }

    public void update()
    {
        // States 1 and 5 end on state 2, and states 3 and 4 end on state 0, each when cell reaches
        // its last row. States 0 and 2 never change here.
        switch (state)
        {
            case 1:
                if (cell.isLastRow())
                {
                    hide();
                }
                break;

            case 3:
                if (cell.isLastRow())
                {
                    reset();
                }
                break;

            case 4:
                if (cell.isLastRow())
                {
                    reset();
                }
                break;

            case 5:
                if (cell.isLastRow())
                {
                    hide();
                }
                break;

            case 0:
            case 2:
                return;
        }
        
        return;
    }

    public void paint(Graphics g)
    {
        if (state == 0)
        {
            return;
        }

        Camera cam = GameScene.getInstance().mapView.getCamera();
        int screenX = cam.toScreenX(offsetX);
        int screenY = cam.toScreenY(offsetY);
        cell.drawAt(g, screenX, screenY);

        if (mode == 1)
        {
            drawHint(g, screenX, screenY);
        }

        // The row advances only in paint, so animations progress per drawn frame and stop while
        // state is 0.
        cell.advanceRow();
    }

    private void drawHint(Graphics g, int baseX, int baseY)
    {
        // Only frames with a number slot get the hint index drawn
        boolean visible = false;
        // With one added, frame ids 3 to 16 and 75 to 88 from getTileId get the number.
        int tileId = cell.getTileId() + 1;
        if (tileId >= 4 && tileId <= 17)
        {
            visible = true;
        }
        else if (tileId >= 76 && tileId <= 89)
        {
            visible = true;
        }

        if (visible)
        {
            // The number's offset is read from the current frame's point 0 and added to the
            // panel's screen position.
            Point numPt = cell.tileSet.getPoint(tileId - 1, 0);

            int drawX = baseX + numPt.x;
            int drawY = baseY + numPt.y;
            int[] digits = ArrayUtil.getFrame(hintIndex);
            font.drawText(g, digits, drawX, drawY, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        return;
    }

    private void setState(byte newState)
    {
        applyState(newState, param);
    }

    private void applyState(byte newState, byte flags)
    {
        switch (mode)
        {
            case 1:
                applyFrameA(newState, flags);
                break;

            case 2:
                applyFrameB(newState, flags);
                break;

            case 3:
                applyFrameC(newState, flags);
                break;

            case 4:
                applyFrameD(newState, flags);
                break;
        }

        // state and param are stored even when mode matches no case; the frame is then left
        // unchanged.
        state = newState;
        param = flags;
        return;
    }

    private void applyFrameA(byte state, byte flags)
    {
        // Ids are one-based and reduced by one before setColumn. States 1, 2, 3, 5 and 4 map to 1
        // through 5, and flags 4 adds 5. For example, state 5 with flags 4 gives 4 + 5 = 9, which
        // is column 8. State 0 returns before setting any column.
        int tileId = 1;
        switch (state)
        {
            case 0:
                return;

            case 1:
                tileId = 1;
                break;

            case 2:
                tileId = 2;
                break;

            case 3:
                tileId = 3;
                break;

            case 5:
                tileId = 4;
                break;

            case 4:
                tileId = 5;
                break;
        }

        if (flags == 4)
        {
            tileId += 5;
        }

        tileId--;
        cell.setColumn(tileId);
    }

    private void applyFrameB(byte state, byte flags)
    {
        int tileId = 1;
        switch (state)
        {
            case 0:
                return;

            case 1:
                tileId = 1;
                break;

            case 2:
                tileId = 2;
                break;

            case 3:
                tileId = 3;
                break;

            case 5:
                tileId = 4;
                break;

            case 4:
                tileId = 5;
                break;
        }

        // Mode 2 ids start after mode 1's ten, and KIND_B adds 10 while KIND_C adds 20. For
        // example, state 3 with KIND_B and flags 4 gives 3 + 10 + 10 + 5 = 28, which is column 27.
        tileId += 10;
        if (mapId == MapData.KIND_A)
        {
            tileId += 0;
        }
        else if (mapId == MapData.KIND_B)
        {
            tileId += 10;
        }
        else if (mapId == MapData.KIND_C)
        {
            tileId += 20;
        }

        if (flags == 4)
        {
            tileId += 5;
        }

        tileId--;
        cell.setColumn(tileId);
    }

    private void applyFrameC(byte state, byte flags)
    {
        int tileId = 1;
        switch (state)
        {
            case 0:
                return;

            case 1:
                tileId = 1;
                break;

            case 2:
                tileId = 2;
                break;

            case 3:
                tileId = 3;
                break;

            // States 3 and 4 share a frame in this mode.
            case 4:
                tileId = 3;
                break;
        }

        // Mode 3 ids start at 41, and flags 4 shifts them by 3. For example, state 2 with flags 4
        // gives 2 + 40 + 3 = 45, which is column 44.
        tileId += 40;
        if (flags == 4)
        {
            tileId += 3;
        }

        tileId--;
        cell.setColumn(tileId);
    }

    private void applyFrameD(byte state, byte flags)
    {
        int tileId = 1;
        switch (state)
        {
            case 0:
                return;

            case 1:
                tileId = 1;
                break;

            case 2:
                tileId = 2;
                break;

            case 3:
                tileId = 3;
                break;

            case 4:
                tileId = 3;
                break;
        }

        // Mode 4 ids start at 47, just past mode 3's six, so state 1 without flags 4 is column 46.
        tileId += 46;
        if (flags == 4)
        {
            tileId += 3;
        }

        tileId--;
        cell.setColumn(tileId);
    }
}
