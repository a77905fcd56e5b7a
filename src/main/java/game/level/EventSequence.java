/*
 * Loads a group of actor references from a stream and, on demand, resets them, places them beside
 * the camera view, and shows or hides them. Each entry is a (type, id, param) triple that getItem
 * resolves again on every access: type 2 looks up an actor by param through ResourceManager, and
 * type 6 looks up a level object by id and param. The mode decides which side of the view the
 * group starts on, and which side it must reach before isSatisfied reports completion.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.Rect;
import app.tilemap.Camera;
import game.LevelData;
import game.ResourceManager;
import game.actor.BattleUnit;
import game.actor.Sprite;

public class EventSequence
{
    private short groupId;
    private short mode;
    private short count;
    private short[] types;
    private short[] ids;
    private short[] params;

    /**
     * Reads groupId, mode and count, then count triples in type, id, param order; the arrays are
     * created here, so load has to run before any other method.
     */
    public void load(DataInputStream in) throws IOException
    {
        groupId = in.readShort();
        mode = in.readShort();
        count = in.readShort();
        types = new short[count];
        ids = new short[count];
        params = new short[count];
        for(int i = 0; i < count; i++)
        {
            types[i] = in.readShort();
            ids[i] = in.readShort();
            params[i] = in.readShort();
        }
    }

    public void updateAll()
    {
        for(int i = 0; i < count; i++)
        {
            Sprite actor = getItem(i);
            // Phase 2 actors are reset as BattleUnit and phase 6 actors as Trap; actors in other
            // phases skip the reset but are still moved and shown.
            if(actor.getPhase() == 2)
                ((BattleUnit)actor).reset();
            else if(actor.getPhase() == 6)
                ((Trap)actor).onReset();
            Camera camera = Sprite.world.getCamera();
            // Mode 1 mirrors the stored x against the camera's left edge, so camera x 100 and
            // actor x 20 give 80; mode 2 puts the actor past the right edge, giving 100 + width +
            // 20; other modes leave x unchanged.
            if(mode == 1)
                actor.setCellX(camera.getX() - actor.getCellX());
            else if(mode == 2)
                actor.setCellX(camera.getX() + camera.getWidth() + actor.getCellX());
            actor.setVisible(true);
        }
    }

    public void deactivateAll()
    {
        for(int i = 0; i < count; i++)
        {
            Sprite actor = getItem(i);
            actor.setVisible(false);
        }
    }

    /**
     * Done once every actor has crossed the view: mode 1 (placed on the left) when right of it,
     * mode 2 when left of it. Any mode other than 1 or 2 is never satisfied.
     */
    public boolean isSatisfied()
    {
        if(mode == 1)
        {
            if(isAllRightOfView())
                return true;
        }
        else if(mode == 2)
        {
            if(isAllLeftOfView())
                return true;
        }
        return false;
    }

    /** True while the group still holds its sequencer. */
    public boolean isActive() { return !isSatisfied(); }

    public short getGroupId()
    {
        return groupId;
    }

    /**
     * The entry is looked up fresh on each call, and any type other than 2 or 6 yields null.
     */
    public Sprite getItem(int index)
    {
        short type = types[index];
        short objectKind = ids[index];
        short objectId = params[index];
        Sprite actor = null;
        if(type == 2)
            actor = ResourceManager.getInstance().findActor(objectId);
        else if(type == 6)
            actor = LevelData.getInstance().findObject(objectKind, objectId);
        return actor;
    }

    public boolean isAllRightOfView()
    {
        Rect region = Sprite.world.getCamera().getViewRect();
        // Returns false at the first actor not right of the view rect; a group with count 0
        // returns true.
        for(int i = 0; i < count; i++)
        {
            Sprite actor = getItem(i);
            if(!actor.getHitBox().isRightOf(region))
                return false;
        }
        return true;
    }

    public boolean isAllLeftOfView()
    {
        Rect region = Sprite.world.getCamera().getViewRect();
        for(int i = 0; i < count; i++)
        {
            Sprite actor = getItem(i);
            if(!actor.getHitBox().isLeftOf(region))
                return false;
        }
        return true;
    }
}
