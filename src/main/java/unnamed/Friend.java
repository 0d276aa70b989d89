package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Item (object) catalogue record: ActionBar.objects, added by packet 0x07001006 and removed by
 * 0x07001007. It is a catalogue entry like the skills in ActionBar.catalogue (name is the key,
 * tag the label, iconId the icon, duration the cooldown), and row must be above 0 for the item to be
 * listed and used, so the record is the entry followed by its row byte.
 */
public class Friend extends EntityDef
{
    public final void readWithRow(final DataInputStream dis) throws IOException
    {
        this.readFrom(dis);
        this.row = dis.readByte();
    }
}
