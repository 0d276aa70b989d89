package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The effect scheduler: plays effect animations on entities or at map pixels and draws them every
 * frame. The effect definitions come from the resource /effect.dat (loadBase) and from the
 * server (readEffects). One definition record:
 *   short id; UTF image (jar path of the effect image);
 *   int n, n x (short x, short y, short w<<8|h)                      the tiles of the image;
 *   int m, m x (int k, k x (short tile<<6|flip<<3|turn, short dx, short dy))   the frames;
 *   int s, s x short frame                                           the frame of each tick.
 * /effect.dat is the byte-blob format of GameResources.readByteBlob: byte headerByte, int length,
 * then length bytes = short count + count records.
 */
public final class Scheduler
{
    /** first byte of the effect file */
    public static byte headerByte;
    /** Integer id -> Object[]{Image, Vector tiles, Vector frames, short[] sequence} */
    private static Hashtable effects = new Hashtable();
    private static Hashtable images = new Hashtable();
    private static Vector tasks = new Vector();

    public static void loadBase()
    {
        byte[] blob = main.GameResources.readByteBlob("/effect.dat");
        if (blob == null)
        {
            return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blob));
        try
        {
            readEffects(dis, dis.readShort());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /** Reads count effect definitions; a definition replaces the one of the same id. */
    public static void readEffects(DataInputStream dis, short count)
    {
        try
        {
            for (int i = 0; i < count; i++)
            {
                short id = dis.readShort();
                String path = dis.readUTF();
                Vector tiles = new Vector();
                for (int n = dis.readInt(); n > 0; n--)
                {
                    tiles.addElement(new short[] { dis.readShort(), dis.readShort(), dis.readShort() });
                }
                Vector frames = new Vector();
                for (int m = dis.readInt(); m > 0; m--)
                {
                    short[] frame = new short[dis.readInt() * 3];
                    for (int k = 0; k < frame.length; k++)
                    {
                        frame[k] = dis.readShort();
                    }
                    frames.addElement(frame);
                }
                short[] sequence = new short[dis.readInt()];
                for (int k = 0; k < sequence.length; k++)
                {
                    sequence[k] = dis.readShort();
                }
                Image image = (Image) images.get(path);
                if (image == null)
                {
                    try
                    {
                        image = Image.createImage(path);
                        images.put(path, image);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                effects.put(new Integer(id), new Object[] { image, tiles, frames, sequence });
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    static Object[] getEffect(int id)
    {
        return (Object[]) effects.get(new Integer(id));
    }

    public static void schedule(ActionTask task)
    {
        if (task != null && !tasks.contains(task))
        {
            tasks.addElement(task);
        }
    }

    public static void cancel(ActionTask task)
    {
        tasks.removeElement(task);
    }

    /** Plays effect effectId on the entity, once or looping. */
    public static void playEffect(GameObject entity, int effectId, boolean once)
    {
        schedule(new ActionTask(entity, effectId, once));
    }

    /** Plays effect effectId at the base-map pixel (px, py). */
    public static void playEffectAt(int px, int py, int effectId, boolean once)
    {
        ActionTask task = new ActionTask(null, effectId, once);
        task.x = px;
        task.y = py;
        schedule(task);
    }

    public static void drawEffects(Graphics g)
    {
        for (int i = 0; i < tasks.size(); )
        {
            if (((ActionTask) tasks.elementAt(i)).draw(g))
            {
                i++;
            }
            else
            {
                tasks.removeElementAt(i);
            }
        }
    }
}
