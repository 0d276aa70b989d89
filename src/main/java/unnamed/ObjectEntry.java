package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A linked object: a lasting effect kept in EntityManager.linkedEntities. Type 0 stands on the map
 * (TileMap draws it when its cell is in view); type 1 is attached to the entity ownerId (its owner's
 * linked), which draws it below (drawLayer 0) or above (drawLayer 1) itself. effect is the effect
 * it plays. Record (readFrom): short effect id; type 0 only: int x, int y (render mode 1 or 2: layer
 * coordinates).
 */
public final class ObjectEntry extends GameObject
{
    public byte type;
    public GameObject owner;
    /** the owner's uid */
    public long ownerId;
    public byte drawLayer;
    public ActionTask effect;

    public ObjectEntry(long uid, byte type)
    {
        this.uid = uid;
        this.type = type;
    }

    public ObjectEntry(long uid, long ownerId, byte type, byte drawLayer)
    {
        this.uid = uid;
        this.ownerId = ownerId;
        this.type = type;
        this.drawLayer = drawLayer;
    }

    public final void readFrom(DataInputStream dis)
    {
        try
        {
            short effectId = dis.readShort();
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
                    this.worldX = worldXFor(this.mapX);
                    this.worldY = worldYFor(this.mapY);
                }
                this.tileX = TileMap.tileXAt(this.worldX, this.worldY);
                this.tileY = TileMap.tileYAt(this.worldX, this.worldY);
            }
            else
            {
                this.owner = EntityManager.findById(this.ownerId);
                if (this.owner != null)
                {
                    this.owner.linked = this;
                }
            }
            this.effect = new ActionTask(this.owner, effectId, false);
            this.effect.x = this.worldX;
            this.effect.y = this.worldY;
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
        this.effect.draw(g);
    }
}
