/*
 * Shared logic for events that open on a requirement: a required weapon id, a minimum player
 * value, or neither. updateSteps watches the player crossing the edge trigger, shows a hint
 * through beginEffect and fades it on exit. onEnter consumes the requirement and records it, and
 * onExit dismisses the hint and sends rewardId. Subclasses supply isClosed and isValidState, set
 * entryRegion, and must call computeRegion before beginEffect runs.
 */
package game.level;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.core.Point;
import app.core.Rect;
import game.GameScene;
import game.RecordBook;
import game.ResourceManager;
import game.actor.MapData;
import game.actor.PlayerData;
import game.actor.Sprite;

public abstract class BaseEvent extends Trap
{
    /**
     * Set by subclasses; canUse tests the sprite against it.
     */
    protected Rect entryRegion;

    /**
     * Bottom-centre point built by computeRegion; beginEffect compares it with the player's cell
     * x.
     */
    protected Point regionBox;

    protected EdgeTrigger cursor = new EdgeTrigger();
    protected HintPanel hintPanel = new HintPanel();

    protected int requiredId;

    protected short requiredLevel;

    protected short rewardId;

    public void readState(DataInputStream in)
            throws IOException
    {
        super.readState(in);
        requiredId = in.readInt();
        requiredLevel = in.readShort();
        rewardId = in.readShort();
    }

    public void initShape()
    {
        hintPanel.createCell();
    }

    // 用状态 0 的区域作为触发边界
    protected void showEntry()
    {
        int hitIdx = offsetBy(0);
        int flatIdx = view.tileSet.getFrame(hitIdx, 0);
        Rect rect = view.getRectAt(flatIdx, 0);
        cursor.setZone(rect);
    }

    // 取区域底边中点
    protected void computeRegion(int state0)
    {
        int hitIdx = offsetBy(state0);
        int flatIdx = view.tileSet.getFrame(hitIdx, 0);
        Rect rect = view.getRectAt(flatIdx, 0);
        int px = rect.centerX();
        // Example: a rect at y 20 with height 16 gives a point with y 36, its bottom edge.
        int py = rect.y + rect.height;
        regionBox = new Point(px, py);
    }

    public Point getRegion()
    {
        return regionBox;
    }

    public boolean canUse(Sprite sp)
    {
        if(isValidState(getState()) && sp.overlaps(entryRegion))
        {
            return true;
        }
        return false;
    }

    public abstract boolean isClosed();

    protected abstract boolean isValidState(byte state);

    /**
     * Only one rule applies, chosen in order: a non-zero requiredId wins, else a positive
     * requiredLevel, else both zero means open. For example, requiredId 0, requiredLevel 5 and a
     * player value of 7 return true, while a negative requiredLevel with requiredId 0 matches no
     * branch and returns false.
     */
    protected boolean canOpen()
    {
        PlayerData player = ResourceManager.getInstance().level;
        if(requiredId != 0)
        {
            if(player.getWeapon() == requiredId)
            {
                return true;
            }
        }
        else if(requiredLevel > 0)
        {
            if(player.getValue() >= requiredLevel)
            {
                return true;
            }
        }
        else if(requiredId == 0 && requiredLevel == 0)
        {
            return true;
        }
        return false;
    }

    public boolean isOpened() { return isFree(); }

    public boolean isFree()
    {
        if(requiredId == 0 && requiredLevel == 0)
        {
            return true;
        }
        return false;
    }

    protected void onEnter()
    {
        PlayerData player = ResourceManager.getInstance().level;
        RecordBook records = GameScene.getScene().saveData.stats;
        // Meeting the requirement clears it, so isFree later returns true and the check is not
        // repeated.
        if(requiredId != 0)
        {
            if(player.getWeapon() == requiredId)
            {
                requiredId = 0;
                records.sendValue((byte) 8, 1);
            }
        }
        else if(requiredLevel > 0)
        {
            if(player.getValue() >= requiredLevel)
            {
                // Recorded before zeroing, because applyPair needs the level value.
                records.applyPair(1, requiredLevel);
                requiredLevel = 0;
            }
        }
        if(hintPanel != null)
        {
            hintPanel.finish();
        }
    }

    protected void onExit()
    {
        if(hintPanel != null)
        {
            hintPanel.dismiss();
        }
        GameScene.getScene().sendDialogEvent(rewardId, (byte) 2);
    }

    protected boolean isActive()
    {
        if(isClosed())
        {
            return true;
        }
        return false;
    }

    protected boolean hasHint()
    {
        return true;
    }

    protected void updateSteps()
    {
        PlayerData player = ResourceManager.getInstance().level;
        // The latch is set on a crossing and cleared only once the player is outside, pairing each
        // hint with a later fade.
        if(this.cursor.crossesEdge(player))
        {
            this.cursor.latch();
            if(isActive())
            {
                beginEffect();
            }
        }
        else if(this.cursor.isOutside(player))
        {
            this.cursor.unlatch();
            if(hasHint())
            {
                this.hintPanel.fadeOut();
            }
        }
        // The panel updates on every call, whether or not the player moved.
        this.hintPanel.update();
    }

    protected void beginEffect()
    {
        Sprite player = ResourceManager.getInstance().level;
        int direction;
        if(this.regionBox.x < player.getCellX())
        {
            direction = 4;
        }
        else
        {
            direction = 3;
        }
        Rect hitbox = getHitBox();
        int dx = hitbox.centerX();
        int dy = hitbox.centerY();
        // Hint mode follows the same order as canOpen: 4 for the entrance id, 2 with the map id, 1
        // with the level, and 3 when nothing is required.
        if(requiredId != 0)
        {
            if(requiredId == MapData.entranceId)
            {
                this.hintPanel.setMode((byte) 4);
            }
            else
            {
                this.hintPanel.setMode((byte) 2);
                this.hintPanel.setMapId(this.requiredId);
            }
        }
        else if(requiredLevel > 0)
        {
            this.hintPanel.setMode((byte) 1);
            this.hintPanel.setHintIndex(this.requiredLevel);
        }
        else if(this.requiredId == 0 && this.requiredLevel == 0)
        {
            this.hintPanel.setMode((byte) 3);
        }
        this.hintPanel.setPosition(dx, dy);
        this.hintPanel.show((byte) direction);
    }

    public void readExtra(DataInputStream in)
            throws IOException
    {
        // The saved form holds only the two requirement fields, in the same int-then-short order
        // writeExtra uses; rewardId is not included.
        requiredId = in.readInt();
        requiredLevel = in.readShort();
    }

    public void writeExtra(DataOutputStream out)
            throws IOException
    {
        out.writeInt(requiredId);
        out.writeShort(requiredLevel);
    }
}
