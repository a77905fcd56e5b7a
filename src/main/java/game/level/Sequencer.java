/*
 * Cycles through event sequences by id. In state 1 it waits until the current sequence is
 * satisfied, deactivates it and starts a delay. In state 2 it counts down and then activates the
 * next sequence with updateAll. reset must run before step: it puts index at -1 so that the first
 * advance picks slot 0. Sequences are looked up in LevelData on each access.
 */
package game.level;

import java.io.DataInputStream;
import java.io.IOException;

import game.LevelData;

// 状态：1=等待当前序列完成，2=延迟后切换到下一个序列
public class Sequencer
{
    private short startId;
    private short count;
    private short[] ids;
    private short delay;
    private byte state;
    private byte index;
    private short remaining;

    // 读取：startId, count, ids[count], delay
    public void load(DataInputStream in)
            throws IOException
    {
        startId = in.readShort();
        count = in.readShort();

        // count must be at least 1 once step reaches advance, since index %= count divides by it.
        ids = new short[count];
        for(int i = 0; i < count; i++)
        {
            ids[i] = in.readShort();
        }

        delay = in.readShort();
    }

    public void reset()
    {
        setState((byte) 2);
        index = -1;
    }

    public void step()
    {
        if(state == 1)
        {
            EventSequence seq = entryAt(index);
            if(seq.isSatisfied())
            {
                seq.deactivateAll();
                setState((byte) 2);
            }
        }
        else if(state == 2)
        {
            // 延迟结束后轮到下一个序列
            if(tick())
            {
                EventSequence nextSeq = advance();
                nextSeq.updateAll();
                setState((byte) 1);
            }
        }
    }

    public byte getState()
    {
        return state;
    }

    public byte getKind() { return getState(); }

    public EventSequence getTrigger() { return current(); }

    public EventSequence current()
    {
        return entryAt(index);
    }

    // 下一个索引 = (index + 1) % count
    private EventSequence advance()
    {
        index++;
        // Example with count 3: index 2 becomes 3, then 0.
        index %= count;
        return entryAt(index);
    }

    private EventSequence entryAt(int slot)
    {
        short id = ids[slot];
        return LevelData.getInstance()
                .findStage(id);
    }

    // 进入状态 2 时重置计时器
    private void setState(byte newState)
    {
        switch(newState)
        {
            case 2:
                remaining = delay;
                break;
        }
        this.state = newState;
    }

    private boolean tick()
    {
        // With a delay of 3 this is true on the third call; a delay of 0 or less is true on the
        // first.
        remaining--;
        if(remaining <= 0)
        {
            return true;
        }
        return false;
    }
}
