package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import main.GameScreen;

/**
 * Kind 0: another player (also a party member, see ActionBar.addChild).
 * Record (load): long uid; int x, int y (render mode 1 or 2: layer coordinates); UTF name; byte state;
 * byte hostile (1); byte gender; byte colorIndex; byte styleId; short level; int hp;
 * int maxHp; int mp; int maxMp; byte speed; byte direction; UTF appearance codes.
 */
public final class OtherItem extends Character
{
    public final void load(DataInputStream dis)
    {
        try
        {
            byte state = readHeader(dis);
            this.gender = dis.readByte();
            this.colorIndex = dis.readByte();
            this.styleId = dis.readByte();
            this.level = dis.readShort();
            this.hp = dis.readInt();
            this.maxHp = dis.readInt();
            this.mp = dis.readInt();
            this.maxMp = dis.readInt();
            this.stepSize[0] = dis.readByte();
            this.stepSize[1] = (byte) (this.stepSize[0] >> 1);
            this.setDirection(dis.readByte());
            this.offsets = main.GameResources.parseCodes(dis.readUTF());
            this.height = (short) (Character.spriteHeight(0, this.offsets) + GameScreen.lineHeight);
            this.kind = 0;
            this.setState(state);
            EntityManager.addEntity(this);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
