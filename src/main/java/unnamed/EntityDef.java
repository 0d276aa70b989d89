/*
 * Plain record for one entity definition filled from a binary stream. readFrom must consume the
 * fields in exactly the stream's order, and EntityDefTable.readAll repeats that same order for a
 * whole table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class EntityDef
{
    public byte type;
    public String name;
    public String tag;
    public String detail;
    public byte minLevel;
    public byte flags;
    public byte level;
    public String script;
    public byte param1;
    public byte param2;
    public byte param3;
    public short duration;
    public short rangeValue;
    public byte extraA;
    public byte extraB;
    public short column;
    public short columns;
    public byte row;
    public short iconId;
    public boolean solid;
    public short hpLimitPercent;
    public int value;
    public byte rarity;
    
    /**
     * iconId 9 and hpLimitPercent -1 stand until readFrom overwrites them.
     */
    public EntityDef()
    {
        this.iconId = 9;
        this.hpLimitPercent = -1;
    }
    
    
    /**
     * Row is 1-based: row 2, columns 8 and column 3 give (2 - 1) * 8 + 3 = 11.
     */
    public final int getIndex()
    {
        return (this.row - 1) * this.columns + this.column;
    }
    
    public final void readFrom(final DataInputStream dis) throws IOException
    {
        this.type = dis.readByte();
        this.name = dis.readUTF();
        this.tag = dis.readUTF();
        this.detail = dis.readUTF();
        this.minLevel = dis.readByte();
        this.flags = dis.readByte();
        this.level = dis.readByte();
		this.script = dis.readUTF();
		
		this.param1 = dis.readByte();
		this.param2 = dis.readByte();
		this.param3 = dis.readByte();
        this.duration = dis.readShort();
        // With flags 2 the stored duration is discarded in favour of ActionBar's actionDelay
        // divided by 1000, e.g. 2500 becomes 2; the short cast keeps only the low 16 bits.
        if (this.flags == 2)
        {
            this.duration = (short)(ActionBar.getInstance().actionDelay / 1000);
        }
        this.rangeValue = dis.readShort();
        this.extraA = dis.readByte();
        this.extraB = dis.readByte();
        this.column = dis.readShort();
        this.columns = dis.readShort();
        this.iconId = dis.readShort();
        this.solid = dis.readBoolean();
        this.hpLimitPercent = dis.readShort();
        this.value = dis.readInt();
        this.rarity = dis.readByte();
    }
}
