/*
 * Holds the player's own character as a single shared object, and the action bar that belongs to
 * it: three pages of nine slot code strings, plus a readyTimes entry per slot giving when that
 * slot may be used again. The first colon-separated field of a slot code picks an item (0), an
 * object (1) or a command (2). load fills the character from a server stream. Each frame, update
 * turns held keys into steps, target changes and slot use, and onMoved does the same for taps.
 * useSlot checks a slot with canUseSlot and then either fires castSlot at once or enters state
 * 100, in which update waits actionDuration before casting. paintSlotBar and paintSideButtons draw
 * the same slot data for the key layout and the touch layout, looking entries up in the static
 * catalogue and objects tables, while up to ten party members are kept in partyMembers and listed
 * by paintChildren.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;
import main.Flags;
import main.GameResources;
import main.Decompressor;

public final class ActionBar extends Character
{
    /**
     * Object definitions searched by name in findObject and indexOfObject. objectCooldowns is
     * indexed by the same positions. resetSession sets this to null, and both lookups then return
     * their not-found value instead of failing.
     */
    public static Friend[] objects;

    /**
     * Ten fixed places, where null means empty. addChild fills the first null place, so after
     * removeChild the list can have holes, and paintChildren keeps a gap for each hole.
     */
    public Character[] partyMembers;

    /**
     * Reached only through getInstance. The default kind of 5 stands until load reads a uid and
     * chooses between 4 and 5.
     */
    private ActionBar()
    {
        this.kind = 5;
        this.partyMembers = new Character[10];
    }

    /**
     * Fields must be read in exactly this order, because the stream has no tags. Status flags are
     * cleared before reading so no earlier effect survives a reload. An IOException ends the read
     * silently, and the fields already read keep their new values.
     */
    public final void load(DataInputStream stream)
    {
        try
        {
            this.stunned = false;
            this.poisoned = false;
            this.frozen = false;
            this.silenced = false;
            this.blinded = false;
            this.burning = false;
            this.cursed = false;
            this.charmed = false;
            this.sleeping = false;

            // Starting lastRefresh at the current frame time makes the once-a-second position post
            // in update wait a full second after a load.
            this.lastRefresh = GameCanvas2.frameTime;
            this.progress = stream.readInt();
            this.progressMax = stream.readInt();
            this.uid = stream.readLong();
            this.kind = 5;
            // A negative uid marks the character as kind 4. Zero or any positive uid keeps kind 5.
            if(this.uid < 0L)
            {
                this.kind = 4;
            } else
            {
                this.kind = 5;
            }
            GameScreen.loadSlotCodes(this.uid);
            this.gender = stream.readByte();
            // This byte has no field to go into, but it must still be consumed so that colorIndex
            // and everything after it line up with the stream.
            stream.readByte();
            this.colorIndex = stream.readByte();
            this.maxSp = stream.readShort();
            this.name = stream.readUTF();
            this.hp = stream.readInt();
            this.sp = stream.readInt();
            // The level arrives as an int and is cut to a short, so values above 32767 wrap
            // around.
            this.level = (short) stream.readInt();
            this.maxHp = stream.readInt();
            this.mp = stream.readInt();
            this.maxMp = stream.readInt();
            this.rank = stream.readByte();
            // State 2 is stored without going through setState. Case 2 of update then sees it and
            // loads the death screen.
            this.state = stream.readByte();
            if(this.state != 2)
            {
                this.setState(this.state);
            }
            this.stepSize[0] = stream.readByte();
            // The row step is half the column step, by an arithmetic shift. For example, 9 gives
            // 4. advance uses this pair as its column and row speed limits.
            this.stepSize[1] = (byte) (this.stepSize[0] >> 1);
            this.styleId = stream.readByte();
            // baseRange is static, so this read replaces the default of 30 for every caller of
            // isTargetInRange, not just this instance.
            baseRange = stream.readByte();

            offsets = GameResources.parseCodes(stream.readUTF());

            // codes above 48 select a styleId and, depending on deviceLevel, a replacement code
            if(offsets[3] > 48)
            {

                byte[] styleIds = {
                    14, 13, 10, 2, 11, 12, 16, 15, 18, 17, 19, 20
                };
                // Every three consecutive codes share one table entry: 49–51 use index 0, 52–54
                // index 1, up to 82–84 at index 11. Valid codes are therefore 49 to 84. Example:
                // 55 gives (55 - 49) / 3 = 2, so styleId 10 and, with deviceLevel 1, code 17.
                styleId = styleIds[(offsets[3] - 49) / 3];

                if (GameScreen.deviceLevel == 1)
                {
                    byte[] replacementCodes = {
                        2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48
                    };
                    offsets[3] = (short) replacementCodes[(offsets[3] - 49) / 3];
                }
                else if (GameScreen.deviceLevel == 0)
                {
                    // deviceLevel 0 clears the code; any other value keeps the original code.
                    offsets[3] = 0;
                }
            }

            // Each load empties the party, clears teamLeader and busy, and calls
            // setAllActive(true) through clearChildren, so no party data from an earlier session
            // remains.
            ActionBar.getInstance().clearChildren();
            // The sum is cast to a byte, so the sprite height plus the line height has to stay
            // below 128 to keep its value.
            height = (byte) (spriteHeight(0, offsets)
                                   + GameScreen.lineHeight);

            // The entity is registered only if no entity with this uid exists yet, so a later load
            // updates fields without adding a second copy. Only the first add sets action 0 and
            // direction 1.
            if(EntityManager.findById(this.uid) == null)
            {
                this.setAction((byte) 0);
                this.setDirection((byte) 1);
                EntityManager.addEntity(this);
            }
        }
        catch(IOException ioexception) { }
    }

    /**
     * Derives the tile from the world position and writes it into the current, last, map and
     * target tile fields. Because lastTileX and lastTileY match afterwards, update's once-a-second
     * post does not fire for this snap alone. The new tile is marked occupied.
     */
    public final void snapTilesToPosition()
    {
        this.tileX = this.lastTileX = this.mapTileX = this.targetTileX = TileMap.tileXAt(this.worldX, this.worldY);
        this.tileY = this.lastTileY = this.mapTileY = this.targetTileY = TileMap.tileYAt(this.worldX, this.worldY);
        TileMap.setOccupied(this.tileX, this.tileY, true);
    }

    /**
     * Replaces the item catalogue from a packed blob. The first unpacked byte goes to the
     * EntityDefTable constructor and the entries follow. itemCooldowns is recreated at the new
     * entry count, so stored item cooldowns are lost. On IOException the trace is printed and
     * itemCooldowns keeps its previous array.
     */
    public static final void loadCatalogue(byte[] data)
    {
        try
        {
            byte[] filterData = Decompressor.decompress(data);

            ByteArrayInputStream bis = new ByteArrayInputStream(filterData);
            DataInputStream dis = new DataInputStream(bis);
            catalogue = new EntityDefTable(dis.readByte());
            catalogue.readAll(dis);
            dis.close();
            bis.close();

            itemCooldowns = null;
            // Positions in this array follow indexOfItem, so castSlot and restoreCooldowns can
            // find an item's stored ready time by its catalogue position.
            itemCooldowns = new long[catalogue.entries.length];
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public static final void isDiagonal() {}

    /**
     * Linear scan by exact, case-sensitive name, where the first match wins when names repeat.
     * Returns null both when the catalogue is not loaded and when no entry matches.
     */
    public static EntityDef findItem(String name)
    {
        if(catalogue != null)
        {
            for(int i = 0; i < catalogue.entries.length; i++)
            {
                if(catalogue.entries[i].name.equals(name))
                {
                    return catalogue.entries[i];
                }
            }

            return null;
        } else
        {
            return null;
        }
    }

    /**
     * Uses the same scan as findItem, so the index returned and the entry findItem would return
     * always refer to the same catalogue position. Returns -1 when not found or not loaded.
     */
    public static int indexOfItem(String name)
    {
        if(catalogue != null)
        {
            for(int i = 0; i < catalogue.entries.length; i++)
            {
                if(catalogue.entries[i].name.equals(name))
                {
                    return i;
                }
            }

            return -1;
        } else
        {
            return -1;
        }
    }

    /**
     * The argument is compared with each object's name field. Returns the first matching position,
     * or -1 when nothing matches or objects is null.
     */
    public static int indexOfObject(String id)
    {
        if(objects != null)
        {
            for(int i = 0; i < objects.length; i++)
            {
                if(objects[i].name.equals(id))
                {
                    return i;
                }
            }

            return -1;
        } else
        {
            return -1;
        }
    }

    /**
     * Object counterpart of findItem: the first Friend whose name equals the argument, or null.
     */
    public static Friend findObject(String name)
    {
        if(objects != null)
        {
            for(int i = 0; i < objects.length; i++)
            {
                if(objects[i].name.equals(name))
                {
                    return objects[i];
                }
            }

            return null;
        } else
        {
            return null;
        }
    }


    /**
     * In state 100, a filled arc above the character shows how far the cast has run before the
     * normal sprite is drawn. The sweep is elapsed times (380000 / actionDuration) / 1000 degrees.
     * For example, a duration of 2000 ms gives a factor of 190, so after 1000 ms the arc spans 190
     * degrees and reaches 380 at the end.
     */
    public final void draw(Graphics g)
    {
        int curX = this.getScreenX();
        int curY = this.getScreenY();
        if(this.state == 100)
        {
            g.setColor(71, 153, 243);
            long timePassed = GameCanvas2.frameTime - this.actionStart;
            g.fillArc(curX - 32, curY - 20, 64, 40, 180, (int) (timePassed * (380000L / this.actionDuration) / 1000L));
        }
        super.draw(g);
    }

    /**
     * With filterByType set, canActivate and the slot crosses block items whose extraB equals this
     * styleId.
     */
    public boolean filterByType;
    /**
     * With filterByName set, the entry named "f36" is blocked in canActivate and crossed on the
     * bar.
     */
    public boolean filterByName;
    /**
     * With hideLocked set, canActivate refuses every non-null item entry and paintSlotBar crosses
     * every item slot.
     */
    public boolean hideLocked;

    /**
     * Offsets of the five left buttons, measured back from the bottom-right corner: the centre is
     * (screenWidth - x, screenHeight - y). On a 480 by 320 screen, {93, 20} sits at (387, 300).
     * Taps and the pointer count as a hit within 20 pixels, and index i stands for slot i of the
     * current page.
     */
    public static int[][] leftButtonPos ={{93,20},{115,58},{100,100},{58,115},{20,93}};
    /**
     * Same corner-relative scheme for the five right buttons. paintSideButtons draws button i with
     * sprite i + 5, and onMoved gives each index its own action, where index 4 starts the page
     * bounce.
     */
    public static int[][] rightButtonPos ={{425,23},{360,23},{295,23},{230,23},{165,23}};

    /**
     * Draws the bottom bar for the key layout: background strips, the progress strip, then one
     * cell per slot with icon, crosses, cooldown sector and blink outline. Painting also changes
     * state: it advances the bounce animation, empties slots whose item no longer exists and
     * appends ":x" to slots whose object is gone.
     */
    public final void paintSlotBar(Graphics g)
    {
        // Resets the clip to the whole screen first, so a clip left over from other drawing cannot
        // cut off the bar.
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

        // the bar slides down, switches to the next page at the bottom and slides back up
        if (this.bounceActive)
        {
            // bounceOffset is how far the cells rise above the bottom edge. Starting from 20, it
            // steps 10, 0, 10, 20 over four painted frames, and bounceActive clears at the end.
            if (this.bounceUp)
            {
                this.bounceOffset += 10;
                if (this.bounceOffset >= 20)
                {
                    this.bounceActive = false;
                    this.bounceUp = false;
                }
            }
            else
            {
               this.bounceOffset -= 10;
            }
            // An offset of 0 puts the cells just below the screen, so the page changes while they
            // are out of sight.
            if (this.bounceOffset == 0)
            {
                this.bounceUp = true;

                // Pages run 0, 1, 2 and then wrap back to 0, matching the three rows of slotCodes
                // and readyTimes.
                this.pageIndex += 1;
                if (this.pageIndex > 2)
                {
                    this.pageIndex = 0;
                }
            }
        }
        g.setColor(0);
        // Draws a 25-pixel black band and then a 20-pixel theme-coloured band inside it, leaving a
        // 5-pixel black edge above the cells.
        g.fillRect(0, GameCanvas2.screenHeight - 25, GameCanvas2.screenWidth, 25);
        g.setColor(Widget.THEME_COLORS[Widget.theme][7]);
        g.fillRect(0, GameCanvas2.screenHeight - 20, GameCanvas2.screenWidth, 20);
        if(!GameScreen.compactMode)
        {
            GameScreen.config.drawIcon(g, 1, 0, GameCanvas2.screenHeight-24,   0);
            GameScreen.config.drawIcon(g, 1, GameCanvas2.screenWidth-GameScreen.config.iconWidth(1), GameCanvas2.screenHeight-24, StringUtil.MODE_1);
        }

        // A zero maximum is replaced by 1, with progress set to 0, so the division below always
        // has a divisor and the strip shows empty.
        if(this.progressMax == 0)
        {
            this.progressMax = 1;
            this.progress = 0;
        }


            // The number of 10-pixel cells that fit in the width minus 30. On a 240-pixel screen,
            // that is 210 / 10 = 21 cells, or 210 pixels.
            int cellCount = (GameCanvas2.screenWidth - 30) / 10;
            long filledWidth = cellCount * 10;
            if (this.progress < this.progressMax)
            {
                // Below the maximum, the filled width scales with progress. For example, 50 of 200
                // over 210 pixels gives 50 * 210 / 200 = 52. At or above the maximum the strip
                // stays full.
                filledWidth = this.progress * filledWidth / this.progressMax;
            }
            for (int k = 0; k < filledWidth; k++)
            {
                // Each one-pixel column takes its colour from Widget.blendColor, between two fixed
                // colours at position k of filledWidth, so the colour changes along the strip.
                g.setColor(Widget.blendColor(16384767, 7667709, k, (int) filledWidth));
                // The left edge centres the cells: (screenWidth - cellCount * 10) >> 1. On a
                // 240-pixel screen with 21 cells, that is (240 - 210) / 2 = 15.
                g.fillRect((GameCanvas2.screenWidth - cellCount * 10 >> 1) + k, GameCanvas2.screenHeight - 20 - 4, 1, 2);
            }

            g.setColor(Widget.THEME_COLORS[Widget.theme][10]);
            for (int k = 0; k < cellCount; k++)
            {
                g.drawRect((GameCanvas2.screenWidth - cellCount * 10 >> 1) + k * 10, GameCanvas2.screenHeight - 20 - 5, 10, 3);
            }

             // Centres a 12-pixel icon in a cell: (cellHeight - 12) >> 1. With cellHeight 20, the
             // offset is 4.
             byte offset = (byte) (GameScreen.cellHeight - 12 >> 1);
             // The slot count is taken from page 0. Every page of slotCodes is initialised with
             // nine entries.
             int length = this.slotCodes[0].length;

            for (int slotIndex = 0; slotIndex < length; slotIndex++)
            {
                // Cells start at half the margin and step by cellHeight + GameScreen.cellCount.
                // With margin 20, cellHeight 20 and cellCount 4, slot 2 starts at 10 + 2 * 24 =
                // 58. onMoved reverses this with a division.
                int slotX = GameScreen.slotBarMargin / 2 + slotIndex * (GameScreen.cellHeight + GameScreen.cellCount);
                // Reads fields 0, 1, 3 and 4 of the slot code: kind, name, icon and the optional
                // "x" flag. Field 2 is kept by setSlotCode but not read here.
                String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 0);
                String itemName = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 1);
                String iconIndex = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 3);
                String invalidFlag = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 4);
                g.setColor(0);
                // Draws four nested outlines, black, theme index 10, then two black, to frame the
                // cell at the current bounce height.
                g.drawRect(slotX - 1,    GameCanvas2.screenHeight -this.bounceOffset - 1, GameScreen.cellHeight + 2, GameScreen.cellHeight + 2);
                g.setColor(Widget.THEME_COLORS[Widget.theme][10]);
                g.drawRect(slotX, GameCanvas2.screenHeight- this.bounceOffset , GameScreen.cellHeight, GameScreen.cellHeight);
                g.setColor(0);
                g.drawRect(slotX + 1, GameCanvas2.screenHeight - this.bounceOffset + 1, GameScreen.cellHeight - 2, GameScreen.cellHeight - 2);
                g.drawRect(slotX + 2, GameCanvas2.screenHeight - this.bounceOffset + 2, GameScreen.cellHeight - 4, GameScreen.cellHeight - 4);
                // Kind "-1" is an empty cell, which gets only its frame.
                if(!slotKind.equals("-1"))
                {
                    if(slotKind.equals("0"))
                    {
                        EntityDef entry = findItem(itemName);
                        if(entry != null)
                        {
                            GameScreen.config.drawIcon(g, entry.iconId, slotX + offset + 1, GameCanvas2.screenHeight - this.bounceOffset + offset + 1, 0);

                            // Crosses the item when it cannot be used now: hp percentage above
                            // hpLimitPercent, level below minLevel, a style match under
                            // filterByType, the "f36" entry under filterByName, or hideLocked. For
                            // example, with a limit of 50 and hp 80 of 100, 80 > 50 and the cross
                            // is drawn.
                            if(entry.hpLimitPercent != -1 && this.hp * 100 / this.maxHp > entry.hpLimitPercent || this.level < entry.minLevel || this.level < entry.minLevel || this.filterByType && entry.extraB != -1 && this.styleId == entry.extraB || this.filterByName && entry.name.equals("f36") || this.hideLocked)
                            {
                                // Saves and restores the colour so the theme colour set before the
                                // cell stays in effect for the drawing that follows.
                                int previousColor = g.getColor();
                                g.setColor(16711680);
                                // Each diagonal is drawn twice, one pixel apart, so the cross is
                                // two pixels thick.
                                g.drawLine(slotX, GameCanvas2.screenHeight - this.bounceOffset, slotX + GameScreen.cellHeight, GameCanvas2.screenHeight - this.bounceOffset + GameScreen.cellHeight);
                                g.drawLine(slotX + 1, GameCanvas2.screenHeight - this.bounceOffset, slotX + 1 + GameScreen.cellHeight, GameCanvas2.screenHeight - this.bounceOffset + GameScreen.cellHeight);
                                g.drawLine(slotX, GameCanvas2.screenHeight - this.bounceOffset + GameScreen.cellHeight, slotX + GameScreen.cellHeight, GameCanvas2.screenHeight - this.bounceOffset);
                                g.drawLine(slotX + 1, GameCanvas2.screenHeight - this.bounceOffset + GameScreen.cellHeight, slotX + 1 + GameScreen.cellHeight, GameCanvas2.screenHeight - this.bounceOffset);
                                g.setColor(previousColor);
                            }
                        } else
                        {
                            // An item name no longer in the catalogue empties the slot for good,
                            // and saveSkillKeys stores the change even though it happens while
                            // painting.
                            this.slotCodes[this.pageIndex][slotIndex] = "-1:-1:-1:-1";
                            GameScreen.instance.saveSkillKeys();
                        }

                    } else if(slotKind.equals("1"))
                    {
                        // The icon for an object slot comes from field 3 of the code, not from the
                        // object entry. The entry only decides whether ":x" is appended.
                        short iconId = Short.parseShort(iconIndex);
                        GameScreen.config.drawIcon(g, iconId, slotX + offset + 1, GameCanvas2.screenHeight - this.bounceOffset + offset + 1, 0);
                        Friend objEntry = findObject(itemName);
                        // The endsWith guard appends ":x" once. From the next frame, field 4 reads
                        // "x" and the cross below is drawn.
                        if(objEntry == null && !this.slotCodes[this.pageIndex][slotIndex].endsWith(":x"))
                        {
                            this.slotCodes[this.pageIndex][slotIndex] += ":x";
                        }
                    } else if(slotKind.equals("2")) {
                         int iconInset = 0;
                        // Command codes start at 50, so code c reads row c - 50 of GameResources.functionTable
                        // for its icon frame.
                        int iconFrame  =Integer.parseInt(GameResources.functionTable[Short.parseShort(itemName) - 50][1]);
                        // These four frames are drawn 2 pixels further in. All other command icons
                        // sit at offset with no extra pixel, unlike the +1 used for items and
                        // objects.
                        if((iconFrame == 7) || (iconFrame == 10)||(iconFrame == 28)||(iconFrame == 29))
                        {
                            iconInset = 2;
                        }
                        GameScreen.config.drawIcon(g,Integer.parseInt(GameResources.functionTable[Short.parseShort(itemName) - 50][1]), slotX + offset + iconInset, GameCanvas2.screenHeight - this.bounceOffset + offset + iconInset, 0);
                    }

                    // Any kind with the "x" flag gets the same two-pixel cross, whether the flag
                    // was added here, by markUnavailable or by the code's owner.
                    if(invalidFlag.equals("x"))
                    {
                        int previousColor = g.getColor();
                        g.setColor(16711680);
                        g.drawLine(slotX, GameCanvas2.screenHeight - this.bounceOffset, slotX + GameScreen.cellHeight, GameCanvas2.screenHeight - this.bounceOffset + GameScreen.cellHeight);
                        g.drawLine(slotX + 1, GameCanvas2.screenHeight - this.bounceOffset, slotX + 1 + GameScreen.cellHeight, GameCanvas2.screenHeight - this.bounceOffset + GameScreen.cellHeight);
                        g.drawLine(slotX, GameCanvas2.screenHeight - this.bounceOffset + GameScreen.cellHeight, slotX + GameScreen.cellHeight, GameCanvas2.screenHeight - this.bounceOffset);
                        g.drawLine(slotX + 1, GameCanvas2.screenHeight - this.bounceOffset + GameScreen.cellHeight, slotX + 1 + GameScreen.cellHeight, GameCanvas2.screenHeight - this.bounceOffset);
                        g.setColor(previousColor);
                    }
                }

                // Because || stops at the first true operand, Short.parseShort runs only for kinds
                // other than 0 and 1. For the empty code, the name "-1" parses to -1, which
                // isCooldownCode rejects.
                if (slotKind.equals("0") || slotKind.equals("1") || isCooldownCode(Short.parseShort(itemName)) )
                {
                    // The 20000 ms default equals the ready time useSlot gives commands 60 and 61,
                    // and 62 gets 5000 ms below as it does there. So a sector starts full and
                    // empties exactly when the slot becomes usable.
                    long itemDuration = 20000L;
                    if(slotKind.equals("0"))
                    {
                        EntityDef entry = findItem(itemName);
                        if(entry != null)
                        {
                            // Entry durations are in seconds and are turned into milliseconds
                            // here, as castSlot does when it sets the ready time.
                            itemDuration = entry.duration * 1000;
                        }
                    } else if(slotKind.equals("1"))
                    {
                        Friend objEntry = findObject(itemName);
                        if(objEntry != null)
                        {
                            itemDuration = objEntry.duration * 1000;
                        }
                    } else if(slotKind.equals("2"))
                    {
                        if(Short.parseShort(itemName) == 50)
                        {
                            itemDuration = 60000L;
                        }
                        else if(Short.parseShort(itemName) == 62)
                        {
                            itemDuration = 5000L;
                        }

                    }

                    int x = slotX;
                    int y = GameCanvas2.screenHeight - this.bounceOffset;
                    // Milliseconds per degree of the sector. For example, 20000 / 360 gives 55.
                    int factor = (int) (itemDuration / 360L);

                    int cooldown;
                    long remaining;

                    // The sector in degrees is the remaining milliseconds divided by factor. With
                    // 11000 ms left and a factor of 55, that is 200 degrees, shrinking towards 0
                    // as frameTime approaches the ready time.
                    if ((remaining = this.readyTimes[this.pageIndex][slotIndex] - GameCanvas2.frameTime) <= 0L)
                        cooldown = 0;
                    else
                        cooldown = (int)(remaining / factor);

                    if(cooldown > 0)
                    {
                        int color = g.getColor();
                        g.setColor(4692467);

                        int innerX = slotX + 1;
                        int innerWidth = GameScreen.cellHeight-1;
                    int innerY =    GameCanvas2.screenHeight - this.bounceOffset + 1;
                    int innerHeight =    GameScreen.cellHeight-1;
                        // The arc is drawn 2 pixels larger than the cell on every side, so
                        // clipping it to the inside of the frame fills the corners without
                        // covering the outline. The previous clip is put back afterwards.
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        g.setClip(innerX,innerY,innerWidth,innerHeight);

                        // In MIDP, fillArc starts at 0 degrees (three o'clock), and a positive
                        // angle sweeps counter-clockwise.
                        g.fillArc(x - 2, y - 2, GameScreen.cellHeight + 4, GameScreen.cellHeight + 4, 0, cooldown);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.setColor(color);

                    }
                }
                if(this.blinkActive)
                {
                    // Only slots whose code ends with the two characters in GameResources.localizedStrings[331]
                    // blink. blinkCounter wraps after 10000 and the outline toggles every fourth
                    // count. The counter advances once per matching slot per frame, so several
                    // matching slots toggle more often.
                    if(this.slotCodes[this.pageIndex][slotIndex].substring(this.slotCodes[this.pageIndex][slotIndex].length() - 2).equals(GameResources.localizedStrings[331]))
                    {
                        // The outline uses the current blinkOn, and the counter changes it
                        // afterwards, so a toggle shows on the following frame.
                        if(this.blinkOn)
                        {
                            g.setColor(65535);
                            g.drawRect(slotX,    GameCanvas2.screenHeight -this.bounceOffset , GameScreen.cellHeight, GameScreen.cellHeight);
                        }
                        if(this.blinkCounter < 10000)
                        {
                            this.blinkCounter += 1;
                        } else
                        {
                            this.blinkCounter = 0;
                        }
                        if(this.blinkCounter % 4 == 0)
                        {
                            this.blinkOn = !this.blinkOn;
                        }
                    }
                    // Puts back theme colour index 10 after the blink outline, for the drawing
                    // that follows the loop.
                    g.setColor(Widget.THEME_COLORS[Widget.theme][10]);
                }
            }

        // The digit row uses the same start and spacing as the cells, so each digit lines up with
        // its slot at the current bounce height.
        GameScreen.config.drawDigitRow(g,  GameScreen.slotBarMargin / 2,GameCanvas2.screenHeight - this.bounceOffset, GameScreen.cellHeight + GameScreen.cellCount);
        // Draws two one-pixel lines across the bar between the margins, first in the current
        // colour and then in black just above it.
        g.drawLine(GameScreen.slotBarMargin / 2, GameCanvas2.screenHeight- 2, GameCanvas2.screenWidth - GameScreen.slotBarMargin / 2, GameCanvas2.screenHeight - 2);
        g.setColor(0);
        g.drawLine(GameScreen.slotBarMargin / 2, GameCanvas2.screenHeight - 3, GameCanvas2.screenWidth - GameScreen.slotBarMargin / 2, GameCanvas2.screenHeight - 3);

    }


    /**
     * Draws the touch layout: the first five slots of the current page at the left buttons, their
     * crosses and cooldown sectors, then the button sprites on top, with any button under the
     * pointer highlighted. Like paintSlotBar, it can empty a slot or append ":x" while drawing.
     */
    public final void paintSideButtons(Graphics g)
    {
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

        byte activeLeft = -1;
        byte activeRight = -1;
        // A pointer coordinate of -1 means no pointer, and then no button is highlighted.
        if(GameCanvas2.pointerPos[0] != -1 && GameCanvas2.pointerPos[1] != -1)
        {
            for(int i = 0; i < leftButtonPos.length; i++)
            {
                int dx = GameCanvas2.pointerPos[0]-(GameCanvas2.screenWidth - leftButtonPos[i][0]);
                int dy = GameCanvas2.pointerPos[1]-(GameCanvas2.screenHeight  - leftButtonPos[i][1]);
                int disSqr = dx * dx + dy * dy;
                // Uses the same 20-pixel radius as the tap test in onMoved. For example, a pointer
                // 5 pixels right of and 12 below a centre is isqrt(169) = 13 away and counts as a
                // hit. A later matching index replaces an earlier one.
                if(GameResources.isqrt(disSqr) < 20)
                {
                    activeLeft = (byte) i;
                }
            }

            for(int i = 0; i < rightButtonPos.length; i++)
            {
                int dx = GameCanvas2.pointerPos[0] -(GameCanvas2.screenWidth - rightButtonPos[i][0]);
                int dy = GameCanvas2.pointerPos[1] -(GameCanvas2.screenHeight - rightButtonPos[i][1]);
                int disSqr = dx * dx + dy * dy;
                if(GameResources.isqrt(disSqr) < 20)
                {
                    activeRight = (byte) i;
                }
            }
        }

        // Without the slot bar's animation, a bounce request flips the page at once and clears the
        // request in this same frame.
        if (this.bounceActive)
        {
            this.bounceActive = false;
            this.pageIndex += 1;
            if (this.pageIndex > 2)
            {
                this.pageIndex = 0;
            }
        }
        int length = this.slotCodes[0].length;
        // Only slots 0 to 4 are shown, one for each left button.
        for(int slotIndex = 0; slotIndex < length && slotIndex < 5; slotIndex++)
        {
            String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 0);
            String itemName = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 1);
            String iconIndex = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 3);
            String invalidFlag = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 4);

            // Unlike the slot bar, a slot flagged "x" gets no icon here. Its cooldown sector is
            // still drawn below.
            if(!slotKind.equals("-1") && !invalidFlag.equals("x"))
            {
                if(slotKind.equals("0"))
                {
                    EntityDef entry = findItem(itemName);
                    if(entry != null)
                    {

                        // The icon's top-left corner is 16 pixels up and left of the button
                        // centre.
                        GameScreen.config.drawIcon(g, entry.iconId,(GameCanvas2.screenWidth - leftButtonPos[slotIndex][0]) - 16,(GameCanvas2.screenHeight -leftButtonPos[slotIndex][1]) - 16 , 0);
                        if (slotIndex == -1)
                        {
                            GameScreen.config.drawIcon(g, entry.iconId,
                            GameCanvas2.screenWidth - leftButtonPos [slotIndex][0] - 16,
                                          GameCanvas2.screenHeight - leftButtonPos [slotIndex][1] - 16
                                            , 0);
                        }
                        // Here the cross only depends on the hp limit and the minimum level. The
                        // style, name and hideLocked filters crossed on the slot bar are not
                        // tested.
                        if((entry.hpLimitPercent == -1 || this.hp*100/ this.maxHp <= entry.hpLimitPercent) && this.level >= entry.minLevel)
                        {

                        }
                        else
                        {
                            int previousColor = g.getColor();
                            int x = (GameCanvas2.screenWidth - leftButtonPos[slotIndex][0]) - 16;
                            int y = (GameCanvas2.screenHeight - leftButtonPos[slotIndex][1]) - 16;
                            g.setColor(16711680);
                            // The cross reaches cellHeight pixels from the icon's corner, two
                            // pixels thick like on the bar.
                            g.drawLine(x , y , x + GameScreen.cellHeight, y + GameScreen.cellHeight);
                            g.drawLine(x + 1, y, x + 1 + GameScreen.cellHeight, y + GameScreen.cellHeight);
                            g.drawLine(x, y + GameScreen.cellHeight, x + GameScreen.cellHeight, y);
                            g.drawLine(x + 1, y + GameScreen.cellHeight, x + 1 + GameScreen.cellHeight, y);
                            g.setColor(previousColor);
                        }
                    } else
                    {
                        // Same handling as in paintSlotBar: an item missing from the catalogue
                        // empties the slot and saves.
                        this.slotCodes[this.pageIndex][slotIndex] = "-1:-1:-1:-1";
                        GameScreen.instance.saveSkillKeys();
                    }
                } else if(slotKind.equals("1"))
                {
                    // The icon index comes from field 3 of the slot code.
                    short animIndex = Short.parseShort(iconIndex);
                    GameScreen.config.drawIcon(g, animIndex,(GameCanvas2.screenWidth - leftButtonPos[slotIndex][0]) - 16,(GameCanvas2.screenHeight -leftButtonPos[slotIndex][1]) - 16 , 0);
                    if (slotIndex == -1)
                    {
                        GameScreen.config.drawIcon(g, animIndex,
                        GameCanvas2.screenWidth - leftButtonPos [slotIndex][0] - 16,
                                      GameCanvas2.screenHeight - leftButtonPos [slotIndex][1] - 16
                                        , 0);
                    }
                    Friend objEntry = findObject(itemName);
                    if(objEntry == null && !this.slotCodes[this.pageIndex][slotIndex].endsWith(":x"))
                    {
                        this.slotCodes[this.pageIndex][slotIndex] += ":x";
                    }
                } else if(slotKind.equals("2")) {
                    Integer.parseInt(GameResources.functionTable[Short.parseShort(itemName) - 50][1]);
                    GameScreen.config.drawIcon(g,Integer.parseInt(GameResources.functionTable[Short.parseShort(itemName) - 50][1]), GameCanvas2.screenWidth - leftButtonPos[slotIndex][0] - 16, GameCanvas2.screenHeight - leftButtonPos[slotIndex][1] - 16, 0);
                    if (slotIndex == -1)
                    {
                        GameScreen.config.drawIcon(g,Integer.parseInt(GameResources.functionTable[Short.parseShort(itemName) - 50][1]), GameCanvas2.screenWidth - leftButtonPos[slotIndex][0] - 16 , GameCanvas2.screenHeight - leftButtonPos[slotIndex][1] - 16, 0);
                    }
                }
            }

            // Same duration rules as the bar: item or object duration in seconds, else 20000 ms,
            // with 5000 ms for command 62.
            if(slotKind.equals("0") || slotKind.equals("1") || isCooldownCode(Short.parseShort(itemName)))
            {
                long itemDuration = 20000L;
                if(slotKind.equals("0"))
                {
                    EntityDef entry = findItem(itemName);
                    if(entry != null)
                    {
                        itemDuration = entry.duration * 1000;
                    }
                } else if(slotKind.equals("1"))
                {
                    Friend objEntry = findObject(itemName);
                    if(objEntry != null)
                    {
                        itemDuration = objEntry.duration * 1000;
                    }
                }else if(slotKind.equals("2"))
                {
                    if(Short.parseShort(itemName) == 50)
                    {
                        itemDuration = 60000L;
                    }
                    else if(Short.parseShort(itemName) == 62)
                    {
                        itemDuration = 5000L;
                    }

                }

                int factor = (int) (itemDuration / 360L);

                int cooldown;
                long remaining;

                if ((remaining = this.readyTimes[this.pageIndex][slotIndex] - GameCanvas2.frameTime) <= 0L)
                    cooldown = 0;
                else
                    cooldown = (int)(remaining / factor);

                if(cooldown > 0)
                {
                    int color = g.getColor();
                    g.setColor(4692467);
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    // The sector is a 36 by 36 box placed at the icon corner, and the saved clip
                    // and colour are put back after it.
                    g.fillArc((GameCanvas2.screenWidth - leftButtonPos[slotIndex][0]) - 16, (GameCanvas2.screenHeight - leftButtonPos[slotIndex][1]) - 16, 36, 36, 0, cooldown);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.setColor(color);

                }
            }
            if(this.blinkActive)
            {
                // This layout compares with localizedStrings[332] and draws no outline. Only
                // blinkCounter and blinkOn advance.
                if(this.slotCodes[this.pageIndex][slotIndex].substring(this.slotCodes[this.pageIndex][slotIndex].length() - 2).equals(GameResources.localizedStrings[332]))
                {
                    if(this.blinkCounter < 10000)
                    {
                        this.blinkCounter += 1;
                    } else
                    {
                        this.blinkCounter = 0;
                    }
                    if(this.blinkCounter % 4 == 0)
                    {
                        this.blinkOn = !this.blinkOn;
                    }
                }
                g.setColor(Widget.THEME_COLORS[Widget.theme][10]);
            }
        }

        // Anchor 3 is Graphics.HCENTER | VCENTER, so each sprite is centred on its button. The
        // highlighted button uses sprite 10 and the others sprite 1.
        for(int j = 0; j < leftButtonPos.length; j++)
        {
            if(j == activeLeft)
            {
                g.drawImage(StringUtil.ballSprites[10].image, GameCanvas2.screenWidth - leftButtonPos[j][0], GameCanvas2.screenHeight -leftButtonPos[j][1], 3);
            }
            else
                {
                	g.drawImage(StringUtil.ballSprites[1].image, GameCanvas2.screenWidth - leftButtonPos[j][0], GameCanvas2.screenHeight - leftButtonPos[j][1], 3);
                }
        }
        // Right button i uses sprite i + 5, which is 5 to 9.
        for(int i = 0; i < rightButtonPos.length; i++)
        {
            // While GameScreen.instance.animating is set, button 3 alternates with icon 11, two counts
            // of blinkTick each way.
            if (i == 3)
            {
                if(GameScreen.instance.animating)
                {

                    if (GameScreen.instance.blinkTick % 4 < 2)
                    {
                        g.drawImage(StringUtil.ballSprites[11].image, GameCanvas2.screenWidth - rightButtonPos[i][0], GameCanvas2.screenHeight - rightButtonPos[i][1], 3);
                    }
                    else
                    {
                        g.drawImage(StringUtil.ballSprites[i+5].image, GameCanvas2.screenWidth - rightButtonPos[i][0], GameCanvas2.screenHeight - rightButtonPos[i][1], 3);
                    }
                }
                else
                {
                    g.drawImage(StringUtil.ballSprites[i + 5].image, GameCanvas2.screenWidth - rightButtonPos[i][0], GameCanvas2.screenHeight - rightButtonPos[i][1], 3);
                }

            }else
            {
                g.drawImage(StringUtil.ballSprites[i + 5].image, GameCanvas2.screenWidth - rightButtonPos[i][0], GameCanvas2.screenHeight - rightButtonPos[i][1], 3);
            }
            // The highlight sprite is drawn over the normal one instead of replacing it.
            if(i == activeRight)
            {
                g.drawImage(StringUtil.ballSprites[10].image, GameCanvas2.screenWidth - rightButtonPos[i][0], GameCanvas2.screenHeight -rightButtonPos[i][1], 3);
            }
        }
    }

    /**
     * Lists party members down the left side. Names are cut to two characters plus "..", and rows
     * sit 25 pixels apart. The list shifts down 11 pixels per effect level, and by a line height
     * plus 4 when GameScreen.chatLog is not empty.
     */
    public final void paintChildren(Graphics g)
    {
        int chatShown = 0;
        // rowY uses the place index i, so a hole left by removeChild leaves an empty 25-pixel row.
        // For example, i = 2 with status level 1 gives 20 + 11 + 50 = 81, plus lineHeight + 4 when
        // the chat log has entries.
        for(int i = 0; i < 10; i++)
        {
            if(this.partyMembers[i] != null)
            {
                if(GameScreen.chatLog.size() > 0)
                {
                    chatShown = 1;
                }

                g.setColor(2045931);
                String shownName = this.partyMembers[i].name;
                if(this.partyMembers[i].name.length() > 2)
                {
                    shownName = this.partyMembers[i].name.substring(0, 2) + "..";
                }
                int rowY = 20 + this.getStatusLevel() * 11 + i * 25;
                int extraSpace = chatShown != 0 ? TextLayout.lineHeight + 4: 0;
                g.drawString(shownName, 39, rowY + extraSpace, 20);
                // The status is drawn at x 0, at y (i + 1) * 25 + statusLevel * 11. For i = 2 and
                // level 1, that is 86.
                GameScreen.instance.drawStatus(g, this.partyMembers[i], 0, (i + 1) * 25 + this.getStatusLevel() * 11, 3);
            }
        }
    }

    /**
     * Puts child in the first empty place and makes it visible. When all ten places are full,
     * child is left out without notice. containsChild is not consulted, so adding the same
     * character twice fills two places.
     */
    public final void addChild(Character child)
    {
        for(int i = 0; i < 10; i++)
        {
            if(this.partyMembers[i] == null)
            {
                this.partyMembers[i] = child;
                this.partyMembers[i].visible = true;
                return;
            }
        }
    }

    /**
     * Compares references, not uids, so a different object with the same uid does not count.
     */
    public final boolean containsChild(Character child)
    {
        for(int i = 0; i < 10; i++)
        {
            if(this.partyMembers[i] == child)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any of the ten places is filled.
     */
    public final boolean hasChildren()
    {
        for(int i = 0; i < 10; i++)
        {
            if(this.partyMembers[i] != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the first member with a matching uid. The member is also hidden, but only when its
     * entity is still known to EntityManager and labelMode is between 3 and 6.
     */
    public final void removeChild(long id)
    {
        for(int i = 0; i < 10; i++)
        {
            if(this.partyMembers[i] != null && this.partyMembers[i].uid == id)
            {
                GameObject obj = EntityManager.findById(id);
                if(obj != null && (GameObject.labelMode == 3 || GameObject.labelMode == 4 || GameObject.labelMode == 5 || GameObject.labelMode == 6))
                {
                    this.partyMembers[i].visible = false;
                }
                this.partyMembers[i] = null;
                return;
            }
        }
    }

    /**
     * Besides emptying all ten places, this calls setAllActive(true) and clears teamLeader and the
     * static busy flag. The visible flags of the dropped members stay as they were.
     */
    public final void clearChildren()
    {
        ((GameCanvas2) GameScreen.instance).setAllActive(true);
        for(int i = 0; i < 10; i++)
        {
            this.partyMembers[i] = null;
        }
        if(this.teamLeader)
        {
            this.teamLeader = false;
        }
        ActionBar.busy = false;
    }

    /**
     * The player's own uid returns this instance, so callers can treat the player as part of the
     * group. Otherwise the first member with that uid is returned, or null.
     */
    public final Character findChild(long id)
    {
        if(id == this.uid)
        {
            return this;
        }
        for(int i = 0; i < 10; i++)
        {
            if(this.partyMembers[i] != null && this.partyMembers[i].uid == id)
            {
                return this.partyMembers[i];
            }
        }
        return null;
    }

    /**
     * At most one actor among the player and the party ends up with teamLeader set; none when no id
     * matches.
     */
    public final void selectChild(long id)
    {
        if(id == this.uid)
        {
            this.teamLeader = true;
        } else
        {
            this.teamLeader = false;
        }
        // Each filled place is set or cleared, so a leader chosen earlier loses the mark when a
        // different id is selected.
        for(int i = 0; i < 10; i++)
        {
            if(this.partyMembers[i] != null)
            {
                if(this.partyMembers[i].uid == id)
                {
                    this.partyMembers[i].teamLeader = true;
                } else
                {
                    this.partyMembers[i].teamLeader = false;
                }
            }
        }

    }

    /**
     * Builds form markup with one link per member from itemTemplate. $name is replaced first and
     * then $pid (70 for the leader, else -1), $id and $m, so a name that itself contains one of
     * those markers is substituted too.
     */
    public final String buildChildForm(String formName)
    {
        StringBuffer xmlContent = new StringBuffer();
        xmlContent.append("<form pl='fw' w='80' h='100'>");
        for(int i = 0; i < 10; i++)
        {
            if(this.partyMembers[i] != null)
            {
                String entryXml = StringUtil.replaceAll(this.itemTemplate, "$name", this.partyMembers[i].name);
                if(this.partyMembers[i].teamLeader)
                {
                    entryXml = StringUtil.replaceAll(entryXml, "$pid", "70");
                } else
                {
                    entryXml = StringUtil.replaceAll(entryXml, "$pid", "-1");
                }
                entryXml = StringUtil.replaceAll(entryXml, "$id", Long.toString(this.partyMembers[i].uid));
                entryXml = StringUtil.replaceAll(entryXml, "$m", formName);
                xmlContent.append(entryXml);
            }
        }
        xmlContent.append("</form>");
        return xmlContent.toString();
    }

    /**
     * Each filled copy ends with a backtick and the copies are appended back to back inside the
     * form element.
     */
    private String itemTemplate = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
    public int touchCount;
    public int skillPoints;
    public int baseCount;

    public static boolean busy = false;
    /**
     * Indexed [direction][k][axis]. Directions 0 to 3 move y -1, y +1, x -1 and x +1, each listing
     * the straight step first and then two diagonals. advance tries them in that order, so a
     * blocked straight step can slide diagonally. snapToTile reads axis 0 as a row and axis 1 as a
     * column.
     */
    public static byte[][][] stepOffsets = {
        {
            {0, -1},
            {-1, -1},
            {1, -1}
        },
        {
            {0, 1},
            {-1, 1},
            {1, 1}
        },
        {
            {-1, 0},
            {-1, -1},
            {-1, 1}
        },
        {
            {1, 0},
            {1, -1},
            {1, 1}
        }
    };
    /**
     * Holds ready times by catalogue position. castSlot writes them, restoreCooldowns reads them
     * back, and loadCatalogue and resetSession replace or drop the array.
     */
    private static long[] itemCooldowns;
    /**
     * Ready times by position in objects, written by castSlot and read by restoreCooldowns.
     */
    public static long[] objectCooldowns;
    /**
     * Absolute GameCanvas2.frameTime values in milliseconds at which each slot of each page becomes
     * usable again.
     */
    public long[][] readyTimes = {
        {
            1000L,
            1000L,
            1000L,
            1000L,
            1000L,
            1000L,
            1000L,
            1000L,
            1000L
        },
        {
            1000L,
            1000L,
            1000L,
            1000L,
            1000L,
            1000L,
            1000L,
            1000L,
            1000L
        },
        {
            1000L,
            1000L,
           1000L,
            1000L,
           1000L,
           1000L,
            1000L,
            1000L,
            1000L
        }

    };

    /**
     * Three pages of nine codes, kind:name:tag:icon, with an optional fifth field "x". Kind -1 is
     * empty, 0 names a catalogue item, 1 names an object, and 2 holds a command code from 50 to 79
     * that useSlot acts on.
     */
    public String[][] slotCodes = {
         {
             "-1:-1:-1:-1",
             "-1:-1:-1:-1",
             "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
             "-1:-1:-1:-1",
             "-1:-1:-1:-1",
             "-1:-1:-1:-1"
         },
        {
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1"
        },
        {
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1",
            "-1:-1:-1:-1"
        }

    };
    /**
     * The earliest frameTime at which activateSlot may act again. It is moved forward by
     * actionDelay after a basic action and by delaySeconds * 1000 after an item or object attempt.
     */
    public long nextActionTime;
    /**
     * Key codes 10 to 13. findPressedKey subtracts 10, giving directions 0 to 3 that index
     * stepOffsets in advance.
     */
    public static final byte[] leftMenuKeys = {
        10, 11, 12, 13
    };
    /**
     * Key codes 1 to 9. With offset 1 they map to slots 0 to 8 of the current page.
     */
    public static final byte[] keypadKeys = {
        1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    /**
     * The page shown and used, always kept between 0 and 2 by the wrap in both paint methods.
     */
    public byte pageIndex;
    public byte slotIndex;

    /**
     * The direction found from leftMenuKeys in the current update, or -1.
     */
    private byte pendingKey;
    public int hitCount;
    public byte menuOpen = 0;
    public byte refreshTimer = 0;
    /**
     * Set to 0, 1 or 2 by commands 60 to 62 just before packet 0x6000019 is sent.
     */
    public static byte zoomLevel;
    /**
     * Holds the uid of a kind-1 entity at the moment packet 0x6000018 is sent with no payload.
     */
    public static long pendingTargetId;
    /**
     * Milliseconds added to nextActionTime after a basic action in activateSlot. The default is
     * 3000.
     */
    public short actionDelay = 3000;
    public byte delaySeconds;
    /**
     * When set, a pending refresh in update picks a target and faces it without opening the left
     * menu.
     */
    public static boolean menuLocked;
    public long actionStart;
    /**
     * Set by canUseSlot from the entry's param1 in seconds. Zero casts at once, and anything else
     * makes useSlot wait in state 100.
     */
    public long actionDuration;
    /**
     * Page and slot that castSlot receives when update sees the state 100 wait run out.
     */
    public byte queuedPage;
    public byte queuedSlot;
    /**
     * Copied from the entry by canUseSlot and checked again every frame of state 100, so the cast
     * stops if the target no longer fits.
     */
    public byte castTargetMode;
    public byte castTargetState;
    public byte castTargetClass;
    public static EntityDefTable catalogue;
    public long markedPlayerId;
    /**
     * Set outside this class. The next update clears it, selects the player, and then lets
     * EntityManager.chooseTarget pick a target.
     */
    boolean refreshPending;
    /**
     * While set and a target other than the player exists, update calls activateSlot again each
     * frame with retryPage and retrySlot. Manual moves, menus and taps clear it.
     */
    public boolean moveQueued;
    /**
     * -1 tells activateSlot to use its defaults, page 0 and slot 4.
     */
    private byte retryPage;
    private byte retrySlot;
    /**
     * Set when activateSlot had to walk towards an out-of-range target.
     */
    public boolean moveBlocked;
    /**
     * frameTime of the last 0x3000000 post from update, used for the one-second spacing.
     */
    private long lastRefresh = 0;
    /**
     * Progress towards the next level and its maximum, drawn as the strip above the slot bar.
     */
    public int progress;
    public int progressMax;
    public byte rank;
    /**
     * Read by TileMap: the render-mode-2 chunks are crossed locally, without asking the server
     * (0x02000010); it also drops the height offset of the camera. Nothing sets it.
     */
    public boolean fixedView;


    /**
     * Added to both actors' ranges for the distance check in isTargetInRange.
     */
    public static byte baseRange = 30;
    public int scrollOffsetX;
    public int scrollOffsetY;

    /**
     * A page-change request. It is set by key 0, right button 4, a tap on the strip above the
     * first cell, or a downward swipe seen by onEvent.
     */
    public boolean bounceActive;
    private boolean bounceUp;
    /**
     * Turns on the slot blink. Command 52 and right button 1 clear it after sending 0x6000001 with
     * "0:0".
     */
    public boolean blinkActive;
    private boolean blinkOn = false;
    /**
     * Counts from 0 to 10000 and then wraps, and blinkOn toggles whenever the count is a multiple
     * of 4.
     */
    private int blinkCounter;
    /**
     * The y of the last tap, or -1 after onReset, which onEvent needs in order to detect a swipe.
     */
    private int lastTouchY;


    /**
     * The tile seen at the last position check in update, used to detect a change of tile.
     */
    private short lastTileY;
    private short lastTileX;
    /**
     * The world-pixel step chosen by the last call to advance, or 0 when every direction was
     * blocked.
     */
    private int stepCol;
    private int stepRow;
    /**
     * The current pixel speed per key step. update sets it to 0 when no direction key is held, so
     * the next press starts from stepSize again.
     */
    private byte speedCol;
    private byte speedRow;
    private static ActionBar instance;
    /**
     * Starts at 20, the resting height at which the cells are fully visible.
     */
    private int bounceOffset = 20;
    /**
     * Packet 0x15001003 ends the control of the vehicle entered with 0x15001000: the player is the
     * current panel again, and setCurrentPanel takes its position back from the vehicle.
     */
    public static void resumePlayerControl()
    {
        GameScreen.instance.setCurrentPanel(getInstance());
    }

    /**
     * Creates the instance on the first call, and every later call returns that same object.
     */
    public static ActionBar getInstance()
    {
        if(instance == null)
        {
            instance = new ActionBar();
        }
        return instance;

    }




    /**
     * Runs once per frame. It handles input and automatic actions according to state, then calls
     * the base update only while GameScreen.subState is 0.
     */
    public final void update()
    {
        // While hasTarget is set, held keys are cleared first, so none of the key checks below see
        // a press this frame.
        if(this.hasTarget)
        {
            ((GameCanvas2) GameScreen.instance).clearKeys();
        }
        // State 100 is a timed cast, 2 is death, 9 has its own small set of allowed keys, and the
        // states listed in the second group get full control.
        switch(this.state)
        {
            case 100:
                // Action 4 is held for the whole wait. cancelAction puts back action 0.
                this.setAction((byte) 4);

                // Once the wait has passed, the queued slot fires and the state returns to 0 in
                // the same frame.
                if(GameCanvas2.frameTime - this.actionStart >= this.actionDuration)
                {
                    castSlot(this.queuedPage, this.queuedSlot);
                    setState((byte) 0);
                }
                // Any input cancels the wait before acting: a direction steps, key 14 starts the
                // default action, key 16 picks the next target, and a keypad key uses that slot
                // instead.
                this.pendingKey = findPressedKey(leftMenuKeys, (byte) 10);
                if(this.pendingKey != -1)
                {
                    this.advance(this.pendingKey);
                    this.cancelAction();
                } else if(((GameCanvas2) GameScreen.instance).isKeyHeld((byte) 14))
                {
                    this.activateSlot((byte) -1, (byte) -1);
                    this.cancelAction();
                } else if(((GameCanvas2) GameScreen.instance).isKeyHeld((byte) 16))
                {
                    EntityManager.selectNextTarget();
                    this.cancelAction();
                } else
                {
                    // This local shadows the field. The field is only set after the wait has been
                    // cancelled, so useSlot does not see the waiting slot.
                    byte slotIndex = findPressedKey(keypadKeys, (byte) 1);
                    if(slotIndex != -1)
                    {
                        this.cancelAction();
                        this.slotIndex = slotIndex;
                        this.useSlot(this.slotIndex);
                    }
                }
                // Losing the target, or a target that no longer fits the rule copied by
                // canUseSlot, ends the wait without casting.
                if(EntityManager.target == null || !isTargetValid(this.castTargetMode, this.castTargetState, this.castTargetClass))
                {
                    this.cancelAction();
                }
                this.reset();
                break;
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 17:
                // At most once a second, and only after moving to a new tile, a blocked tile or an
                // active path posts 0x3000000. lastTileY and lastTileX update even when nothing is
                // posted.
                if(GameCanvas2.frameTime - lastRefresh >= 1000L && (lastTileY != this.tileY || this.lastTileX != this.tileX))
                {
                    // Both values update before the passable test, so an unchanged tile is not
                    // tested again on later frames.
                    lastTileY=this.tileY;
                    lastTileX =this.tileX;
                    if(TileMap.isPassable(this.tileX, this.tileY) || this.hasTarget)
                    {
                        GameScreen.connection.sendPacket(0x3000000, null);
                        lastRefresh = GameCanvas2.frameTime;
                    }
                }
                // With no direction key held, speed drops to 0, so advance starts at full stepSize
                // on the next press.
                if(findPressedKey(leftMenuKeys, (byte) 10) == -1)
                {
                    this.speedCol = 0;
                    this.speedRow = 0;
                }
                // Input is taken only with no form open, or with an "sm" card form open, and only
                // when canAccept allows it.
                if(((GameCanvas2) GameScreen.instance).getActiveForm() == null || ((GameCanvas2) GameScreen.instance).getActiveForm().cardType.equals("sm"))
                {
                    if(((GameCanvas2) GameScreen.instance).canAccept())
                    {
                        if(this.visible)
                        {
                            // Looks up the item under a pressed keypad key only so that
                            // canActivate can judge it. Objects, commands and no key at all pass
                            // null.
                            byte keyIndex = findPressedKey(ActionBar.keypadKeys, (byte) 1);
                            EntityDef itemEntry = null;
                            if(keyIndex < 9 && keyIndex != -1)
                            {
                                String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][keyIndex], 0);
                                String itemName = StringUtil.getField(this.slotCodes[this.pageIndex][keyIndex], 1);
                                if(slotKind.equals("0"))
                                {
                                    itemEntry = findItem(itemName);
                                }
                            }
                            // canActivate gates every action below. With a null entry, the answer
                            // depends on visibility and state alone.
                            if(this.canActivate(itemEntry))
                            {
                                // Only the first match acts, in this order: a direction, key 14,
                                // key 16, a keypad slot, key 0 for a page change, key 17 for the
                                // menu, otherwise back to action 0 once standing on the target
                                // tile.
                                this.pendingKey = findPressedKey(ActionBar.leftMenuKeys, (byte) 10);
                                if(this.pendingKey != -1)
                                {
                                    this.advance(this.pendingKey);
                                } else if(((GameCanvas2) GameScreen.instance).isKeyHeld((byte) 14))
                                {
                                    this.activateSlot((byte) -1, (byte) -1);
                                } else if(((GameCanvas2) GameScreen.instance).isKeyHeld((byte) 16))
                                {
                                    EntityManager.selectNextTarget();
                                    if(EntityManager.target != null && this != EntityManager.target)
                                    {
                                        faceTowards(this, EntityManager.target);
                                    }
                                    ((GameCanvas2) GameScreen.instance).clearKeys();
                                } else if((this.slotIndex = findPressedKey(ActionBar.keypadKeys, (byte) 1)) != -1)
                                {
                                    this.useSlot(this.slotIndex);
                                } else if(((GameCanvas2) GameScreen.instance).isKeyHeld((byte) 0))
                                {
                                    bounceActive=true;
                                } else if(((GameCanvas2) GameScreen.instance).isKeyHeld((byte) 17))
                                {
                                   openLeftMenu();
                                } else if(!isSpecialAction(this.action) && this.targetTileX == this.tileX && this.targetTileY == this.tileY)
                                {
                                    this.setAction((byte) 0);
                                }
                                // Automatic repeats stop whenever there is no target or the target
                                // is the player. Otherwise, moveQueued repeats the last
                                // activateSlot.
                                if(EntityManager.target == null || EntityManager.target == this)
                                {
                                 this.moveQueued = false;
                                  this.moveBlocked = false;
                                } else
                                {
                                    if(this.moveQueued)
                                    {
                                        this.activateSlot(this.retryPage, this.retrySlot);
                                    }
                                }
                            }
                        }
                    }
                }
                // selectTarget runs before chooseTarget, so chooseTarget starts from the player as
                // target.
                if(this.refreshPending)
                {
                    EntityManager.selectTarget(ActionBar.getInstance(), true);
                    this.refreshPending = false;
                    if(EntityManager.chooseTarget(true))
                    {
                        faceTowards(this, EntityManager.target);
                        if(!ActionBar.menuLocked)
                        {
                            this.openLeftMenu();
                        }
                    }
                }
                // The portal branch needs the player standing still on a portal tile, in one of
                // these actions or with GameScreen.gameOver (walking a path) set, and no modal
                // showing. It then switches to page 1 and posts both messages.
                if((GameScreen.gameOver || this.action == 1 || this.action == 6 || this.action == 25 || this.action == 29 || this.action == 25 || this.action == 33 || this.action == 37 || this.action == 41 || this.action == 45 || this.action == 49 || this.action == 53) && isWalkableTile(tileY, tileX) && GameScreen.subState == 0)
                {
                    this.setAction((byte) 0);
                    GameScreen.setSubState((byte) 1);
                    // The position post goes before 0x2000001, and gameOver is cleared so the
                    // branch does not fire again on the next frame.
                    GameScreen.connection.sendPacket( 0x3000000, null);
                    GameScreen.connection.sendPacket( 0x2000001, null);
                    GameScreen.gameOver = false;
                }
                break;
            case 2:
                // The death screen is loaded only when no screen named "death" exists, so it is
                // not stacked each frame.
                if(((GameCanvas2) GameScreen.instance).findScreen("death") == null)
                {
                    GameScreen.instance.loadResource("/xml/deathatn.xml");
                }
                this.reset();
                break;
            case 9:
                // State 9 accepts only a direction key, which opens the exit form, or a slot
                // holding command 50 or 65 to 68, and only while no form is open.
                if(((GameCanvas2) GameScreen.instance).getActiveForm() == null)
                {
                    if(findPressedKey(leftMenuKeys, (byte) 10) != -1)
                    {
                        GameScreen.instance.loadResource("/xml/exitMin.xml");
                    } else
                    {
                        this.slotIndex = findPressedKey(keypadKeys, (byte) 1);
                        if(this.slotIndex != -1)
                        {
                            String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][this.slotIndex], 0);
                            String slotName = StringUtil.getField(this.slotCodes[this.pageIndex][this.slotIndex], 1);
                            if(slotKind.equals("2") && (Short.parseShort(slotName) == 50 || Short.parseShort(slotName) == 65 || Short.parseShort(slotName) == 66 || Short.parseShort(slotName) == 67 || Short.parseShort(slotName) == 68))
                            {
                                this.useSlot(this.slotIndex);
                            }
                        }
                    }
                }
                this.reset();
                break;
            default:
                this.reset();
        }
        // The portal branch sets subState to 1, which stops the base update from the next frame
        // until subState returns to 0.
        if(GameScreen.subState == 0)
        {
            super.update();
        }
    }

    /**
     * Handles a tap: bar slots or side buttons first, then the map. lastTouchY is kept for
     * onEvent.
     */
    public final void onMoved(int x, int y)
    {
        this.lastTouchY = y;
        if(((GameCanvas2) GameScreen.instance).getActiveForm() == null && ((GameCanvas2) GameScreen.instance).canAccept())
        {
            if(this.visible)
            {
                EntityDef itemEntry = null;
                // This first pass only finds an item entry under the tap, so that canActivate can
                // refuse taps on unusable items before anything acts.
                if(Flags.touchLayout)
                {
                    for(int i = 0; i < leftButtonPos.length; i++)
                    {
                        int dx = x - (GameCanvas2.screenWidth - leftButtonPos[i][0]);
                        int dy = y - (GameCanvas2.screenHeight - leftButtonPos[i][1]);
                        if(GameResources.isqrt(dx * dx + dy * dy) < 20 && i < 9)
                        {
                            String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][i], 0);
                            String itemName = StringUtil.getField(this.slotCodes[this.pageIndex][i], 1);
                            if(slotKind.equals("0"))
                            {
                                itemEntry = findItem(itemName);
                                break;
                            }
                        }
                    }
                } else
                {
                    byte touchedSlot;
                    // A tap between screenHeight - 20 and - 2, inside the margins, maps to a slot.
                    // With margin 20, cellHeight 20 and cellCount 4, x = 60 gives (60 - 10) / 24 =
                    // 2. Slot numbers of 9 or more are ignored.
                    if(y > GameCanvas2.screenHeight - 20 && y < GameCanvas2.screenHeight - 2 && x > GameScreen.slotBarMargin / 2 && x < GameCanvas2.screenWidth - GameScreen.slotBarMargin / 2
                            && (touchedSlot = (byte) ((x - GameScreen.slotBarMargin / 2) / (GameScreen.cellHeight + GameScreen.cellCount))) < 9 && touchedSlot != -1)
                    {
                        String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][touchedSlot], 0);
                        String itemName = StringUtil.getField(this.slotCodes[this.pageIndex][touchedSlot], 1);
                        if(slotKind.equals("0"))
                        {
                            itemEntry = findItem(itemName);
                        }
                    }
                }
                if(!this.canActivate(itemEntry))
                {
                    return;
                }
                if(Flags.touchLayout)
                {
                    // In the touch layout, demo mode ignores taps, and buttons react only while
                    // the screen is idle.
                    if(GameScreen.isDemo())
                    {
                        return;
                    }
                    if(((GameCanvas2) GameScreen.instance).isIdle())
                    {
                        for(int i = 0; i < leftButtonPos.length; i++)
                        {
                            int dx = x - (GameCanvas2.screenWidth - leftButtonPos[i][0]);
                            int dy = y - (GameCanvas2.screenHeight - leftButtonPos[i][1]);
                            if(GameResources.isqrt(dx * dx + dy * dy) < 20)
                            {
                                // A left button uses the slot with the same number on the current
                                // page.
                                this.slotIndex = (byte) i;
                                this.useSlot(this.slotIndex);
                                return;
                            }
                        }
                        for(int i = 0; i < rightButtonPos.length; i++)
                        {
                            int dx = x - (GameCanvas2.screenWidth - rightButtonPos[i][0]);
                            int dy = y - (GameCanvas2.screenHeight - rightButtonPos[i][1]);
                            if(GameResources.isqrt(dx * dx + dy * dy) < 20)
                            {
                                if(i == 0)
                                {
                                    // With channelType 1, button 0 disables input and applies
                                    // "r:100000A". Otherwise it opens the shop form.
                                    if(GameScreen.instance.channelType == 1)
                                    {
                                        ((GameCanvas2) GameScreen.instance).setAllActive(false);
                                        GameScreen.instance.apply(null, "r:100000A");
                                        return;
                                    }
                                    GameScreen.instance.loadResource("/xml/allshop.xml");
                                    return;
                                }
                                if(i == 1)
                                {
                                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                                    // Button 1 sends the same packets as command 52 and also
                                    // clears blinkActive.
                                    GameScreen.connection.sendPacket( 0x6000000, null);
                                    if(this.blinkActive)
                                    {
                                        GameScreen.connection.sendPacket( 0x6000001, "0:0");
                                        this.blinkActive = false;
                                    }
                                    ((GameCanvas2) GameScreen.instance).clearKeys();
                                    return;
                                }
                                if(i == 2)
                                {
                                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                                    GameScreen.instance.apply(null, "r:07000007");
                                    return;
                                }
                                if(i == 3)
                                {
                                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                                    // Button 3 matches command 79 and the shortcut area: input is
                                    // disabled, 0x300000A is sent and animating stops blinking
                                    // that button.
                                    GameScreen.connection.sendPacket( 0x300000A, null);
                                    GameScreen.instance.animating = false;
                                    ((GameCanvas2) GameScreen.instance).clearKeys();
                                    return;
                                }
                                if(i == 4)
                                {
                                    this.bounceActive = true;
                                }
                                // Any hit on a right button ends the tap here, so it never reaches
                                // the map.
                                return;
                            }
                        }
                    }
                } else if(y > GameCanvas2.screenHeight - 20 && y < GameCanvas2.screenHeight - 2)
                {
                    // This repeats the earlier canActivate result for the same entry. State 9
                    // ignores bar taps.
                    if(!this.canActivate(itemEntry))
                    {
                        return;
                    }
                    if(this.state == 9)
                    {
                        return;
                    }
                    // A tap right of the cells ORs 262144 into keyStatePrev and copies the result
                    // to keyState, so both key states carry that bit.
                    if(x > GameScreen.slotBarMargin / 2 && x < GameCanvas2.screenWidth - GameScreen.slotBarMargin / 2)
                    {
                        this.slotIndex = (byte) ((x - GameScreen.slotBarMargin / 2) / (GameScreen.cellHeight + GameScreen.cellCount));
                        this.useSlot(this.slotIndex);
                    } else if(x > GameCanvas2.screenWidth - GameScreen.slotBarMargin / 2)
                    {
                        ((GameCanvas2) GameScreen.instance).keyStatePrev |= 262144;
                        ((GameCanvas2) GameScreen.instance).keyState = ((GameCanvas2) GameScreen.instance).keyStatePrev;
                    }
                } else if(y <= GameCanvas2.screenHeight - 20 && y >= GameCanvas2.screenHeight - 20 - 4 && x > GameScreen.slotBarMargin / 2 && x < GameScreen.slotBarMargin / 2 + GameScreen.cellHeight)
                {
                    // A tap in the 4-pixel strip above the first cell starts a page change.
                    this.bounceActive = true;
                }
                // A map tap has to be above viewHeight - 5. In the touch layout it must also lie
                // outside the bottom-right 150 by 150 corner and left of the rightmost 70 pixels,
                // where the buttons are.
                if(y <= TileMap.viewHeight - 5
                        && (Flags.touchLayout && (x <= GameCanvas2.screenWidth - 150 || y <= GameCanvas2.screenHeight - 150) && x < GameCanvas2.screenWidth - 70 || !Flags.touchLayout))
                {
                    if(!Flags.touchLayout && y >= GameScreen.instance.shortcutY && y <= GameScreen.instance.shortcutY + GameScreen.instance.shortcutHeight && x >= GameScreen.instance.shortcutX
                            && x <= GameScreen.instance.shortcutX + GameScreen.instance.shortcutWidth)
                    {
                        ((GameCanvas2) GameScreen.instance).setAllActive(false);
                        GameScreen.connection.sendPacket( 0x300000A, null);
                        GameScreen.instance.animating = false;
                        ((GameCanvas2) GameScreen.instance).clearKeys();
                        return;
                    }
                    this.moveQueued = false;
                    this.moveBlocked = false;
                    // the picked tile comes packed: column in the low half, row in the high half
                    int tile = TileMap.pickTile(x + TileMap.viewX, y + TileMap.viewY);
                    // For example, a packed value of 0x00050003 gives row 5 and column 3.
                    int row = tile >> 16;
                    short col = (short) tile;
                    GameObject entity = EntityManager.findEntityAt(col, (short) row);
                    if(entity == null)
                    {
                        // Tapping an empty tile that TileMap.isPassable rejects does nothing.
                        if(!TileMap.isPassable(row, col))
                        {
                            return;
                        }
                    } else
                    {
                        if(entity == EntityManager.target)
                        {
                            // Tapping the current target opens its menu. If no menu applies, the
                            // default action starts instead.
                            if(!this.openLeftMenu())
                            {
                                this.activateSlot((byte) -1, (byte) -1);
                                return;
                            }
                            return;
                        }
                        // A kind-1 entity is entered instead of walked to, in the same way as
                        // tryEnterNearby.
                        if(entity.kind == 1)
                        {
                            ActionBar.pendingTargetId = entity.uid;
                            GameScreen.connection.sendPacket( 0x6000018, null);
                            return;
                        }
                        // A tapped entity within sight becomes the target and the player turns to
                        // it instead of walking. Entities out of sight fall through to walking.
                        if(EntityManager.isWithinRange((Character) entity, EntityManager.sightRange))
                        {
                            EntityManager.selectTarget((Character) entity, true);
                            faceTowards(this, (Character) entity);
                            return;
                        }
                    }
                    // Walks to the tile and plays effect 102 at the tapped world point.
                    this.goTo(col, (short) row, true);
                    Scheduler.playEffectAt(x + TileMap.viewX, y + TileMap.viewY, 102, true);
                }
                return;
            }
        }
    }

    public final void onReset()
    {
        // -1 makes onEvent ignore movement until the next tap sets a real y.
        this.lastTouchY = -1;
    }

    public final void onEvent(int y)
    {
        // A downward drag of more than 6 pixels that starts in the bottom 35 pixels is treated as
        // a swipe. On a 320-pixel screen, a tap at 300 (> 285) followed by 310 gives 10 > 6.
        if(this.lastTouchY > GameCanvas2.screenHeight - 35 && y - this.lastTouchY > 6)
        {
            this.bounceActive = true;
        }
    }

    /**
     * Decides whether the player may act now with entry, where null stands for a non-item action.
     * In states 3 to 8, a solid item passes and any other item fails. Both filters block matching
     * items, and finally null is refused in states 2 to 6. For example, state 7 with null gives
     * true, while state 5 with null gives false.
     */
    private boolean canActivate(EntityDef entry)
    {
        if(!this.visible)
        {
            return false;
        }
        if(this.hideLocked && entry != null)
        {
            return false;
        }
        if(this.state == 4 || this.state == 5 || this.state == 6 || this.state == 3 || this.state == 8 || this.state == 7)
        {
            if(entry != null && entry.solid)
            {
                return true;
            }
            if(entry != null)
            {
                return false;
            }
        }
        if(filterByType && entry != null && entry.extraB != -1 && styleId == entry.extraB)
        {
            return false;
        } else if(filterByName && entry != null && entry.name.equals("f36"))
        {
            return false;
        } else if(this.state != 3 && this.state != 4 && this.state != 5 && this.state != 6 && this.state != 2 || entry != null)
        {
            return true;
        } else
        {
            return false;
        }
    }


    /**
     * Clears keys and turns to the target. Returns false when there is no target, the target is
     * the player, or the target is hostile, which lets activateSlot attack. Kind 2 sends
     * 0xC000001. Kinds 0 and 3 load a menu form with $id replaced by the target uid, and kind 0
     * picks the file by comparing genders.
     */
    private boolean openLeftMenu()
    {
        this.reset();
        ((GameCanvas2) GameScreen.instance).clearKeys();
        if(EntityManager.target == null || EntityManager.target == this)
        {
            return false;
        } else
        {
            faceTowards(this, EntityManager.target);
            if(EntityManager.target.hostile)
            {
                return false;
            } else
            {
                if(EntityManager.target.kind == 2)
                {
                    GameScreen.connection.sendPacket( 0xC000001, null);
                    this.moveQueued = false;
                    this.moveBlocked = false;
                    return true;
                } else
                {
                    // Kinds other than 0 and 3 load an empty string as the form.
                    String menuSrc = "";
                    if(EntityManager.target.kind == 0)
                    {
                        if(EntityManager.target.gender == this.gender)
                        {
                            menuSrc = GameResources.readTextResource("/xml/leftMenu1.xml");
                        } else
                        {
                            menuSrc = GameResources.readTextResource("/xml/leftMenu2.xml");
                        }
                    } else if(EntityManager.target.kind == 3)
                    {
                        menuSrc = GameResources.readTextResource("/xml/leftMenu3.xml");
                    }
                    String finalXml = StringUtil.replaceAll(menuSrc, "$id", Long.toString(EntityManager.target.uid));
                    InputStream stream = StringUtil.toUtfStream(finalXml);
                    GameScreen.instance.loadForm(stream);
                    this.moveQueued = false;
                    this.moveBlocked = false;
                    return true;
                }
            }
        }
    }


    /**
     * Moves one key step in direction i, from 0 to 3, trying the straight step and then the two
     * diagonals from stepOffsets. It updates world, map and tile positions and drops any path
     * being walked.
     */
    private void advance(byte i)
    {
        this.moveQueued = false;
        this.moveBlocked = false;
        this.setDirection(i);
        this.setAction((byte) 1);
        // Above 15, speed grows by 8 per call up to stepSize. Otherwise it jumps straight to
        // stepSize.
        if(this.speedCol > 15 || this.speedRow > 15)
        {
            if(this.speedCol < this.stepSize[0])
            {
                this.speedCol += 8;
            }
            if(this.speedCol >= this.stepSize[0])
            {
                this.speedCol = this.stepSize[0];
            }
            if(this.speedRow < this.stepSize[1])
            {
                this.speedRow += 8;
            }
            if(this.speedRow >= this.stepSize[1])
            {
                this.speedRow = this.stepSize[1];
            }
        } else
        {
            this.speedCol = this.stepSize[0];
            this.speedRow = this.stepSize[1];
        }

        boolean canStep = false;
        for(int k = 0; k < 3; k++)
        {
            // Long steps check points every 4 pixels up to the full speed. For speedCol 10, that
            // is 0, 4, 8 and 10, so a thin wall between the start and the end is still caught.
            if(this.speedCol > 6)
            {
                int passingX = this.worldX;
                int passingY = this.worldY;
                int passingSpeed = 0;
                while(passingSpeed < this.speedCol + 4)
                {
                    if(passingSpeed > this.speedCol)
                    {
                        passingSpeed = this.speedCol;
                    }
                    if(!TileMap.hasLineOfSight(passingX + stepOffsets[i][k][0] * passingSpeed, passingY + stepOffsets[i][k][1] * passingSpeed, this.tileX, this.tileY))
                    {
                        canStep = false;
                        break;
                    }
                    canStep = true;
                    passingSpeed += 4;
                }
                if(!canStep)
                {
                    continue;
                }
            }
            if(TileMap.hasLineOfSight(this.worldX + stepOffsets[i][k][0] * this.speedCol, this.worldY + stepOffsets[i][k][1] * this.speedCol, this.tileX, this.tileY))
            {
                canStep = true;
                this.stepCol = stepOffsets[i][k][0] * this.speedCol;
                this.stepRow = stepOffsets[i][k][1] * this.speedCol;
                break;
            }
        }
        // The second pass uses speedRow for the vertical part, which is half the column speed, so
        // steps along y and diagonal steps get a shorter try.
        if(!canStep)
        {
            for(int k = 0; k < 3; k++)
            {
                if(TileMap.hasLineOfSight(this.worldX + stepOffsets[i][k][0] * this.speedCol, this.worldY + stepOffsets[i][k][1] * this.speedRow, this.tileX, this.tileY))
                {
                    canStep = true;
                    this.stepCol = stepOffsets[i][k][0] * this.speedCol;
                    this.stepRow = stepOffsets[i][k][1] * this.speedRow;
                    break;
                }
            }
        }
        if(!canStep)
        {
            this.stepRow = 0;
            this.stepCol = 0;
        }
        this.worldX += this.stepCol;
        this.worldY += this.stepRow;
        this.mapX = this.mapX + this.stepCol;
        this.mapY = this.mapY + this.stepRow;
        // targetTile is set equal to tile, so update sees the player as standing on its
        // destination.
        this.targetTileY = this.tileY = TileMap.tileYAt(this.worldX, this.worldY);
        this.targetTileX = this.tileX = TileMap.tileXAt(this.worldX, this.worldY);
        // Clearing the path makes a key step replace any walk in progress.
        this.path.removeAllElements();
    }

    /**
     * Default action with page and slot, or -1 for page 0 slot 4. It first tries to enter a beacon
     * on the same tile, then EntityManager.chooseTarget, then the menu, and acts only if all three
     * decline. It then attacks when in range or walks towards the target.
     */
    private void activateSlot(byte page, byte slot)
    {
        if(!tryEnterNearby(this) && !EntityManager.chooseTarget(false) && !openLeftMenu())
        {
            faceTowards(this, EntityManager.target);
            if(this.state == 8)
            {
                return;
            }
            // -1 is kept in retryPage and retrySlot so the repeat from update also uses the
            // defaults.
            if(page == -1)
            {
                page = 0;
                this.retryPage = -1;
            } else
            {
                this.retryPage = page;
            }
            if(slot == -1)
            {
                slot = 4;
                this.retrySlot = -1;
            } else
            {
                this.retrySlot = slot;
            }
            String slotKind = StringUtil.getField(this.slotCodes[page][slot], 0);
            if(!slotKind.equals("0") && !slotKind.equals("1"))
            {
                this.setAction((byte) 2);
                // A basic action needs a living, hostile target other than the player and a passed
                // nextActionTime.
                if(EntityManager.target != null && EntityManager.target != this && EntityManager.target.state != 2 && EntityManager.target.hostile && this.nextActionTime < GameCanvas2.frameTime)
                {
                    if(this.isTargetInRange((byte) 2))
                    {
                        // In range, it sends 0x5000000, waits actionDelay, plays effect 163 on the
                        // target and sets moveQueued so update repeats the attack.
                        GameScreen.connection.sendPacket( 0x5000000, null);
                        this.nextActionTime = GameCanvas2.frameTime + this.actionDelay;
                        Scheduler.playEffect(EntityManager.target, 163, true);
                        this.moveQueued = true;
                        this.moveBlocked = false;
                        return;
                    }
                    // Out of range, it walks towards the target and marks moveBlocked.
                    this.moveBlocked = true;
                    this.goTo(EntityManager.target.tileY, EntityManager.target.tileX,true);
                }
            } else if(EntityManager.target != null && EntityManager.target != this && EntityManager.target.state != 2 && EntityManager.target.hostile && this.nextActionTime < GameCanvas2.frameTime)
            {
                // Item and object slots go through slot 4 of the current page, whatever page was
                // passed in.
                this.slotIndex = 4;
                slot = this.slotIndex;
                if(this.canUseSlot(slot))
                {
                    if(this.actionDuration == 0L)
                    {
                        GameScreen.connection.sendPacket( 0x7000004, null);
                        this.castSlot(this.pageIndex, slot);
                        this.cancelAction();
                    } else
                    {
                        this.queuedPage = this.pageIndex;
                        this.queuedSlot = slot;
                        this.actionStart = GameCanvas2.frameTime;
                        this.setState((byte) 100);
                        GameScreen.connection.sendPacket( 0x7000004, null);
                    }
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                }
                // nextActionTime moves forward even when canUseSlot refused, so the next attempt
                // waits delaySeconds.
                this.nextActionTime = GameCanvas2.frameTime + delaySeconds * 1000;
                this.moveQueued = true;
                return;
            }
        }
    }

    /**
     * Returns the first held key in array order, minus keyOffset, or -1 when none is held. For
     * example, key 12 with offset 10 returns direction 2.
     */
    private static byte findPressedKey(byte[] keys, byte keyOffset)
    {
        int keysLength = keys.length;
        for(int i = 0; i < keysLength; i++)
        {
            if(((GameCanvas2) GameScreen.instance).isKeyHeld(keys[i]))
            {
                return (byte) (keys[i] - keyOffset);
            }
        }
        return -1;
    }

    /**
     * Target rule for an entry; targetMode 0 or 1 accepts anything.
     */
    public static boolean isTargetValid(byte targetMode, byte targetState, byte targetClass)
    {
        if(targetMode == 0 || targetMode == 1)
        {
            return true;
        } else
        {
            // targetState 0 needs a non-hostile target, 1 a hostile one, and 2 accepts anything.
            // targetClass 0 accepts any class, 1 needs OtherItem and 2 needs MapItem. Any other
            // state value is refused.
            switch(targetState)
            {
                case 0:
                    if(EntityManager.target == null || EntityManager.target.hostile)
                    {
                        break;
                    }
                    if(targetClass == 0)
                    {
                        return true;
                    }
                    if(targetClass == 1 && EntityManager.target instanceof OtherItem)
                    {
                        return true;
                    }
                    if(targetClass == 2 && EntityManager.target instanceof MapItem)
                    {
                        return true;
                    }
                    break;
                case 1:
                    if(EntityManager.target == null || !EntityManager.target.hostile)
                    {
                        break;
                    }
                    if(targetClass == 0)
                    {
                        return true;
                    }
                    if(targetClass == 1 && EntityManager.target instanceof OtherItem)
                    {
                        return true;
                    }
                    if(targetClass == 2 && EntityManager.target instanceof MapItem)
                    {
                        return true;
                    }
                    break;
                case 2:
                    return true;
            }
            return false;
        }
    }

    /**
     * Only rangeMode 2 checks distance, and then a target must exist. The limit is baseRange plus
     * both ranges, e.g. 30 + 5 + 5 = 40.
     */
    public final boolean isTargetInRange(byte rangeMode)
    {
        if(rangeMode == 2)
        {
            int maxRange = baseRange + sightRange + (EntityManager.target == null ? 0 : EntityManager.target.sightRange);
            if(!EntityManager.isWithinRange(EntityManager.target, maxRange))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every condition a slot must meet, in order: a known entry, canActivate, solid in
     * states 7 and 8, row above 0, cooldown passed, style match, enough sp, target rule, range, hp
     * limit and level. On success it stores actionDuration and the cast target rule, which useSlot
     * reads right after the call.
     */
    private boolean canUseSlot(byte slotIndex)
    {
        String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 0);
        String slotName = StringUtil.getField(this.slotCodes[this.pageIndex][slotIndex], 1);
        EntityDef entry;
        if(slotKind.equals("1"))
        {
            entry = findObject(slotName);
        } else
        {
            if(!slotKind.endsWith("0"))
            {
                return false;
            }
            entry = findItem(slotName);
        }
        if(entry == null)
        {
            return false;
        } else if(!this.canActivate(entry))
        {
            return false;
        } else if(this.state == 7 && !entry.solid)
        {
            return false;
        } else if(entry.row <= 0)
        {
            return false;
        } else if(this.state == 8 && !entry.solid)
        {
            return false;
        } else if(this.readyTimes[this.pageIndex][slotIndex] > GameCanvas2.frameTime)
        {
            return false;
        } else if(entry.extraB == -1 || this.styleId == entry.extraB)
        {
            if(this.sp >= entry.getIndex())
            {
                if(isTargetValid(entry.type, entry.extraA, entry.rarity))
                {
                    if(this.isTargetInRange(entry.flags))
                    {
                        // With a limit set, the hp percentage must not exceed it. For example, hp
                        // 60 of 100 against a limit of 50 is refused.
                        if(entry.hpLimitPercent != -1 && (entry.hpLimitPercent == -1 || this.hp * 100 / this.maxHp > entry.hpLimitPercent))
                        {
                            return false;
                        } else if(this.level < entry.minLevel)
                        {
                            return false;
                        } else
                        {
                            // For example, param1 2 gives 2000 ms, so useSlot enters state 100 for
                            // two seconds.
                            this.actionDuration = entry.param1 * 1000;
                            this.castTargetMode = entry.type;
                            this.castTargetState = entry.extraA;
                            this.castTargetClass = entry.rarity;
                            return true;
                        }
                    }
                }
            }
            return false;
        } else
        {
            return false;
        }
    }

    /**
     * Uses the slot keyIndex of the current page. Indexes of 9 or more and empty slots do nothing.
     * Commands run their switch case and, for 60 to 62, start a cooldown. Page 0 slot 4 runs the
     * default action, and other items and objects either cast at once or wait in state 100.
     */
    private void useSlot(byte keyIndex)
    {
        if(keyIndex >= 9) {return;}
        String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][keyIndex], 0);
        String slotName = StringUtil.getField(this.slotCodes[this.pageIndex][keyIndex], 1);
        if(slotKind.equals("-1"))
        {
            return;
        } else if(slotKind.equals("2"))
        {
            short commandCode = Short.parseShort(slotName);
            // Commands 60 to 62 are ignored while their slot is still cooling down.
            if(isCooldownCode(commandCode) && this.readyTimes[this.pageIndex][keyIndex] > GameCanvas2.frameTime)
            {
                return;
            }
            switch(commandCode)
            {
                case 50:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                // In state 9, command 50 sends 0x8000001 instead of 0x8000004.
                if(this.state == 9)
                    {
                        GameScreen.connection.sendPacket( 0x8000001, null);
                    } else
                    {
                        GameScreen.connection.sendPacket( 0x8000004, null);
                    }

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 51:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0x11000009, null);
                    break;
                case 52:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0x6000000, null);
                    if(this.blinkActive)
                    {
                        GameScreen.connection.sendPacket( 0x6000001, "0:0");
                        this.blinkActive = false;
                    }
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 53:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0x3000002, null);

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 54:
                    GameScreen.instance.loadTeamXml();
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 55:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0x9000004, null);

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 56:
                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0xB000005, null);
                    break;
                case 57:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0x17000000, null);

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 58:
                    // Cycles labelMode 0 to 4 and logs the matching label. For example, 4 becomes
                    // 0.
                    GameObject.labelMode = (byte) ((GameObject.labelMode + 1) % 5);
                    GameObject.labelModeTicks = 0;
                    GameScreen.addLogEntry(GameResources.menuLabels[1][GameObject.labelMode], 4);
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 59:
                    this.activateSlot(this.pageIndex, keyIndex);
                    break;
                case 60:
                    // Commands 60, 61 and 62 set zoomLevel 0, 1 and 2 and send the same packet.
                    zoomLevel = 0;
                    GameScreen.connection.sendPacket( 0x6000019, null);
                    break;
                case 61:
                    zoomLevel = 1;
                    GameScreen.connection.sendPacket( 0x6000019, null);
                    break;
                case 62:
                    zoomLevel = 2;
                    GameScreen.connection.sendPacket( 0x6000019, null);
                    break;
                case 63:
                    GameScreen.instance.onBack();

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 64:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0xc000003, null);

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 65:
                case 66:
                case 67:
                case 68:
                    if(((GameCanvas2) GameScreen.instance).getActiveForm() == null)
                    {
                        if(this.state == 9)
                        {
                            GameScreen.instance.loadResource("/xml/exitMin.xml");
                        } else
                        {
                            // Commands 65 to 68 step in directions 0 to 3. For example, 67 - 65 =
                            // 2 moves along x by -1.
                            this.advance((byte) (commandCode - 65));
                        }
                    }
                    break;
                case 69:
                    EntityManager.selectTarget(this, true);
                    break;
                case 70:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0xd000000, null);

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 71:
                    EntityManager.selectNextTarget();
                    if(EntityManager.target != null && this != EntityManager.target)
                    {
                        faceTowards(this, EntityManager.target);
                    }
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 72:

                    if(this.partyMembers == null)
                    {
                        EntityManager.selectTarget(this, true);
                    }
                    // cycle the target through the party members that are in sight
                    Vector group = new Vector<Character>();
                    for(int i = 0; i < this.partyMembers.length; i++)
                    {
                        if(this.partyMembers[i] != null)
                        {
                            group.addElement(this.partyMembers[i]);
                        }
                    }
                    // The player is added last, so the cycle includes the player.
                    group.addElement(this);
                    if(EntityManager.target != null)
                    {
                        // When the target is outside the group, the player is selected instead of
                        // cycling.
                        if(this.findChild(EntityManager.target.uid) == null && EntityManager.target.uid != ActionBar.getInstance().uid)
                        {
                            EntityManager.selectTarget(ActionBar.getInstance(), true);
                        } else
                        {
                            int targetIndex = -1;
                            for(int i = 0, len = group.size(); i < len; i++)
                            {
                                if(((Character) group.elementAt(i)).uid == EntityManager.target.uid)
                                {
                                    targetIndex = i;
                                }
                            }
                            // Walks the group from targetIndex with (targetIndex + i) % len and
                            // calls selectTarget for each member in sight, so the last one
                            // selected stays. For example, with [A, B, player], target A and all
                            // in sight, the player ends selected.
                            for(int i = 0, len = group.size(); i < len; i++)
                            {
                                Character actor = (Character) group.elementAt((targetIndex + i) % len);
                                GameObject entity = EntityManager.findById(actor.uid);
                                if(entity != null && EntityManager.isWithinRange(actor, EntityManager.sightRange))
                                {
                                    EntityManager.selectTarget(actor, true);
                                }
                            }
                        }
                    }
                    break;
                case 73:

                    ((GameCanvas2) GameScreen.instance).setAllActive(false);
                    GameScreen.connection.sendPacket( 0x15000008, ":");

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 74:
                    // Sends one of two packets depending on whether a companion exists.
                    if(ActionBar.getInstance().companion != null)
                    {
                        GameScreen.connection.sendPacket( 0x20000001, ":");
                    } else
                    {
                        GameScreen.connection.sendPacket( 0x20000000, ":");
                    }
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 75:
                    if(ActionBar.getInstance().companion != null)
                    {
                        GameScreen.connection.sendPacket( 0x2000000e, null);
                    }
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 76:
                    // The request is sent only for targets of kind 0 or 4, with the payload "1:"
                    // followed by the uid.
                    if(EntityManager.target != null && (EntityManager.target.kind == 0 || EntityManager.target.kind == 4))
                    {
                        GameScreen.connection.sendPacket( 0x23000001, "1:" + EntityManager.target.uid);
                    }
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 77:
                    GameScreen.connection.sendPacket( 0x20000010, "");
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 78:
                    GameScreen.connection.sendPacket( 0x20000011, "");
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                case 79:
                    ((GameCanvas2) GameScreen.instance).setAllActive(false);

                    GameScreen.connection.sendPacket( 0x300000A, null);
                    GameScreen.instance.animating = false;

                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    break;
                default:
            }
            // Every slot on any page holding the identical code string gets the new ready time: 20
            // s for 60 and 61, and 5 s for 62. A copy with ":x" appended differs and is left
            // alone.
            if(isCooldownCode(commandCode))
            {
                for(int i = 0; i < this.slotCodes.length; i++)
                {
                    for(int j = 0; j < 9; j++)
                    {
                        if(this.slotCodes[this.pageIndex][keyIndex].equals(this.slotCodes[i][j]))
                        {
                            String itemType = StringUtil.getField(this.slotCodes[i][j], 0);
                            String itemName = StringUtil.getField(this.slotCodes[i][j], 1);
                            switch(Short.parseShort(itemName))
                            {
                                case 50:
                                    this.readyTimes[i][j] = GameCanvas2.frameTime + 60000L;
                                    break;
                                case 60:
                                case 61:
                                    this.readyTimes[i][j] = GameCanvas2.frameTime + 20000L;
                                    break;
                                case 62:
                                    this.readyTimes[i][j] = GameCanvas2.frameTime + 5000L;
                                    break;
                            }
                        }
                    }
                }
            }
            return;
        } else if(this.pageIndex == 0 && keyIndex == 4)
        {
            // Slot 4 of page 0, when it does not hold a command, runs the default action.
            this.activateSlot((byte) 0, (byte) 4);
            return;
        }
        if(this.canUseSlot(keyIndex))
        {
            // The duration was set by the canUseSlot call just above. Zero casts at once, and
            // anything else queues the slot and waits in state 100.
            if(this.actionDuration == 0L)
            {
                GameScreen.connection.sendPacket( 0x7000004, null);
                this.castSlot(this.pageIndex, keyIndex);
                this.cancelAction();
            } else
            {
                this.queuedPage = this.pageIndex;
                this.queuedSlot = keyIndex;
                this.actionStart = GameCanvas2.frameTime;
                this.setState((byte) 100);
                GameScreen.connection.sendPacket( 0x7000004, null);
            }
            ((GameCanvas2) GameScreen.instance).clearKeys();
        }
    }

    /**
     * Fires the given slot of the given page and makes it current.
     */
    public final void castSlot(byte page, byte slot)
    {
        this.pageIndex = page;
        this.slotIndex = slot;
        String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][this.slotIndex], 0);
        String slotName = StringUtil.getField(this.slotCodes[this.pageIndex][this.slotIndex], 1);
        EntityDef entry;
        // entry.type picks where the effect plays: 0 on the player, or on
        // GameScreen.instance.player in states 11 and 12, 1 at the player's world position, 2 on
        // the target, and 3 at the target's world position.
        if(slotKind.equals("1"))
        {
            entry = findObject(slotName);
            switch(entry.type)
            {
                case 0:
                    if(this.state == 11 || this.state == 12)
                    {
                        Scheduler.playEffect(GameScreen.instance.player, entry.value, true);
                    } else
                    {
                        Scheduler.playEffect(this, entry.value, true);
                    }
                    break;
                case 1:
                    Scheduler.playEffectAt(this.getScreenX() + TileMap.viewX, this.getScreenY() + TileMap.viewY, entry.value, true);
                    break;
                case 2:
                    Scheduler.playEffect(EntityManager.target, entry.value, true);
                    break;
                case 3:
                    Scheduler.playEffectAt(EntityManager.target.getScreenX() + TileMap.viewX, EntityManager.target.getScreenY() + TileMap.viewY, entry.value, true);
                    break;
            }

        } else if(slotKind.equals("0"))
        {
            entry = findItem(slotName);

            switch(entry.type)
            {
                case 0:
                    Scheduler.playEffect(this, entry.value, true);
                    break;
                case 1:
                    Scheduler.playEffectAt(this.getScreenX() + TileMap.viewX, this.getScreenY() + TileMap.viewY, entry.value, true);
                    break;
                case 2:
                    Scheduler.playEffect(EntityManager.target, entry.value, true);
                    break;
                case 3:
                    Scheduler.playEffectAt(EntityManager.target.getScreenX() + TileMap.viewX, EntityManager.target.getScreenY() + TileMap.viewY, entry.value, true);
                    break;
            }
        }
        // 0x7000001 is sent after the effect, whatever the kind.
        GameScreen.connection.sendPacket( 0x7000001, null);

        // Every slot holding the same code gets the ready time now plus the duration in seconds.
        // The per-catalogue array is written too, so restoreCooldowns can put the times back after
        // the slots reload.
        for(int i = 0; i < this.slotCodes.length; i++)
        {
            for(int j = 0; j < 9; j++)
            {
                String itemType = StringUtil.getField(this.slotCodes[this.pageIndex][this.slotIndex], 0);
                String itemName = StringUtil.getField(this.slotCodes[this.pageIndex][this.slotIndex], 1);
                if(this.slotCodes[this.pageIndex][this.slotIndex].equals(this.slotCodes[i][j]))
                {
                    if(itemType.equals("0"))
                    {
                        long readyTime = GameCanvas2.frameTime + findItem(itemName).duration * 1000;
                        this.readyTimes[i][j] = readyTime;
                        itemCooldowns[indexOfItem(itemName)] = readyTime;
                    } else if(itemType.equals("1"))
                    {
                        long readyTime = GameCanvas2.frameTime + findObject(itemName).duration * 1000;
                        this.readyTimes[i][j] = readyTime;
                        objectCooldowns[indexOfObject(itemName)] = readyTime;
                    }
                }
            }
        }
    }

    /**
     * Entry for the current page and slot: an object for kind 1, an item for kind 0, otherwise
     * null, and also null when the name is unknown.
     */
    public final EntityDef currentItem()
    {
        String slotKind = StringUtil.getField(this.slotCodes[this.pageIndex][this.slotIndex], 0);
        String slotName = StringUtil.getField(this.slotCodes[this.pageIndex][this.slotIndex], 1);
        if(slotKind.equals("1"))
        {
            return findObject(slotName);
        } else if(slotKind.equals("0"))
        {
            return findItem(slotName);
        } else
        {
            return null;
        }
    }

    /**
     * Looks for the first active kind-1 entity on the hero's tile. It stores that entity's uid,
     * sends 0x6000018, clears keys, resets the entity's blink and returns true. Returns false when
     * there is none.
     */
    public static boolean tryEnterNearby(Character hero)
    {
        int entityCount = EntityManager.count();
        for(int i = 0; i < entityCount; i++)
        {
            GameObject obj = EntityManager.getAt(i);
            if(obj.kind == 1 && obj.tileX == hero.tileX && obj.tileY == hero.tileY)
            {
                Beacon sprite = (Beacon) obj;
                if(sprite.isActive())
                {
                    ActionBar.pendingTargetId = obj.uid;
                    GameScreen.connection.sendPacket( 0x6000018, null);
                    ((GameCanvas2) GameScreen.instance).clearKeys();
                    sprite.resetBlink();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends ":x" to every item slot whose entry has a row of 0 or less, the same rule canUseSlot
     * refuses, so paintSlotBar crosses it. Object and command slots are left unchanged.
     */
    public final void markUnavailable()
    {
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 9; j++)
            {
                String slotKind = StringUtil.getField(this.slotCodes[i][j], 0);
                String slotName = StringUtil.getField(this.slotCodes[i][j], 1);
                EntityDef entry;
                if(slotKind.equals("0"))
                {
                    entry = findItem(slotName);
                    if(entry != null && entry.row <= 0 && !this.slotCodes[i][j].endsWith(":x"))
                    {
                        this.slotCodes[i][j] += ":x";
                    }
                }
            }
        }
    }

    /**
     * Only state 100 is affected. It is set directly, bypassing setState, and the action returns
     * to 0.
     */
    public final void cancelAction()
    {
        if(this.state == 100)
        {
            this.state = 0;
            this.setAction((byte) 0);
        }
    }

    /**
     * Resets per-session arrays and paths. scope 1 stops there. Any other value also drops the
     * titles, both catalogues and their cooldowns, and zeroes effects.
     */
    public final void resetSession(byte scope)
    {
        this.moveQueued = false;
        this.moveBlocked = false;
        // Fresh five-entry arrays for the heal and damage kinds, values and ages.
        this.healKinds = new byte[5];
        this.healValues = new int[5];
        this.healAges = new byte[5];
        this.damageKinds = new byte[5];
        this.damageValues = new int[5];
        this.damageAges = new byte[5];
        this.pendingMoves.removeAllElements();
        this.path.removeAllElements();
        if(scope == 1)
        {
            return;
        }
        this.title = null;
        this.subtitle = null;
        catalogue = null;
        objects = null;
        itemCooldowns = null;
        objectCooldowns = null;
        int len = this.statusEffects.length;
        for(int i = 0; i < len; i++)
        {
            this.statusEffects[i] = 0;
        }
    }


    /**
     * True only while the player stands on its base tile and (col, row) falls on a portal. Each
     * portal covers 2 by 2 tiles: one at row 4, col 7 matches cols 7–8 and rows 4–5. The matching
     * portal is stored in TileMap.skinType.
     */
    public static boolean isWalkableTile(short col, short row)
    {
        // The portal test runs only while the player stands on its target tile, that is, not
        // mid-walk.
        if(ActionBar.getInstance().tileX == ActionBar.getInstance().targetTileX && ActionBar.getInstance().tileY == ActionBar.getInstance().targetTileY)
        {
            boolean isValid = false;
            byte portalCount = (byte) TileMap.objectPositions.length;
            for(byte i = 0; i < portalCount; i++)
            {
                if((col == TileMap.objectPositions[i][1] || col == TileMap.objectPositions[i][1] + 1) && (row == TileMap.objectPositions[i][0] || row == TileMap.objectPositions[i][0] + 1))
                {
                    isValid = true;
                    TileMap.skinType = i;
                    break;
                }
            }
            return isValid;
        } else
        {
            return false;
        }
    }

    /**
     * Checks tiles two steps away along each stepOffsets vector, e.g. (+2, 0) or (-2, -2). The
     * actor moves to the centre of the first one that is not a portal and for which
     * TileMap.isPassable returns true. If none qualifies the actor stays.
     */
    public static void snapToTile(Character actor)
    {
        boolean success = false;
        for(int i = 0; i < ActionBar.stepOffsets.length; i++)
        {
            for(int j = 0; j < ActionBar.stepOffsets[i].length; j++)
            {
                if(!isWalkableTile((short) (actor.tileY + (ActionBar.stepOffsets[i][j][0] << 1)), (short) (actor.tileX + (ActionBar.stepOffsets[i][j][1] << 1))))
                {
                    if(TileMap.isPassable((short) (actor.tileX + (ActionBar.stepOffsets[i][j][1] << 1)), (short) (actor.tileY + (ActionBar.stepOffsets[i][j][0] << 1))))
                    {
                        success = true;
                        actor.setPosition(TileMap.screenXFor(actor.tileX + (ActionBar.stepOffsets[i][j][1] << 1), actor.tileY + (ActionBar.stepOffsets[i][j][0] << 1)), TileMap.screenYFor(actor.tileX + (ActionBar.stepOffsets[i][j][1] << 1), actor.tileY + (ActionBar.stepOffsets[i][j][0] << 1)));
                        TileMap.needsRefresh = true;
                        break;
                    }
                }
            }
            if(success)
            {
                break;
            }
        }
    }


    /**
     * Restores ready times after a reload. When both cooldown arrays are null, pages 0 and 1
     * become ready now and page 2 keeps its times. Otherwise each item or object slot takes its
     * stored time by catalogue position, unknown names keep their time, and commands and empty
     * slots become ready now.
     */
    public final void restoreCooldowns()
    {
        if(ActionBar.itemCooldowns == null && ActionBar.objectCooldowns == null)
        {
            for(int g = 0; g < 2; g++)
            {
                for(int h = 0, z = this.readyTimes[g].length; h < z; h++)
                {
                    this.readyTimes[g][h] = GameCanvas2.frameTime;
                }
            }
            return;
        } else
        {
            for(int g = 0, z = this.slotCodes.length; g < z; g++)
            {
                for(int h = 0, i = this.slotCodes[g].length; h < i; h++)
                {
                    int index;
                    String itemType = StringUtil.getField(this.slotCodes[g][h], 0);
                    String itemName = StringUtil.getField(this.slotCodes[g][h], 1);

                    if(itemType.equals("0"))
                    {
                        if(ActionBar.itemCooldowns != null)
                        {
                            if((index = ActionBar.indexOfItem(itemName)) >= 0)
                            {
                                this.readyTimes[g][h] = ActionBar.itemCooldowns[index];
                            }
                        } else
                        {
                            this.readyTimes[g][h] = GameCanvas2.frameTime;
                        }
                    } else if(itemType.equals("1"))
                    {
                        if(ActionBar.objectCooldowns != null)
                        {
                            if((index = ActionBar.indexOfObject(itemName)) >= 0)
                            {
                                this.readyTimes[g][h] = ActionBar.objectCooldowns[index];
                            }
                        } else
                        {
                            this.readyTimes[g][h] = GameCanvas2.frameTime;
                        }
                    } else
                    {
                        this.readyTimes[g][h] = GameCanvas2.frameTime;
                    }
                }
            }
        }
    }


    /**
     * code 0, 1 or 2 selects command 60 + code and gives each matching slot 20, 20 or 5 seconds.
     * With skipNonExist false the time is then set back to now, so code 2 becomes ready at once
     * instead of after 5 s.
     */
    public final void applyCooldown(byte code, boolean skipNonExist)
    {
        for(int g = 0; g < this.slotCodes.length; g++)
        {
            for(int h = 0; h < 9; h++)
            {
                if(StringUtil.getField(this.slotCodes[g][h], 0).equals("2") && Short.parseShort(StringUtil.getField(this.slotCodes[g][h], 1)) == code + 60)
                {
                    switch(code)
                    {
                        case 0:
                        case 1:
                            this.readyTimes[g][h] = GameCanvas2.frameTime + 20000L;
                            break;
                        case 2:
                            this.readyTimes[g][h] = GameCanvas2.frameTime + 5000L;
                            break;
                    }
                    if(!skipNonExist)
                    {
                        this.readyTimes[g][h] = GameCanvas2.frameTime;
                    }
                }
            }
        }
    }

    /**
     * True for commands 60, 61 and 62, the ones with slot cooldowns.
     */
    private static boolean isCooldownCode(short code)
    {
        if(code == 60 || code == 60 || code == 61 || code == 62)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes the first four fields of code into page 0 slot 4, then refreshes the bar. Any fifth
     * field, such as the "x" flag, is dropped.
     */
    public final void setSlotCode(byte page, byte slot, String code)
    {
        String slotKind = StringUtil.getField(code, 0);
        String slotName = StringUtil.getField(code, 1);
        String slotTag = StringUtil.getField(code, 2);
        String slotIcon = StringUtil.getField(code, 3);

        this.slotCodes[0][4] = slotKind + ":" + slotName + ":" + slotTag + ":" + slotIcon;
        GameScreen.instance.saveSkillKeys();
    }


}
