/*
 * An item record read from the level stream, listing count linked objects, each with an action to
 * send. applyEffects sends each action to the object found through LevelData and spends one use if
 * any object handled it. A uses value of -1 never runs out.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.LevelData;

public class ItemDef
{
    public short id;
    public short uses;
    public short count;
    public short[] objectTypes;
    public short[] objectIds;
    public byte[] actions;

    public void read(DataInputStream s) throws IOException
    {
        id = s.readShort();
        uses = s.readShort();
        count = s.readShort();
        // The arrays are sized from the count read just before, so a negative count makes the
        // allocation throw.
        objectTypes = new short[count];
        objectIds = new short[count];
        actions = new byte[count];

        for (int i = 0; i < count; i++)
        {
            objectTypes[i] = s.readShort();
            objectIds[i] = s.readShort();
            actions[i] = s.readByte();
        }
    }

    public boolean applyEffects()
    {
        boolean changed = false;

        if (hasUses())
        {
            for (int i = 0; i < count; i++)
            {
                Trap t = LevelData.getInstance().findObject(objectTypes[i], objectIds[i]);
                if (t != null)
                {
                    // Every linked object gets its action even after one succeeds, since |= does
                    // not short-circuit.
                    changed |= t.handleAction((int)actions[i]);
                }
            }

            if (changed)
            {
                consumeUse();
            }
        }

        return changed;
    }

    public boolean hasUses()
    {
        // -1 means unlimited, and any other value at or below zero is spent. For example, uses 1
        // allows one successful applyEffects, after which consumeUse leaves 0.
        if ((uses != -1) && (uses <= 0))
        {
            return false;
        }

        return true;
    }

    public boolean isUsed() { return !hasUses(); }

    public ActionTrigger getLink() { return findTrigger(); }

    public void consumeUse()
    {
        if (uses > 0)
        {
            uses--;
        }
    }

    public short getId()
    {
        return id;
    }

    public ActionTrigger findTrigger()
    {
        for (int i = 0; i < count; i++)
        {
            Trap t1 = LevelData.getInstance().findObject(objectTypes[i], objectIds[i]);
            // Kind 21 marks an ActionTrigger; the first one with action type 7 is returned.
            if ((t1 != null) && (t1.getKind() == 21))
            {
                ActionTrigger at1 = (ActionTrigger)t1;
                if (at1.getActionType() == 7)
                {
                    return at1;
                }
            }
        }
        
        return null;
    }
}
