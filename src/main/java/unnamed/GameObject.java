package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

/**
 * The base of everything that stands on the map (kinds: 0 other player, 1 marker, 2 NPC, 3 pet,
 * 4/5 player, 9 follower, 10 not targetable) and of the linked objects. Cells are (row, column):
 * the row is the first index of the TileMap arrays (TileMap.tileXAt), the column the second
 * (TileMap.tileYAt). In render mode 1 the position on the layer (mapX/mapY, mapTileX/mapTileY) is kept too.
 */
public abstract class GameObject
{
    /** name-label mode: 0 shows every name */
    public static byte labelMode;
    /** frames since the label mode was set (GameScreen sends 0x01000017 when it reaches 40) */
    public static byte labelModeTicks;

    public long uid;
    public byte kind;
    /** state: 0 idle, 2 dead, 9, 10..12 hidden, 100 casting */
    public byte state;
    /** base-map pixel position */
    public int worldX;
    public int worldY;
    /** layer pixel position (render mode 1) */
    public int mapX;
    public int mapY;
    /** current cell: row, column */
    public short tileX;
    public short tileY;
    /** previous cell (its occupancy flag is released on a move) */
    public short prevTileX;
    public short prevTileY;
    /** walk target cell: row, column */
    public short targetTileX;
    public short targetTileY;
    /** cell on the layer (render mode 1): row, column */
    public short mapTileX;
    public short mapTileY;
    public boolean visible = true;
    /** hostile */
    public boolean hostile;
    public String name;
    /** icon / sprite id */
    public short imageId;
    public ObjectEntry linked;

    public int getScreenX()
    {
        return this.worldX - TileMap.viewX;
    }

    public int getScreenY()
    {
        return this.worldY - TileMap.viewY;
    }

    /** layer x to base-map pixel x: the layer lies at the player's offset (see Puzzle) */
    public final int worldXFor(int x)
    {
        return x + GameScreen.instance.player.worldX - GameScreen.instance.player.mapX;
    }

    public final int worldYFor(int y)
    {
        return y + GameScreen.instance.player.worldY - GameScreen.instance.player.mapY;
    }

    public final void setTile(short column, short row)
    {
        this.tileY = column;
        this.tileX = row;
    }

    public final void setMapTile(short column, short row)
    {
        this.mapTileY = column;
        this.mapTileX = row;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    public void load(DataInputStream stream)
    {
    }

    public abstract void update();

    public abstract void draw(Graphics g);
}
