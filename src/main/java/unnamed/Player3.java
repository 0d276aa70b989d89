package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import main.GameScreen;

/**
 * Kind 3: a pet / mount. While the player drives it (GameScreen.savedPanelState) the view follows
 * it: driven = steered by the player (the server's moves are not applied), engaged = boarded on the ground. walking
 * and chasing make it walk its path (think(1)); chasing also makes it stop and attack in range
 * (inRange). follower is the actor that shows its hits and is removed with it.
 * Record (load): long uid; int x, int y (render mode 1 or 2: layer coordinates); UTF name; byte state;
 * byte hostile (1); int hp; int maxHp; short sprite set; UTF codes (look of a set >= 1000);
 * byte direction; byte speed; long follower id (0 or unknown: the pet itself).
 */
public final class Player3 extends Character
{
    public boolean walking;
    public boolean chasing;
    public boolean inRange;
    public boolean waiting;
    public boolean blocked;
    public boolean driven;
    public boolean engaged;
    public Character follower;

    public final void load(DataInputStream dis)
    {
        try
        {
            byte state = readHeader(dis);
            this.hp = dis.readInt();
            this.maxHp = dis.readInt();
            this.spriteSet = this.imageId = dis.readShort();
            this.offsets = main.GameResources.parseCodes(dis.readUTF());
            if (this.spriteSet < 1000)
            {
                this.height = (short) (Character.spriteHeightForSet(((short[]) Character.getMotionSet(this.spriteSet).elementAt(((short[]) Character.sortList.elementAt(this.spriteSet))[0]))[0], this.spriteSet) + GameScreen.lineHeight);
            }
            else
            {
                this.height = (short) (Character.spriteHeight(0, this.offsets) + GameScreen.lineHeight);
            }
            this.kind = 3;
            this.setState(state);
            this.setDirection(dis.readByte());
            this.stepSize[0] = dis.readByte();
            this.stepSize[1] = (byte) (this.stepSize[0] >> 1);
            this.follower = (Character) EntityManager.findById(dis.readLong());
            if (this.follower == null)
            {
                this.follower = this;
            }
            EntityManager.addEntity(this);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /** Phase 1: driven; any other: boarded on the ground. */
    public final void setPhase(byte phase)
    {
        this.driven = phase == 1;
        this.engaged = phase != 1;
    }
}
