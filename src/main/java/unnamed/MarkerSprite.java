/*
 * Reads map marker entities from a data stream, registers them with the entity manager and draws
 * them as an icon with an optional text label. load sets the position, text, sprite and color,
 * then derives the tile and marks it in the map. tick advances a byte timer each frame and marks
 * the tile again. The timer controls both when the label is shown and when isReady reports true.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import main.Client;
import main.Resources;

public final class MarkerSprite extends Entity
{

    public MarkerSprite()
    {
        // The timer starts at -108, so the label shows for the first 10 ticks (-108 + 128 = 20,
        // which is within 30) and isReady is false until the first tick.
        timer = -108;
        color = 0xffffff;
        type = 1;
    }

    public final void load(DataInputStream in)
    {
        try
        {
            id = in.readLong();
            // If coordMode is neither 0 nor 1, no coordinates are read and the pixel position
            // stays unchanged.
            if(MapData.coordMode == 0)
            {
                pixelX = in.readInt();
                pixelY = in.readInt();
            } else
            if(MapData.coordMode == 1)
            {
                rawX = in.readInt();
                rawY = in.readInt();
                pixelX = decodeX(rawX);
                pixelY = decodeY(rawY);
            }
            dead = in.readByte() == 1;
            text = in.readUTF();
            spriteId = in.readShort();
            // The color arrives as hex text, so a bad string throws, the error is printed, and the
            // marker is never added.
            color = Integer.parseInt(in.readUTF(), 16);
            tileX = MapData.convertX(pixelX, pixelY);
            tileY = MapData.convertY(pixelX, pixelY);
            MapData.markTile(tileX, tileY, true);
            EntityManager.addEntity(this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void draw(Graphics g)
    {
        Client.icons.drawIcon(g, spriteId, getScreenX() - 8, getScreenY() - 8, 0);
        Client.icons.drawIcon(g, 884, (getScreenX() - 8) + Resources.scaled(10), (getScreenY() - 10) + Resources.scaled(5), 0);
        Client.icons.drawIcon(g, 885, (getScreenX() - 8) + Resources.scaled(10), (getScreenY() - 12) + Resources.scaled(5), 0);
        // The label shows while timer + 128 is at most 30, which means a timer of -98 or lower.
        if(showLabels || tileX == Client.scene.player.tileX && tileY == Client.scene.player.tileY || (timer - -128) <= 30)
            Resources.drawText(g, text, getScreenX() + 8, getScreenY() - 40, 0, color, 17);
    }

    public final void tick()
    {
        timer++;
        // The timer wraps before it can overflow the byte and returns to -108, so the label shows
        // again for another 10 ticks.
        if(timer == 127)
            timer = -108;
        MapData.markTile(tileX, tileY, true);
    }

    public final void reset()
    {
        // After a reset, the label shows for 31 ticks (from -128 up to -98) and isReady stays
        // false for 20 ticks.
        timer = -128;
    }

    public final boolean isReady()
    {
        return timer > -108;
    }

    private int color;
    private byte timer;
    public static boolean showLabels = false;

}
