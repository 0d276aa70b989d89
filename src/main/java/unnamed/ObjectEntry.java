package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A linked object: a lasting effect kept in EntityManager.linkedEntities. Type 0 stands on the map
 * (TileMap draws it when its cell is in view); type 1 is attached to the entity id (its owner's
 * linked), which draws it below (drawLayer 0) or above (drawLayer 1) itself. shape is the effect
 * it plays. Record (readFrom): short effect; type 0 only: int x, int y (render mode 1 or 2: layer
 * coordinates).
 */
public final class ObjectEntry extends GameObject
{
    public byte type;
    public GameObject owner;
    /** the owner's uid */
    public long id;
    public byte drawLayer;
    public ActionTask shape;

    public ObjectEntry(long uid, byte type)
    {
        this.uid = uid;
        this.type = type;
    }

    public ObjectEntry(long uid, long id, byte type, byte drawLayer)
    {
        this.uid = uid;
        this.id = id;
        this.type = type;
        this.drawLayer = drawLayer;
    }

    public final void readFrom(DataInputStream dis)
    {
        try
        {
            short effect = dis.readShort();
            if (this.type == 0)
            {
                if (TileMap.renderMode == 0)
                {
                    this.worldX = dis.readInt();
                    this.worldY = dis.readInt();
                }
                else
                {
                    this.mapX = dis.readInt();
                    this.mapY = dis.readInt();
                    this.worldX = screenXFor(this.mapX);
                    this.worldY = screenYFor(this.mapY);
                }
                this.tileX = TileMap.tileXAt(this.worldX, this.worldY);
                this.tileY = TileMap.tileYAt(this.worldX, this.worldY);
            }
            else
            {
                this.owner = EntityManager.findById(this.id);
                if (this.owner != null)
                {
                    this.owner.linked = this;
                }
            }
            this.shape = new ActionTask(this.owner, effect, false);
            this.shape.x = this.worldX;
            this.shape.y = this.worldY;
            int index = EntityManager.indexOfLinked(this);
            if (index >= 0)
            {
                EntityManager.linkedEntities.removeElementAt(index);
            }
            EntityManager.linkedEntities.addElement(this);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public final void update()
    {
    }

    public final void draw(Graphics g)
    {
        this.shape.draw(g);
    }
}
