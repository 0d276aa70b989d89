/*
 * Holds one unit record read from a stream in a fixed field order. It can compute a grid index
 * from its row, row width and column.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class UnitData
{

    public UnitData()
    {
        targetId = -1;
        spawnDelay = 9;
    }

    public final int getIndex()
    {
        // The row is not set by readFrom. For example, row 2, rowWidth 5 and column 3 give 1 × 5 +
        // 3 = 8, while the default row of 0 gives a negative index.
        return (row - 1) * rowWidth + column;
    }

    public final void readFrom(DataInputStream in)
        throws IOException
    {
        kind = in.readByte();
        title = in.readUTF();
        label = in.readUTF();
        iconName = in.readUTF();
        level = in.readByte();
        state = in.readByte();
        flags = in.readByte();
        hint = in.readUTF();
        mode = in.readByte();
        stance = in.readByte();
        faction = in.readByte();
        duration = in.readShort();
        // The duration is still read first so the stream stays aligned. For state 2 it is replaced
        // by the action delay in seconds, for example 5000 becomes 5.
        if(state == 2)
            duration = (short)(ActionBar.getInstance().actionDelay / 1000);
        cost = in.readShort();
        tier = in.readByte();
        slot = in.readByte();
        column = in.readShort();
        rowWidth = in.readShort();
        spawnDelay = in.readShort();
        enabled = in.readBoolean();
        targetId = in.readShort();
        handle = in.readInt();
        priority = in.readByte();
    }

    public byte kind;
    public String title;
    public String label;
    public String iconName;
    public byte level;
    public byte state;
    public byte flags;
    public String hint;
    public byte mode;
    public byte stance;
    public byte faction;
    public short duration;
    public short cost;
    public byte tier;
    public byte slot;
    public short column;
    public short rowWidth;
    public short spawnDelay;
    public byte row;
    public boolean enabled;
    public int handle;
    public short targetId;
    public byte priority;
}
