/*
 * Models a moving, animated map entity: it keeps combat stats and status flags, walks toward
 * targets either by stepping through tile paths and neighbouring tiles (think) or by pixel
 * steering toward waypoints and target tiles (update, steerToward), picks animation actions with
 * status and swimming variants (setAction), and draws the body, name, markers and floating numbers
 * (draw). update is the per-tick driver: it moves according to kind and state, re-derives the tile
 * from the pixel position, moves the occupancy mark, advances the frame and forces the action that
 * states 2 and 9 require. The static tables filled by loadTables, loadSecondaryTables and
 * loadImages must be loaded before any drawing or frame advance, because frame lengths and part
 * layouts are read from them. Sprites are assembled part by part from those tables and, when
 * main.Flags.cacheFrames is set, kept as composite images in the shared FRAME cache.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold one entity's stats, motion and animation state; the static fields are
 * sprite tables and images shared by every instance and by the static drawing helpers at the end
 * of the class.
 */
public class Character extends GameObject {

    /**
     * Appearance code rows read from npcData.dat; drawIconAt picks a row through getRowIndex and
     * passes it to the sprite helpers as their codes array.
     */
    public static short[][] npcData;
    /**
     * Indexed as [action][clampDirection(direction)] to pick the motionData row that animates an
     * action, so each action has only three directional columns.
     */
    public static short[][] sortTable;
    /**
     * One short[] per sprite set; entry action * 3 + clamped direction gives the index of the
     * frame list inside that set's motion Vector.
     */
    public static Vector sortList;

    public byte gender;
    public byte colorIndex;
    public short level;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public int sp;
    public int maxSp;

    /**
     * A value of 1 turns the drawn name magenta unless the hostile or kind 2 colour rules override
     * it.
     */
    public byte styleId;
    /**
     * The value 9 means no override; any other value replaces a special action chosen in
     * setAction, before the status flags get their say.
     */
    public byte overrideAction = 9;

    /**
     * Per part id, four shorts per tile: source x, source y, width in the high byte and height in
     * the low byte, then anchor x in the high byte and anchor y in the low byte.
     */
    public static short[][] tileData;
    /**
     * Per part id, the index into the sheet array the part is cut from; drawSprite turns a -1
     * entry into 0 in place, so the table is changed on first use.
     */
    private static byte[] spellData;
    /**
     * Per frame group, triplets of (header, x, y); in drawSprite's format the header shifted right
     * by 6 is the part id, bit 0x10 the mirror flag and the low four bits the rotation group.
     */
    private static short[][] frameData;
    /**
     * Rows of frame group ids, one row per animation; a row's length bounds frameIndex for the
     * shared-table sprites.
     */
    public static short[][] motionData;
    /**
     * Indexed [slot][code value][layer] to give the tile index a worn item uses for a part; -1
     * means the part is not drawn.
     */
    private static byte[][][] equipData;
    /**
     * Per part id: [0] is the slot read from the codes array, [1] the layer index into equipData.
     */
    private static byte[][] effectData;
    /**
     * Appearance codes for this character, passed as the codes array to drawSprite for the kinds
     * drawn from the shared tables.
     */
    public short[] offsets;

    /**
     * Sprite set tables used for set ids below 94 (and at or above 1000, though those draw from
     * the shared tables instead); see getTileSetOf, getFrameSetOf and getMotionSet.
     */
    private static Vector tileSets;
    private static Vector frameSets;
    private static Vector motionSets;
    /**
     * Fallback tables for set ids 94 to 999 that have no entry in customSetsById.
     */
    public static Vector defaultTiles;
    public static Vector defaultFrames;
    public static Vector defaultMotions;
    /**
     * Keyed by the set id as a decimal string; each value is a Vector[] with tiles at 0, frames at
     * 1 and motions at 2.
     */
    public static Hashtable customSetsById = new Hashtable();
    /**
     * Sheets s0.png, s1.png and so on; their count depends on the device level (see loadImages)
     * and spellData selects among them.
     */
    public static Image[] spriteImages;
    private static Image markerImage;
    /**
     * Sheets for set ids 94 to 999, keyed by the set id as a decimal string; other set ids use
     * markerImage.
     */
    public static Hashtable imagesById;
    /**
     * 0 to 7 when set through setDirection; the same numbers index directionOffsets and are read
     * by moveByDirection and isMirrored.
     */
    public byte direction;
    /**
     * Current animation code; it picks the sortTable row and is rewritten by setAction for status,
     * swimming and targeting variants.
     */
    public byte action;
    /**
     * For kind 2, a value of 1 while action is 4 or higher makes setAction ignore new actions;
     * advanceFrame sets it back to 0 when such an animation ends.
     */
    public byte subAction;
    private byte frameIndex;
    /**
     * Pixels per step: [0] along x, [1] along y, so one diagonal step in moveByDirection moves 4
     * across and 2 down or up.
     */
    public byte[] stepSize = { 4, 2 };

    /**
     * Sprite set id; 1000 or more draws from the shared motion tables, smaller ids draw through
     * the set tables and drawComposite.
     */
    public short spriteSet;

    /**
     * Axis used by think's last-resort scan: 1 moves along x, 0 along y; tryStep records the mode
     * of the sidestep it took.
     */
    private byte pathMode;
    /**
     * Counts think(0) steps toward the current target; at 60 the character is placed straight onto
     * the target; assignTarget and the snap reset it.
     */
    private byte stuckTicks;
    /**
     * Set by assignTarget; think(1) recomputes the path once and clears it, so a new target costs
     * only one path search.
     */
    private boolean pathDirty;
    public boolean teamLeader;
    /**
     * Ten status slots where 0 means empty; addStatus fills the first empty one and getStatusLevel
     * reads the highest filled index.
     */
    public short[] statusEffects = new short[10];
    /**
     * Pixel distance from the sprite origin up to where the name and head markers are drawn.
     */
    public short height = 40;

    public String title;
    public String subtitle;

    public static byte sceneId;
    public int ticks;
    /**
     * At most one scheduled task; scheduleTask cancels the previous one before scheduling another.
     */
    private ActionTask task;

    public Companion companion;
    /**
     * Status flags read by setAction to swap idle, walk, action 4 and special actions for their
     * status variants.
     */
    public boolean stunned;
    public boolean poisoned;
    public boolean silenced;
    public boolean frozen;
    public boolean blinded;
    public boolean burning;
    public boolean cursed;
    public boolean sleeping;
    public boolean charmed;

    /**
     * When true, kinds 4 and 5 follow waypoints and other kinds steer in pixels toward the target
     * tile; setAction then forces action 23 for idle, walk and action 4, and draw shows a shadow
     * ellipse.
     */
    public boolean hasTarget;
    /**
     * Entries are int[] {tile x, tile y, lift}; update consumes them from the front and draw
     * raises the sprite by the lift of the first one.
     */
    public Vector waypoints;
    /**
     * Turns a requested idle (0) into 8 and walk (1) into 9 in setAction, unless a status flag
     * replaces it afterwards.
     */
    public boolean swimming;

    /**
     * When false, kind 0 bodies are drawn only for the current target; names and markers are still
     * drawn.
     */
    public static boolean showSprites = true;
    /**
     * Added to ActionBar.baseRange and the target's own sightRange to get the range at which the
     * player stops chasing in think(1).
     */
    public byte sightRange = 5;
    /**
     * Rises at once to a higher tile's height in update and sinks by 2 per frame in draw, so
     * descents are eased.
     */
    public byte elevation = 0;
    /**
     * Span nodes returned by TileMap.findPath; think(1) walks them from the last element toward
     * the first.
     */
    public Vector path = new Vector();
    /**
     * Queued short[] {x, y} targets taken one at a time when the current target is reached; goTo
     * clears the queue.
     */
    public Vector pendingMoves = new Vector();
    /**
     * Five slots each for damage and heal numbers; a damage slot is in use while its value is
     * above 0, a heal slot while its value is below 0, and the age is the upward drift in pixels.
     */
    byte[] damageKinds = new byte[5];
    int[] damageValues = new int[5];
    byte[] damageAges = new byte[5];
    byte[] healKinds = new byte[5];
    int[] healValues = new int[5];
    byte[] healAges = new byte[5];
    /**
     * Bar colours chosen by colorIndex, drawn only at device level 0.
     */
    private static int[] hpBarColors = { 16737792, 16776960, 13209, 10079743, 104756, 10898373 };
    /**
     * Facing used on the previous steering tick, -1 before the first; compared with the new facing
     * to detect reversals.
     */
    private byte lastDirection = -1;
    /**
     * Ticks spent showing the side facing during a delayed reversal; the pending facing is applied
     * when it reaches 5.
     */
    private int turnCounter;
    /**
     * The reversed facing waiting to be applied, -1 when no turn is in progress.
     */
    private byte pendingDirection = -1;
    /**
     * The side facing shown while a reversal is delayed.
     */
    private byte nextDirection = -1;
    /**
     * Tile offsets {dx, dy} for directions 0 to 7, e.g. direction 1 is (+1, +1) and direction 4 is
     * (-1, 0); used to test the neighbouring tile before a step.
     */
    private static final byte[][] directionOffsets = { { -1, -1 }, { 1, 1 }, { -1, 1 }, { 1, -1 }, { -1, 0 }, { 0, -1 }, { 0, 1 }, { 1, 0 } };
    /**
     * Image transforms for drawSprite: row 0 unmirrored, row 1 mirrored, column = rotation group 0
     * to 3; drawComposite builds its own table with the 90 and 270 entries swapped.
     */
    private static int[][] transforms = {
            { 0, StringUtil.TRANS_ROT90, StringUtil.TRANS_ROT180, StringUtil.TRANS_ROT270 },
            { StringUtil.TRANS_MIRROR, StringUtil.TRANS_MIRROR_ROT90, StringUtil.TRANS_MIRROR_ROT180, StringUtil.TRANS_MIRROR_ROT270 }
        };

    /**
     * Replaces any running task with a new ActionTask for taskId, so two state tasks never run
     * together.
     */
    private void scheduleTask(int taskId) 
    {
        if (task != null) 
        {
            cancelTask();
        }

        task = new ActionTask(this, taskId, false);
        Scheduler.schedule(task);
    }

    public final void cancelTask() 
    {
        // The reference is dropped after cancelling so a later scheduleTask does not cancel it
        // twice.
        Scheduler.cancel(task);
        task = null;
    }

    public final void setDirection(byte dir) 
    {
        // Folds any byte into 0 to 7 by absolute value then modulo 8, e.g. -1 becomes 1 and 9
        // becomes 1; think relies on this when findOpenDirection returns -1.
        direction = (byte)(Math.abs(dir) % 8);
    }

    public void load(DataInputStream stream) 
    {
    }

    /**
     * Reads the head the kind records share: uid, the position (render mode 0: pixels, else: layer),
     * which stands the entity on its cell, name, and the hostile flag; returns the state byte that
     * comes between name and flag.
     */
    final byte readHeader(DataInputStream stream) throws java.io.IOException
    {
        this.uid = stream.readLong();
        if (TileMap.renderMode == 0)
        {
            this.worldX = stream.readInt();
            this.worldY = stream.readInt();
        }
        else
        {
            this.mapX = stream.readInt();
            this.mapY = stream.readInt();
            this.worldX = worldXFor(this.mapX);
            this.worldY = worldYFor(this.mapY);
        }
        // The previous tile is set equal to the current one so update's first comparison does not
        // count the load as a move and clear some other tile's occupancy.
        setTile(TileMap.tileYAt(worldX, worldY), TileMap.tileXAt(worldX, worldY));
        this.prevTileX = this.tileX;
        this.prevTileY = this.tileY;
        // reset makes the target equal the new tile and clears paths, so the entity stands still
        // after loading.
        reset();
        this.name = stream.readUTF();
        byte newState = stream.readByte();
        this.hostile = stream.readByte() == 1;
        // The state byte is returned rather than applied so the caller decides whether setState's
        // side effects run.
        return newState;
    }

