package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameResources;
import main.GameScreen;

/**
 * Kind 2: an NPC. imageId is its image (sprite set) id; a set from 94 to 999 comes from the server
 * (loadImages) and loadedSets maps the requested id to the loaded one; until it arrives the NPC
 * waits in pendingImage and shows set 74. An NPC can show a speech bubble (labels, bubbleShown).
 * Record (load): long uid; int x, int y (render mode 1 or 2: layer coordinates); UTF name; byte state;
 * byte hostile (1); int hp; int maxHp; short image; UTF codes (look of an image >= 1000, "" = its
 * default); byte direction.
 */
public class MapItem extends Character
{
    /** width of the speech bubbles */
    public static int bubbleWrapWidth;
    /** "requested set id" -> "loaded set id" (Strings) */
    public static Hashtable loadedSets = new Hashtable();
    /** image set this NPC waits for, -1 none */
    public long pendingImage = -1L;
    /** marker state set by the server */
    public byte markerState;
    /** speech bubble: style, lines, shown, frames shown */
    public byte bubbleStyle;
    public String[] labels;
    public boolean bubbleShown;
    public int bubbleFrames;
    private int bubbleWidth;

    /** Sizes the speech bubble from the screen; loading step 10. */
    public static void sizeBubbles()
    {
        bubbleWrapWidth = GameCanvas2.screenWidth / 3;
    }

    /** The sprite set that draws an icon id. */
    public static short getTileSet(short icon)
    {
        return icon;
    }

    /**
     * Stores a sprite set sent by the server for the requested id: short set id; int n, n bytes PNG;
     * the tiles (int n, n x 3 shorts), the frames (int n, n x (int k, k x 3 shorts)) and the motions
     * (int n, n x (int k, k x short)).
     */
    public static void loadImages(DataInputStream dis, short id)
    {
        try
        {
            short set = dis.readShort();
            byte[] png = new byte[dis.readInt()];
            dis.readFully(png);
            if (Character.imagesById == null)
            {
                Character.imagesById = new Hashtable();
            }
            Character.imagesById.put("" + set, Image.createImage(png, 0, png.length));
            Vector tiles = GameResources.readTriples(dis, null);
            Vector frames = GameResources.readShortArrayListStream(dis, null);
            Vector motions = GameResources.readShortVectorsStream(dis, null);
            Character.customSetsById.put("" + set, new Vector[] { tiles, frames, motions });
            loadedSets.put("" + id, "" + set);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void load(DataInputStream dis)
    {
        try
        {
            byte state = readHeader(dis);
            this.hp = dis.readInt();
            this.maxHp = dis.readInt();
            short image = getTileSet(dis.readShort());
            String codes = dis.readUTF();
            if (image < 1000)
            {
                if (image >= 94)
                {
                    if (loadedSets.get(image + "") != null)
                    {
                        image = Short.parseShort((String) loadedSets.get(image + ""));
                    }
                    else
                    {
                        this.pendingImage = image;
                        image = 74;
                    }
                }
                this.height = (short) (Character.spriteHeightForSet(((short[]) Character.getMotionSet(image).elementAt(((short[]) Character.sortList.elementAt(image))[0]))[0], image) + GameScreen.lineHeight);
            }
            else if (codes.equals(""))
            {
                applyDefaultLook(image);
                this.height = (short) (Character.spriteHeight(0, this.offsets) + GameScreen.lineHeight);
            }
            else
            {
                applyLook(image, codes);
                this.height = 65;
            }
            this.imageId = image;
            this.spriteSet = image;
            this.kind = 2;
            this.setState(state);
            this.setDirection(dis.readByte());
            EntityManager.addEntity(this);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /** The default look of an image id >= 1000. */
    public final void applyDefaultLook(short image)
    {
        this.offsets = Character.npcData[Character.getRowIndex(image)];
    }

    /** The look of an image id >= 1000 from its appearance codes. */
    public final void applyLook(short image, String codes)
    {
        this.offsets = GameResources.parseCodes(codes);
    }

    /** Lays out the speech bubble just set (labels): its width is that of the longest line. */
    public final void layoutBubble()
    {
        this.bubbleWidth = 0;
        for (int i = 0; i < this.labels.length; i++)
        {
            this.bubbleWidth = Math.max(this.bubbleWidth, GameScreen.instance.font.stringWidth(this.labels[i]) + 4);
        }
    }

    /** Draws the speech bubble above the NPC; it closes after 50 frames. */
    public final void drawBubble(Graphics g)
    {
        int h = this.labels.length * GameScreen.lineHeight + 2;
        Widget.drawBubble(g, this.labels, this.bubbleWidth, h, this.getScreenX() - (this.bubbleWidth >> 1), this.getScreenY() - this.height - h - 8, this.bubbleStyle);
        if (++this.bubbleFrames > 50)
        {
            this.bubbleShown = false;
        }
    }

    public void draw(Graphics g)
    {
        this.spriteSet = this.imageId;
        super.draw(g);
    }
}
