/*
 * Fixed-size table of EntityDef records filled from one stream. The constructor allocates every
 * entry so that readAll can fill them in place, reading exactly entries.length records back to
 * back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EntityDefTable
{
    public EntityDef[] entries;
    
    public EntityDefTable(final int size)
    {
        this.entries = new EntityDef[size];
        for (int i = 0; i < size; ++i)
        {
            this.entries[i] = new EntityDef();
        }
    }
    
    public final void readAll(final DataInputStream dis) throws IOException
    {
        // The field order matches EntityDef.readFrom, and the two must change together. An
        // IOException part way through leaves the earlier entries read and the later ones at their
        // defaults.
        for (int length = this.entries.length, i = 0; i < length; ++i)
        {
            this.entries[i].type = dis.readByte();
            this.entries[i].name = dis.readUTF();
            this.entries[i].tag = dis.readUTF();
            this.entries[i].detail = dis.readUTF();
            this.entries[i].minLevel = dis.readByte();
            this.entries[i].flags = dis.readByte();
            this.entries[i].level = dis.readByte();
			this.entries[i].script = dis.readUTF();
			this.entries[i].param1 = dis.readByte();
			this.entries[i].param2 = dis.readByte();
			this.entries[i].param3 = dis.readByte();
            this.entries[i].duration = dis.readShort();
            // As in EntityDef, flags 2 replaces the read duration with ActionBar's actionDelay /
            // 1000.
            if (this.entries[i].flags == 2)
            {
                this.entries[i].duration = (short)(ActionBar.getInstance().actionDelay / 1000);
            }
            this.entries[i].rangeValue = dis.readShort();
            this.entries[i].extraA = dis.readByte();
            this.entries[i].extraB = dis.readByte();
            this.entries[i].column = dis.readShort();
            this.entries[i].columns = dis.readShort();
            this.entries[i].iconId = dis.readShort();
            this.entries[i].solid = dis.readBoolean();
            this.entries[i].hpLimitPercent = dis.readShort();
            this.entries[i].value = dis.readInt();
            this.entries[i].rarity = dis.readByte();
        }
    }
}
