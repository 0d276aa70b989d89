/*
 * Marker object that is read from a stream, placed on the tile map and registered with
 * EntityManager, then drawn as an icon with two jittering overlay icons and a name label. readFrom
 * must run first, because it sets the position and tile that draw and update use. blinkTimer is a
 * byte counter stepped by update, and its value decides both when draw shows the name and what
 * isActive reports.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import main.GameResources;
import main.GameScreen;

public final class Beacon extends GameObject
{    
    /**
     * Replaced in readFrom by a hex string from the stream, e.g. "FF0000" gives 0xFF0000.
     */
    private int textColor = 0xFfFfFf;
    private byte blinkTimer = -108;
    public static boolean highlighted;
    
    public Beacon()
    {
        this.kind = 1;
    }
    
    public final void readFrom(final DataInputStream dis)
    {
        try
        {
            this.uid = dis.readLong();
			// Mode 0 stores world coordinates directly and mode 1 stores map coordinates that are
			// converted to world ones; with any other mode both are left unchanged.
			if (TileMap.renderMode == 0)
			{
				this.worldX = dis.readInt();
				this.worldY = dis.readInt();
			}
			else
			{
				if (TileMap.renderMode == 1)
				{
					this.mapX = dis.readInt();
					this.mapY = dis.readInt();
					
					this.worldX = worldXFor(this.mapX);
					this.worldY = worldYFor(this.mapY);
				}
			}
            this.hostile = (dis.readByte() == 1);
            this.name = dis.readUTF();
            this.imageId = dis.readShort();
            // A malformed hex string throws here, and the catch below then skips the tile marking
            // and the registration.
            this.textColor = Integer.parseInt(dis.readUTF(), 16);
            this.tileX = TileMap.tileXAt(this.worldX, this.worldY);
            this.tileY = TileMap.tileYAt(this.worldX, this.worldY);
            TileMap.setOccupied(this.tileX, this.tileY, true);
            EntityManager.addEntity(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void draw(final Graphics graphics)
    {
        GameScreen.config.drawIcon(graphics, this.imageId, this.getScreenX() - 8, this.getScreenY() - 8, 0);
        GameScreen.config.drawIcon(graphics, 884, this.getScreenX() - 8 + GameResources.randomInt(10), this.getScreenY() - 10 + GameResources.randomInt(5), 0);
        GameScreen.config.drawIcon(graphics, 885, this.getScreenX() - 8 + GameResources.randomInt(10), this.getScreenY() - 12 + GameResources.randomInt(5), 0);
        // The name shows while blinkTimer + 128 <= 30, i.e. for values -128..-98: that is 31
        // updates after resetBlink, and 11 updates (-108..-98) at the start of each normal cycle.
        if (Beacon.highlighted || (this.tileX == GameScreen.instance.player.tileX && this.tileY == GameScreen.instance.player.tileY) || this.blinkTimer + 128 <= 30)
        {
            GameResources.drawOutlinedString(graphics, this.name, this.getScreenX() + 8, this.getScreenY() - 40, 0, this.textColor, 17);
        }
    }
    
    public final void update()
    {
        ++this.blinkTimer;
        // Wraps before the byte would pass 127, so the counter cycles through -108..126.
        if (this.blinkTimer == 127)
        {
            this.blinkTimer = -108;
        }
        // Reasserted every update so the tile stays marked even after something else clears it.
        TileMap.setOccupied(this.tileX, this.tileY, true);
    }
    
    public final void resetBlink()
    {
        this.blinkTimer = -128;
    }
    
    /**
     * False from resetBlink until the counter climbs back above -108, and also right after
     * construction and after each wrap.
     */
    public final boolean isActive()
    {
        if (this.blinkTimer > -108)
        {
            return true;
        }
        return false;
    }
}
