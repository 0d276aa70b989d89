/*
 * Follower that trails an owning Character. Built from a stream, it looks up its owner by id,
 * seeds a 10-point trail of past positions behind the owner and, while idle, replays that trail on
 * each update so that it lags ten updates behind. setTarget switches it to path-finding toward
 * another character through think; once it is back at its owner it re-enters idle trail mode. The
 * constructor only adds it to EntityManager through placeOnTrail, so a companion whose owner is
 * not found stays unregistered.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import main.GameResources;
import main.GameScreen;

public final class Companion extends MapItem
{    
    /**
     * Trail of the last 10 points as {x, y, direction}; index 0 is the oldest and is where the
     * companion is placed, and index 9 is the newest.
     */
    private short[][] recentPositions = new short[10][3];
    public long homeId;
    public short typeCode;
    Character home;
    private Character target;
    private int labelColor = 22014;
    /**
     * Shared by every instance; each constructor overwrites it with the same localized string.
     */
    public static String[] labelText = new String[1];
    private boolean idle = true;
    public boolean showLabel;
    
    public Companion(final DataInputStream dis)
    {
		labelText[0] = GameResources.localizedStrings[330];
        try
        {
            this.homeId = dis.readLong();
            this.typeCode = dis.readShort();
            this.name = dis.readUTF();
            this.imageId = dis.readShort();
			
			// On device levels 0 and 1, image ids 79..93 are replaced by image 74.
			if ((GameScreen.deviceLevel == 1 || GameScreen.deviceLevel == 0) && this.imageId >=79 && this.imageId <94)
			{
				this.imageId = 74;
			}
            this.labelColor = dis.readInt();
            this.kind = 9;
            this.target = (this.home = (Character)EntityManager.findById(this.homeId));
            if (this.home == null)
            {
                // Without an owner nothing more is read from the stream, and the companion is
                // neither placed nor registered.
                return;
            }
            this.home.companion = this;
            // Seed the trail behind the owner, depending on the way it faces
            if (this.home.direction == 0)
            {
                // i counts down, so the farthest point is pushed first and ends at index 0; e.g.
                // facing 0 with a step of 4, the trail runs from worldY + 36 down to the owner's
                // worldY.
                for (int i = 9; i >= 0; --i)
                {
                    this.pushTrail(this.home.worldX, this.home.worldY + i * this.stepSize[1], 0);
                }
            }
            if (this.home.direction == 1)
            {
                for (int i = 9; i >= 0; --i)
                {
                    this.pushTrail(this.home.worldX, this.home.worldY - i * this.stepSize[1], 1);
                }
            }
            if (this.home.direction == 2)
            {
                for (int i = 9; i >= 0; --i)
                {
                    this.pushTrail(this.home.worldX + i * this.stepSize[0], this.home.worldY, 2);
                }
            }
            if (this.home.direction == 3)
            {
                for (int i = 9; i >= 0; --i)
                {
                    this.pushTrail(this.home.worldX - i * this.stepSize[0], this.home.worldY, 3);
                }
            }
            // The companion is placed at once in state 4 or when it belongs to another player;
            // otherwise it is not registered here.
            if (GameScreen.state == 4)
            {
                this.placeOnTrail();
            }
            else if (this.home.uid != ActionBar.getInstance().uid)
            {
                this.placeOnTrail();
            }
            this.imageId = getTileSet(this.imageId);
            // Ids below 1000 are sprite sets. Ids of 94 and above go through loadedSets, and if no
            // mapping is loaded yet the id is kept in pendingImage and image 74 is shown. All such
            // ids return before any look string is read.
            if (this.imageId < 1000)
            {
                if (this.imageId < 1000 && this.imageId >= 94)
                {
                    if (Companion.loadedSets != null && Companion.loadedSets.get( this.imageId + "") != null)
                    {
                        this.imageId = Short.parseShort((String)Companion.loadedSets.get( this.imageId + ""));
                    }
                    else
                    {
                        this.pendingImage = this.imageId;
                        this.imageId = 74;
                    }
                }
                this.height = (short)(Character.spriteHeightForSet(((short[])Character.getMotionSet(this.imageId).elementAt(((short[])Character.sortList.elementAt(this.imageId))[0]))[0], this.imageId) + GameScreen.lineHeight);
                return;
            }
            String s;
            // Ids of 1000 and above carry a look string, and an empty one selects the default
            // look.
            if ((s = dis.readUTF()) == null || s.equals(""))
            {
                applyDefaultLook(this.imageId);
				this.height = (short)(Character.spriteHeight(0, this.offsets) + GameScreen.lineHeight);
                return;
            }
            applyLook(this.imageId, s);
            this.height = 65;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Snaps to the oldest trail point and makes the current, target and previous tiles equal so
     * that no move is pending. It then registers the companion and marks its tile occupied.
     */
    public final void placeOnTrail()
    {
        this.setPosition(this.recentPositions[0][0], this.recentPositions[0][1]);
        short tileX;
        this.tileX = (tileX = TileMap.tileXAt(this.recentPositions[0][0], this.recentPositions[0][1]));
        this.targetTileX = tileX;
        this.prevTileX = tileX;
        short tileY;
        this.tileY = (tileY = TileMap.tileYAt(this.recentPositions[0][0], this.recentPositions[0][1]));
        this.targetTileY = tileY;
        this.prevTileY = tileY;
        this.setDirection(this.home.direction);
        this.stepSize[0] = 4;
        this.stepSize[1] = 4;
        EntityManager.addEntity(this);
        TileMap.setOccupied(tileX, tileY, true);
    }
    
    /**
     * Reads only the five leading fields of the constructor's record; it does not look up the
     * owner, seed the trail or register anything.
     */
    public final void loadState(final DataInputStream dis)
    {
        try
        {
            this.homeId = dis.readLong();
            this.typeCode = dis.readShort();
            this.name = dis.readUTF();
            this.imageId = dis.readShort();
            this.labelColor = dis.readInt();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    // Shifts the recorded trail by one and appends the new position and direction
    private void pushTrail(final int x, final int y, final int direction)
    {
        // The oldest entry at index 0 is dropped, and the appended coordinates are narrowed to
        // short.
        for (int i = 0; i < 9; ++i)
        {
            this.recentPositions[i][0] = this.recentPositions[i + 1][0];
            this.recentPositions[i][1] = this.recentPositions[i + 1][1];
            this.recentPositions[i][2] = this.recentPositions[i + 1][2];
        }
        this.recentPositions[9][0] = (short)x;
        this.recentPositions[9][1] = (short)y;
        this.recentPositions[9][2] = (short)direction;
    }
    
    public final void setTarget(Character newTarget)
    {
        this.target = newTarget;
        // Aims two tiles left of the target (tileX - 2); goTo takes the row first.
        this.goTo(newTarget.tileY, (short)(newTarget.tileX - 2), true);
        this.setAction((byte)1);
        this.idle = false;
    }
    
    public final void update()
    {
        if (this.idle)
        {
            // Idle mode replays the point recorded 10 pushes ago and records the target's position
            // offset by -10 on both axes, so the companion follows ten updates behind.
            this.setPosition(this.recentPositions[0][0], this.recentPositions[0][1]);
            this.setDirection((byte)this.recentPositions[0][2]);
            this.pushTrail(this.target.worldX - 10, this.target.worldY - 10, this.target.direction);
        }
        else
        {
            this.think((byte)0);
        }
        // When action is 0 and the target is the owner, all 10 trail slots are refilled with the
        // owner's current point so the old path is not replayed. At any other target it switches
        // to action 2 and keeps facing that target.
        if (this.action == 0)
        {
            if (this.target == this.home)
            {
                this.idle = true;
                int i = 9;
                while (i >= 0)
                {
                    this.pushTrail(this.home.worldX - 10, this.home.worldY - 10, this.target.direction);
                    --i;
                }
                this.setAction((byte)1);
            }
            else
            {
                this.setAction((byte)2);
            }
        }
        else if (this.action == 2)
        {
            Character.faceTowards(this, this.target);
        }
        this.setTile(TileMap.tileYAt(this.worldX, this.worldY), TileMap.tileXAt(this.worldX, this.worldY));
        // On a tile change the old tile is freed here, and the new one is marked at the end of
        // update.
        if (this.tileX != this.prevTileX || this.tileY != this.prevTileY)
        {
            TileMap.setOccupied(this.prevTileX, this.prevTileY, false);
            this.prevTileX = this.tileX;
            this.prevTileY = this.tileY;
            final byte heightLevel;
            // prevTile already equals the new tile here, so this raises elevation to the new
            // tile's height level whenever it was at or below it; e.g. elevation 1 on a level-2
            // tile becomes 2.
            if (this.elevation <= (heightLevel = TileMap.getHeightLevel(this.tileX, this.tileY)))
            {
                this.elevation = TileMap.getHeightLevel(this.prevTileX, this.prevTileY);
            }
        }
        this.advanceFrame();
        TileMap.setOccupied(this.tileX, this.tileY, true);
    }
    
    public final void draw(final Graphics graphics)
    {
        super.draw(graphics);
        // Names show for every companion in label mode 0, and otherwise only for the local
        // player's own companion.
        if (GameObject.labelMode == 0){
            GameResources.drawOutlinedString(graphics, this.name, this.getScreenX(), this.getScreenY() - this.height, 0, this.labelColor, 17);
        }
		else
		{
            if (this.homeId == ActionBar.getInstance().uid)
            {
                GameResources.drawOutlinedString(graphics, this.name, this.getScreenX(), this.getScreenY() - this.height, 0, this.labelColor, 17);
            }
		}
        if (this.showLabel)
        {
            // Bubble width is text length times charWidth, centred by subtracting half of it; e.g.
            // 5 characters at width 6 give a 30-pixel bubble shifted 15 left, drawn one line above
            // the name.
            Widget.drawBubble(graphics, Companion.labelText, Companion.labelText[0].length() * TextLayout.charWidth, GameScreen.lineHeight + 1, this.getScreenX() - (Companion.labelText[0].length() * TextLayout.charWidth >> 1), this.getScreenY() - this.height - GameScreen.lineHeight - 1, (byte)0);
            // The bubble closes on the first draw where animFrame % 10 is 9.
            if (GameScreen.animFrame % 10 > 8)
            {
                this.showLabel = false;
            }
        }
    }
}
