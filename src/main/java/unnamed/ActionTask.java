package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One running effect of the Scheduler: an effect animation attached to an entity, or standing at
 * a map pixel (x, y) when it has no entity. value is the animation tick; an effect played once
 * ends after its last frame, the others loop until they are cancelled.
 */
public final class ActionTask
{
    public GameObject owner;
    public int id;
    public boolean once;
    /** base-map pixel position when there is no owner */
    public int x;
    public int y;
    /** animation tick */
    public int value;

    public ActionTask(GameObject owner, int id, boolean once)
    {
        this.owner = owner;
        this.id = id;
        this.once = once;
    }

    /** Draws the current frame and steps on; false once the effect is over. */
    public final boolean draw(Graphics g)
    {
        Object[] effect = Scheduler.getEffect(this.id);
        if (effect == null)
        {
            return false;
        }
        short[] sequence = (short[]) effect[3];
        if (sequence.length == 0 || (this.once && this.value >= sequence.length))
        {
            return false;
        }
        int screenX, screenY;
        if (this.owner != null)
        {
            screenX = this.owner.getScreenX();
            screenY = this.owner.getScreenY();
        }
        else
        {
            screenX = this.x - TileMap.viewX;
            screenY = this.y - TileMap.viewY;
        }
        if (effect[0] != null)
        {
            main.GameResources.drawSpriteSet(g, (Image) effect[0], (Vector) effect[2], sequence[this.value % sequence.length], (Vector) effect[1], screenX, screenY, false);
        }
        ++this.value;
        return true;
    }
}
