package game.actor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Definition of a boss of type C (BattleScript), one record of the third table in configure.cfg.
 */
public class ScriptData {

    public short id;
    public short kind;
    public short[] links;
    public short left;
    public short right;
    public short target;
    public short speed;
    public short delay;
    public short cooldown;
    public short flag;
    public short power;

    // short id, short kind, short n, n x short link, short left, right, target, speed, delay, cooldown, flag, power
    public void read(DataInputStream in) throws IOException {
        // Every field is a two-byte short read in file order.
        id = in.readShort();
        kind = in.readShort();
        // The count sizes the array and may be 0; a record is 22 + 2n bytes, e.g. 3 links make 28.
        links = new short[in.readShort()];
        for (int i = 0; i < links.length; i++) {
            links[i] = in.readShort();
        }
        left = in.readShort();
        right = in.readShort();
        target = in.readShort();
        speed = in.readShort();
        delay = in.readShort();
        cooldown = in.readShort();
        flag = in.readShort();
        power = in.readShort();
    }
}