    public void update() 
    {
        // Leaving this labelled block with break skips the rest of the movement logic but still
        // runs the tile refresh, occupancy update, frame advance and state check below.
        movement:
        {
            // State 2 is the state in which setState applies action 3, which setAction pairs with
            // hp 0; no movement happens in it.
            if (state != 2)
            {
                // Kinds 4 and 5 move by pixel steering along waypoints when hasTarget is set and
                // by the tile path mode otherwise.
                if (kind == 5 || kind == 4)
                {
                    if (hasTarget)
                    {
                        if (waypoints != null && waypoints.size() > 0)
                        {
                            byte renderMode = TileMap.renderMode;
                            if (waypoints != null && waypoints.size() > 0)
                            {
                                int[] waypoint = (int[]) waypoints.elementAt(0);
                                int targetX = waypoint[0];
                                int targetY = waypoint[1];
                                int deltaX;
                                int deltaY;

                                // Render mode 0 measures from worldX/worldY in TileMap screen
                                // space; other modes measure from mapX/mapY in the level's space.
                                if (renderMode == 0)
                                {
                                    // Standing on the waypoint's tile already: the waypoint is
                                    // dropped and no step is taken this tick.
                                    if (targetY == tileY && targetX == tileX)
                                    {
                                        waypoints.removeElementAt(0);
                                        break movement;
                                    }
                                    // A target outside the map empties the list, but this tick
                                    // still computes the delta from the waypoint already read; the
                                    // bounds check before stepping then skips the move.
                                    if (targetY < 0 || targetY > TileMap.mapHeight || targetX < 0 || targetX > TileMap.mapWidth)
                                    {
                                        waypoints.removeAllElements();
                                    }
                                    deltaX = TileMap.screenXFor(targetX, targetY) - worldX;
                                    deltaY = TileMap.screenYFor(targetX, targetY) - worldY;
                                }
                                else
                                {
                                    if (targetY == mapTileY && targetX == mapTileX)
                                    {
                                        waypoints.removeElementAt(0);
                                        break movement;
                                    }
                                    if (targetY < 0 || targetY > TileMap.levelData.columnCount || targetX < 0 || targetX > TileMap.levelData.rowCount)
                                    {
                                        waypoints.removeAllElements();
                                    }
                                    deltaX = TileMap.levelData.tileToScreenX(targetX, targetY) - mapX;
                                    deltaY = TileMap.levelData.tileToScreenY(targetX, targetY) - mapY;
                                }

                                // Facing uses the four axis codes of stepAxis: 0 decreases y, 1
                                // increases y, 2 decreases x, 3 increases x; it starts from the
                                // current direction so equal |dx| and |dy|, which match no branch
                                // below, keep the old facing and step straight along it.
                                byte facing = (byte)(direction % 4);
                                int subDir = -1;

                                // The threshold is tileWidth rounded down to an even number; with
                                // tileWidth 32, dx 50 and dy 10 the gap 40 is at least 32, so the
                                // step is pure x (facing 3) with no second axis.
                                if (absValue(deltaX) - absValue(deltaY) >= 2 * (TileMap.tileWidth >> 1))
                                {
                                    if (deltaX > 0)
                                    {
                                        facing = 3;
                                    } 
                                    else if (deltaX < 0)
                                    {
                                        facing = 2;
                                    }
                                } 
                                else if (absValue(deltaX) - absValue(deltaY) > 0 && absValue(deltaX) - absValue(deltaY) < 2 * (TileMap.tileWidth >> 1)) 
                                {
                                    if (absValue(deltaX) >= absValue(deltaY))
                                    {
                                        if (deltaX >= 0)   { facing = 3; }
                                        else if (deltaX < 0) { facing = 2; }
                                        else { facing = -1; } 

                                        if (deltaY > 0)   { subDir = 1; }
                                        else if (deltaY < 0) { subDir = 0; }
                                        else { subDir = -1; }
                                    } 
                                    else if (absValue(deltaX) < absValue(deltaY))
                                    {
                                        if (deltaY > 0)   { facing = 1; } 
                                        else if (deltaY < 0) { facing = 0; }

                                        if (deltaX > 0)   { subDir = 3; } 
                                        else if (deltaX < 0) { subDir = 2; }
                                        else { subDir = -1; }
                                    }
                                }
                                else if (absValue(deltaY) - absValue(deltaX) >= 2 * (TileMap.tileHeight >> 1))
                                {
                                    if(deltaY > 0)
                                    {
                                        facing = 1;
                                    }     
                                    else if(deltaY < 0)
                                    {
                                        facing = 0;
                                    }
                                }
                                else if (absValue(deltaY) - absValue(deltaX) > 0 && absValue(deltaY) - absValue(deltaX) < 2 * (TileMap.tileHeight >> 1))
                                {
                                    if (absValue(deltaY) >= absValue(deltaX))
                                    {
                                        if (deltaY >= 0)   { facing = 1; }
                                        else if (deltaY < 0) { facing = 0; }
                                        else { facing = -1; } 

                                        if (deltaX > 0)   { subDir = 3; }
                                        else if (deltaX < 0) { subDir = 2; }
                                        else { subDir = -1; }
                                    }
                                    else if (absValue(deltaY) < absValue(deltaX))
                                    {
                                        if (deltaX > 0)   { facing = 3; } 
                                        else if(deltaX < 0) { facing = 2; }

                                        if (deltaY > 0)   { subDir = 1; } 
                                        else if (deltaY < 0) { subDir = 0; }
                                        else { subDir = -1; }  
                                    }
                                }

                                if(facing < 0)
                                {
                                    if (subDir >= 0)
                                    {
                                        facing = (byte)subDir;
                                        subDir = -1;
                                    }
                                    else
                                    {
                                        facing = 1;
                                    }
                                }

                                // A reversal of direction is delayed: the side direction is shown for a few frames first
                                if(facing != lastDirection)
                                {
                                    // Example: after moving with facing 0, a new facing 1 is held
                                    // as pending and facing 3 (or the secondary axis if there is
                                    // one) is shown first; only the four straight reversals start
                                    // a delay.
                                    if (lastDirection == 0 && facing == 1)
                                    { 
                                        pendingDirection = facing;
                                        if(subDir!= -1)
                                        {
                                            nextDirection = (byte)subDir;
                                        }
                                        else
                                        {
                                            nextDirection = 3;
                                        }
                                    }
                                    else if (lastDirection == 1 && facing == 0)
                                    { 
                                        pendingDirection = facing; 
                                        if(subDir!= -1)
                                        {
                                            nextDirection = (byte)subDir;
                                        }
                                        else
                                        {
                                            nextDirection = 2;
                                        }
                                    }
                                    else if (lastDirection == 2 && facing == 3)
                                    { 
                                        pendingDirection = facing; 
                                        if(subDir!= -1)
                                        {
                                            nextDirection = (byte)subDir;
                                        }
                                        else
                                        {
                                            nextDirection = 1;
                                        }
                                    }
                                    else if (lastDirection == 3 && facing == 2)
                                    { 
                                        pendingDirection = facing; 
                                        if(subDir!= -1)
                                        {
                                            nextDirection = (byte)subDir;
                                        }
                                        else
                                        {
                                            nextDirection = 0;
                                        }
                                    }
                                }

                                // Perform turn frame
                                if (pendingDirection != -1) 
                                { 
                                    // The side facing is used for ticks one to four; on the fifth
                                    // the pending facing is applied and the turn state cleared.
                                    turnCounter++;
                                    facing = nextDirection;

                                    if (turnCounter >= 5) 
                                    { 
                                        turnCounter = 0; 
                                        facing = pendingDirection; 
                                        pendingDirection = -1; 
                                        nextDirection = -1;
                                    } 
                                }

                                setDirection(facing);
                                // lastDirection stores the facing actually used, so during a turn
                                // it holds the side facing and a new reversal test compares
                                // against that.
                                lastDirection = facing;

                                // In render modes 0 and 1 no step is taken while standing inside
                                // the map on a tile whose tileInfo byte equals 32; mode 2 and
                                // positions outside the map always step.
                                if (TileMap.renderMode == 2 || (tileX < 0 || tileX > TileMap.mapWidth || tileY < 0 || tileY > TileMap.mapHeight)
                                    || ((TileMap.tileInfo[tileX][tileY]) != (byte)32))
                                {
                                    if (renderMode == 0)
                                    {
                                        if (targetY >= 0 && targetY <= TileMap.mapHeight && targetX >= 0 && targetX <= TileMap.mapWidth)
                                        {
                                            // Moves along the main axis, then the secondary one;
                                            // stepAxis(-1) moves nothing but still sets the
                                            // walking action.
                                            stepAxis(facing);
                                            stepAxis(subDir);
                                        }
                                        setTile(TileMap.tileYAt(worldX, worldY), TileMap.tileXAt(worldX, worldY));
                                        // The waypoint is dropped as soon as the step lands on its
                                        // tile, so the next tick heads for the next one.
                                        if (targetY == tileY && targetX == tileX)
                                        {
                                            waypoints.removeElementAt(0);
                                        }
                                    }
                                    else 
                                    {
                                        if (targetY >= 0 && targetY <= TileMap.levelData.columnCount && targetX >= 0 && targetX <= TileMap.levelData.rowCount)
                                        {
                                            stepAxis(facing);
                                            stepAxis(subDir);
                                        }
                                        setTile(TileMap.tileYAt(worldX, worldY), TileMap.tileXAt(worldX, worldY));
                                        // Modes other than 0 keep both the screen tile and the
                                        // level tile in step with the new pixel position.
                                        setMapTile(TileMap.levelData.screenToTileX(mapX, mapY), TileMap.levelData.screenToTileY(mapX, mapY));
                                        if (targetY == mapTileY && targetX == mapTileX)
                                        {
                                            waypoints.removeElementAt(0);
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // With no waypoints left the steering ends: the flag is cleared and a
                            // packet with code 0x28000000 and no payload is sent.
                            hasTarget = false;
                            main.GameScreen.connection.sendPacket(0x28000000, null);

                            if (TileMap.renderMode == 2)
                            {
                                // In render mode 2 the ActionBar's level tile is stored into
                                // TileMap.savedX/savedY and crosswise into its mapTileY/mapTileX
                                // (the screenToTileX result goes to mapTileY), then the sub state
                                // switches to 1.
                                TileMap.savedX = ActionBar.getInstance().mapTileY = TileMap.levelData.screenToTileX(ActionBar.getInstance().mapX, ActionBar.getInstance().mapY);
                                TileMap.savedY = ActionBar.getInstance().mapTileX = TileMap.levelData.screenToTileY(ActionBar.getInstance().mapX, ActionBar.getInstance().mapY);
                                main.GameScreen.setSubState((byte) 1);
                            }
                        }
                    }
                    else
                    {
                        // Without a steering target, kinds 4 and 5 always use the tile path mode.
                        think((byte) 1);
                    }
                }
                else if (kind == 3)
                {
                    // Kind 3 is treated as a Player3: walking or chasing uses the path mode,
                    // otherwise the direct neighbour-stepping mode.
                    if (((Player3) this).walking || ((Player3) this).chasing)
                    {
                        think((byte) 1);
                    }
                    else
                        think((byte) 0);
                }
                else
                {
                    // Other kinds step tile by tile when not steering, and steer in pixels toward
                    // targetTileX/targetTileY when hasTarget is set.
                    if (hasTarget == false)
                    {
                        think((byte) 0);
                    }
                    else
                    {
                        if (TileMap.renderMode == 0)
                        {
                            // Arrival is checked on the screen tile in mode 0 and on the level
                            // tile otherwise; reaching it ends the steering.
                            if (tileX == targetTileX && tileY == targetTileY)
                            {
                                hasTarget = false;
                            }  
                            else
                            {
                                steerToward(targetTileX, targetTileY, TileMap.renderMode);
                            }
                        }
                        else
                        {
                            if (mapTileX == targetTileX && mapTileY == targetTileY)
                            {
                                hasTarget = false;
                            }
                            else
                            {
                                steerToward(targetTileX, targetTileY, TileMap.renderMode);
                            }
                        }
                    }
                }
            } else
            {
                // Any steering target is dropped while in state 2.
                hasTarget = false;
            }
        }

        // The tile is re-derived from the pixel position every tick, moved or not, so external
        // position changes are picked up here.
        setTile(TileMap.tileYAt(worldX, worldY), TileMap.tileXAt(worldX, worldY));
        if(TileMap.renderMode != 0)
        {
            setMapTile(TileMap.levelData.screenToTileX(mapX, mapY), TileMap.levelData.screenToTileY(mapX, mapY));
        }

        // On a tile change the old tile's occupancy is cleared; the player in render mode 1 also
        // advances the puzzle once per tile entered.
        if (tileX != prevTileX || tileY != prevTileY)
        {
        	TileMap.setOccupied(prevTileX, prevTileY, false);
        	if(this == main.GameScreen.instance.player)
        	{
        		if(TileMap.renderMode == 1)
        		{
        			TileMap.puzzle.step();
        		}
        	}
            prevTileX = tileX;
            prevTileY = tileY;
            // prevTile was just set to the new tile, so both lookups read the new tile's height:
            // elevation jumps up to a higher tile at once, while a lower tile is left to draw,
            // which lowers it by 2 per frame.
            byte heightLevel = TileMap.getHeightLevel(this.tileX, this.tileY);
            if (elevation <= heightLevel) {
                elevation = TileMap.getHeightLevel(this.prevTileX, this.prevTileY);
            }
        }

        // The frame advances before the state check so a forced action change below starts from a
        // wrapped frame index.
        advanceFrame();

        // The current tile is marked occupied every tick, even if it was already marked.
        TileMap.setOccupied(tileX, tileY, true);

        switch (state) {
        // Dead entities hold action 3; when it had to be set the method returns at once.
        case 2:
            if (action != 3) {
                setAction((byte) 3);
                return;
            }
            break;
        case 9:
            if (action != 7) {
                setAction((byte) 7);
            }
            break;
        default:
            break;
        }
    }

    public final void setPosition(int newMapX, int newMapY) 
    {
        // Render mode 1 shifts world coordinates by the same delta as the map coordinates so both
        // stay consistent, e.g. mapX 100 to 110 adds 10 to worldX.
        if (TileMap.renderMode == 1)
        {
            this.worldX += newMapX - this.mapX;
            this.worldY += newMapY - this.mapY;   
            this.mapX = newMapX;
            this.mapY = newMapY;
            setTile(TileMap.tileYAt(worldX, worldY), TileMap.tileXAt(worldX, worldY));
            setMapTile(TileMap.levelData.screenToTileX(this.mapX, this.mapY), TileMap.levelData.screenToTileY(this.mapX, this.mapY));
            return;
        }
        // Mode 0 sets the world position directly, truncated to short; other modes leave the
        // position unchanged.
        if (TileMap.renderMode == 0)
        {
            worldX = (short)newMapX;
            worldY = (short)newMapY;
            setTile(TileMap.tileYAt(worldX, worldY), TileMap.tileXAt(worldX, worldY));
        }
    }

    /**
     * column becomes targetTileY and row becomes targetTileX; in render mode 1 without
     * useDirectPixel the cell is first mapped through the puzzle's current chunk arrangement.
     */
    private void assignTarget(short column, short row, boolean useDirectPixel) 
    {    
    	short targetColumn = column;
    	short targetRow = row;
    	if (useDirectPixel == false && TileMap.renderMode == 1)
    	{
    		targetColumn = Puzzle.cellX(column, TileMap.puzzle.indexOf(TileMap.levelData.chunkIndexOf(row, column)));
    		targetRow = Puzzle.cellY(row, TileMap.puzzle.indexOf(TileMap.levelData.chunkIndexOf(row, column)));
    	}

    	// An impassable target is ignored and the previous target kept; isPassable takes the x
    	// tile (row) first.
    	if (!TileMap.isPassable(targetRow, targetColumn)) return;

        targetTileY = targetColumn;
        targetTileX = targetRow;
        this.stuckTicks = 0;
        // stuckTicks resets even when the target is the current tile, but then no path search is
        // requested.
        if (this.targetTileY == this.tileY && this.targetTileX == this.tileX) return;

        // For the player a new target cancels a queued move (kind 5) or clears the saved panel's
        // in-range flag, so an old chase result is not reused.
        if (main.GameScreen.instance.player.uid == this.uid) 
        {
            if (this.kind == 5) 
            {
                ActionBar.getInstance().moveQueued = false;
            } 
            else if (main.GameScreen.instance.savedPanelState != null) 
            {
                main.GameScreen.instance.savedPanelState.inRange = false;
            }
        }
        this.pathDirty = true;
    }

    public final void goTo(short column, short row, boolean useDirectPixel)
    {
        // The queue is cleared even when assignTarget rejected the target, so an explicit move
        // always drops queued moves.
        this.assignTarget(column, row, useDirectPixel);
        this.pendingMoves.removeAllElements();
    }

    /**
     * Converts a pixel point to a tile and walks there; render mode 1 uses level tiles with puzzle
     * mapping, mode 0 uses screen tiles directly, mode 2 does nothing.
     */
    public final void setTarget(int mapX, int mapY) 
    {
        if (TileMap.renderMode == 1)
        {
            this.goTo(TileMap.levelData.screenToTileX(mapX, mapY), TileMap.levelData.screenToTileY(mapX, mapY), false);
        }
        else if (TileMap.renderMode == 0)
        {
            this.goTo(TileMap.tileYAt(mapX, mapY), TileMap.tileXAt(mapX, mapY), true);
        }
    }

    /**
     * Side effects depend on the transition, so they run before state is overwritten; only the
     * first matching branch of the chain runs, e.g. leaving 9 for 12 takes the leaving-9 branch.
     */
    public final void setState(byte newState) 
    {
        if (this.uid == main.GameScreen.instance.player.uid) 
        {
            // The player leaving state 2 gets effect 98, all panels detached and reactivated,
            // cooldowns restored, sub state 0 and MessageCodec.loaded set.
            if (this.state == 2 && newState != 2) 
            {
                Scheduler.playEffect(this, 98, true);
                ((GameCanvas2) main.GameScreen.instance).detachAll();
                ActionBar.getInstance().restoreCooldowns();
                ((GameCanvas2) main.GameScreen.instance).setAllActive(true);
                main.GameScreen.setSubState((byte) 0);
                MessageCodec.loaded = true;
            } 
            else if (this.state == 9 && newState != 9) 
            {
                ((GameCanvas2) main.GameScreen.instance).detachAll();
                ((GameCanvas2) main.GameScreen.instance).setAllActive(true);
            } 
            else if (this.state != 9 && newState == 9) 
            {
                ((GameCanvas2) main.GameScreen.instance).setAllActive(true);
            } 
            else if (newState == 12) 
            {
                ((GameCanvas2) main.GameScreen.instance).setAllActive(true);
            } 
            else if (this.state == 11 && newState != 11) 
            {
                ((GameCanvas2) main.GameScreen.instance).setAllActive(true);
            }
        }
        else if(this.state == 2 && newState != 2)
        {
            Scheduler.playEffect(this, 98, true);
        }
        this.state = newState;
        // States 1, 3, 4, 5, 6, 7 and 8 schedule their task and return; every other state reaches
        // the cancelTask at the end, so no state task survives entering them.
        switch (newState) 
        {
        case 9:
            setAction((byte) 7);
            break;
        case 6:
            // Task ids per state: 6 → 22, 3 → 93, 1 → 95, 5 → 97, 4 → 92, 8 → 94, 7 → 96;
            // scheduleTask cancels any earlier task first.
            scheduleTask(22);
            return;
        case 3:
            scheduleTask(93);
            return;
        case 1:
            scheduleTask(95);
            return;
        case 5:
            scheduleTask(97);
            return;
        case 4:
            scheduleTask(92);
            return;
        case 8:
            scheduleTask(94);
            return;
        case 7:
            scheduleTask(96);
            return;
        case 2:
            // A dying current target hands selection back to the player; the death resource is
            // loaded only for the player itself.
            if (this == EntityManager.target) 
            {
                EntityManager.selectTarget(main.GameScreen.instance.player, false);
            }
            setAction((byte) 3);
            if (this.uid == main.GameScreen.instance.player.uid) 
            {
                main.GameScreen.instance.loadResource("/xml/deathatn.xml");
            } 
            cancelTask();
            setAction((byte) 3);
            // frameIndex restarts so the action 3 animation plays from its first frame; the case
            // then falls through to default.
            this.frameIndex = 0;
        default:
            break;
        case 0:
            setAction((byte) 0);
            break;
        }
        this.cancelTask();
    }

    /**
     * Stores the value in the first empty slot; duplicates are allowed and a value is dropped
     * silently when all ten slots are taken.
     */
    public final void addStatus(short statusValue) {
        int capacity = this.statusEffects.length;
        int i = 0;
        while (i < capacity) 
            if (this.statusEffects[i] == 0) 
            {                                         // find empty slot
                this.statusEffects[i] = statusValue;
                return;
            } 
            else 
            {
                i++;
            }
    }

    /**
     * Only the first matching slot is cleared, so a value added twice needs two calls.
     */
    public final void removeStatus(short statusValue) 
    {
        int len = this.statusEffects.length;
        int i = 0;
        while (i < len)
        {
            if (this.statusEffects[i] == statusValue) 
            {                                  // clear the slot holding the value
                this.statusEffects[i] = 0;
                return;
            }
            i++;
        }
    }

    /**
     * Mode 0 steps one tile-neighbour at a time toward the target with no path search; mode 1
     * follows the path from TileMap.findPath and the pending move queue; any other mode does
     * nothing.
     */
    public final void think(byte mode) {
        switch (mode) 
        {

        case 0: 
            {
                // Idle state: if the target is reached, stand; else pick a movement direction and move.
                if (this.targetTileX == this.tileX && this.targetTileY == this.tileY) 
                {
                    // A special action still playing is not interrupted by the standing action.
                    if (!isSpecialAction(this.action)) 
                    {
                        this.setAction((byte) 0);
                    }
                    return;
                }

                // After 60 ticks without arriving the character is placed on the target tile's
                // screen position and the counter restarts.
                if (this.stuckTicks >= 60) 
                {
                    this.worldX = (short)TileMap.screenXFor(this.targetTileX, this.targetTileY);
                    this.worldY = (short)TileMap.screenYFor(this.targetTileX, this.targetTileY);
                    this.setAction((byte) 0);
                    this.stuckTicks = 0;
                    return;
                }

                int attempt = 0;
                int handled = 0;

                // Tests whether the target lies on one of the four diagonals within 19 tiles, e.g.
                // target (10, 10) from tile (7, 7) matches at attempt 3 with the target at (+3,
                // +3), so direction 1 is tried.
                while (attempt < 20)
                {
                    if (this.targetTileY - attempt == this.tileY && this.targetTileX - attempt == this.tileX) 
                    {
                        // On the (+1, +1) diagonal the case counts as handled even if both the
                        // diagonal and the sidesteps fail, so the straight-axis pass below is
                        // skipped.
                        if (this.tryStepDir((byte) 1)) 
                        {
                            handled = 1;
                            break;
                        }
                        if (this.tryStepAny((byte) 6, (byte) 0, (byte) 7, (byte) 1)) 
                        {
                            handled = 1;
                            break;
                        }
                        handled = 1;
                        break;
                    }

                    if (this.targetTileY + attempt == this.tileY && this.targetTileX + attempt == this.tileX) 
                    {
                        // The diagonal is accepted only when the two tiles beside the corner are
                        // not both blocked; otherwise the loop goes on, and the direction already
                        // set may be changed by later passes.
                        if (this.tryStepDir((byte) 0)) 
                        {
                            if (!isCornerBlocked(this.tileY, this.tileX, 0))
                            {
                                handled = 1;
                                break;
                            }
                        }
                        else if (this.tryStepAny((byte) 4, (byte) 1, (byte) 5, (byte) 0)) 
                        {
                            handled = 1;
                            break;
                        }
                    } 
                    else if (this.targetTileY - attempt == this.tileY && this.targetTileX + attempt == this.tileX) 
                    {
                        if (this.tryStepDir((byte) 2)) 
                        {
                            if (!isCornerBlocked(this.tileY, this.tileX, 2))
                            {
                                handled = 1;
                                break;
                            }
                        }
                        else if (this.tryStepAny((byte) 4, (byte) 1, (byte) 6, (byte) 0)) 
                        {
                            handled = 1;
                            break;
                        }
                    } 
                    else if (this.targetTileY + attempt == this.tileY && this.targetTileX - attempt == this.tileX) 
                    {
                        if (this.tryStepDir((byte) 3)) 
                        {
                            if (!isCornerBlocked(this.tileY, this.tileX, 3))
                            {
                                handled = 1;
                                break;
                            }
                        }
                        else if (this.tryStepAny((byte) 7, (byte) 1, (byte) 5, (byte) 0)) 
                        {
                            handled = 1;
                            break;
                        }
                    }
                    attempt += 1;
                }

				// Secondary pass: try a straight step along the axis the target shares with this character
				int scanDir = 0;
                // Runs only when no diagonal case was taken; direction 7 is (+1, 0), 4 is (-1, 0),
                // 6 is (0, +1) and 5 is (0, -1).
                if (handled == 0) 
                {
                    if (this.targetTileY == this.tileY) 
                    {
                        if (this.targetTileX > this.tileX) 
                        {
                            if (TileMap.isPassable(this.tileX + 1, this.tileY)) 
                            {
                                this.setDirection((byte) 7);
                                scanDir = 1;
                            } 
                            else if (this.tryStepAny((byte) 6, (byte) 1, (byte) 5, (byte) 1)) 
                            {
                                scanDir = 1;
                            }
                        } 
                        else if (this.targetTileX < this.tileX) 
                        {
                            if (TileMap.isPassable(this.tileX - 1, this.tileY)) 
                            {
                                this.setDirection((byte) 4);
                                scanDir = 1;
                            } 
                            else if (this.tryStepAny((byte) 6, (byte) 1, (byte) 5, (byte) 1)) 
                            {
                                scanDir = 1;
                            }
                        }
                    } 
                    else if (this.targetTileX == this.tileX) 
                    {
                        if (this.targetTileY > this.tileY) 
                        {
                            if (TileMap.isPassable(this.tileX, this.tileY + 1)) 
                            {
                                this.setDirection((byte) 6);
                                scanDir = 1;
                            } 
                            else if (this.tryStepAny((byte) 4, (byte) 0, (byte) 7, (byte) 0)) 
                            {
                                scanDir = 1;
                            }
                        } else if (this.targetTileY < this.tileY) 
                        {
                            if (TileMap.isPassable(this.tileX, this.tileY - 1)) 
                            {
                                this.setDirection((byte) 5);
                                scanDir = 1;
                            } 
                            else if (this.tryStepAny((byte) 4, (byte) 0, (byte) 7, (byte) 0)) 
                            {
                                scanDir = 1;
                            }
                        }
                    }

    				// Fallback scan for open direction using current path mode
    				byte openDir;
                    if (scanDir == 0) 
                    {
                        // Without a straight line, the axis stored by the last sidestep decides
                        // whether to close the x or the y gap first; if that gap is already zero
                        // the direction is left as it is.
                        if (this.pathMode == 1) 
                        {
                            if (this.targetTileX > this.tileX) 
                            {
                                if (!this.tryStepDir((byte) 7) && !this.tryStepAny((byte) 5, (byte) 1, (byte) 5, (byte) 1)) 
                                {
                                    // When no preferred step works, the first open neighbour from
                                    // index 1 is used; -1 (none open) becomes direction 1 through
                                    // setDirection.
                                    openDir = this.findOpenDirection();
                                    this.setDirection(openDir);
                                }
                            } 
                            else if (this.targetTileX < this.tileX) 
                            {
                                if (!this.tryStepDir((byte) 4) && !this.tryStepAny((byte) 6, (byte) 1, (byte) 5, (byte) 1)) 
                                {
                                    openDir = this.findOpenDirection();
                                    this.setDirection(openDir);
                                }
                            }
                        } 
                        else if (this.pathMode == 0) 
                        {
                            if (this.targetTileY > this.tileY) 
                            {
                                if (!this.tryStepDir((byte) 6) && !this.tryStepAny((byte) 4, (byte) 0, (byte) 7, (byte) 0)) 
                                {
                                    openDir = this.findOpenDirection();
                                    this.setDirection(openDir);
                                }
                            }
                            else if (this.targetTileY < this.tileY) 
                            {
                                if (!this.tryStepDir((byte) 5) && !this.tryStepAny((byte) 4, (byte) 0, (byte) 7, (byte) 0)) 
                                {
                                    openDir = this.findOpenDirection();
                                    this.setDirection(openDir);
                                }
                            }
                        }
                    }
                }

                // Advance and update action
                this.moveByDirection();
                // The step is taken whatever the direction checks found, and the stuck counter
                // grows by one per tick.
                this.stuckTicks++;
                return;
            }

        default:
            return;

        case 1: 
            {
                // Move state: step toward the next path node; at the target, take the next queued move or stop.
                if (this.targetTileX == this.tileX && this.targetTileY == this.tileY) 
                {
                    // On arrival the path is cleared and the next queued move becomes the target;
                    // assignTarget repeats the assignment so puzzle mapping and passability apply
                    // and a path search is requested.
                    main.GameScreen.gameOver = false;
                    this.path.removeAllElements();

                    if (this.pendingMoves.size() == 0) {
                        return;
                    }

                    short[] next = (short[]) this.pendingMoves.elementAt(0);
                    this.targetTileX = next[0];
                    this.targetTileY = next[1];
                    this.pendingMoves.removeElementAt(0);
                    if (TileMap.renderMode == 1) 
                    {
                    	// If assignTarget rejects the queued cell, the raw values set above stay
                    	// as the target but no new path is requested.
                    	this.assignTarget(next[1], next[0], false);
                    } 
                    else if (TileMap.renderMode == 0)
                    {
                    	this.assignTarget(next[1], next[0], true);
                    }
                }

                // The path is searched only once per target change, not every tick.
                if (this.pathDirty) 
                {
                    this.path = TileMap.findPath(this.tileX, this.tileY, this.targetTileX, this.targetTileY);
                    this.pathDirty = false;
                }

                boolean applied = true;

                if (main.GameScreen.instance.player.uid == this.uid) 
                {
                    if (this.kind != 5 && this.kind != 4)
                    {
                        // While chasing, the player stops as soon as the target is within
                        // baseRange plus both sightRanges, e.g. 2 + 5 + 5 = 12, and marks the
                        // panel as in range.
                        if (main.GameScreen.instance.savedPanelState.chasing) 
                        {
                            Character target = EntityManager.target;
                            ActionBar.getInstance();
                            int range = ActionBar.baseRange + this.sightRange + EntityManager.target.sightRange;
                            if (EntityManager.isWithinRange(target, range)) 
                            {
                                main.GameScreen.instance.savedPanelState.inRange = true;
                                this.path.removeAllElements();
                                return;
                            }
                        }
                    }
                    else if (ActionBar.getInstance().moveBlocked && ActionBar.getInstance().isTargetInRange((byte) 2)) 
                    {
                        ActionBar.getInstance().moveQueued = true;
                        this.path.removeAllElements();
                        return;
                    }
                }

                if (this.path.size() > 0) 
                {
                    main.GameScreen.gameOver = true;
                    int lastIndex = this.path.size() - 1;
                    // Nodes are consumed from the end of the Vector; Span.cell packs a tile as x *
                    // mapHeight + y, e.g. with mapHeight 50 cell 523 is x 10, y 23.
                    Span seg = (Span) this.path.elementAt(lastIndex);
                    int nodeTileY = seg.cell % TileMap.mapHeight;
                    int nodeTileX = seg.cell / TileMap.mapHeight;

                    // Standing on the node removes it while the current direction stays, so this
                    // tick still steps; each other case faces the adjacent node with the direction
                    // whose directionOffsets entry reaches it.
                    if (this.tileY == nodeTileY && this.tileX == nodeTileX) 
                    {
                        this.path.removeElementAt(lastIndex);
                    } 
                    else if (this.tileY == nodeTileY - 1 && this.tileX == nodeTileX - 1) 
                    {
                        this.setDirection((byte) 1);
                    } 
                    else if (this.tileY == nodeTileY + 1 && this.tileX == nodeTileX + 1) 
                    {
                        this.setDirection((byte) 0);
                    } 
                    else if (this.tileY == nodeTileY + 1 && this.tileX == nodeTileX - 1) 
                    {
                        this.setDirection((byte) 3);
                    } 
                    else if (this.tileY == nodeTileY - 1 && this.tileX == nodeTileX + 1) 
                    {
                        this.setDirection((byte) 2);
                    } 
                    else if (this.tileY == nodeTileY && this.tileX == nodeTileX - 1) 
                    {
                        this.setDirection((byte) 7);
                    } 
                    else if (this.tileY == nodeTileY && this.tileX == nodeTileX + 1) 
                    {
                        this.setDirection((byte) 4);
                    } 
                    else if (this.tileY == nodeTileY - 1 && this.tileX == nodeTileX) 
                    {
                        this.setDirection((byte) 6);
                    } 
                    else if (this.tileY == nodeTileY + 1 && this.tileX == nodeTileX) 
                    {
                        this.setDirection((byte) 5);
                    } 
                    else
                    {
                        // A node that is neither the current tile nor a neighbour stops movement
                        // for this tick.
                        applied = false;
                    }

                    // While the last node is being walked with nothing queued, the ActionBar is
                    // told to refresh its pending state.
                    if (lastIndex == 0 && this.pendingMoves.size() == 0) 
                    {
                        ActionBar.getInstance().refreshPending = true;
                    }
                } 
                else 
                {
                    // With an empty path the next queued move becomes the target and this tick
                    // ends without a step.
                    if (this.pendingMoves.size() > 0) 
                    {
                        short[] next = (short[]) this.pendingMoves.elementAt(0);
                        this.targetTileX = next[0];
                        this.targetTileY = next[1];
                        this.pendingMoves.removeElementAt(0);

                        if (TileMap.renderMode == 1) 
                        {
                            this.assignTarget(next[1], next[0], false);
                            return;
                        }
                        if (TileMap.renderMode == 0)
                        {
                            this.assignTarget(next[1], next[0], true);
                        }
                        return;
                    }

                    applied = false;
                    main.GameScreen.gameOver = false;

                    // Stopping with no path and no queued move logs localized string 318 once if
                    // loginBusy was set.
                    if (main.GameScreen.loginBusy) 
                    {
                        main.GameScreen.addLogEntry(main.GameResources.localizedStrings[318], 4);
                        main.GameScreen.loginBusy = false;
                    }
                }

                if (applied) 
                {
                    moveByDirection();
                }
            }
        }
    }

    /**
     * Pixel steering toward one tile with the same facing classification, reversal delay and
     * shared turn fields as update's waypoint branch; a target already reached or outside the map
     * returns without moving.
     */
    private void steerToward(int targetRow, int targetColumn, byte renderMode)
    {
    	int deltaX = 0;
        int deltaY = 0;
        if (renderMode == 0)
        {
        	if (targetColumn == this.tileY && targetRow == this.tileX)
        		return;
        	if (targetColumn < 0 || targetColumn > TileMap.mapHeight || targetRow < 0 || targetRow > TileMap.mapWidth)
        	{
        		return;
        	}
        }
        else
        {
        	if (targetColumn == this.mapTileY && targetRow == this.mapTileX)
        		return;
        	if (targetColumn < 0 || targetColumn > TileMap.levelData.columnCount || targetRow < 0 || targetRow > TileMap.levelData.rowCount)
        	{
        		return;
        	}
        }

        if (renderMode == 0)
        {
        	deltaX = TileMap.screenXFor(targetRow, targetColumn) - worldX;
            deltaY = TileMap.screenYFor(targetRow, targetColumn) - worldY;
        }
        else
        {
        	deltaX = TileMap.levelData.tileToScreenX(targetRow, targetColumn) - this.mapX;
            deltaY = TileMap.levelData.tileToScreenY(targetRow, targetColumn) - this.mapY;
        }

        // As in update, equal |dx| and |dy| match no branch and keep the current facing with no
        // secondary axis.
        byte facing = (byte)(direction % 4);
        int subDir = -1;

        if (absValue(deltaX) - absValue(deltaY) >= 2 * (TileMap.tileWidth >> 1))
        {
            if (deltaX > 0)
            {
                facing = 3;
            } 
            else if (deltaX < 0)
            {
                facing = 2;
            }
        } 
        else if (absValue(deltaX) - absValue(deltaY) > 0 && absValue(deltaX) - absValue(deltaY) < 2 * (TileMap.tileWidth >> 1)) 
        {
            if (absValue(deltaX) >= absValue(deltaY))
            {
                if (deltaX >= 0)   { facing = 3; }
                else if (deltaX < 0) { facing = 2; }
                else { facing = -1; } 

                if (deltaY > 0)   { subDir = 1; }
                else if (deltaY < 0) { subDir = 0; }
                else { subDir = -1; }
            } 
            else if (absValue(deltaX) < absValue(deltaY))
            {
                if (deltaY > 0)   { facing = 1; } 
                else if (deltaY < 0) { facing = 0; }

                if (deltaX > 0)   { subDir = 3; } 
                else if (deltaX < 0) { subDir = 2; }
                else { subDir = -1; }
            }
        }
        else if (absValue(deltaY) - absValue(deltaX) >= 2 * (TileMap.tileHeight >> 1))
        {
            if(deltaY > 0)
            {
                facing = 1;
            }     
            else if(deltaY < 0)
            {
                facing = 0;
            }
        }
        else if (absValue(deltaY) - absValue(deltaX) > 0 && absValue(deltaY) - absValue(deltaX) < 2 * (TileMap.tileHeight >> 1))
        {
            if (absValue(deltaY) >= absValue(deltaX))
            {
                if (deltaY >= 0)   { facing = 1; }
                else if (deltaY < 0) { facing = 0; }
                else { facing = -1; } 

                if (deltaX > 0)   { subDir = 3; }
                else if (deltaX < 0) { subDir = 2; }
                else { subDir = -1; }
            }
            else if (absValue(deltaY) < absValue(deltaX))
            {
                if (deltaX > 0)   { facing = 3; } 
                else if(deltaX < 0) { facing = 2; }

                if (deltaY > 0)   { subDir = 1; } 
                else if (deltaY < 0) { subDir = 0; }
                else { subDir = -1; }  
            }
        }

        if(facing < 0)
        {
            if (subDir >= 0)
            {
                facing = (byte)subDir;
                subDir = -1;
            }
            else
            {
                facing = 1;
            }
        }

        // A reversal of direction is delayed: the side direction is shown for a few frames first
        if(facing != lastDirection)
        {
            if (lastDirection == 0 && facing == 1)
            { 
                pendingDirection = facing;
                if(subDir!= -1)
                {
                    nextDirection = (byte)subDir;
                }
                else
                {
                    nextDirection = 3;
                }
            }
            else if (lastDirection == 1 && facing == 0)
            { 
                pendingDirection = facing; 
                if(subDir!= -1)
                {
                    nextDirection = (byte)subDir;
                }
                else
                {
                    nextDirection = 2;
                }
            }
            else if (lastDirection == 2 && facing == 3)
            { 
                pendingDirection = facing; 
                if(subDir!= -1)
                {
                    nextDirection = (byte)subDir;
                }
                else
                {
                    nextDirection = 1;
                }
            }
            else if (lastDirection == 3 && facing == 2)
            { 
                pendingDirection = facing; 
                if(subDir!= -1)
                {
                    nextDirection = (byte)subDir;
                }
                else
                {
                    nextDirection = 0;
                }
            }
        }

        // Perform turn frame
        if (pendingDirection != -1) 
        { 
            turnCounter++;
            facing = nextDirection;

            if (turnCounter >= 5) 
            { 
                turnCounter = 0; 
                facing = pendingDirection; 
                pendingDirection = -1; 
                nextDirection = -1;
            } 
        }

        setDirection(facing);
        lastDirection = facing;

        // The bounds check here repeats the early return above, so a step is always taken when
        // this point is reached.
        if (renderMode == 0)
        {
            if (targetColumn >= 0 && targetColumn <= TileMap.mapHeight && targetRow >= 0 && targetRow <= TileMap.mapWidth)
            {
                stepAxis(facing);
                stepAxis(subDir);
            }
            setTile(TileMap.tileYAt(worldX, worldY), TileMap.tileXAt(worldX, worldY));
            return;
        }
        if (targetColumn >= 0 && targetColumn <= TileMap.levelData.columnCount && targetRow >= 0 && targetRow <= TileMap.levelData.rowCount)
        {
            stepAxis(facing);
            stepAxis(subDir);
        }
        setTile(TileMap.tileYAt(worldX, worldY), TileMap.tileXAt(worldX, worldY));
        setMapTile(TileMap.levelData.screenToTileX(mapX, mapY), TileMap.levelData.screenToTileY(mapX, mapY));
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the result stays negative.
     */
    private static int absValue(int i){ if(i < 0){ return -i; } return i; }

    /**
     * One axis step using the facing codes 0 to 3; any other value, including -1, only sets the
     * walking action.
     */
    private void stepAxis(int moveDir)
    {
        setAction((byte) 1);
        int w = 0;
        switch (moveDir) 
        {
    	case 0:
            worldY -= this.stepSize[w = 1];
            mapY -= this.stepSize[w = 1];
            break;
        case 1:
            worldY += this.stepSize[w = 1];
            mapY += this.stepSize[w = 1];
            break;
        case 2:
            worldX -= this.stepSize[w];
            mapX -= this.stepSize[w];
            break;
        case 3:
            worldX += this.stepSize[w];
            mapX += this.stepSize[w];
            break;
        }
    }

    /**
     * Eight-way step: 0 to 3 move along one axis, 4 moves (-x, -y), 5 (+x, -y), 6 (-x, +y) and 7
     * (+x, +y) by stepSize[0] across and stepSize[1] vertically, with world and map coordinates
     * moved alike.
     */
    private void moveByDirection()
    {
        setAction((byte) 1);
        int w = 0;
        switch (direction) 
        {
        case 4:
            worldX -= this.stepSize[0];
            worldY -= this.stepSize[1];
            mapX -= this.stepSize[0];
            mapY -= this.stepSize[1];
            return;
        case 1:
            worldY += this.stepSize[w = 1];
            mapY += this.stepSize[w = 1];
            break;
        case 6:
            worldX -= this.stepSize[0];
            worldY += this.stepSize[1];
            mapX -= this.stepSize[0];
            mapY += this.stepSize[1];
            return;
        case 2:
            worldX -= this.stepSize[w];
            mapX -= this.stepSize[w];
            break;
        case 0:
            worldY -= this.stepSize[w = 1];
            mapY -= this.stepSize[w = 1];
            break;
        case 5:
            worldX += this.stepSize[0];
            worldY -= this.stepSize[1];
            mapX += this.stepSize[0];
            mapY -= this.stepSize[1];
            return;
        case 7:
            worldX += this.stepSize[0];
            worldY += this.stepSize[1];
            mapX += this.stepSize[0];
            mapY += this.stepSize[1];
            return;
        case 3:
            worldX += this.stepSize[w];
            mapX += this.stepSize[w];
            break;
        }
    }

    /**
     * A diagonal is blocked only when both tiles beside it are impassable, e.g. direction 0 checks
     * (x - 1, y) and (x, y - 1).
     */
    private static boolean isCornerBlocked(int ty, int tx, int dir) {
        switch (dir) {
        case 0:
            return !TileMap.isPassable(tx - 1, ty) && !TileMap.isPassable(tx, ty - 1);
        case 1:
            return !TileMap.isPassable(tx + 1, ty) && !TileMap.isPassable(tx, ty + 1);
        case 2:
            return !TileMap.isPassable(tx - 1, ty) && !TileMap.isPassable(tx, ty + 1);
        case 3:
            return !TileMap.isPassable(tx + 1, ty) && !TileMap.isPassable(tx, ty - 1);
        default:
            return false;
        }
    }

    /**
     * Faces dir and records mode as pathMode only when the neighbour in that direction is
     * passable.
     */
    private boolean tryStep(byte dir, byte mode) {
        if (TileMap.isPassable(this.tileX + directionOffsets[dir][0], this.tileY + directionOffsets[dir][1])) {
            this.setDirection(dir);
            this.pathMode = mode;
            return true;
        }
        return false;
    }

    /**
     * When both are open each is chosen half the time; when only one is open that one wins; dir1
     * may be tested twice, which only repeats a passable check.
     */
    private boolean tryStepAny(byte dir1, byte mode1, byte dir2, byte mode2) {
        if (main.GameResources.randomInt(2) == 0 && this.tryStep(dir1, mode1)) {
            return true;
        }
        if (this.tryStep(dir2, mode2)) {
            return true;
        }
        return this.tryStep(dir1, mode1);
    }

    /**
     * Like tryStep but leaves pathMode unchanged.
     */
    private boolean tryStepDir(byte dir) {
        if (TileMap.isPassable(this.tileX + directionOffsets[dir][0], this.tileY + directionOffsets[dir][1])) {
            this.setDirection(dir);
            return true;
        }
        return false;
    }

    /**
     * Index 0 is never tested, so a free (-1, -1) neighbour alone still yields -1.
     */
    private byte findOpenDirection() {
        int len = directionOffsets.length;
        int i = 1;
        while (i < len) {
            if (TileMap.isPassable(this.tileX + directionOffsets[i][0], this.tileY + directionOffsets[i][1])) {
                return (byte) i;
            }
            i++;
        }
        return -1;
    }

    public void draw(Graphics g) 
    {
        int spriteY = 0;

        // The current target gets a two-frame blinking icon, one pair for hostile and one for
        // other entities, unless it is steering.
        if (this == EntityManager.target && this.hasTarget == false) 
        {
            int sx = this.getScreenX();
            int sy = this.getScreenY();

            if (this.hostile)
            {
                main.GameScreen.config.drawIcon(g, 886 + main.GameScreen.animFrame % 2, sx - 20, sy - 13, 0);
            }
            else
            {
                main.GameScreen.config.drawIcon(g, 888 + main.GameScreen.animFrame % 2, sx - 20, sy - 13, 0);
            }
        }

        if (this.hasTarget)
        {
            g.setColor(0x313334);
            g.fillArc(this.getScreenX(), this.getScreenY(), 20, 15, 0, 360);
        }

        // Elevation sinks by 2 per frame toward the tile's level, e.g. 5 → 3 → 1 → 0, and is set
        // to the level at once otherwise.
        byte targetElevation = TileMap.getHeightLevel(this.tileX, this.tileY);

        if (this.elevation > targetElevation) 
        {
            this.elevation -= 2;
        } 
        else 
        {
            this.elevation = targetElevation;
        }

        // A dead entity's linked object is removed through EntityManager by uid.
        if (this.state == 2 && this.linked != null) 
        {
            EntityManager.removeLinked(this.linked.uid);
        }

        // A linked object on layer 0 is drawn beneath the body, one on layer 1 above it.
        if (this.linked != null && this.linked.drawLayer == 0) 
        {
            this.linked.draw(g);
        }

        switch (this.kind) 
        {

        case 0:
            // The frame index is wrapped before drawing in case the action changed to a shorter
            // animation since advanceFrame ran.
            if (this.frameIndex >= motionData[sortTable[this.action][clampDirection(this.direction)]].length)
                this.frameIndex = 0;

            if (!showSprites && this != EntityManager.target) {
            	break;
            }

			// A steering kind 0 body is drawn 50 pixels above its world position, the same lift
			// used below for names when there are no waypoints.
			if (this.hasTarget)
			{
				spriteY = this.worldY - TileMap.viewY - 50;
			}
			else
			{
				spriteY = this.getScreenY();
			}

            drawSprite(g, spriteImages, motionData[sortTable[this.action][clampDirection(this.direction)]][this.frameIndex], tileData, this.offsets, this.getScreenX(), spriteY, this.isMirrored());
            break;

        case 2:         
        case 3:
        case 9:
        case 10:
        	// Set ids of 1000 or more use the shared tables and appearance codes like kind 0.
        	if (this.spriteSet >= 1000) 
        	{
                if (this.frameIndex >= motionData[sortTable[this.action][clampDirection(this.direction)]].length) 
                {
                    this.frameIndex = 0;
                }
                drawSprite(g, spriteImages, motionData[sortTable[this.action][clampDirection(this.direction)]][this.frameIndex], tileData, this.offsets, this.getScreenX(), this.getScreenY(), this.isMirrored());
                break;
            } 

            // The set's motion entry is chosen by action * 3 + clamped direction, e.g. action 1
            // facing 5 gives index 5.
            if (this.frameIndex >= ((short[]) getMotionSet(this.spriteSet).elementAt(((short[]) sortList.elementAt(this.spriteSet))[this.action * 3 + clampDirection(this.direction)])).length) 
            {
                this.frameIndex = 0;
            }

            // Bounds and extents size and place the cached composite; they are recomputed every
            // frame even when a cached image exists.
            int[] dimX = spriteBoundsForSet(((short[]) getMotionSet(this.spriteSet).elementAt(((short[]) sortList.elementAt(this.spriteSet))[this.action * 3 + clampDirection(this.direction)]))[this.frameIndex], this.spriteSet);
            int[] dimY = spriteExtentsForSet(((short[]) getMotionSet(this.spriteSet).elementAt(((short[]) sortList.elementAt(this.spriteSet))[this.action * 3 + clampDirection(this.direction)]))[this.frameIndex], this.spriteSet);

            drawComposite(g, 
            		getImage(this.spriteSet), 
            		getFrameSetOf(this.spriteSet),
            		((short[]) getMotionSet(this.spriteSet).elementAt(((short[]) sortList.elementAt(this.spriteSet))[this.action * 3 + clampDirection(this.direction)]))[this.frameIndex],
            		getTileSetOf(this.spriteSet),
            		this.getScreenX(), 
            		this.getScreenY(), 
            		dimX, 
            		dimY, 
            		this.isMirrored());
            break;

        case 4:
        case 5:
            if (this.frameIndex >= motionData[sortTable[this.action][clampDirection(this.direction)]].length)
                this.frameIndex = 0;

        	// Kinds 4 and 5 are lifted by the first waypoint's third value while steering.
        	if (this.hasTarget && this.waypoints != null && this.waypoints.size() > 0)
        	{
                int[] waypoint = (int[]) this.waypoints.elementAt(0);
                int lift = waypoint[2];
                spriteY = this.worldY - TileMap.viewY - lift;
        	}	
        	else
        	{
        		spriteY = this.getScreenY();
        	}
        	drawSprite(g, spriteImages, motionData[sortTable[this.action][clampDirection(this.direction)]][this.frameIndex], tileData, this.offsets, this.getScreenX(), spriteY, this.isMirrored());
            break;

        default:
            break;
        }

        if (this.linked != null && this.linked.drawLayer == 1) {
            this.linked.draw(g);
        }

        this.getScreenX();
        this.getScreenY();

        // Kinds 5 and 0 get a head marker: the marked player cycles icons 853 to 855, others get a
        // colour bar at device level 0 and a gender icon cycling 856 to 858 or 859 to 861.
        if (this.kind == 5 || this.kind == 0) 
        {
        	if (this.hasTarget && this.waypoints != null && this.waypoints.size() > 0)
        	{
                int[] waypoint = (int[]) this.waypoints.elementAt(0);
                int lift = waypoint[2];
                spriteY = this.worldY - TileMap.viewY - lift;
        	}
        	else if (this.hasTarget && this.waypoints == null)
        	{
        		spriteY = this.worldY - TileMap.viewY - 50;
        	}
        	else
        	{
        		spriteY = this.getScreenY();
        	}

            if (this.uid == ActionBar.getInstance().markedPlayerId) 
            {
                main.GameScreen.config.drawIcon(g, 853 + main.GameScreen.animFrame % 3, this.getScreenX() - 5, spriteY - this.height + main.GameScreen.lineHeight - 1, 0);
            }
            else
            {
                if (main.GameScreen.deviceLevel == 0)
                {
                	g.setColor(hpBarColors[colorIndex]);
                    g.fillRect(this.getScreenX() - 6, spriteY - this.height + main.GameScreen.lineHeight, 10, 5);
                }
                if (this.gender == 0)
                {
                    main.GameScreen.config.drawIcon(g, 856 + main.GameScreen.animFrame % 3, this.getScreenX() - 3, spriteY - this.height + main.GameScreen.lineHeight - 1, 0);
                }
                else
                {
                	main.GameScreen.config.drawIcon(g, 859 + main.GameScreen.animFrame % 3, this.getScreenX() - 3, spriteY - this.height + main.GameScreen.lineHeight - 1, 0);
                }
            }
        }

        // Friendly kind 2 names are drawn in 0x58FD; in abbreviated label mode only their first
        // character is shown, which needs a non-empty name.
        if (this.kind == 2 && this.hostile == false) 
        {
            if (GameObject.labelMode != 0 && this != EntityManager.target)
            {
                main.GameResources.drawOutlinedString(g, this.name.substring(0, 1), this.getScreenX(), this.getScreenY() - this.height, 0, 0x58FD, 17);
            }
            else
            {
                main.GameResources.drawOutlinedString(g, this.name, this.getScreenX(), this.getScreenY() - this.height, 0, 0x58FD, 17);
            }
        } 
        else if (this.kind != 9 && (GameObject.labelMode == 0 || this == EntityManager.target))
        {
            int nameColor = 0xffff00;
            if (this.styleId == 1)
            {
                nameColor = 0xff00ff;
            }

            if (this.hostile)
            {
                nameColor = 0xff0000;

                if (this.kind == 2 && this.state == 14) 
                {
                    nameColor = 0xFFB6B8;
                }
            }
            else if (this.kind == 2) 
            {
                nameColor = 0x58FD;
            }

            if (this.hasTarget && this.waypoints != null && this.waypoints.size() > 0)
        	{
                int[] waypoint = (int[]) this.waypoints.elementAt(0);
                int lift = waypoint[2];
                spriteY = this.worldY - TileMap.viewY - lift;
        	}
        	else if (this.hasTarget && this.waypoints == null)
        	{
        		spriteY = this.worldY - TileMap.viewY - 50;
        	}
        	else
        	{
        		spriteY = this.getScreenY();
        	}

            int titleWidth = 0;
            int subtitleWidth = 0;

            if (this.title != null) 
            {
                titleWidth = TextLayout.font.stringWidth(this.title);
            }

            if (this.subtitle != null)
            {
                subtitleWidth = TextLayout.font.stringWidth(this.subtitle);
            }

            int nameWidth;
            int namePrefix = 0;
            // A colon after the first character splits the name: the part after it loses its first
            // character and is drawn 14 pixels above the first part.
            if (this.name.indexOf(":") > 0) 
            {
                String[] parts = main.GameResources.splitLiteral(this.name, ":");
                nameWidth = TextLayout.font.stringWidth(parts[0]);
                parts[1] = parts[1].substring(1);

                if (parts[1] != null) {
                    namePrefix = 1;
                }

                main.GameResources.drawOutlinedString(g, parts[0], this.getScreenX() + (titleWidth >> 1) + (subtitleWidth >> 1), spriteY - this.height, 0, nameColor, 17);
                main.GameResources.drawOutlinedString(g, parts[1], this.getScreenX(), spriteY - this.height - (namePrefix != 0 ? 14 : 0), 0, nameColor, 17);
            } 
            else 
            {
                nameWidth = TextLayout.font.stringWidth(this.name);

                // The name is shifted right by half the title and subtitle widths, making room on
                // its left for them.
                main.GameResources.drawOutlinedString(g, this.name, this.getScreenX() + (titleWidth >> 1) + (subtitleWidth >> 1), spriteY - this.height, 0, nameColor, 17);
            }

            if (this.kind == 5 || this.kind == 0) 
            {
                if (this.title != null) 
                {
                    // The title is placed left of the name's half width; the subtitle moves one
                    // extra character width left when a title is present.
                    main.GameResources.drawOutlinedString(g, this.title, this.getScreenX() - (nameWidth >> 1) - (main.GameScreen.charWidth >> 1) + 4, spriteY - this.height, 0, 0xFF11, 17);
                }

                if (this.subtitle != null) 
                {
                    int subtitleX;

                    if (this.title == null) 
                    {
                        subtitleX = this.getScreenX() - (nameWidth >> 1) - (main.GameScreen.charWidth >> 1);
                    } 
                    else
                    {
                        subtitleX = this.getScreenX() - (nameWidth >> 1) - (main.GameScreen.charWidth >> 1) - main.GameScreen.charWidth;
                    }
                    main.GameResources.drawOutlinedString(g, this.subtitle, subtitleX, spriteY - this.height, 0, 16711934, 17);
                }
            }
        }

        // Floating numbers: only the first active slot is drawn each frame
        byte i = 0;

        while (i < 5)
        {
            // A damage slot with a positive value is drawn before the heal slot of the same index;
            // after the first drawn number the method returns, so other slots wait.
            if (this.damageValues[i] > 0)
            {
                // In full mode damage kinds 2 and 4, states 3 to 8, and kind 1 show a fixed icon
                // instead of digits.
                if (main.GameScreen.fullMode)
                {
                    if (this.damageKinds[i] == 2)
                    {
                        main.GameScreen.config.drawIcon(g, 898, this.getScreenX() - 8, this.getScreenY() - 30 - this.damageAges[i], 0);
                    } 
                    else if (this.damageKinds[i] == 4)
                    {
                        main.GameScreen.config.drawIcon(g, 899, this.getScreenX() - 8, this.getScreenY() - 30 - this.damageAges[i], 0);
                    }
					else if (this.state == 4 || this.state == 3 || this.state == 5 || this.state == 6 || this.state == 7 || this.state == 8)
					{
						main.GameScreen.config.drawIcon(g, 900, this.getScreenX() - 8, this.getScreenY() - 30 - this.damageAges[i], 0);
					}
                    else if (this.damageKinds[i] == 1)
                    {
                        main.GameScreen.config.drawIcon(g, 841, this.getScreenX() - 8, this.getScreenY() - 30 - this.damageAges[i], 0);
                    }
                    else
                    {
                        // The number is centred by half its glyph count times the 10-pixel glyph
                        // width.
                        drawDamageNumber(g, 
                        		this.getScreenX() - (digitCount(this.damageValues[i]) * 10 >> 1), 
                        		this.getScreenY() - 30 - this.damageAges[i], 
                        		this.damageValues[i], 
                        		this.damageKinds[i], 
                        		this.hostile, 
                        		false);
                    }
                }
                else
                {
                    drawDamageNumber(g, 
                    		this.getScreenX() - (digitCount(this.damageValues[i]) * 10 >> 1), 
                    		this.getScreenY() - 30 - this.damageAges[i], 
                    		this.damageValues[i], 
                    		this.damageKinds[i], 
                    		this.hostile, 
                    		false);
                }
                // Drift per frame is 7 below age 20 and 4 after; ages 0, 7, 14, 21, 25, 29 are
                // drawn and the slot is freed when age reaches 33.
                if (this.damageAges[i] < 20) 
                {
                    this.damageAges[i] += 7;
                } 
                else 
                {
                    this.damageAges[i] += 4;
                }

                if (this.damageAges[i] >= 30) 
                {
                    this.damageValues[i] = 0;
                }
                return;
            }

            // Heal values are stored negative, so flipSign turns them back to positive digits.
            if (this.healValues[i] < 0) 
            {
	            drawDamageNumber(g, 
	            		this.getScreenX() - (digitCount(this.healValues[i]) * 10 >> 1), 
	            		this.getScreenY() - 30 - this.healAges[i], 
	            		this.healValues[i], 
	            		this.healKinds[i], 
	            		false, 
	            		true);

	            if (this.healAges[i] < 20)
	            {
	                this.healAges[i] += 7;
	            }
	            else
	            {
	                this.healAges[i] += 4;
	            }

	            if (this.healAges[i] >= 30)
	            {
	                this.healValues[i] = 0;
	            }
	            return;
            }
            i = (byte)(i + 1);
        }
    }

    /**
     * Glyph 0 is a leading symbol at base + 10 and later glyphs are decimal digits, each 10 pixels
     * apart; the base is 840 plus 61 for heals, 22 for type 3, 33 for hostile and 2 otherwise.
     */
    private static void drawDamageNumber(Graphics g, int x, int y, int value, byte type, boolean hostile, boolean flipSign) {
        if (flipSign) {
            value = 0 - value;
        }

        // digitCount returns the number of decimal digits plus one for the leading symbol, so
        // index 0 of digits is never filled.
        byte digitCount = digitCount(value);
        byte[] digits = new byte[digitCount];
        int i = 1;

        // Example for 345 (count 4): index 1 is 345 / 100 = 3; index 2 is (345 - 300) / 10 = 4;
        // index 3 is (345 - 4 * 10) % 10 = 5.
        while (i < digitCount) {
            if (i == 1) {
                digits[i] = (byte) (value / powerOfTen(10, digitCount - 2));
            } else if (i == digitCount - 1) {
                digits[i] = (byte) ((value - digits[i - 1] * powerOfTen(10, digitCount - i)) % 10);
            } else {
                int placed = 0;

                for (int j = 2; j <= i; ++j) {
                    placed += digits[j - 1] * powerOfTen(10, digitCount - j);
                }

                digits[i] = (byte) ((value - placed) / powerOfTen(10, digitCount - i - 1));
            }
            ++i;
        }
        byte offset;
        if (flipSign)
        {
            offset = 61;
        }
        else if (type == 3) 
        {
            offset = 22;
        }
        else if (hostile)
        {
            offset = 33;
        } 
        else 
        {
            offset = 2;
        }

        i = 0;
        while (i < digitCount) 
        {
            if (i == 0) 
            {
                main.GameScreen.config.drawIcon(g, offset + 840 + 10, x + i * 10, y, 0);
            } 
            else 
            {
                main.GameScreen.config.drawIcon(g, offset + 840 + digits[i], x + i * 10, y, 0);
            }
            ++i;
        }
    }

    /**
     * Returns decimal digits plus one, e.g. 7 → 2 and 345 → 4; values of 100000000 or more leave
     * the loop without a match and return 1, so only the leading symbol is drawn.
     */
    private static byte digitCount(int value) {
        byte digits = 1;
        int i = 1;
        while (i <= 8) {
            if (value < powerOfTen(10, i)) {
                digits = (byte) (i + 1);
                break;
            }
            ++i;
        }
        return digits;
    }

    /**
     * Returns 10 to the power of exponent, with 1 for exponent 0.
     */
    private static int powerOfTen(int base, int exponent) {
        if (exponent == 0) return 1;
        int result = 10;
        for (int i = 1; i < exponent; ++i) {
            result *= 10;
        }
        return result;
    }

    /**
     * Heal amounts are negated before storing so draw can tell heal slots from damage slots by
     * sign; type 1 always stores 1, and an amount of 0 leaves the slot looking free.
     */
    public final void addFloatingNumber(byte type, int amount, boolean isHeal) 
    {        
        int[] values = this.damageValues;
        byte[] kinds = this.damageKinds;
        byte[] ages = this.damageAges;
        if (isHeal) 
        {
            values = this.healValues;
            kinds = this.healKinds;
            ages = this.healAges;
            amount = -amount;
        }

        boolean found = true;
        byte i = 0;
        while (i < 5) 
            if (values[i] == 0) 
            {
                found = false;
                kinds[i] = type;
                values[i] = amount;
                ages[i] = 0;
                if (type == 1) 
                {
                    values[i] = 1;
                }
                break;
            }
            else
                i += 1;

        // With all five slots busy, slot 0 is overwritten and restarts from age 0.
        if (found) 
        {
            kinds[0] = type;
            values[0] = amount;
            ages[0] = 0;
            if (type == 1) 
                values[0] = 1;
        }
    }  

    public final void advanceFrame() 
    {
        // Kinds 0, 4 and 5 advance through motionData; a special action reaching its last frame
        // returns to action 0.
        switch (this.kind)
        {
        case 0:
        case 4:
        case 5:
            this.frameIndex++;
            if (this.frameIndex >= motionData[sortTable[this.action][clampDirection(this.direction)]].length) 
            {
                this.frameIndex = 0;
                if (isSpecialAction(this.action))
                {
                    this.setAction((byte) 0);
                    return;
                }
            }
            break;

        case 2:
        case 3:
        case 9:
        case 10:
            if (this.spriteSet < 1000) 
            {
                // The index is wrapped first because the action or direction may have changed to a
                // shorter row since the last tick.
                if (this.frameIndex >= ((short[]) getMotionSet(this.spriteSet).elementAt(((short[])sortList.elementAt(this.spriteSet))[this.action * 3 + clampDirection(this.direction)])).length) 
                {
                    this.frameIndex = 0;
                }

                this.frameIndex++;
                if (this.frameIndex >= ((short[]) getMotionSet(this.spriteSet).elementAt(((short[])sortList.elementAt(this.spriteSet))[this.action * 3 + clampDirection(this.direction)])).length) 
                {
                    this.frameIndex = 0;
                    if (isSpecialAction(this.action))
                    {
                        this.setAction((byte) 0);
                        return;
                    }
                    else if (this.action == 3)
                    {
	                    if (this.kind == 2 && this.spriteSet >= 94) 
	                    {
	                        this.visible = false;
	                        return;
	                    }
                    }
                    else if (this.kind == 2 && this.action >= 4) 
                    {
                        this.subAction = 0;
                        this.setAction((byte) 0);
                    }
                }
            } 
            else 
            {
                this.frameIndex++;
                if (this.frameIndex >= motionData[sortTable[this.action][clampDirection(this.direction)]].length) 
                {
                    this.frameIndex = 0;
                    if (isSpecialAction(this.action)) 
                    {
                        this.setAction((byte) 0);
                        return;
                    } 
                    else if (this.action == 3) 
                    {
                        this.frameIndex = 0;
                        return;
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    public final void setAction(byte newAction) 
    {  	
        // Only the debug print differs for kind 9; all kinds follow the rules below.
        if (this.kind == 9) 
        {
            System.out.println();
        }
        // While steering, action 23 cannot be replaced by any new action.
        if (this.hasTarget && this.action == 23) 
        {
            return;
        }
        // A special animation still playing cannot be replaced by another special one;
        // advanceFrame returns it to 0 at its end.
        if (isSpecialAction(this.action) && isSpecialAction(newAction)) 
        {
            return;
        }
        if (this.kind == 2) 
        {
            if (this.action >= 4 && this.subAction == 1) 
            {
                return;
            }
            this.subAction = 0;
        }
        this.action = newAction;
        // A special action takes the override first, kind 2 sets below 1000 ignore the override,
        // then the first set status flag in the order stunned, poisoned, frozen, silenced,
        // blinded, burning, cursed, sleeping, charmed picks its special variant.
        if (isSpecialAction(this.action)) 
        {
            if (this.overrideAction != 9) 
            {
                this.action = this.overrideAction;
            }
            if (this.kind == 2 && this.spriteSet < 1000) 
            {
                this.action = newAction;
            }
            if (this.stunned)
            {
                this.action = 22;
            } 
            else if (this.poisoned) 
            {
                this.action = 26;
            } 
            else if (this.frozen) 
            {
                if (main.GameScreen.deviceLevel == 1) 
                {
                    this.action = 26;
                } 
                else 
                {
                    this.action = 30;
                }
            } 
            else if (this.silenced) 
            {
                this.action = 34;
            }
            else if (this.blinded) 
            {
                this.action = 38;
            } 
            else if (this.burning) 
            {
                this.action = 42;
            } 
            else if (this.cursed) 
            {
                this.action = 46;
            } 
            else if (this.sleeping) 
            {
                this.action = 54;
            } 
            else if (this.charmed) 
            {
                this.action = 50;
            }
        }

        // Swimming variants are applied before the status variants, so a status flag wins over
        // swimming for idle and walk.
        if(this.swimming)        
    	{
        	if(newAction == 0)
        	{
        		this.action = 8;
        	}
        	else if(newAction == 1)
        	{
        		this.action = 9;
        	}
    	}

        // Action 3 always zeroes hp, whoever sets it.
        if (this.action == 3) 
        {
            this.hp = 0;
        }
        // Idle (0), walk (1) and action 4 get status variants; here charmed is checked before
        // sleeping, e.g. poisoned with walk gives 25.
        if (this.stunned) 
        {
            if (newAction == 0) 
            {
                this.action = 5;
            } 
            else if (newAction == 1) 
            {
                this.action = 6;
            } 
            else if (newAction == 4) 
            {
                this.action = 21;
            }
        } 
        else if (this.poisoned)
        {
            if (newAction == 0) 
            {
                this.action = 24;
            } 
            else if (newAction == 1) 
            {
                this.action = 25;
            } 
            else if (newAction == 4) 
            {
                this.action = 27;
            }
        } 
        else if (this.frozen) 
        {
            if (newAction == 0) 
            {
                if (main.GameScreen.deviceLevel == 1) 
                {
                    this.action = 24;
                } 
                else 
                {
                    this.action = 28;
                }
            } 
            else if (newAction == 1) 
            {
                if (main.GameScreen.deviceLevel == 1) 
                {
                    this.action = 25;
                } 
                else 
                {
                    this.action = 29;
                }
            } 
            else if (newAction == 4) 
            {
                if (main.GameScreen.deviceLevel == 1) 
                {
                    this.action = 27;
                } 
                else 
                {
                    this.action = 31;
                }
            }
        } 
        else if (this.silenced) 
        {
            if (newAction == 0) 
            {
                this.action = 32;
            } 
            else if (newAction == 1) 
            {
                this.action = 33;
            } 
            else if (newAction == 4) 
            {
                this.action = 35;
            }
        } 
        else if (this.blinded) 
        {
            if (newAction == 0) 
            {
                this.action = 36;
            } 
            else if (newAction == 1) 
            {
                this.action = 37;
            } 
            else if (newAction == 4) 
            {
                this.action = 39;
            }
        } 
        else if (this.burning) 
        {
            if (newAction == 0) 
            {
                this.action = 40;
            } 
            else if (newAction == 1) 
            {
                this.action = 41;
            } 
            else if (newAction == 4) 
            {
                this.action = 43;
            }
        } 
        else if (this.cursed) 
        {
            if (newAction == 0) 
            {
                this.action = 44;
            } 
            else if (newAction == 1) 
            {
                this.action = 45;
            } 
            else if (newAction == 4) 
            {
                this.action = 47;
            }
        }
        else if (this.charmed) 
        {
            if (newAction == 0) 
            {
                this.action = 48;
            } 
            else if (newAction == 1) 
            {
                this.action = 49;
            } 
            else if (newAction == 4) 
            {
                this.action = 51;
            }
        } 
        else if (this.sleeping)
        {
            if (newAction == 0) 
            {
                this.action = 52;
            } 
            else if (newAction == 1) 
            {
                this.action = 53;
            } 
            else if (newAction == 4) 
            {
                this.action = 55;
            }
        }
        // Steering overrides idle, walk and action 4 with 23 last, after all other variants.
        if (this.hasTarget) 
        {
            if (newAction == 0 || newAction == 1 || newAction == 4) 
            {
                this.action = 23;
            }
        }
    }

    /**
     * Only three direction columns exist (see clampDirection), so 3, 5 and 7 reuse column 2 drawn
     * mirrored.
     */
    private boolean isMirrored() 
    {
        if (direction == 3 || direction == 5 || direction == 7) 
        {
            return true;
        }
        return false;
    }

    public static void loadTables() 
    {
        // Loading happens once; tileData being set is the sign that every table here was read.
        if (tileData != null) {
            return;
        }
        tileData = main.GameResources.readShortMatrix("/tile.dat");
        spellData = main.GameResources.readByteArray("/spell.dat");
        frameData = main.GameResources.readShortGroups("/frame.dat");
        motionData = main.GameResources.readShortRows("/motion.dat");
        equipData = main.GameResources.readByteCube("/equip.dat");
        effectData = main.GameResources.readByteCodePairs("/eg.dat");
        sortTable = main.GameResources.readUnsignedByteRows("/sort.dat");
    }

    public static void loadSecondaryTables() {
        // Also loads once, guarded by tileSets; drawing set-based sprites needs these tables.
        if (tileSets != null) {
            return;
        }
        tileSets = main.GameResources.readTripleList("/tile1.dat", (Vector) null);
        frameSets = main.GameResources.readShortArrayList("/frame1.dat", (Vector) null);
        motionSets = main.GameResources.readShortVectors("/motion1.dat", null);
        sortList = main.GameResources.readShortList("/sort1.dat", null);
        npcData = main.GameResources.readByteShortRows("/npcData.dat");
    }

    public static void loadImages() {
        StringUtil.loadPak("role");
        int colorCount;

        // Device level 2 loads 15 sheets, level 1 loads 7, any other level 1; spellData entries
        // must stay below this count.
        if (main.GameScreen.deviceLevel == 2) 
        {
            colorCount = 15;
        } 
        else if (main.GameScreen.deviceLevel == 1) 
        {
            colorCount = 7;
        } 
        else 
        {
            colorCount = 1;
        }

        spriteImages = new Image[colorCount];

        for (int i = 0; i < spriteImages.length; ++i) 
        {
            spriteImages[i] = StringUtil.getPakImage("s" + i + ".png");
        }

        markerImage = StringUtil.getPakImage("m.png");
    }

    /**
     * Faces the subject toward the target using the directionOffsets numbering, e.g. a target one
     * column left on the same row gives 4; on the same tile the direction is unchanged.
     */
    public static void faceTowards(Character subject, Character target) 
    {
        if (subject.tileX == target.tileX || subject.tileY == target.tileY) 
        {
            if (subject.tileX != target.tileX && subject.tileY == target.tileY) 
            {
                if (subject.tileX > target.tileX) 
                {
                    subject.setDirection((byte) 4);
                } 
                else 
                {
                    subject.setDirection((byte) 7);
                }
            } 
            else if (subject.tileX == target.tileX && subject.tileY != target.tileY) 
            {
                if (subject.tileY > target.tileY) 
                {
                    subject.setDirection((byte) 5);
                } 
                else 
                {
                    subject.setDirection((byte) 6);
                }
            }
        } 
        else if (subject.tileX > target.tileX && subject.tileY > target.tileY) 
        {
            subject.setDirection((byte) 0);
        } 
        else if (subject.tileX < target.tileX && subject.tileY < target.tileY) 
        {
            subject.setDirection((byte) 1);
        } 
        else if (subject.tileX > target.tileX && subject.tileY < target.tileY) 
        {
            subject.setDirection((byte) 2);
        } 
        else if (subject.tileX < target.tileX && subject.tileY > target.tileY) 
        {
            subject.setDirection((byte) 3);
        }
    }

    private static void drawComposite(Graphics g, 
    									Image sheet, 
    									Vector frameIndices, 
    									short frameGroup, 
    									Vector regions, 
    									int screenX, 
    									int screenY, 
    									int[] bounds, 
    									int[] extents, 
    									boolean mirror) 
    {
        // Rotation columns for this format put 270 at group 1 and 90 at group 3, the reverse of
        // the static transforms table.
        int[][] transformTable = {
                { 0, StringUtil.TRANS_ROT270, StringUtil.TRANS_ROT180, StringUtil.TRANS_ROT90 },
                { StringUtil.TRANS_MIRROR, StringUtil.TRANS_MIRROR_ROT90, StringUtil.TRANS_MIRROR_ROT180, StringUtil.TRANS_MIRROR_ROT270 }
            };

        Hashtable frameCache = (Hashtable) main.ObjectCache.getCache("FRAME");
        // The key uses the identity of the frame Vector, so replacing a set's tables produces new
        // keys rather than stale hits.
        StringBuffer keyBuilder = new StringBuffer("m" + System.identityHashCode(frameIndices) + "," + frameGroup);
        main.CacheItem entry = null;
        Image composite = null;
        Graphics cg = null;
        boolean flip = mirror;
        if(main.Flags.cacheFrames) 
        {
        	entry = (main.CacheItem) frameCache.get(keyBuilder.toString());
        }

        // A cached composite is drawn with its left edge at bounds[1]; mirrored, it is placed at
        // screenX - (bounds[1] + bounds[0]), e.g. bounds {30, -12} spans -12..18 normally and
        // -18..12 mirrored.
        if(entry != null) 
        {
            Image cached = (Image)entry.getValue();
            int width = cached.getWidth(), height = cached.getHeight();
            StringUtil.drawImageClipped(g, 
            		cached, 
            		0, 
            		0, 
            		width, 
            		height, 
            		(mirror? StringUtil.TRANS_MIRROR : 0), 
            		(mirror? (screenX-(bounds[1]+bounds[0])): (screenX+bounds[1])), 
            		screenY + extents[1], 
            		20);
            return;
        }

        // A composite is built only when caching is on and both sizes are positive; otherwise
        // parts draw straight to the screen and nothing is cached.
        if (main.Flags.cacheFrames && bounds[0] > 0 && extents[0] > 0) 
        {
            int[] rgb = new int[bounds[0] * extents[0]];
            for (int i = 0; i < rgb.length; ++i) 
            {
                rgb[i] = 0;
            }
            Image newImage = ImageFactory.createImage(bounds[0], extents[0]);
            composite = main.GameResources.stripAlpha(newImage, 0);
            cg = composite.getGraphics();
        }

        int numParts = ((short[]) frameIndices.elementAt(frameGroup)).length / 3;

        for (int part = 0; part < numParts; ++part) 
        {
            short regionId;
            // In this format the header shifted right by 6 is the region id, bit 3 the mirror flag
            // and the low three bits the rotation group.
            if ((regionId = (short) (((short[]) frameIndices.elementAt(frameGroup))[part * 3] >> 6)) == -1)
            {
                continue;
            }

            boolean mirrored = ((((short[]) frameIndices.elementAt(frameGroup))[part * 3] & 0x3F) >> 3) == 1;
            boolean sourceMirrored = mirrored;
            byte rotGroup = (byte) (((short[]) frameIndices.elementAt(frameGroup))[part * 3] & 7);
            byte regionWidth = (byte) (((short[]) regions.elementAt(regionId))[2] >> 8);
            byte regionHeight = (byte) ((short[]) regions.elementAt(regionId))[2];
            short partX = ((short[]) frameIndices.elementAt(frameGroup))[part * 3 + 1];
            short partY = ((short[]) frameIndices.elementAt(frameGroup))[part * 3 + 2];
            byte finalX = 0;
            byte finalY = 0;
            byte anchorX = regionWidth;
            byte anchorY = regionHeight;

            // Rotated by 90 or 270 degrees: width and height swap
            if ((rotGroup == 1) || (rotGroup == 3)) 
            {
                anchorX = regionHeight;
                anchorY = regionWidth;
            }
            // When a composite is being built, parts are drawn unmirrored and the whole image is
            // mirrored once when it is drawn.
            if (main.Flags.cacheFrames) 
            {
                flip = false;
            }
            // Mirroring the figure negates the part's x, toggles its mirror flag and reverses the
            // rotation, e.g. group 1 becomes 3.
            if (flip) 
            {
                mirrored = flip ^ mirrored;
                partX = (short) (-partX);
                rotGroup = (byte) ((4 - rotGroup) % 4);
            }

            // finalX and finalY shift the transformed region so its corner lands where the
            // unrotated region's top left would have been.
            if (mirrored) 
            {
                finalX = anchorX;
            }
            switch (rotGroup) 
            {
            case 1:
                finalX = anchorX;
                if (!flip) 
                {
                    finalY = 0;
                    break;
                }
                finalY = anchorY;
                break;
            case 2:
                finalY = anchorY;
                if (flip) 
                {
                    finalX = 0;
                    break;
                }
                finalX = anchorX;
                break;
            case 3:
                finalX = 0;
                if (!flip) 
                {
                    finalY = anchorY;
                }
                break;
            default:
                break;
            }

            if (cg == null) 
            {
                StringUtil.drawImageClipped(g, sheet,
                		((short[]) regions.elementAt(regionId))[0],
                		((short[]) regions.elementAt(regionId))[1], regionWidth, regionHeight,
                		transformTable[mirrored ? 1 : 0][rotGroup], 
                		screenX + (partX - finalX), 
                		screenY + (partY - finalY),
                		20);
            }
            else 
            {
                // Parts are placed relative to bounds[1] and extents[1], so the composite's origin
                // is the sprite's top left corner.
                StringUtil.drawImageClipped(cg,
                		sheet,
                		((short[]) regions.elementAt(regionId))[0],
                		((short[]) regions.elementAt(regionId))[1], regionWidth, regionHeight,
                		transformTable[sourceMirrored ? 1 : 0][rotGroup], 
                		-bounds[1]+(partX-finalX), 
                		-extents[1]+(partY-finalY), 
                		20);
            }
        }

        if ((composite != null)) 
        {
            int width = composite.getWidth(), height = composite.getHeight();
            StringUtil.drawImageClipped(g, 
            		composite, 
            		0, 
            		0, 
            		width, 
            		height, 
            		(mirror? StringUtil.TRANS_MIRROR : 0), 
            		(mirror? (screenX-(bounds[1]+bounds[0])): (screenX+bounds[1])), 
            		screenY + extents[1], 
            		20);
            main.ObjectCache.putEntry("FRAME", keyBuilder.toString(), new main.CacheItem(composite));
        }
    }

    public static void drawSprite(Graphics g, Image[] images, int frameGroup, short[][] texInfo, short[] codes, int x, int y, boolean mirror) 
    {
        short[] frameIndices = frameData[frameGroup];
        Hashtable frameCache = (Hashtable) main.ObjectCache.getCache("FRAME");
        // The key holds the frame group and at most the first 17 codes, so appearances that differ
        // only past index 16 share a cached image.
        StringBuffer keyBuilder = new StringBuffer("r" + frameGroup);
        for(int i=0; i<codes.length;i++)
        {
        	if(i>=17)
        		break;

        	keyBuilder.append(',').append(codes[i]);
        }

        main.CacheItem entry = null;
        Image composite = null;
        Graphics cg = null;
        boolean flip = mirror;

        if(main.Flags.cacheFrames) 
        {
        	entry = (main.CacheItem) frameCache.get(keyBuilder.toString());
        }

        if(entry != null) 
        {
        	int[] bounds = spriteBounds(frameGroup, codes);	
        	int[] extents = spriteExtents(frameGroup, codes);

            Image cached = (Image)entry.getValue();
            int width = cached.getWidth(), height = cached.getHeight();
            StringUtil.drawImageClipped(g, 
            		cached, 
            		0, 
            		0, 
            		width, 
            		height, 
            		(mirror? StringUtil.TRANS_MIRROR : 0), 
            		(mirror? (x-(bounds[1]+bounds[0])): (x+bounds[1])), 
            		y + extents[1], 
            		20);
            return;
        }

        int[] bounds = null; 
        int[] extents = null;
        if (main.Flags.cacheFrames)
        {
            // The composite buffer is sized from the sprite's bounds
            bounds = spriteBounds(frameGroup, codes);
            extents = spriteExtents(frameGroup, codes);
        }
        if (main.Flags.cacheFrames && bounds[0] > 0 && extents[0] > 0) 
        {
            Image newImage = ImageFactory.createImage(bounds[0], extents[0]);
            composite = main.GameResources.stripAlpha(newImage, 0);
            cg = composite.getGraphics();
        }

        int numParts = frameIndices.length / 3;

        for (int part = 0; part < numParts; ++part) 
        {
            short partId;
            // A negative code in the part's slot means nothing is worn there and the part is
            // skipped.
            if ((partId = (short) (frameIndices[part * 3] >> 6)) == -1) continue;

            byte layer = effectData[partId][1];
            byte slot = effectData[partId][0];
            short value;
            if ((value = codes[slot]) < 0) continue;

            byte tileIndex = -1;

            // An equipData lookup out of range is printed and the part skipped, since tileIndex
            // stays -1.
            try 
            {
                tileIndex = equipData[slot][value][layer];
            } 
            catch(Exception e) 
            {
                e.printStackTrace();
            }

            if (tileIndex == -1) continue;

            // In this format bit 0x10 is the mirror flag and the low four bits the rotation group,
            // unlike drawComposite's layout.
            boolean mirrored = ((frameIndices[part * 3] & 0xFF) & 0x10) == 16;
            boolean sourceMirrored = mirrored;
            byte rotGroup = (byte) (frameIndices[part * 3] & 0xf);
            byte partWidth = (byte)(texInfo[partId][(tileIndex << 2) + 2] >> 8);
            byte partHeight = (byte)texInfo[partId][(tileIndex << 2) + 2];
            byte anchorX = (byte)(texInfo[partId][(tileIndex << 2) + 3] >> 8);
            byte anchorY = (byte)texInfo[partId][(tileIndex << 2) + 3];
            short partX = frameIndices[part * 3 + 1];
            short partY = frameIndices[part * 3 + 2];
            byte finalX = anchorX;
            byte finalY = anchorY;
            byte rotatedWidth = partWidth;
            byte rotatedHeight = partHeight;
            // Rotated by 90 or 270 degrees: width and height swap
            if ((rotGroup == 1) || (rotGroup == 3)) 
            {
                rotatedWidth = partHeight;
                rotatedHeight = partWidth;
            }
            if (main.Flags.cacheFrames) flip = false;
            if (flip) 
            {
                mirrored = flip ^ mirrored;
                partX = (short) (-partX);
                rotGroup = (byte) ((4 - rotGroup) % 4);
            }

            // Mirroring measures the anchor from the right edge, e.g. a 20-wide part with anchor 6
            // uses 14.
            if (mirrored) 
            {
                finalX = (byte)(rotatedWidth - anchorX);
            }
            switch (rotGroup) 
            {
            case 1:
                finalX = (byte)(rotatedWidth - anchorY);
                if (flip) 
                {
                    finalY = (byte)(rotatedHeight - anchorX);
                    break;
                }
                finalY = anchorY;
                break;
            case 2:
                finalY = (byte)(rotatedHeight - anchorY);
                if (flip) 
                {
                    finalX = anchorX;
                    break;
                }
                finalX = (byte)(rotatedWidth - anchorX);
                break;
            case 3:
                if (flip) 
                {
                    finalX = anchorX;
                    break;
                }
                finalX = anchorY;
                finalY = (byte)(rotatedHeight - anchorX);
                break;
            default:
                break;
            }

            // The fix is written into the shared table, so later draws of this part use sheet 0
            // directly.
            if (spellData[partId] == -1)
            {
                spellData[partId] = 0;
            }

            if (cg == null) 
            {
                StringUtil.drawImageClipped(g, images[spellData[partId]], 
                		texInfo[partId][tileIndex << 2], 
                		texInfo[partId][(tileIndex << 2) + 1], 
                		partWidth, partHeight, 
                		transforms[mirrored ? 1 : 0][rotGroup], 
                		x + (partX - finalX), 
                		y + (partY - finalY), 
                		20);
            }
            else 
            {
                StringUtil.drawImageClipped(cg, images[spellData[partId]], 
                		texInfo[partId][tileIndex << 2], 
                		texInfo[partId][(tileIndex << 2) + 1], 
                		partWidth, 
                		partHeight, 
                		transforms[sourceMirrored ? 1 : 0][rotGroup], 
                		-bounds[1]+(partX - finalX), 
                		-extents[1]+(partY - finalY), 
                		20);
            }
        }
        if (composite != null) 
        {
        	int width = composite.getWidth(), height = composite.getHeight();
            StringUtil.drawImageClipped(g, 
            		composite, 
            		0, 
            		0, 
            		width, 
            		height, 
            		(mirror? StringUtil.TRANS_MIRROR : 0), 
            		(mirror? (x-(bounds[1]+bounds[0])): (x+bounds[1])), 
            		y + extents[1], 
            		20);
            main.ObjectCache.putEntry("FRAME", keyBuilder.toString(), new main.CacheItem(composite));
        }
    }

    /**
     * The second-to-last code is a frame counter: 10000 or more selects the motion row in the code
     * before it and counts modulo 10000, otherwise the row two codes back; a counter past the
     * row's end is reset in the array itself.
     */
    public static int spriteWidth(short[] codes) {
        int i;

        if (codes == null) 
        {
            return 0;
        } 
        else 
        {
            i = codes.length - 2;
            short frameId;
            if (codes[i] >= 10000) 
            {
                if (codes[i] % 10000 >= motionData[codes[i - 1]].length) 
                {
                    codes[i] = 10000;
                }
                frameId = motionData[codes[i - 1]][codes[i] % 10000];
            } 
            else 
            {
                if (codes[i] >= motionData[codes[i - 2]].length) 
                {
                    codes[i] = 0;
                }
                frameId = motionData[codes[i - 2]][codes[i]];
            }
            return spriteWidth(frameId, codes);
        }
    }

    /**
     * Width across parts using only anchor x, ignoring rotation and mirroring; a frame with no
     * drawn parts returns -1000 - 1000 = -2000.
     */
    public static int spriteWidth(int frameGroup, short[] codes) {
        int minX = 1000;
        int maxX = -1000;
        int count = frameData[frameGroup].length / 3;
        for (int i = 0; i < count; ++i) {
            byte partId;
            if ((partId = (byte) (frameData[frameGroup][i * 3] >> 6)) >= 0 && codes[effectData[partId][0]] >= 0) {
                short tileIndex = equipData[effectData[partId][0]][codes[effectData[partId][0]]][effectData[partId][1]];
                if (partId != -1 && tileIndex != -1) {
                    byte width = (byte) (tileData[partId][(tileIndex << 2) + 2] >> 8);
                    byte anchorX = (byte) (tileData[partId][(tileIndex << 2) + 3] >> 8);
                    int partX = frameData[frameGroup][i * 3 + 1] - anchorX;
                    if (minX > partX) {
                        minX = partX;
                    }
                    if (maxX < partX + width) {
                        maxX = partX + width;
                    }
                }
            }
        }
        return maxX - minX;
    }

    /**
     * Returns {width + 20, minimum x - 10}, a 10-pixel margin on each side; parts spanning -15..25
     * give {60, -25}.
     */
    private static int[] spriteBounds(int frameGroup, short[] codes) {
        int[] result = new int[2];
        int minX = 1000;
        int maxX = -1000;
        int count = frameData[frameGroup].length / 3;
        for (int i = 0; i < count; ++i) {
            byte partId;
            if ((partId = (byte) (frameData[frameGroup][i * 3] >> 6)) >= 0 && codes[effectData[partId][0]] >= 0) {
                short tileIndex = equipData[effectData[partId][0]][codes[effectData[partId][0]]][effectData[partId][1]];

                if (partId != -1 && tileIndex != -1) {
                    byte width = (byte) (tileData[partId][(tileIndex << 2) + 2] >> 8);
                    byte height = (byte) tileData[partId][(tileIndex << 2) + 2];
                    byte anchorX = (byte) (tileData[partId][(tileIndex << 2) + 3] >> 8);
                    byte anchorY = (byte) tileData[partId][(tileIndex << 2) + 3];

                    boolean mirrored = ((frameData[frameGroup][i * 3] & 0xFF) & 0x10) == 16;
                    byte rotGroup = (byte) (frameData[frameGroup][i * 3] & 0xf);
                    byte finalX = anchorX;
                    byte rotatedWidth = width;
                    if ((rotGroup == 1) || (rotGroup == 3)) {
                        rotatedWidth = height;
                    }
                    if (mirrored) {
                        finalX = (byte) (rotatedWidth - anchorX);
                    }

                    switch (rotGroup) {
                    case 1:
                        finalX = (byte) (rotatedWidth - anchorY);
                        break;
                    case 2:
                        if (mirrored) {
                            finalX = anchorX;
                        } else {
                            finalX = (byte) (rotatedWidth - anchorX);
                        }
                        break;
                    case 3:
                        if (mirrored) {
                            finalX = anchorX;
                        } else {
                            finalX = anchorY;
                        }
                        break;
                    default:
                        break;
                    }
                    int partX = frameData[frameGroup][i * 3 + 1] - finalX;
                    if (minX > partX) {
                        minX = partX;
                    }
                    if (maxX < partX + width) {
                        maxX = partX + width;
                    }
                }
            }
        }

        result[0] = maxX - minX + 20;
        result[1] = minX - 10;
        return result;
    }

    public static int spriteHeight(short[] codes) {
        int i;
        if (codes == null) {
            return 0;
        }
		i = codes.length - 2;
		short frameId;
		if (codes[i] >= 10000) {
			if (codes[i] % 10000 >= motionData[codes[i - 1]].length) {
				codes[i] = 10000;
			}
			frameId = motionData[codes[i - 1]][codes[i] % 10000];
		} else {
			if (codes[i] >= motionData[codes[i - 2]].length) {
				codes[i] = 0;
			}
			frameId = motionData[codes[i - 2]][codes[i]];
		}
        return spriteHeight(frameId, codes);
    }

    /**
     * Heights are measured upward by negating y; top and bottom both start at 0, so the span
     * always includes the origin row.
     */
    public static int spriteHeight(int frameGroup, short[] codes) {
        int[] result = new int[2];
        int count = frameData[frameGroup].length / 3;
        for (int i = 0; i < count; ++i) {
            byte partId;
            if ((partId = (byte) (frameData[frameGroup][i * 3] >> 6)) >= 0 && codes[effectData[partId][0]] >= 0) {
                short tileIndex = equipData[effectData[partId][0]][codes[effectData[partId][0]]][effectData[partId][1]];
                if (partId != -1 && tileIndex != -1) {
                    byte rotGroup = (byte) (frameData[frameGroup][i * 3] & 0xf);
                    byte height = (byte) tileData[partId][(tileIndex << 2) + 2];
                    byte anchorX = (byte) (tileData[partId][(tileIndex << 2) + 3] >> 8);
                    byte anchorY = (byte) tileData[partId][(tileIndex << 2) + 3];
                    int partY = -frameData[frameGroup][i * 3 + 2];
                    byte finalY = anchorY;
                    byte rotatedHeight = height;
                    switch (rotGroup) {
                    case 1:
                        finalY = anchorY;
                        break;
                    case 2:
                        finalY = (byte) (rotatedHeight - anchorY);
                        break;
                    case 3:
                        finalY = (byte) (rotatedHeight - anchorX);
                        break;
                    default:
                        break;
                    }
                    if (result[0] < partY + finalY) {
                        result[0] = partY + finalY;
                    }
                    if (result[1] > partY - (height - finalY)) {
                        result[1] = partY - (height - finalY);
                    }
                }
            }
        }

        return result[0] - result[1];
    }

    /**
     * Returns {height, minimum y} with no margin, matching spriteBounds' x placement for the
     * composite buffer.
     */
    private static int[] spriteExtents(int frameGroup, short[] codes) {
        int[] result = new int[2];
        int minY = 1000;
        int maxY = -1000;
        int count = frameData[frameGroup].length / 3;
        for (int i = 0; i < count; ++i) {
            byte partId;
            if ((partId = (byte) (frameData[frameGroup][i * 3] >> 6)) >= 0 && codes[effectData[partId][0]] >= 0) {
                short tileIndex = equipData[effectData[partId][0]][codes[effectData[partId][0]]][effectData[partId][1]];

                if (partId != -1 && tileIndex != -1) {
                    byte width = (byte) (tileData[partId][(tileIndex << 2) + 2] >> 8);
                    byte height = (byte) tileData[partId][(tileIndex << 2) + 2];
                    byte anchorX = (byte) (tileData[partId][(tileIndex << 2) + 3] >> 8);
                    byte anchorY = (byte) tileData[partId][(tileIndex << 2) + 3];

                    boolean mirrored = ((frameData[frameGroup][i * 3] & 0xFF) & 0x10) == 16;
                    byte rotGroup = (byte) (frameData[frameGroup][i * 3] & 0xf);
                    byte finalOffset = anchorY;
                    byte effectiveHeight = height;
                    if ((rotGroup == 1) || (rotGroup == 3)) {
                        effectiveHeight = width;
                    }

                    switch (rotGroup) {
                    case 1:
                        if (!mirrored) {
                            finalOffset = anchorY;
                        } else {
                            finalOffset = (byte) (effectiveHeight - anchorX);
                        }
                        break;
                    case 2:
                        finalOffset = (byte) (effectiveHeight - anchorY);
                        break;
                    case 3:
                        if (!mirrored) {
                            finalOffset = (byte) (effectiveHeight - anchorX);
                        }
                        break;
                    default:
                        break;
                    }
                    int partY = frameData[frameGroup][i * 3 + 2] - finalOffset;
                    if (minY > partY) {
                        minY = partY;
                    }
                    if (maxY < partY + height) {
                        maxY = partY + height;
                    }
                }
            }
        }

        result[0] = maxY - minY;
        result[1] = minY;
        return result;
    }

    /**
     * Set-based parts have no anchors or rotation: the height is the low byte of the tile entry's
     * third short, and the span runs from the lowest part y to the greatest y plus height.
     */
    public static int spriteHeightForSet(int frameGroup, short set) {
        short min = 1000;
        int max = -1000;
        int partCount = ((short[]) getFrameSetOf(set).elementAt(frameGroup)).length / 3;
        for (int i = 0; i < partCount; ++i) {
            short partId;
            if ((partId = (short) (((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3] >> 6)) == -1)
                continue;

            byte partHeight = (byte) ((short[]) getTileSetOf(set).elementAt(partId))[2];
            short partY = ((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3 + 2];
            if (min > partY)
                min = partY;
            if (max < partY + partHeight)
                max = partY + partHeight;
        }

        return max - min;
    }

    private static int[] spriteExtentsForSet(int frameGroup, short set) {
        int[] result = new int[2];
        short min = 1000;
        int max = -1000;
        int partCount = ((short[]) getFrameSetOf(set).elementAt(frameGroup)).length / 3;
        for (int i = 0; i < partCount; ++i) {
            short partId;
            if ((partId = (short) (((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3] >> 6)) == -1)
                continue;

            byte partHeight = (byte) ((short[]) getTileSetOf(set).elementAt(partId))[2];
            short partY = ((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3 + 2];
            if (min > partY)
                min = partY;
            if (max < partY + partHeight)
                max = partY + partHeight;
        }

        result[0] = max - min;
        result[1] = min;
        return result;
    }

    public static int spriteWidthForSet(int frameGroup, short set) {
        short min = 1000;
        int max = -1000;
        int partCount = ((short[]) getFrameSetOf(set).elementAt(frameGroup)).length / 3;
        for (int i = 0; i < partCount; ++i) {
            short partId;
            if ((partId = (short) (((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3] >> 6)) == -1)
                continue;

            byte partWidth = (byte) (((short[]) getTileSetOf(set).elementAt(partId))[2] >> 8);
            short partX = ((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3 + 1];
            if (min > partX)
                min = partX;
            if (max < partX + partWidth)
                max = partX + partWidth;
        }

        return max - min;
    }

    /**
     * A part whose mirror bits (the same bits drawComposite reads) equal 1 extends left of its x
     * by its own width, matching how drawComposite places mirrored regions.
     */
    private static int[] spriteBoundsForSet(int frameGroup, short set) {
        int[] result = new int[2];
        int min = 1000;
        int max = -1000;
        int partCount = ((short[]) getFrameSetOf(set).elementAt(frameGroup)).length / 3;
        for (int i = 0; i < partCount; ++i) {
            short partId;
            if ((partId = (short) (((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3] >> 6)) == -1)
                continue;

            byte partWidth = (byte) (((short[]) getTileSetOf(set).elementAt(partId))[2] >> 8);
            int rotGroup = (((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3] & 0x3f) >> 3;
            byte finalOffset = 0;
            if (rotGroup == 1) {
                finalOffset = partWidth;
            }

            int partX = ((short[]) getFrameSetOf(set).elementAt(frameGroup))[i * 3 + 1] - finalOffset;
            if (min > partX)
                min = partX;
            if (max < partX + partWidth)
                max = partX + partWidth;
        }

        result[0] = max - min;
        result[1] = min;
        return result;
    }

    /**
     * Each call advances the codes' frame counter, so repeated calls animate the figure; the
     * counter wraps as in spriteWidth.
     */
    public static void drawFigure(Graphics g, short[] codes, int x, int y, int w, int h) {
        if (codes == null) {
            return;
        }
        int i = codes.length - 2;
        codes[i]++;
        short frameId;
        if (codes[i] >= 10000) {
            if (codes[i] % 10000 >= motionData[codes[i - 1]].length) {
                codes[i] = 10000;
            }
            frameId = motionData[codes[i - 1]][codes[i] % 10000];
        } else {
            if (codes[i] >= motionData[codes[i - 2]].length) {
                codes[i] = 0;
            }
            frameId = motionData[codes[i - 2]][codes[i]];
        }
        int spriteH = spriteHeight(codes);

        // The origin is placed at horizontal centre and y + h - (h - spriteH) / 2, e.g. h 60 and
        // spriteH 40 give y + 50.
        drawSprite(g, spriteImages, frameId, tileData, codes, x + (w >> 1), y + (h - (h - spriteH >> 1)), false);
    }

    public static void drawIconAt(Graphics g, int icon, int x, int y) {
        // Ids below 1000 are drawn from the sprite set MapItem.getTileSet returns, using motion
        // entry 1 of that set and its first frame.
        if (icon < 1000) {
            short bank;
            int[] bounds = spriteBoundsForSet(((short[]) getMotionSet(bank = MapItem.getTileSet((short) icon)).elementAt(((short[]) sortList.elementAt(bank))[1]))[0], bank);
            int[] extents = spriteExtentsForSet(((short[]) getMotionSet(bank).elementAt(((short[]) sortList.elementAt(bank))[1]))[0], bank);
            drawComposite(g, 
            		getImage(bank),
            		getFrameSetOf(bank),
            		((short[]) getMotionSet(bank).elementAt(((short[]) sortList.elementAt(bank))[1]))[0],
            		getTileSetOf(bank), 
            		x + (bounds[0] >> 1), 
            		y + extents[0] + 2,
            		bounds, 
            		extents, 
            		false);
            return;
        }
        // Larger ids draw the first frame of the sortTable[0][1] animation with the npcData row
        // picked by getRowIndex.
        int width = spriteWidth(motionData[sortTable[0][1]][0], npcData[getRowIndex(icon)]);
        int height = spriteHeight(motionData[sortTable[0][1]][0], npcData[getRowIndex(icon)]);

        drawSprite(g, spriteImages, motionData[sortTable[0][1]][0], tileData, npcData[getRowIndex(icon)], 
        		x + (width >> 1), 
        		y + (height), 
        		false);
    }

    /**
     * Making the target equal the current tile means think sees an arrival and stands; a diagonal
     * facing of 4 or more is replaced by randomInt(4).
     */
    public final void reset() {
        this.path.removeAllElements();
        this.pendingMoves.removeAllElements();
        this.targetTileX = this.tileX;
        this.targetTileY = this.tileY;
        if (this.direction >= 4) {
            this.direction = (byte) main.GameResources.randomInt(4);
        }
        this.pathDirty = false;
    }

    public static void drawPortrait(Graphics g, short[] codes, int x, int y) {
        // The index picks a header entry of frame group 0 (30, 27 or 33, each a multiple of three)
        // by device level, and its part is drawn centred on x and y.
        int frameGroup = main.GameScreen.deviceLevel == 2 ? 30 : (main.GameScreen.deviceLevel == 1 ? 27 : 33);
        byte partId = (byte) (frameData[0][frameGroup] >> 6);
        // Nothing worn in the part's slot draws icon 840 instead.
        if (codes[effectData[partId][0]] < 0) {
            main.GameScreen.config.drawIcon(g, 840, x - 8, y - 7, 0);
            return;
        }
        byte tileIndex;
        if ((tileIndex = equipData[effectData[partId][0]][codes[effectData[partId][0]]][effectData[partId][1]]) < 0) {
            tileIndex = 0;
        }
        if (tileIndex >= 0) {
            byte width = (byte) (tileData[partId][(tileIndex << 2) + 2] >> 8);
            byte height = (byte) tileData[partId][(tileIndex << 2) + 2];

            StringUtil.drawImageClipped(g, 
            		spriteImages[spellData[partId]], 
            		tileData[partId][tileIndex << 2], 
            		tileData[partId][(tileIndex << 2) + 1], 
            		width, height, 0, 
            		x - (width >> 1), 
            		y - (height >> 1), 
            		20);
        }
    }

    public static void drawPortraitTopLeft(Graphics g, short[] codes, int x, int y) {
        // Same part selection as drawPortrait but anchored at the top left corner.
        int frameGroup = main.GameScreen.deviceLevel == 2 ? 30 : (main.GameScreen.deviceLevel == 1 ? 27 : 33);
        byte partId = (byte) (frameData[0][frameGroup] >> 6);
        if (codes[effectData[partId][0]] < 0) {
            main.GameScreen.config.drawIcon(g, 840, x, y, 0);
            return;
        }
        byte tileIndex = equipData[effectData[partId][0]][codes[effectData[partId][0]]][effectData[partId][1]];
        if (tileIndex < 0) {
            tileIndex = 0;
        }
        byte width = (byte) (tileData[partId][(tileIndex << 2) + 2] >> 8);
        byte height = (byte) tileData[partId][(tileIndex << 2) + 2];
        StringUtil.drawImageClipped(g, spriteImages[spellData[partId]], tileData[partId][tileIndex << 2], tileData[partId][(tileIndex << 2) + 1], width, height, 0, x, y, 20);
    }

    /**
     * Uses entry 27 whatever the device level; the width is the high byte of the tile's size
     * entry.
     */
    public static int getPortraitWidth(short[] codes) {
        byte partId = (byte) (frameData[0][27] >> 6);
        byte tileIndex = equipData[effectData[partId][0]][codes[effectData[partId][0]]][effectData[partId][1]];
        if (tileIndex < 0) {
            tileIndex = 0;
        }
        return tileData[partId][(tileIndex << 2) + 2] >> 8;
    }

    public static int getPortraitHeight(short[] codes) {
        byte partId = (byte) (frameData[0][27] >> 6);
        byte tileIndex = equipData[effectData[partId][0]][codes[effectData[partId][0]]][effectData[partId][1]];
        if (tileIndex < 0) {
            tileIndex = 0;
        }
        return tileData[partId][(tileIndex << 2) + 2] & 255;
    }

    public void onMoved(int newX, int newY) {
    }

    public void onEvent(int eventId) {
    }

    public void onReset() {
    }

    /**
     * Maps an id to an npcData row: 1000–1049 → 0, 1050–1099 → 19, 1100–1499 → (id % 1100) % 19,
     * e.g. 1125 → 6, and 1500 up → (id - 1481) % 23, e.g. 1510 → 6; lower ids give 0.
     */
    static int getRowIndex(int id) 
    {
        int row = 0;

        if (id >= 1000 && id < 1100) 
        {
            row = ((id < 1050) ? 0 : 19);
        } 
        else if (id >= 1100 && id < 1500) 
        {
            row = id % 1100 % 19;
        } 
        else if (id >= 1500) 
        {
            row = (id + 19 - 1500) % 23;
        }

        return row;
    }

    /**
     * Directions 2 to 7 share column 2 of sortTable and sortList; isMirrored flips 3, 5 and 7.
     */
    private static byte clampDirection(byte dir) {
        if (dir >= 2) {
            return 2;
        }
        return dir;
    }

    public static boolean isSpecialAction(byte actionCode) 
    {
        // Special actions are 2, 10 to 20, and the status variants 22, 26, 30, 34, 38, 42, 46, 50
        // and 54.
        if (actionCode == 2 || (actionCode >= 10 && actionCode <= 20))
        {
            return true;
        }
        if (actionCode == 22 || actionCode == 26 || actionCode == 30 || actionCode == 26 || actionCode == 34
        || actionCode == 38 || actionCode == 42 || actionCode == 46 || actionCode == 50 || actionCode == 54) 
        {
            return true;
        }
        return false;
    }

    /**
     * Level from the highest filled slot: none → 0, slots 0–4 → 1, 5–9 → 2; since removeStatus can
     * leave gaps, one effect in a high slot still gives 2, and non-positive values are not
     * counted.
     */
    public final byte getStatusLevel() {
        byte found = -1;
        for (int i = this.statusEffects.length - 1; i >= 0; i--) {
            if (this.statusEffects[i] > 0) {
                found = (byte) i;
                break;
            }
        }
        if (found == -1) {
            return 0;
        }
        if (found < 5) {
            return 1;
        }
        return 2;
    }

    public final void clampStats() 
    {
        // Any inconsistent pair is reset to 1 of 1, e.g. hp 50 with maxHp 40 becomes 1/1; hp 0
        // with a positive maximum is kept.
        if (this.hp < 0 || this.maxHp <= 0 || this.maxHp < this.hp) 
        {
            this.maxHp = 1;
            this.hp = 1;
        }
        if (this.mp < 0 || this.maxMp <= 0 || this.maxMp < this.mp) 
        {
            this.maxMp = 1;
            this.mp = 1;
        }
        if (this.sp < 0 || this.maxSp <= 0 || this.maxSp < this.sp) 
        {
            this.maxSp = 1;
            this.sp = 1;
        }
    }

    /**
     * Set ids 94 to 999 read the custom tables for that id or the defaults; all other ids share
     * the secondary tables.
     */
    public static Vector getMotionSet(short set) {
        if (set >= 94 && set < 1000) {
            Vector[] appearance = (Vector[]) customSetsById.get("" + set);
            if (appearance != null) {
                return appearance[2];
            }
            return defaultMotions;
        }
        return motionSets;
    }

    private static Vector getFrameSetOf(short set) {
        if (set >= 94 && set < 1000) {
            Vector[] appearance = (Vector[]) customSetsById.get("" + set);
            if (appearance != null) {
                return appearance[1];
            }
            return defaultFrames;
        }
        return frameSets;
    }

    private static Vector getTileSetOf(short set) {
        if (set >= 94 && set < 1000) {
            Vector[] appearance = (Vector[]) customSetsById.get("" + set);
            if (appearance != null) {
                return appearance[0];
            }
            return defaultTiles;
        }
        return tileSets;
    }

    /**
     * Returns null for a set id 94 to 999 with no sheet in imagesById.
     */
    private static Image getImage(short set) {
        if (set >= 94 && set < 1000) {
            return (Image) imagesById.get("" + set);
        }
        return markerImage;
    }
}
