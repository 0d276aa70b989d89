package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Client;
import main.Config;
import main.Resources;
import main.Unpacker;

/**
 * Singleton actor for the local player that also owns the action bar. It holds three pages of nine
 * slot codes, their ready times, and up to ten party members in slots. Slot codes are
 * colon-separated. Field 0 is the kind: -1 empty, 0 catalogue item, 1 object, 2 built-in command
 * code. Field 1 is the name or code, field 3 an icon index, and an optional field 4 "x" marks the
 * slot as unusable.
 */
public final class ActionBar extends GameActor
{
    /**
     * Object catalogue searched by title; its indexes line up with objectCooldowns.
     */
    public static Friend[] objects;

    public GameActor[] slots;

    /**
     * Private, so getInstance is the only way to create it. It starts as type 5 with ten empty
     * party slots.
     */
    private ActionBar()
    {
        this.type = 5;
        this.slots = new GameActor[10];
    }

    /**
     * Reads the player record. The reads must keep this exact order and width, because each one
     * consumes the next field of the stream. On IOException the remaining fields keep whatever
     * they held and the actor is not registered.
     */
    public final void readState(DataInputStream stream)
    {
        try
        {
            // Status flags are cleared first so a record never carries effects over from the
            // previous one.
            this.armored = false;
            this.poisoned = false;
            this.frozen = false;
            this.burning = false;
            this.stunned = false;
            this.sleeping = false;
            this.confused = false;
            this.charmed = false;
            this.silenced = false;

            this.lastRefresh = GameScene.nowTime;
            this.progress = stream.readInt();
            this.progressMax = stream.readInt();
            this.id = stream.readLong();
            this.type = 5;
            // A negative id marks a type 4 actor; any other id stays type 5.
            if(this.id < 0L)
            {
                this.type = 4;
            } else
            {
                this.type = 5;
            }
            Client.selectPlayer(this.id);
            this.clan = stream.readByte();
            // This byte is read and discarded to stay aligned with the fields that follow.
            stream.readByte();
            this.rankId = stream.readByte();
            this.power = stream.readShort();
            this.name = stream.readUTF();
            this.hp = stream.readInt();
            this.skill = stream.readInt();
            this.level = stream.readInt();
            this.maxHp = stream.readInt();
            this.mana = stream.readInt();
            this.maxMana = stream.readInt();
            this.rank = stream.readByte();
            this.state = stream.readByte();
            // State 2 is stored but not passed to setState.
            if(this.state != 2)
            {
                this.setState(this.state);
            }
            this.maxSpeed[0] = stream.readByte();
            // The second speed is the first halved with a right shift: 13 gives 6.
            this.maxSpeed[1] = (byte) (this.maxSpeed[0] >> 1);
            this.variant = stream.readByte();
            baseRange = stream.readByte();

            stats = Resources.loadStats(stream.readUTF());

            // codes above 48 select a variant and, depending on the platform, a replacement stats value
            if(stats[3] > 48)
            {

                byte[] group = {
                    14, 13, 10, 2, 11, 12, 16, 15, 18, 17, 19, 20
                };
                // Every three consecutive codes share one table entry: 49–51 use index 0, 52–54
                // index 1, up to 82–84 at index 11. Valid codes are therefore 49 to 84. Example:
                // 55 gives (55 - 49) / 3 = 2, so variant 10 and, on platform 1, stats value 17.
                variant = group[(stats[3] - 49) / 3];

                if (Client.platform == 1)
                {
                    byte[] group1 = {
                        2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48
                    };
                    stats[3] = (short) group1[(stats[3] - 49) / 3];
                }
                else if (Client.platform == 0)
                {
                    // Platform 0 clears the value; any other platform keeps the original code.
                    stats[3] = 0;
                }
            }

            // Party slots are emptied on every record, which also opens the scene menu and clears
            // busy.
            ActionBar.getInstance().clearChildren();
            // Cast to byte, so a sum outside -128..127 wraps.
            heightOffset = (byte) (getheightOffset(0, stats)
                                   + Client.tierBonus);

            // Only the first record registers the actor, with action 0 and direction 1. Later
            // records update the fields of the instance already registered.
            if(EntityManager.findById(this.id) == null)
            {
                this.setAction((byte) 0);
                this.setDirection((byte) 1);
                EntityManager.addEntity(this);
            }
        }
        catch(IOException ioexception) { }
    }

    /**
     * Puts the current, last, alternate and base tile fields all on the tile under the position,
     * so no stale tile remains. That tile is then passed to markTile with true.
     */
    public final void findFreeDir()
    {
        this.tileRow = this.lastRow = this.altRow = this.baseRow = MapData.tileRowOf(this.posX, this.posY);
        this.tileCol = this.lastCol = this.altCol = this.baseCol = MapData.tileColOf(this.posX, this.posY);
        MapData.markTile(this.tileRow, this.tileCol, true);
    }

    /**
     * Replaces the item catalogue from a packed blob. The first unpacked byte goes to the
     * PacketDispatcher constructor and the entries follow. itemCooldowns is recreated at the new
     * entry count, so stored item cooldowns are lost. On IOException the trace is printed and
     * itemCooldowns keeps its previous array.
     */
    public static final void loadFilter(byte[] data)
    {
        try
        {
            byte[] filterData = (new Unpacker()).unpack(data);

            ByteArrayInputStream bis = new ByteArrayInputStream(filterData);
            DataInputStream dis = new DataInputStream(bis);
            filter = new PacketDispatcher(dis.readByte());
            filter.readEntries(dis);
            dis.close();
            bis.close();

            itemCooldowns = null;
            itemCooldowns = new long[filter.entries.length];
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public static final void isDiagonal() {}

    /**
     * Linear search by title; the first match wins. Null means no catalogue is loaded or no title
     * matches.
     */
    public static UnitData findItem(String name)
    {
        if(filter != null)
        {
            for(int i = 0; i < filter.entries.length; i++)
            {
                if(filter.entries[i].title.equals(name))
                {
                    return filter.entries[i];
                }
            }

            return null;
        } else
        {
            return null;
        }
    }

    /**
     * Same search returning the position, which is also the index into itemCooldowns; -1 when
     * absent.
     */
    public static int indexOfItem(String name)
    {
        if(filter != null)
        {
            for(int i = 0; i < filter.entries.length; i++)
            {
                if(filter.entries[i].title.equals(name))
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
     * Position in objects, matching objectCooldowns; -1 when absent or no objects are loaded.
     */
    public static int indexOfObject(String id)
    {
        if(objects != null)
        {
            for(int i = 0; i < objects.length; i++)
            {
                if(objects[i].title.equals(id))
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
     * First object with this title, or null.
     */
    public static Friend findObject(String name)
    {
        if(objects != null)
        {
            for(int i = 0; i < objects.length; i++)
            {
                if(objects[i].title.equals(name))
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
     * While casting (state 100) a filled arc grows with elapsed time: degrees = elapsed * (380000
     * / actionDuration) / 1000. For a 2000 ms cast the factor is 190, so 1000 ms in gives 190° and
     * the arc passes a full circle just before the end. State 100 is only entered with a non-zero
     * actionDuration, which keeps the division defined. Durations above 380000 ms give a factor of
     * 0 and no arc.
     */
    public final void paint(Graphics g)
    {
        int curX = this.getX();
        int curY = this.getY();
        if(this.state == 100)
        {
            g.setColor(71, 153, 243);
            long timePassed = GameScene.nowTime - this.actionStart;
            g.fillArc(curX - 32, curY - 20, 64, 40, 180, (int) (timePassed * (380000L / this.actionDuration) / 1000L));
        }
        super.paint(g);
    }

    public boolean filterByType;
    public boolean filterByName;
    public boolean hideLocked;

    /**
     * Button centres as offsets from the bottom-right corner: a centre sits at (screenW - x,
     * screenH - y), and touches count within 20 pixels of it. Left buttons stand for slots 0–4 of
     * the current page; right buttons are fixed commands.
     */
    public static int[][] leftButtonPos ={{93,20},{115,58},{100,100},{58,115},{20,93}};
    public static int[][] rightButtonPos ={{425,23},{360,23},{295,23},{230,23},{165,23}};

    /**
     * Keypad-mode bar: background, progress strip, and the nine slots of the current page with
     * icons, unusable crosses, cooldown sweeps and blinking outlines.
     */
    public final void paintSlotBar(Graphics g)
    {
        g.setClip(0, 0, GameScene.screenW, GameScene.screenH);

        // the bar slides down, switches to the next page at the bottom and slides back up
        if (this.bounceActive)
        {
            // bounceOffset steps 20 → 10 → 0 while sliding down. At 0 the page advances (0, 1, 2,
            // then back to 0) and the offset climbs 10 → 20, where the slide stops. Slot tops sit
            // at screenH - bounceOffset, so 0 puts them below the screen.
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
            if (this.bounceOffset == 0)
            {
                this.bounceUp = true;

                this.pageIndex += 1;
                if (this.pageIndex > 2)
                {
                    this.pageIndex = 0;
                }
            }
        }
        g.setColor(0);
        g.fillRect(0, GameScene.screenH - 25, GameScene.screenW, 25);
        g.setColor(TextUtil.palette[TextUtil.themeIndex][7]);
        g.fillRect(0, GameScene.screenH - 20, GameScene.screenW, 20);
        if(!Client.hudHidden)
        {
            Client.hudIcons.drawFrame(g, 1, 0, GameScene.screenH-24,   0);
            Client.hudIcons.drawFrame(g, 1, GameScene.screenW-Client.hudIcons.frameWidth(1), GameScene.screenH-24, StringUtil.flipH);
        }

        // A zero maximum would divide by zero in the fill width below, so it is forced to 1 with
        // no progress.
        if(this.progressMax == 0)
        {
            this.progressMax = 1;
            this.progress = 0;
        }


            // The strip is made of centred 10-pixel cells: a 240-pixel screen gives 21 cells, 210
            // pixels starting at x = 15. The filled width is progress * 210 / progressMax, or the
            // full width once progress reaches the maximum. It is computed in long, so the product
            // cannot overflow int.
            int i = (GameScene.screenW - 30) / 10;
            long j = i * 10;
            if (this.progress < this.progressMax)
            {
                j = this.progress * j / this.progressMax;
            }
            for (int k = 0; k < j; k++)
            {
                // Each filled pixel column gets its own colour, interpolated between the two
                // endpoints across the filled width.
                g.setColor(TextUtil.lerpColor(16384767, 7667709, k, (int) j));
                g.fillRect((GameScene.screenW - i * 10 >> 1) + k, GameScene.screenH - 20 - 4, 1, 2);
            }

            g.setColor(TextUtil.palette[TextUtil.themeIndex][10]);
            for (int k = 0; k < i; k++)
            {
                g.drawRect((GameScene.screenW - i * 10 >> 1) + k * 10, GameScene.screenH - 20 - 5, 10, 3);
            }

             // Inset that centres a 12-pixel frame in the slot: slotSize 20 gives 4.
             byte offset = (byte) (Client.slotSize - 12 >> 1);
             // All pages hold the same number of slots, so page 0's length serves the current
             // page.
             int length = this.slotCodes[0].length;

            for (int slotIndex = 0; slotIndex < length; slotIndex++)
            {
                int slotX = Client.margin / 2 + slotIndex * (Client.slotSize + Client.slotGap);
                String slotId = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 0);
                String itemName = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 1);
                String iconIndex = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 3);
                String invalidFlag = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 4);
                g.setColor(0);
                g.drawRect(slotX - 1,    GameScene.screenH -this.bounceOffset - 1, Client.slotSize + 2, Client.slotSize + 2);
                g.setColor(TextUtil.palette[TextUtil.themeIndex][10]);
                g.drawRect(slotX, GameScene.screenH- this.bounceOffset , Client.slotSize, Client.slotSize);
                g.setColor(0);
                g.drawRect(slotX + 1, GameScene.screenH - this.bounceOffset + 1, Client.slotSize - 2, Client.slotSize - 2);
                g.drawRect(slotX + 2, GameScene.screenH - this.bounceOffset + 2, Client.slotSize - 4, Client.slotSize - 4);
                if(!slotId.equals("-1"))
                {
                    if(slotId.equals("0"))
                    {
                        UnitData filterEntry = findItem(itemName);
                        if(filterEntry != null)
                        {
                            Client.hudIcons.drawFrame(g, filterEntry.spawnDelay, slotX + offset + 1, GameScene.screenH - this.bounceOffset + offset + 1, 0);

                            // A red cross marks an item that cannot be used now. That means the hp
                            // percentage is above its threshold, the level is below minLevel, or
                            // the variant matches its slot restriction under filterByType. It also
                            // marks the "f36" entry under filterByName, and any item while
                            // hideLocked is set.
                            if(filterEntry.targetId != -1 && this.hp * 100 / this.maxHp > filterEntry.targetId || this.level < filterEntry.minLevel || this.level < filterEntry.minLevel || this.filterByType && filterEntry.slot != -1 && this.variant == filterEntry.slot || this.filterByName && filterEntry.title.equals("f36") || this.hideLocked)
                            {
                                // The current colour is saved and restored around the cross.
                                int previousColor = g.getColor();
                                g.setColor(16711680);
                                g.drawLine(slotX, GameScene.screenH - this.bounceOffset, slotX + Client.slotSize, GameScene.screenH - this.bounceOffset + Client.slotSize);
                                g.drawLine(slotX + 1, GameScene.screenH - this.bounceOffset, slotX + 1 + Client.slotSize, GameScene.screenH - this.bounceOffset + Client.slotSize);
                                g.drawLine(slotX, GameScene.screenH - this.bounceOffset + Client.slotSize, slotX + Client.slotSize, GameScene.screenH - this.bounceOffset);
                                g.drawLine(slotX + 1, GameScene.screenH - this.bounceOffset + Client.slotSize, slotX + 1 + Client.slotSize, GameScene.screenH - this.bounceOffset);
                                g.setColor(previousColor);
                            }
                        } else
                        {
                            // An item slot whose name is no longer in the catalogue is emptied
                            // here, during painting, and the bar is refreshed.
                            this.slotCodes[this.pageIndex][slotIndex] = "-1:-1:-1:-1";
                            Client.instance.refreshBar();
                        }

                    } else if(slotId.equals("1"))
                    {
                        short iconId = Short.parseShort(iconIndex);
                        Client.hudIcons.drawFrame(g, iconId, slotX + offset + 1, GameScene.screenH - this.bounceOffset + offset + 1, 0);
                        Friend objEntry = findObject(itemName);
                        // A missing object marks the slot with ":x". The endsWith check keeps the
                        // flag from being appended again every frame.
                        if(objEntry == null && !this.slotCodes[this.pageIndex][slotIndex].endsWith(":x"))
                        {
                            this.slotCodes[this.pageIndex][slotIndex] += ":x";
                        }
                    } else if(slotId.equals("2")) {
                         int offset2 = 0;
                        // Command codes start at 50, so code c reads row c - 50 of Resources.table
                        // for its icon frame.
                        int ica  =Integer.parseInt(Resources.table[Short.parseShort(itemName) - 50][1]);
                        // These four frames are drawn 2 pixels further in.
                        if((ica == 7) || (ica == 10)||(ica == 28)||(ica == 29))
                        {
                            offset2 = 2;
                        }
                        Client.hudIcons.drawFrame(g,Integer.parseInt(Resources.table[Short.parseShort(itemName) - 50][1]), slotX + offset + offset2, GameScene.screenH - this.bounceOffset + offset + offset2, 0);
                    }

                    // The "x" flag crosses the slot whatever its kind.
                    if(invalidFlag.equals("x"))
                    {
                        int previousColor = g.getColor();
                        g.setColor(16711680);
                        g.drawLine(slotX, GameScene.screenH - this.bounceOffset, slotX + Client.slotSize, GameScene.screenH - this.bounceOffset + Client.slotSize);
                        g.drawLine(slotX + 1, GameScene.screenH - this.bounceOffset, slotX + 1 + Client.slotSize, GameScene.screenH - this.bounceOffset + Client.slotSize);
                        g.drawLine(slotX, GameScene.screenH - this.bounceOffset + Client.slotSize, slotX + Client.slotSize, GameScene.screenH - this.bounceOffset);
                        g.drawLine(slotX + 1, GameScene.screenH - this.bounceOffset + Client.slotSize, slotX + 1 + Client.slotSize, GameScene.screenH - this.bounceOffset);
                        g.setColor(previousColor);
                    }
                }

                // Cooldown sweeps apply to items, objects and command codes 60–62. Field 1 is
                // parsed as a short for every other slot, including empty ones whose field is
                // "-1".
                if (slotId.equals("0") || slotId.equals("1") || isCooldownCode(Short.parseShort(itemName)) )
                {
                    // Default sweep length is 20000 ms. Catalogue durations are in seconds;
                    // command 50 uses 60000 ms and 62 uses 5000 ms.
                    long itemduration = 20000L;
                    if(slotId.equals("0"))
                    {
                        UnitData filterEntry = findItem(itemName);
                        if(filterEntry != null)
                        {
                            itemduration = filterEntry.duration * 1000;
                        }
                    } else if(slotId.equals("1"))
                    {
                        Friend objEntry = findObject(itemName);
                        if(objEntry != null)
                        {
                            itemduration = objEntry.duration * 1000;
                        }
                    } else if(slotId.equals("2"))
                    {
                        if(Short.parseShort(itemName) == 50)
                        {
                            itemduration = 60000L;
                        }
                        else if(Short.parseShort(itemName) == 62)
                        {
                            itemduration = 5000L;
                        }

                    }

                    int x = slotX;
                    int y = GameScene.screenH - this.bounceOffset;
                    // Milliseconds per degree of sweep: a 20000 ms duration gives 55, so 11000 ms
                    // remaining draws 200°. A slot past its ready time draws nothing.
                    int factor = (int) (itemduration / 360L);

                    int cooldown;
                    long remaining;

                    if ((remaining = this.readyTimes[this.pageIndex][slotIndex] - GameScene.nowTime) <= 0L)
                        cooldown = 0;
                    else
                        cooldown = (int)(remaining / factor);

                    if(cooldown > 0)
                    {
                        int color = g.getColor();
                        g.setColor(4692467);

                        int syy = slotX + 1;
                        int sww = Client.slotSize-1;
                    int ooy =    GameScene.screenH - this.bounceOffset + 1;
                    int hhx =    Client.slotSize-1;
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        // The arc is larger than the slot and clipped to its interior, so it fills
                        // the slot as a pie sector. The previous clip is restored afterwards.
                        g.setClip(syy,ooy,sww,hhx);

                        g.fillArc(x - 2, y - 2, Client.slotSize + 4, Client.slotSize + 4, 0, cooldown);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        g.setColor(color);

                    }
                }
                if(this.blinkActive)
                {
                    // Only slots whose code ends with the two characters in Resources.strings[331]
                    // blink. blinkCounter wraps after 10000 and the outline toggles every fourth
                    // count. The counter advances once per matching slot per frame, so several
                    // matching slots toggle more often.
                    if(this.slotCodes[this.pageIndex][slotIndex].substring(this.slotCodes[this.pageIndex][slotIndex].length() - 2).equals(Resources.strings[331]))
                    {
                        if(this.blinkOn)
                        {
                            g.setColor(65535);
                            g.drawRect(slotX,    GameScene.screenH -this.bounceOffset , Client.slotSize, Client.slotSize);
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
                    g.setColor(TextUtil.palette[TextUtil.themeIndex][10]);
                }
            }

        Client.hudIcons.drawStrip(g,  Client.margin / 2,GameScene.screenH - this.bounceOffset, Client.slotSize + Client.slotGap);
        g.drawLine(Client.margin / 2, GameScene.screenH- 2, GameScene.screenW - Client.margin / 2, GameScene.screenH - 2);
        g.setColor(0);
        g.drawLine(Client.margin / 2, GameScene.screenH - 3, GameScene.screenW - Client.margin / 2, GameScene.screenH - 3);

    }


    /**
     * Touch-mode buttons: highlights the button under the finger, maps slots 0–4 of the current
     * page onto the five left buttons, and draws the five right command buttons.
     */
    public final void paintSideButtons(Graphics g)
    {
        g.setClip(0, 0, GameScene.screenW, GameScene.screenH);

        byte activeLeft = -1;
        byte activeRight = -1;
        // (-1, -1) means no touch. Where circles overlap, the last matching button wins.
        if(GameScene.touchPos[0] != -1 && GameScene.touchPos[1] != -1)
        {
            for(int i = 0; i < leftButtonPos.length; i++)
            {
                int dx = GameScene.touchPos[0]-(GameScene.screenW - leftButtonPos[i][0]);
                int dy = GameScene.touchPos[1]-(GameScene.screenH  - leftButtonPos[i][1]);
                int disSqr = dx * dx + dy * dy;
                if(Resources.sqrt(disSqr) < 20)
                {
                    activeLeft = (byte) i;
                }
            }

            for(int i = 0; i < rightButtonPos.length; i++)
            {
                int dx = GameScene.touchPos[0] -(GameScene.screenW - rightButtonPos[i][0]);
                int dy = GameScene.touchPos[1] -(GameScene.screenH - rightButtonPos[i][1]);
                int disSqr = dx * dx + dy * dy;
                if(Resources.sqrt(disSqr) < 20)
                {
                    activeRight = (byte) i;
                }
            }
        }

        // In touch mode a page change happens at once, without the slide used by the keypad bar.
        if (this.bounceActive)
        {
            this.bounceActive = false;
            this.pageIndex += 1;
            if (this.pageIndex > 2)
            {
                this.pageIndex = 0;
            }
        }
        int slotSize = Client.slotSize;
        int length = this.slotCodes[0].length;
        // Only the first five slots have a button.
        for(int slotIndex = 0; slotIndex < length && slotIndex < 5; slotIndex++)
        {
            String slotId = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 0);
            String itemName = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 1);
            String iconIndex = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 3);
            String invalidFlag = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 4);

            // Unlike the keypad bar, a slot flagged "x" shows no icon here.
            if(!slotId.equals("-1") && !invalidFlag.equals("x"))
            {
                if(slotId.equals("0"))
                {
                    UnitData filterEntry = findItem(itemName);
                    if(filterEntry != null)
                    {

                        // Icons are drawn 16 pixels up and left of the button centre.
                        Client.hudIcons.drawFrame(g, filterEntry.spawnDelay,(GameScene.screenW - leftButtonPos[slotIndex][0]) - 16,(GameScene.screenH -leftButtonPos[slotIndex][1]) - 16 , 0);
                        if (slotIndex == -1)
                        {
                            Client.hudIcons.drawFrame(g, filterEntry.spawnDelay,
                            GameScene.screenW - leftButtonPos [slotIndex][0] - 16,
                                          GameScene.screenH - leftButtonPos [slotIndex][1] - 16
                                            , 0);
                        }
                        // Here only the hp threshold and the minimum level decide the cross.
                        if((filterEntry.targetId == -1 || this.hp*100/ this.maxHp <= filterEntry.targetId) && this.level >= filterEntry.minLevel)
                        {

                        }
                        else
                        {
                            int previousColor = g.getColor();
                            int x = (GameScene.screenW - leftButtonPos[slotIndex][0]) - 16;
                            int y = (GameScene.screenH - leftButtonPos[slotIndex][1]) - 16;
                            g.setColor(16711680);
                            g.drawLine(x , y , x + Client.slotSize, y + Client.slotSize);
                            g.drawLine(x + 1, y, x + 1 + Client.slotSize, y + Client.slotSize);
                            g.drawLine(x, y + Client.slotSize, x + Client.slotSize, y);
                            g.drawLine(x + 1, y + Client.slotSize, x + 1 + Client.slotSize, y);
                            g.setColor(previousColor);
                        }
                    } else
                    {
                        // As on the keypad bar, an item missing from the catalogue empties its
                        // slot and refreshes the bar.
                        this.slotCodes[this.pageIndex][slotIndex] = "-1:-1:-1:-1";
                        Client.instance.refreshBar();
                    }
                } else if(slotId.equals("1"))
                {
                    short animIndex = Short.parseShort(iconIndex);
                    Client.hudIcons.drawFrame(g, animIndex,(GameScene.screenW - leftButtonPos[slotIndex][0]) - 16,(GameScene.screenH -leftButtonPos[slotIndex][1]) - 16 , 0);
                    if (slotIndex == -1)
                    {
                        Client.hudIcons.drawFrame(g, animIndex,
                        GameScene.screenW - leftButtonPos [slotIndex][0] - 16,
                                      GameScene.screenH - leftButtonPos [slotIndex][1] - 16
                                        , 0);
                    }
                    Friend objEntry = findObject(itemName);
                    if(objEntry == null && !this.slotCodes[this.pageIndex][slotIndex].endsWith(":x"))
                    {
                        this.slotCodes[this.pageIndex][slotIndex] += ":x";
                    }
                } else if(slotId.equals("2")) {
                    Integer.parseInt(Resources.table[Short.parseShort(itemName) - 50][1]);
                    Client.hudIcons.drawFrame(g,Integer.parseInt(Resources.table[Short.parseShort(itemName) - 50][1]), GameScene.screenW - leftButtonPos[slotIndex][0] - 16, GameScene.screenH - leftButtonPos[slotIndex][1] - 16, 0);
                    if (slotIndex == -1)
                    {
                        Client.hudIcons.drawFrame(g,Integer.parseInt(Resources.table[Short.parseShort(itemName) - 50][1]), GameScene.screenW - leftButtonPos[slotIndex][0] - 16 , GameScene.screenH - leftButtonPos[slotIndex][1] - 16, 0);
                    }
                }
            }

            if(slotId.equals("0") || slotId.equals("1") || isCooldownCode(Short.parseShort(itemName)))
            {
                long itemduration = 20000L;
                if(slotId.equals("0"))
                {
                    UnitData filterEntry = findItem(itemName);
                    if(filterEntry != null)
                    {
                        itemduration = filterEntry.duration * 1000;
                    }
                } else if(slotId.equals("1"))
                {
                    Friend objEntry = findObject(itemName);
                    if(objEntry != null)
                    {
                        itemduration = objEntry.duration * 1000;
                    }
                }else if(slotId.equals("2"))
                {
                    if(Short.parseShort(itemName) == 50)
                    {
                        itemduration = 60000L;
                    }
                    else if(Short.parseShort(itemName) == 62)
                    {
                        itemduration = 5000L;
                    }

                }

                int x = GameScene.screenH;
                int y = this.bounceOffset;
                int factor = (int) (itemduration / 360L);

                int cooldown;
                long remaining;

                if ((remaining = this.readyTimes[this.pageIndex][slotIndex] - GameScene.nowTime) <= 0L)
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
                    // The sweep is a 36-pixel circle over the button.
                    g.fillArc((GameScene.screenW - leftButtonPos[slotIndex][0]) - 16, (GameScene.screenH - leftButtonPos[slotIndex][1]) - 16, 36, 36, 0, cooldown);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.setColor(color);

                }
            }
            if(this.blinkActive)
            {
                if(this.slotCodes[this.pageIndex][slotIndex].substring(this.slotCodes[this.pageIndex][slotIndex].length() - 2).equals(Resources.strings[332]))
                {
                    boolean blink2 = this.blinkOn;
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
                g.setColor(TextUtil.palette[TextUtil.themeIndex][10]);
            }
        }

        // Left buttons use icon 1, or icon 10 when touched.
        for(int j = 0; j < leftButtonPos.length; j++)
        {
            if(j == activeLeft)
            {
                g.drawImage(StringUtil.icons[10].image, GameScene.screenW - leftButtonPos[j][0], GameScene.screenH -leftButtonPos[j][1], 3);
            }
            else
                {
                	g.drawImage(StringUtil.icons[1].image, GameScene.screenW - leftButtonPos[j][0], GameScene.screenH - leftButtonPos[j][1], 3);
                }
        }
        for(int i = 0; i < rightButtonPos.length; i++)
        {
            // While Client.instance.blinking is set, button 3 alternates with icon 11, two counts
            // of blinkTimer each way.
            if (i == 3)
            {
                if(Client.instance.blinking)
                {

                    if (Client.instance.blinkTimer % 4 < 2)
                    {
                        g.drawImage(StringUtil.icons[11].image, GameScene.screenW - rightButtonPos[i][0], GameScene.screenH - rightButtonPos[i][1], 3);
                    }
                    else
                    {
                        g.drawImage(StringUtil.icons[i+5].image, GameScene.screenW - rightButtonPos[i][0], GameScene.screenH - rightButtonPos[i][1], 3);
                    }
                }
                else
                {
                    g.drawImage(StringUtil.icons[i + 5].image, GameScene.screenW - rightButtonPos[i][0], GameScene.screenH - rightButtonPos[i][1], 3);
                }

            }else
            {
                // Right button i uses icon i + 5, with icon 10 drawn over it when touched.
                g.drawImage(StringUtil.icons[i + 5].image, GameScene.screenW - rightButtonPos[i][0], GameScene.screenH - rightButtonPos[i][1], 3);
            }
            if(i == activeRight)
            {
                g.drawImage(StringUtil.icons[10].image, GameScene.screenW - rightButtonPos[i][0], GameScene.screenH -rightButtonPos[i][1], 3);
            }
        }
    }

    /**
     * Lists party members down the left side. Names are cut to two characters plus "..", and rows
     * sit 25 pixels apart. The list shifts down 11 pixels per effect level, and by a line height
     * plus 4 when Client.pendingItems is not empty.
     */
    public final void paintChildren(Graphics g)
    {
        int maxWidth = 0;
        for(int i = 0; i < 10; i++)
        {
            if(this.slots[i] != null)
            {
                if(Client.pendingItems.size() > 0)
                {
                    maxWidth = 1;
                }

                g.setColor(2045931);
                String itemName = this.slots[i].name;
                if(this.slots[i].name.length() > 2)
                {
                    itemName = new StringBuffer().append(this.slots[i].name.substring(0, 2)).append("..").toString();
                }
                int offsetY = 20 + this.getEffectLevel() * 11 + i * 25;
                int extraSpace = maxWidth != 0 ? Metrics.lineHeight + 4: 0;
                g.drawString(itemName, 39, offsetY + extraSpace, 20);
                Client.instance.drawActor(g, this.slots[i], 0, (i + 1) * 25 + this.getEffectLevel() * 11, 3);
            }
        }
    }

    /**
     * Fills the first empty slot and flags the child as on the bar. With all ten slots taken the
     * child is not added; adding the same child twice takes two slots.
     */
    public final void addChild(GameActor child)
    {
        for(int i = 0; i < 10; i++)
        {
            if(this.slots[i] == null)
            {
                this.slots[i] = child;
                this.slots[i].onBar = true;
                return;
            }
        }
    }

    /**
     * Compares by identity, not by id.
     */
    public final boolean containsChild(GameActor child)
    {
        for(int i = 0; i < 10; i++)
        {
            if(this.slots[i] == child)
            {
                return true;
            }
        }
        return false;
    }

    public final boolean hasChildren()
    {
        for(int i = 0; i < 10; i++)
        {
            if(this.slots[i] != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first slot with this id. onBar is cleared only when the entity is still
     * registered and viewMode is 3 to 6; otherwise the removed actor keeps the flag.
     */
    public final void removeChild(long id)
    {
        for(int i = 0; i < 10; i++)
        {
            if(this.slots[i] != null && this.slots[i].id == id)
            {
                Entity obj = EntityManager.findById(id);
                if(obj != null && (Entity.viewMode == 3 || Entity.viewMode == 4 || Entity.viewMode == 5 || Entity.viewMode == 6))
                {
                    this.slots[i].onBar = false;
                }
                this.slots[i] = null;
                return;
            }
        }
    }

    /**
     * Empties all party slots and clears the selection and the busy flag; also opens the scene
     * menu.
     */
    public final void clearChildren()
    {
        ((GameScene) Client.instance).setMenuOpen(true);
        for(int i = 0; i < 10; i++)
        {
            this.slots[i] = null;
        }
        if(this.hitFlag)
        {
            this.hitFlag = false;
        }
        ActionBar.busy = false;
    }

    /**
     * The player's own id returns the player itself.
     */
    public final GameActor findChild(long id)
    {
        if(id == this.id)
        {
            return this;
        }
        for(int i = 0; i < 10; i++)
        {
            if(this.slots[i] != null && this.slots[i].id == id)
            {
                return this.slots[i];
            }
        }
        return null;
    }

    /**
     * At most one actor among the player and the party ends up with hitFlag set; none when no id
     * matches.
     */
    public final void selectChild(long id)
    {
        if(id == this.id)
        {
            this.hitFlag = true;
        } else
        {
            this.hitFlag = false;
        }
        for(int i = 0; i < 10; i++)
        {
            if(this.slots[i] != null)
            {
                if(this.slots[i].id == id)
                {
                    this.slots[i].hitFlag = true;
                } else
                {
                    this.slots[i].hitFlag = false;
                }
            }
        }

    }

    /**
     * Builds one link per party member from itemTemplate. The selected member gets pic 70 and the
     * others -1; cmd carries formName and the member id.
     */
    public final String buildChildForm(String formName)
    {
        StringBuffer xmlContent = new StringBuffer();
        xmlContent.append("<form pl='fw' w='80' h='100'>");
        for(int i = 0; i < 10; i++)
        {
            if(this.slots[i] != null)
            {
                String entryXml = StringUtil.replace(this.itemTemplate, "$name", this.slots[i].name);
                if(this.slots[i].hitFlag)
                {
                    entryXml = StringUtil.replace(entryXml, "$pid", "70");
                } else
                {
                    entryXml = StringUtil.replace(entryXml, "$pid", "-1");
                }
                entryXml = StringUtil.replace(entryXml, "$id", Long.toString(this.slots[i].id));
                entryXml = StringUtil.replace(entryXml, "$m", formName);
                xmlContent.append(entryXml);
            }
        }
        xmlContent.append("</form>");
        return xmlContent.toString();
    }

    /**
     * Placeholders $name, $pid, $m and $id are filled in by buildChildForm.
     */
    private String itemTemplate = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
    public int touchCount;
    public int initialCount;
    public int baseCount;

    public static boolean busy = false;
    /**
     * Step vectors per direction: 0 is -y, 1 is +y, 2 is -x, 3 is +x. Each row holds the straight
     * step first, then the two diagonals that advance tries when it is blocked.
     */
    public static byte[][][] dirOffsets2 = {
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
     * Ready times per catalogue entry, kept apart from slot positions so restoreCooldowns can
     * reapply them after the slots change.
     */
    private static long[] itemCooldowns;
    public static long[] objectCooldowns;
    /**
     * Absolute GameScene.nowTime values in milliseconds at which each slot of each page becomes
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
     * Three pages of nine slots; "-1:-1:-1:-1" is an empty slot.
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
     * Earliest time activateSlot may act on a target again.
     */
    private long nextActionTime;
    /**
     * Key codes 10–13 give directions 0–3 once findPressedKey subtracts 10.
     */
    public static final byte[] leftMenuKeys = {
        10, 11, 12, 13
    };
    /**
     * Key codes 1–9 give slots 0–8 once 1 is subtracted.
     */
    public static final byte[] keypadKeys = {
        1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    /**
     * Current page, 0 to 2.
     */
    public byte pageIndex;
    public byte slotIndex;

    private byte pendingKey;
    public int hitCount;
    public byte menuOpen = 0;
    public byte refreshTimer = 0;
    public static byte zoomLevel;
    public static long pendingTargetId;
    /**
     * Milliseconds between basic actions in activateSlot.
     */
    public short actionDelay = 3000;
    public byte delaySeconds;
    public static boolean menuLocked;
    public long actionStart;
    public long actionDuration;
    public byte queuedPage;
    public byte queuedSlot;
    public byte targetCol;
    public byte targetRow;
    public byte targetFace;
    public static PacketDispatcher filter;
    public long lastSeenTime;
    boolean refreshPending;
    public boolean moveQueued;
    private byte retryPage;
    private byte retrySlot;
    public boolean moveBlocked;
    private long lastRefresh = 0;


    /**
     * Added to both actors' ranges for the distance check in tryStepDir.
     */
    public static byte baseRange = 30;
    public int scrollOffsetX;
    public int scrollOffsetY;

    public boolean bounceActive;
    private boolean bounceUp;
    public boolean blinkActive;
    private boolean blinkOn = false;
    private int blinkCounter;
    private int lastTouchY;


    private short lastCol;
    private short lastRow;
    private int stepCol;
    private int stepRow;
    private byte speedCol;
    private byte speedRow;
    private static ActionBar instance;
    /**
     * 20 shows the slots fully; 0 puts them below the screen.
     */
    private int bounceOffset = 20;
    /**
     * Created on first use; every caller shares this instance.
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
     * Per-frame logic by state. 100 is a timed cast; the listed states accept movement and slot
     * input; 2 shows the death form; 9 allows only the exit form and a few commands.
     */
    public final void update()
    {
        if(this.hasPath)
        {
            ((GameScene) Client.instance).refreshMenu();
        }
        switch(this.state)
        {
            case 100:
                this.setAction((byte) 4);

                // Once the cast time has passed, the queued slot fires and the state drops to 0.
                if(GameScene.nowTime - this.actionStart >= this.actionDuration)
                {
                    castSlot(this.queuedPage, this.queuedSlot);
                    setState((byte) 0);
                }
                int timePassed = 0;
                // Any input during a cast cancels it; a direction or slot key is still acted on.
                this.pendingKey = findPressedKey(leftMenuKeys, (byte) 10);
                if(this.pendingKey != -1)
                {
                    this.advance(this.pendingKey);
                    this.cancelAction();
                } else if(((GameScene) Client.instance).hasKey((byte) 14))
                {
                    this.activateSlot((byte) -1, (byte) -1);
                    this.cancelAction();
                } else if(((GameScene) Client.instance).hasKey((byte) 16))
                {
                    EntityManager.clear();
                    this.cancelAction();
                } else
                {
                    byte slotIndex = findPressedKey(keypadKeys, (byte) 1);
                    if(slotIndex != -1)
                    {
                        this.cancelAction();
                        this.slotIndex = slotIndex;
                        this.useSlot(this.slotIndex);
                    }
                }
                // The cast is also cancelled when the target is gone or no longer meets the rule
                // stored by canUseSlot.
                if(EntityManager.target == null || !isTargetValid(this.targetCol, this.targetRow, this.targetFace))
                {
                    this.cancelAction();
                }
                this.resetPosition();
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
                // active path posts 0x3000000. lastCol and lastRow update even when nothing is
                // posted.
                if(GameScene.nowTime - lastRefresh >= 1000L && (lastCol != this.tileCol || this.lastRow != this.tileRow))
                {
                    lastCol=this.tileCol;
                    lastRow =this.tileRow;
                    if(MapData.isBlocked(this.tileRow, this.tileCol) || this.hasPath)
                    {
                        Client.notifier.post(0x3000000, null);
                        lastRefresh = GameScene.nowTime;
                    }
                }
                // Releasing every direction key resets speed, so the next press goes straight to
                // full speed in advance.
                if(findPressedKey(leftMenuKeys, (byte) 10) == -1)
                {
                    this.speedCol = 0;
                    this.speedRow = 0;
                }
                // Input is read only with no form open or with the "sm" form open.
                if(((GameScene) Client.instance).activeForm() == null || ((GameScene) Client.instance).activeForm().formId.equals("sm"))
                {
                    if(((GameScene) Client.instance).canAct())
                    {
                        if(this.onBar)
                        {
                            // If the held keypad slot holds a catalogue item, canActivate judges
                            // that item; otherwise it judges null.
                            byte keyIndex = findPressedKey(ActionBar.keypadKeys, (byte) 1);
                            UnitData itemEntry = null;
                            if(keyIndex < 9 && keyIndex != -1)
                            {
                                String itemId = StringUtil.field(this.slotCodes[this.pageIndex][keyIndex], 0);
                                String itemName = StringUtil.field(this.slotCodes[this.pageIndex][keyIndex], 1);
                                if(itemId.equals("0"))
                                {
                                    itemEntry = findItem(itemName);
                                }
                            }
                            if(this.canActivate(itemEntry))
                            {
                                this.pendingKey = findPressedKey(ActionBar.leftMenuKeys, (byte) 10);
                                if(this.pendingKey != -1)
                                {
                                    this.advance(this.pendingKey);
                                } else if(((GameScene) Client.instance).hasKey((byte) 14))
                                {
                                    this.activateSlot((byte) -1, (byte) -1);
                                } else if(((GameScene) Client.instance).hasKey((byte) 16))
                                {
                                    EntityManager.clear();
                                    if(this != EntityManager.target)
                                    {
                                        this.faceToward(this, EntityManager.target);
                                    }
                                    ((GameScene) Client.instance).refreshMenu();
                                } else if((this.slotIndex = findPressedKey(ActionBar.keypadKeys, (byte) 1)) != -1)
                                {
                                    this.useSlot(this.slotIndex);
                                } else if(((GameScene) Client.instance).hasKey((byte) 0))
                                {
                                    // Key 0 starts the page slide; key 17 opens the target menu.
                                    bounceActive=true;
                                } else if(((GameScene) Client.instance).hasKey((byte) 17))
                                {
                                   openLeftMenu();
                                } else if(!isSpecialState(this.action) && this.baseRow == this.tileRow && this.baseCol == this.tileCol)
                                {
                                    // Standing on the base tile with no special action returns to
                                    // action 0.
                                    this.setAction((byte) 0);
                                }
                                if(EntityManager.target == null || EntityManager.target == this)
                                {
                                 this.moveQueued = false;
                                  this.moveBlocked = false;
                                } else
                                {
                                    // A queued basic action is retried every frame, with the page
                                    // and slot stored by activateSlot, while a target other than
                                    // the player remains.
                                    if(this.moveQueued)
                                    {
                                        this.activateSlot(this.retryPage, this.retrySlot);
                                    }
                                }
                            }
                        }
                    }
                }
                // A pending refresh first targets the player, then lets chooseTarget pick. The
                // menu opens unless menuLocked is set.
                if(this.refreshPending)
                {
                    EntityManager.setTarget(ActionBar.getInstance(), true);
                    this.refreshPending = false;
                    if(EntityManager.chooseTarget(true))
                    {
                        this.faceToward(this, EntityManager.target);
                        if(!ActionBar.menuLocked)
                        {
                            this.openLeftMenu();
                        }
                    }
                }
                // The portal branch needs the player standing still on a portal tile, in one of
                // these actions or with modalOpen set, and no modal showing. It then switches to
                // page 1 and posts both messages.
                if((Client.modalOpen || this.action == 1 || this.action == 6 || this.action == 25 || this.action == 29 || this.action == 25 || this.action == 33 || this.action == 37 || this.action == 41 || this.action == 45 || this.action == 49 || this.action == 53) && isWalkableTile(tileCol, tileRow) && Client.modal == 0)
                {
                    this.setAction((byte) 0);
                    Client.setPage((byte) 1);
                    Client.notifier.post( 0x3000000, null);
                    Client.notifier.post( 0x2000001, null);
                    Client.modalOpen = false;
                }
                break;
            case 2:
                // The death form is loaded only if it is not already open.
                if(((GameScene) Client.instance).findForm("death") == null)
                {
                    Client.instance.loadXml("/xml/deathatn.xml");
                }
                this.resetPosition();
                break;
            case 9:
                if(((GameScene) Client.instance).activeForm() == null)
                {
                    if(findPressedKey(leftMenuKeys, (byte) 10) != -1)
                    {
                        Client.instance.loadXml("/xml/exitMin.xml");
                    } else
                    {
                        this.slotIndex = findPressedKey(keypadKeys, (byte) 1);
                        if(this.slotIndex != -1)
                        {
                            String sid = StringUtil.field(this.slotCodes[this.pageIndex][this.slotIndex], 0);
                            String sidx = StringUtil.field(this.slotCodes[this.pageIndex][this.slotIndex], 1);
                            // In state 9 only command 50 and the direction commands 65–68 are
                            // allowed.
                            if(sid.equals("2") && (Short.parseShort(sidx) == 50 || Short.parseShort(sidx) == 65 || Short.parseShort(sidx) == 66 || Short.parseShort(sidx) == 67 || Short.parseShort(sidx) == 68))
                            {
                                this.useSlot(this.slotIndex);
                            }
                        }
                    }
                }
                this.resetPosition();
                break;
            default:
                this.resetPosition();
        }
        // Movement and animation are skipped while a modal is showing.
        if(Client.modal == 0)
        {
            super.update();
        }
    }

    /**
     * Handles a tap: bar slots or side buttons first, then the map. lastTouchY is kept for
     * pointerDragged.
     */
    public final void pointerPressed(int x, int y)
    {
        this.lastTouchY = y;
        if(((GameScene) Client.instance).activeForm() == null && ((GameScene) Client.instance).canAct())
        {
            if(this.onBar)
            {
                UnitData itemEntry = null;
                // Finds the catalogue item under the tap, if any, so canActivate can judge the tap
                // by it.
                if(Config.touchMode)
                {
                    for(int i = 0; i < leftButtonPos.length; i++)
                    {
                        int dx = x - (GameScene.screenW - leftButtonPos[i][0]);
                        int dy = y - (GameScene.screenH - leftButtonPos[i][1]);
                        if(Resources.sqrt(dx * dx + dy * dy) < 20 && i < 9)
                        {
                            String itemId = StringUtil.field(this.slotCodes[this.pageIndex][i], 0);
                            String itemName = StringUtil.field(this.slotCodes[this.pageIndex][i], 1);
                            if(itemId.equals("0"))
                            {
                                itemEntry = findItem(itemName);
                                break;
                            }
                        }
                    }
                } else
                {
                    byte touchedSlot;
                    // Slot from x: with margin 10, slotSize 22 and gap 2, x = 60 gives (60 - 5) /
                    // 24 = 2. Only slots 0–8 count.
                    if(y > GameScene.screenH - 20 && y < GameScene.screenH - 2 && x > Client.margin / 2 && x < GameScene.screenW - Client.margin / 2
                            && (touchedSlot = (byte) ((x - Client.margin / 2) / (Client.slotSize + Client.slotGap))) < 9 && touchedSlot != -1)
                    {
                        String itemId = StringUtil.field(this.slotCodes[this.pageIndex][touchedSlot], 0);
                        String itemName = StringUtil.field(this.slotCodes[this.pageIndex][touchedSlot], 1);
                        if(itemId.equals("0"))
                        {
                            itemEntry = findItem(itemName);
                        }
                    }
                }
                if(!this.canActivate(itemEntry))
                {
                    return;
                }
                if(Config.touchMode)
                {
                    if(Client.isBusy())
                    {
                        return;
                    }
                    if(((GameScene) Client.instance).hudVisible())
                    {
                        for(int i = 0; i < leftButtonPos.length; i++)
                        {
                            int dx = x - (GameScene.screenW - leftButtonPos[i][0]);
                            int dy = y - (GameScene.screenH - leftButtonPos[i][1]);
                            if(Resources.sqrt(dx * dx + dy * dy) < 20)
                            {
                                this.slotIndex = (byte) i;
                                this.useSlot(this.slotIndex);
                                return;
                            }
                        }
                        for(int i = 0; i < rightButtonPos.length; i++)
                        {
                            int dx = x - (GameScene.screenW - rightButtonPos[i][0]);
                            int dy = y - (GameScene.screenH - rightButtonPos[i][1]);
                            if(Resources.sqrt(dx * dx + dy * dy) < 20)
                            {
                                // Right buttons: 0 opens the shop, 1 posts 0x6000000 and clears
                                // the blink, 2 navigates, 3 posts 0x300000A and stops blinking, 4
                                // slides the page.
                                if(i == 0)
                                {
                                    if(Client.instance.shopMode == 1)
                                    {
                                        ((GameScene) Client.instance).setMenuOpen(false);
                                        Client.instance.navigate(null, "r:100000A");
                                        return;
                                    }
                                    Client.instance.loadXml("/xml/allshop.xml");
                                    return;
                                }
                                if(i == 1)
                                {
                                    ((GameScene) Client.instance).setMenuOpen(false);
                                    Client.notifier.post( 0x6000000, null);
                                    if(this.blinkActive)
                                    {
                                        Client.notifier.post( 0x6000001, "0:0");
                                        this.blinkActive = false;
                                    }
                                    ((GameScene) Client.instance).refreshMenu();
                                    return;
                                }
                                if(i == 2)
                                {
                                    ((GameScene) Client.instance).setMenuOpen(false);
                                    Client.instance.navigate(null, "r:07000007");
                                    return;
                                }
                                if(i == 3)
                                {
                                    ((GameScene) Client.instance).setMenuOpen(false);
                                    Client.notifier.post( 0x300000A, null);
                                    Client.instance.blinking = false;
                                    ((GameScene) Client.instance).refreshMenu();
                                    return;
                                }
                                if(i == 4)
                                {
                                    this.bounceActive = true;
                                }
                                return;
                            }
                        }
                    }
                } else if(y > GameScene.screenH - 20 && y < GameScene.screenH - 2)
                {
                    if(!this.canActivate(itemEntry))
                    {
                        return;
                    }
                    // In state 9 bar taps are ignored.
                    if(this.state == 9)
                    {
                        return;
                    }
                    if(x > Client.margin / 2 && x < GameScene.screenW - Client.margin / 2)
                    {
                        // Slot index from x, as computed above.
                        this.slotIndex = (byte) ((x - Client.margin / 2) / (Client.slotSize + Client.slotGap));
                        this.useSlot(this.slotIndex);
                    } else if(x > GameScene.screenW - Client.margin / 2)
                    {
                        ((GameScene) Client.instance).rightSoftPressed = true;
                    }
                } else if(y <= GameScene.screenH - 20 && y >= GameScene.screenH - 20 - 4 && x > Client.margin / 2 && x < Client.margin / 2 + Client.slotSize)
                {
                    // A tap on the thin strip just above the first slot starts the page slide.
                    this.bounceActive = true;
                }
                // Map taps: in touch mode the bottom-right 150 by 150 corner and the rightmost 70
                // pixels belong to the buttons.
                if(y <= MapData.viewHeight - 5
                        && (Config.touchMode && (x <= GameScene.screenW - 150 || y <= GameScene.screenH - 150) && x < GameScene.screenW - 70 || !Config.touchMode))
                {
                    // In keypad mode a tap on the bag area opens it instead of moving.
                    if(!Config.touchMode && y >= Client.instance.bagY && y <= Client.instance.bagY + Client.instance.bagH && x >= Client.instance.bagX
                            && x <= Client.instance.bagX + Client.instance.bagW)
                    {
                        ((GameScene) Client.instance).setMenuOpen(false);
                        Client.notifier.post( 0x300000A, null);
                        Client.instance.blinking = false;
                        ((GameScene) Client.instance).refreshMenu();
                        return;
                    }
                    this.moveQueued = false;
                    this.moveBlocked = false;
                    // the picked tile comes packed: column in the low half, row in the high half
                    int tile = MapData.pickTile(x + MapData.offsetX, y + MapData.offsetY);
                    // Example: 0x00050003 gives row 5, col 3.
                    int row = tile >> 16;
                    short col = (short) tile;
                    Entity entity = EntityManager.findAt(col, (short) row);
                    if(entity == null)
                    {
                        if(GameScene.blockedAt(GameScene.pickCol, GameScene.pickRow) != 0)
                        {
                            return;
                        }
                    } else
                    {
                        // Tapping the current target opens its menu, or acts on it when no menu
                        // opens.
                        if(entity == EntityManager.target)
                        {
                            if(!this.openLeftMenu())
                            {
                                this.activateSlot((byte) -1, (byte) -1);
                                return;
                            }
                            return;
                        }
                        // Type 1 entities are not targeted; their id is sent with 0x6000018.
                        if(entity.type == 1)
                        {
                            ActionBar.pendingTargetId = entity.id;
                            Client.notifier.post( 0x6000018, null);
                            return;
                        }
                        // Entities in sight are targeted and faced. Others fall through to walking
                        // toward the tapped tile.
                        if(EntityManager.isInRange((GameActor) entity, EntityManager.sightRange))
                        {
                            EntityManager.setTarget((GameActor) entity, true);
                            this.faceToward(this, (GameActor) entity);
                            return;
                        }
                    }
                    this.tryDirection(col, (short) row, true);
                    TaskScheduler.sayAt(x + MapData.offsetX, y + MapData.offsetY, 102, true);
                }
                return;
            }
        }
    }

    public final void pointerReleased()
    {
        this.lastTouchY = -1;
    }

    /**
     * A downward drag of more than 6 pixels that starts in the bottom 35 pixels slides to the next
     * page.
     */
    public final void pointerDragged(int y)
    {
        if(this.lastTouchY > GameScene.screenH - 35 && y - this.lastTouchY > 6)
        {
            this.bounceActive = true;
        }
    }

    /**
     * Decides whether the player may act with this item, or with no item when null. The rules run
     * in this order:
     */
    private boolean canActivate(UnitData filterEntry)
    {
        if(!this.onBar)
        {
            return false;
        }
        if(this.hideLocked && filterEntry != null)
        {
            return false;
        }
        if(this.state == 4 || this.state == 5 || this.state == 6 || this.state == 3 || this.state == 8 || this.state == 7)
        {
            if(filterEntry != null && filterEntry.enabled)
            {
                return true;
            }
            if(filterEntry != null)
            {
                return false;
            }
        }
        if(filterByType && filterEntry != null && filterEntry.slot != -1 && variant == filterEntry.slot)
        {
            return false;
        } else if(filterByName && filterEntry != null && filterEntry.title.equals("f36"))
        {
            return false;
        } else if(this.state != 3 && this.state != 4 && this.state != 5 && this.state != 6 && this.state != 2 || filterEntry != null)
        {
            return true;
        } else
        {
            return false;
        }
    }


    /**
     * Opens the menu for the current target; returns false with no target, the player as target,
     * or a dead target. Type 2 posts 0xC000001. Type 0 picks menu 1 for the player's clan and menu
     * 2 otherwise, type 3 uses menu 3, and other types load an empty source. A true result also
     * clears the queued move.
     */
    private boolean openLeftMenu()
    {
        this.resetPosition();
        ((GameScene) Client.instance).refreshMenu();
        if(EntityManager.target == null || EntityManager.target == this)
        {
            return false;
        } else
        {
            this.faceToward(this, EntityManager.target);
            if(EntityManager.target.dead)
            {
                return false;
            } else
            {
                if(EntityManager.target.type == 2)
                {
                    Client.notifier.post( 0xC000001, null);
                    this.moveQueued = false;
                    this.moveBlocked = false;
                    return true;
                } else
                {
                    String menuSrc = "";
                    if(EntityManager.target.type == 0)
                    {
                        if(EntityManager.target.clan == this.clan)
                        {
                            menuSrc = Resources.readText("/xml/leftMenu1.xml");
                        } else
                        {
                            menuSrc = Resources.readText("/xml/leftMenu2.xml");
                        }
                    } else if(EntityManager.target.type == 3)
                    {
                        menuSrc = Resources.readText("/xml/leftMenu3.xml");
                    }
                    String finalXml = StringUtil.replace(menuSrc, "$id", Long.toString(EntityManager.target.id));
                    InputStream stream = StringUtil.openStream(finalXml);
                    Client.instance.loadStream(stream);
                    this.moveQueued = false;
                    this.moveBlocked = false;
                    return true;
                }
            }
        }
    }


    /**
     * Moves one step in direction i (0–3). The straight step is tried first, then the two
     * diagonals; if none is free the player stays put. The path route is cleared so manual
     * movement replaces it.
     */
    private void advance(byte i)
    {
        this.moveQueued = false;
        this.moveBlocked = false;
        this.setDirection(i);
        this.setAction((byte) 1);
        // Speeds above 15 grow by 8 up to maxSpeed; otherwise both jump straight to maxSpeed.
        if(this.speedCol > 15 || this.speedRow > 15)
        {
            if(this.speedCol < this.maxSpeed[0])
            {
                this.speedCol += 8;
            }
            if(this.speedCol >= this.maxSpeed[0])
            {
                this.speedCol = this.maxSpeed[0];
            }
            if(this.speedRow < this.maxSpeed[1])
            {
                this.speedRow += 8;
            }
            if(this.speedRow >= this.maxSpeed[1])
            {
                this.speedRow = this.maxSpeed[1];
            }
        } else
        {
            this.speedCol = this.maxSpeed[0];
            this.speedRow = this.maxSpeed[1];
        }

        boolean canStep = false;
        for(int k = 0; k < 3; k++)
        {
            // Steps longer than 6 are probed every 4 pixels so a thin obstacle is not skipped:
            // speed 10 checks offsets 0, 4, 8 and 10.
            if(this.speedCol > 6)
            {
                int passingX = this.posX;
                int passingY = this.posY;
                int passingSpeed = 0;
                while(passingSpeed < this.speedCol + 4)
                {
                    if(passingSpeed > this.speedCol)
                    {
                        passingSpeed = this.speedCol;
                    }
                    if(!MapData.canStep(passingX + dirOffsets2[i][k][0] * passingSpeed, passingY + dirOffsets2[i][k][1] * passingSpeed, this.tileRow, this.tileCol))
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
            if(MapData.canStep(this.posX + dirOffsets2[i][k][0] * this.speedCol, this.posY + dirOffsets2[i][k][1] * this.speedCol, this.tileRow, this.tileCol))
            {
                canStep = true;
                this.stepCol = dirOffsets2[i][k][0] * this.speedCol;
                this.stepRow = dirOffsets2[i][k][1] * this.speedCol;
                break;
            }
        }
        // Second pass with the slower row speed on the y axis, so a diagonal can fit where full
        // speed does not.
        if(!canStep)
        {
            for(int k = 0; k < 3; k++)
            {
                if(MapData.canStep(this.posX + dirOffsets2[i][k][0] * this.speedCol, this.posY + dirOffsets2[i][k][1] * this.speedRow, this.tileRow, this.tileCol))
                {
                    canStep = true;
                    this.stepCol = dirOffsets2[i][k][0] * this.speedCol;
                    this.stepRow = dirOffsets2[i][k][1] * this.speedRow;
                    break;
                }
            }
        }
        if(!canStep)
        {
            this.stepRow = 0;
            this.stepCol = 0;
        }
        this.posX += this.stepCol;
        this.posY += this.stepRow;
        // The pixel position moves with the logical position so drawing follows.
        this.pixelX = this.pixelX + this.stepCol;
        this.pixelY = this.pixelY + this.stepRow;
        this.baseCol = this.tileCol = MapData.tileColOf(this.posX, this.posY);
        this.baseRow = this.tileRow = MapData.tileRowOf(this.posX, this.posY);
        this.route.removeAllElements();
    }

    /**
     * Basic action or item/object use on the target. Nothing happens when a marker on the tile is
     * entered, chooseTarget(false) succeeds, or a target menu opens.
     */
    private void activateSlot(byte keyIndex, byte keyCode)
    {
        if(!tryEnterNearby(this) && !EntityManager.chooseTarget(false) && !openLeftMenu())
        {
            this.faceToward(this, EntityManager.target);
            if(this.state == 8)
            {
                return;
            }
            if(keyIndex == -1)
            {
                keyIndex = 0;
                this.retryPage = -1;
            } else
            {
                this.retryPage = keyIndex;
            }
            if(keyCode == -1)
            {
                keyCode = 4;
                this.retrySlot = -1;
            } else
            {
                this.retrySlot = keyCode;
            }
            String sid = StringUtil.field(this.slotCodes[keyIndex][keyCode], 0);
            // A slot without an item or object triggers action 2. Within range it posts 0x5000000
            // and waits actionDelay ms; otherwise it walks toward the target and marks the move
            // blocked.
            if(!sid.equals("0") && !sid.equals("1"))
            {
                this.setAction((byte) 2);
                if(EntityManager.target != null && EntityManager.target != this && EntityManager.target.state != 2 && EntityManager.target.dead && this.nextActionTime < GameScene.nowTime)
                {
                    if(this.tryStepDir((byte) 2))
                    {
                        Client.notifier.post( 0x5000000, null);
                        this.nextActionTime = GameScene.nowTime + this.actionDelay;
                        TaskScheduler.say(EntityManager.target, 163, true);
                        this.moveQueued = true;
                        this.moveBlocked = false;
                        return;
                    }
                    this.moveBlocked = true;
                    this.tryDirection(EntityManager.target.tileCol, EntityManager.target.tileRow,true);
                }
            } else if(EntityManager.target != null && EntityManager.target != this && EntityManager.target.state != 2 && EntityManager.target.dead && this.nextActionTime < GameScene.nowTime)
            {
                // An item or object slot always uses slot 4 of the current page, then waits
                // delaySeconds.
                this.slotIndex = 4;
                keyCode = this.slotIndex;
                if(this.canUseSlot(keyCode))
                {
                    if(this.actionDuration == 0L)
                    {
                        Client.notifier.post( 0x7000004, null);
                        this.castSlot(this.pageIndex, keyCode);
                        this.cancelAction();
                    } else
                    {
                        this.queuedPage = this.pageIndex;
                        this.queuedSlot = keyCode;
                        this.actionStart = GameScene.nowTime;
                        this.setState((byte) 100);
                        Client.notifier.post( 0x7000004, null);
                    }
                    ((GameScene) Client.instance).refreshMenu();
                }
                this.nextActionTime = GameScene.nowTime + delaySeconds * 1000;
                this.moveQueued = true;
                return;
            }
        }
    }

    /**
     * Returns the first held key in array order minus keyOffset, or -1 when none is held.
     */
    private static byte findPressedKey(byte[] keys, byte keyOffset)
    {
        int keysLength = keys.length;
        for(int i = 0; i < keysLength; i++)
        {
            if(((GameScene) Client.instance).hasKey(keys[i]))
            {
                return (byte) (keys[i] - keyOffset);
            }
        }
        return -1;
    }

    /**
     * Target rule for an entry; errorHandling 0 or 1 accepts anything.
     */
    public static boolean isTargetValid(byte errorHandling, byte stunChance, byte targetType)
    {
        if(errorHandling == 0 || errorHandling == 1)
        {
            return true;
        } else
        {
            switch(stunChance)
            {
                case 0:
                    if(EntityManager.target == null || EntityManager.target.dead)
                    {
                        break;
                    }
                    if(targetType == 0)
                    {
                        return true;
                    }
                    if(targetType == 1 && EntityManager.target instanceof EntityUpdate)
                    {
                        return true;
                    }
                    if(targetType == 2 && EntityManager.target instanceof IdMapper)
                    {
                        return true;
                    }
                    break;
                case 1:
                    if(EntityManager.target == null || !EntityManager.target.dead)
                    {
                        break;
                    }
                    if(targetType == 0)
                    {
                        return true;
                    }
                    if(targetType == 1 && EntityManager.target instanceof EntityUpdate)
                    {
                        return true;
                    }
                    if(targetType == 2 && EntityManager.target instanceof IdMapper)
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
     * Only stunChance 2 checks distance, and then a target must exist. The limit is baseRange plus
     * both ranges, e.g. 30 + 5 + 5 = 40.
     */
    public final boolean tryStepDir(byte stunChance)
    {
        if(stunChance == 2)
        {
            int maxRange = baseRange + range + EntityManager.target.range;
            if(!EntityManager.isInRange(EntityManager.target, maxRange))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * On success stores the cast time in ms and the entry's target rule, which update rechecks
     * every frame during the cast.
     */
    private boolean canUseSlot(byte slotIndex)
    {
        String sid = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 0);
        String sidx = StringUtil.field(this.slotCodes[this.pageIndex][slotIndex], 1);
        UnitData filterEntry;
        if(sid.equals("1"))
        {
            filterEntry = findObject(sidx);
        } else
        {
            // Any kind field ending in "0" is looked up as a catalogue item.
            if(!sid.endsWith("0"))
            {
                return false;
            }
            filterEntry = findItem(sidx);
        }
        if(filterEntry == null)
        {
            return false;
        } else if(!this.canActivate(filterEntry))
        {
            return false;
        } else if(this.state == 7 && !filterEntry.enabled)
        {
            return false;
        } else if(filterEntry.row <= 0)
        {
            return false;
        } else if(this.state == 8 && !filterEntry.enabled)
        {
            return false;
        } else if(this.readyTimes[this.pageIndex][slotIndex] > GameScene.nowTime)
        {
            return false;
        } else if(filterEntry.slot == -1 || this.variant == filterEntry.slot)
        {
            if(this.skill >= filterEntry.getIndex())
            {
                if(isTargetValid(filterEntry.kind, filterEntry.tier, filterEntry.priority))
                {
                    if(this.tryStepDir(filterEntry.state))
                    {
                        // With a threshold set, the hp percentage must not exceed it: 25 of 100 hp
                        // passes a threshold of 30, 40 does not.
                        if(filterEntry.targetId != -1 && (filterEntry.targetId == -1 || this.hp * 100 / this.maxHp > filterEntry.targetId))
                        {
                            return false;
                        } else if(this.level < filterEntry.minLevel)
                        {
                            return false;
                        } else
                        {
                            this.actionDuration = filterEntry.castTime * 1000;
                            this.targetCol = filterEntry.kind;
                            this.targetRow = filterEntry.tier;
                            this.targetFace = filterEntry.priority;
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
     * Uses slot keyIndex (0–8) of the current page. Command codes run their action directly and
     * page 0 slot 4 goes to activateSlot. Other items and objects fire at once or start a timed
     * cast.
     */
    private void useSlot(byte keyIndex)
    {
        if(keyIndex >= 9) {return;}
        String sid = StringUtil.field(this.slotCodes[this.pageIndex][keyIndex], 0);
        String sidx = StringUtil.field(this.slotCodes[this.pageIndex][keyIndex], 1);
        if(sid.equals("-1"))
        {
            return;
        } else if(sid.equals("2"))
        {
            short chatIndex = Short.parseShort(sidx);
            // Codes 60–62 wait for their cooldown.
            if(isCooldownCode(chatIndex) && this.readyTimes[this.pageIndex][keyIndex] > GameScene.nowTime)
            {
                return;
            }
            switch(chatIndex)
            {
                case 50:

                    ((GameScene) Client.instance).setMenuOpen(false);
                if(this.state == 9)
                    {
                        Client.notifier.post( 0x8000001, null);
                    } else
                    {
                        Client.notifier.post( 0x8000004, null);
                    }

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 51:

                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0x11000009, null);
                    break;
                case 52:

                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0x6000000, null);
                    if(this.blinkActive)
                    {
                        Client.notifier.post( 0x6000001, "0:0");
                        this.blinkActive = false;
                    }
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 53:

                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0x3000002, null);

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 54:
                    Client.instance.openShop();
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 55:

                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0x9000004, null);

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 56:
                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0xB000005, null);
                    break;
                case 57:

                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0x17000000, null);

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 58:
                    // Cycles viewMode through 0–4 and resets viewSub.
                    Entity.viewMode = (byte) ((Entity.viewMode + 1) % 5);
                    Entity.viewSub = 0;
                    Client.setPlayer(Resources.modeNames[1][Entity.viewMode], 4);
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 59:
                    this.activateSlot(this.pageIndex, keyIndex);
                    break;
                case 60:
                    zoomLevel = 0;
                    Client.notifier.post( 0x6000019, null);
                    break;
                case 61:
                    zoomLevel = 1;
                    Client.notifier.post( 0x6000019, null);
                    break;
                case 62:
                    zoomLevel = 2;
                    Client.notifier.post( 0x6000019, null);
                    break;
                case 63:
                    Client.instance.openBank();

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 64:

                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0xc000003, null);

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 65:
                case 66:
                case 67:
                case 68:
                    if(((GameScene) Client.instance).activeForm() == null)
                    {
                        if(this.state == 9)
                        {
                            Client.instance.loadXml("/xml/exitMin.xml");
                        } else
                        {
                            // 65–68 map to directions 0–3.
                            this.advance((byte) (chatIndex - 65));
                        }
                    }
                    break;
                case 69:
                    EntityManager.setTarget(this, true);
                    break;
                case 70:

                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0xd000000, null);

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 71:
                    EntityManager.clear();
                    if(this != EntityManager.target)
                    {
                        this.faceToward(this, EntityManager.target);
                    }
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 72:

                    if(this.slots == null)
                    {
                        EntityManager.setTarget(this, true);
                    }
                    // cycle the target through the party members that are in sight
                    Vector group = new Vector<GameActor>();
                    // Party members in slot order, with the player last. A target outside this
                    // group is replaced by the player.
                    for(int i = 0; i < this.slots.length; i++)
                    {
                        if(this.slots[i] != null)
                        {
                            group.addElement(this.slots[i]);
                        }
                    }
                    group.addElement(this);
                    if(EntityManager.target != null)
                    {
                        if(this.findChild(EntityManager.target.id) == null && EntityManager.target.id != ActionBar.getInstance().id)
                        {
                            EntityManager.setTarget(ActionBar.getInstance(), true);
                        } else
                        {
                            int idxLookup = -1;
                            for(int i = 0, len = group.size(); i < len; i++)
                            {
                                if(((GameActor) group.elementAt(i)).id == EntityManager.target.id)
                                {
                                    idxLookup = i;
                                }
                            }
                            for(int i = 0, len = group.size(); i < len; i++)
                            {
                                GameActor actor = (GameActor) group.elementAt((idxLookup + i) % len);
                                Entity entity = EntityManager.findById(actor.id);
                                if(entity != null && EntityManager.isInRange(actor, EntityManager.sightRange))
                                {
                                    EntityManager.setTarget(actor, true);
                                }
                            }
                        }
                    }
                    break;
                case 73:

                    ((GameScene) Client.instance).setMenuOpen(false);
                    Client.notifier.post( 0x15000008, ":");

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 74:
                    if(ActionBar.getInstance().behavior != null)
                    {
                        Client.notifier.post( 0x20000001, ":");
                    } else
                    {
                        Client.notifier.post( 0x20000000, ":");
                    }
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 75:
                    if(ActionBar.getInstance().behavior != null)
                    {
                        Client.notifier.post( 0x2000000e, null);
                    }
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 76:
                    if(EntityManager.target.type == 0 || EntityManager.target.type == 4)
                    {
                        Client.notifier.post( 0x23000001, "1:" + EntityManager.target.id);
                    }
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 77:
                    Client.notifier.post( 0x20000010, "");
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 78:
                    Client.notifier.post( 0x20000011, "");
                    ((GameScene) Client.instance).refreshMenu();
                    break;
                case 79:
                    ((GameScene) Client.instance).setMenuOpen(false);

                    Client.notifier.post( 0x300000A, null);
                    Client.instance.blinking = false;

                    ((GameScene) Client.instance).refreshMenu();
                    break;
                default:
            }
            // Starts the cooldown on every slot, on any page, holding exactly this code: 60 and 61
            // for 20 s, 62 for 5 s.
            if(isCooldownCode(chatIndex))
            {
                for(int i = 0; i < this.slotCodes.length; i++)
                {
                    for(int j = 0; j < 9; j++)
                    {
                        if(this.slotCodes[this.pageIndex][keyIndex].equals(this.slotCodes[i][j]))
                        {
                            String itemType = StringUtil.field(this.slotCodes[i][j], 0);
                            String itemName = StringUtil.field(this.slotCodes[i][j], 1);
                            switch(Short.parseShort(itemName))
                            {
                                case 50:
                                    this.readyTimes[i][j] = GameScene.nowTime + 60000L;
                                    break;
                                case 60:
                                case 61:
                                    this.readyTimes[i][j] = GameScene.nowTime + 20000L;
                                    break;
                                case 62:
                                    this.readyTimes[i][j] = GameScene.nowTime + 5000L;
                                    break;
                            }
                        }
                    }
                }
            }
            return;
        } else if(this.pageIndex == 0 && keyIndex == 4)
        {
            this.activateSlot((byte) 0, (byte) 4);
            return;
        }
        // A zero cast time fires immediately. Otherwise the slot is queued and state 100 times it,
        // with castSlot called from update.
        if(this.canUseSlot(keyIndex))
        {
            if(this.actionDuration == 0L)
            {
                Client.notifier.post( 0x7000004, null);
                this.castSlot(this.pageIndex, keyIndex);
                this.cancelAction();
            } else
            {
                this.queuedPage = this.pageIndex;
                this.queuedSlot = keyIndex;
                this.actionStart = GameScene.nowTime;
                this.setState((byte) 100);
                Client.notifier.post( 0x7000004, null);
            }
            ((GameScene) Client.instance).refreshMenu();
        }
    }

    /**
     * Fires slot pageOffset of page keyIndex and makes it current.
     */
    public final void castSlot(byte keyIndex, byte pageOffset)
    {
        this.pageIndex = keyIndex;
        this.slotIndex = pageOffset;
        String sid = StringUtil.field(this.slotCodes[this.pageIndex][this.slotIndex], 0);
        String sidx = StringUtil.field(this.slotCodes[this.pageIndex][this.slotIndex], 1);
        UnitData filterEntry;
        if(sid.equals("1"))
        {
            filterEntry = findObject(sidx);
            switch(filterEntry.kind)
            {
                case 0:
                    if(this.state == 11 || this.state == 12)
                    {
                        TaskScheduler.say(Client.instance.hero, filterEntry.effectId, true);
                    } else
                    {
                        TaskScheduler.say(this, filterEntry.effectId, true);
                    }
                    break;
                case 1:
                    TaskScheduler.sayAt(this.getX() + MapData.offsetX, this.getY() + MapData.offsetY, filterEntry.effectId, true);
                    break;
                case 2:
                    TaskScheduler.say(EntityManager.target, filterEntry.effectId, true);
                    break;
                case 3:
                    TaskScheduler.sayAt(EntityManager.target.getX() + MapData.offsetX, EntityManager.target.getY() + MapData.offsetY, filterEntry.effectId, true);
                    break;
            }

        } else if(sid.equals("0"))
        {
            filterEntry = findItem(sidx);

            switch(filterEntry.kind)
            {
                case 0:
                    TaskScheduler.say(this, filterEntry.effectId, true);
                    break;
                case 1:
                    TaskScheduler.sayAt(this.getX() + MapData.offsetX, this.getY() + MapData.offsetY, filterEntry.effectId, true);
                    break;
                case 2:
                    TaskScheduler.say(EntityManager.target, filterEntry.effectId, true);
                    break;
                case 3:
                    TaskScheduler.sayAt(EntityManager.target.getX() + MapData.offsetX, EntityManager.target.getY() + MapData.offsetY, filterEntry.effectId, true);
                    break;
            }
        }
        Client.notifier.post( 0x7000001, null);

        for(int i = 0; i < this.slotCodes.length; i++)
        {
            for(int j = 0; j < 9; j++)
            {
                String itemType = StringUtil.field(this.slotCodes[this.pageIndex][this.slotIndex], 0);
                String itemName = StringUtil.field(this.slotCodes[this.pageIndex][this.slotIndex], 1);
                if(this.slotCodes[this.pageIndex][this.slotIndex].equals(this.slotCodes[i][j]))
                {
                    if(itemType.equals("0"))
                    {
                        long itemduration = GameScene.nowTime + findItem(itemName).duration * 1000;
                        this.readyTimes[i][j] = itemduration;
                        itemCooldowns[indexOfItem(itemName)] = itemduration;
                    } else if(itemType.equals("1"))
                    {
                        long itemduration = GameScene.nowTime + findObject(itemName).duration * 1000;
                        this.readyTimes[i][j] = itemduration;
                        objectCooldowns[indexOfObject(itemName)] = itemduration;
                    }
                }
            }
        }
    }

    /**
     * Catalogue entry of the current slot, or null for commands and empty slots.
     */
    public final UnitData currentItem()
    {
        String slotId = StringUtil.field(this.slotCodes[this.pageIndex][this.slotIndex], 0);
        String indexStr = StringUtil.field(this.slotCodes[this.pageIndex][this.slotIndex], 1);
        if(slotId.equals("1"))
        {
            return findObject(indexStr);
        } else if(slotId.equals("0"))
        {
            return findItem(indexStr);
        } else
        {
            return null;
        }
    }

    /**
     * Enters the first active type 1 marker on the hero's tile: posts its id, refreshes the menu
     * and resets the marker. Returns whether one was found.
     */
    public static boolean tryEnterNearby(GameActor hero)
    {
        int entityCount = EntityManager.count();
        for(int i = 0; i < entityCount; i++)
        {
            Entity obj = EntityManager.getAt(i);
            if(obj.type == 1 && obj.tileRow == hero.tileRow && obj.tileCol == hero.tileCol)
            {
                MarkerSprite sprite = (MarkerSprite) obj;
                if(sprite.isActive())
                {
                    ActionBar.pendingTargetId = obj.id;
                    Client.notifier.post( 0x6000018, null);
                    ((GameScene) Client.instance).refreshMenu();
                    sprite.reset();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flags every item slot whose entry has row 0 or less with ":x", once per slot.
     */
    public final void markUnavailable()
    {
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 9; j++)
            {
                String sid = StringUtil.field(this.slotCodes[i][j], 0);
                String sidx = StringUtil.field(this.slotCodes[i][j], 1);
                UnitData filterEntry;
                if(sid.equals("0"))
                {
                    filterEntry = findItem(sidx);
                    if(filterEntry != null && filterEntry.row <= 0 && !this.slotCodes[i][j].endsWith(":x"))
                    {
                        this.slotCodes[i][j] += ":x";
                    }
                }
            }
        }
    }

    /**
     * Only a cast in progress is cancelled; the state is set directly rather than through
     * setState.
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
     * Resets per-session arrays and paths. historis 1 stops there. Any other value also drops the
     * titles, both catalogues and their cooldowns, and zeroes effects.
     */
    public final void clampLevel(byte historis)
    {
        this.moveQueued = false;
        this.moveBlocked = false;
        this.cooldowns = new byte[5];
        this.levels = new int[5];
        this.flags = new byte[5];
        this.popupType = new byte[5];
        this.popupValue = new int[5];
        this.popupRise = new byte[5];
        this.waypoints.removeAllElements();
        this.route.removeAllElements();
        if(historis == 1)
        {
            return;
        }
        this.titleText = null;
        this.subtitleText = null;
        filter = null;
        objects = null;
        itemCooldowns = null;
        objectCooldowns = null;
        int len = this.effects.length;
        for(int i = 0; i < len; i++)
        {
            this.effects[i] = 0;
        }
    }


    /**
     * True only while the player stands on its base tile and (col, row) falls on a portal. Each
     * portal covers 2 by 2 tiles: one at row 4, col 7 matches cols 7–8 and rows 4–5. The matching
     * portal is stored in MapData.portalIndex.
     */
    public static boolean isWalkableTile(short col, short row)
    {
        if(ActionBar.getInstance().tileRow == ActionBar.getInstance().baseRow && ActionBar.getInstance().tileCol == ActionBar.getInstance().baseCol)
        {
            boolean isValid = false;
            byte portalCount = (byte) MapData.portals.length;
            for(byte i = 0; i < portalCount; i++)
            {
                if((col == MapData.portals[i][1] || col == MapData.portals[i][1] + 1) && (row == MapData.portals[i][0] || row == MapData.portals[i][0] + 1))
                {
                    isValid = true;
                    MapData.portalIndex = i;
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
     * Checks tiles two steps away along each dirOffsets2 vector, e.g. (+2, 0) or (-2, -2). The
     * actor moves to the centre of the first one that is not a portal and for which
     * MapData.isBlocked returns true. If none qualifies the actor stays.
     */
    public static void snapToTile(GameActor actor)
    {
        boolean success = false;
        for(int i = 0; i < ActionBar.dirOffsets2.length; i++)
        {
            for(int j = 0; j < ActionBar.dirOffsets2[i].length; j++)
            {
                if(!isWalkableTile((short) (actor.tileCol + (ActionBar.dirOffsets2[i][j][0] << 1)), (short) (actor.tileRow + (ActionBar.dirOffsets2[i][j][1] << 1))))
                {
                    if(MapData.isBlocked((short) (actor.tileRow + (ActionBar.dirOffsets2[i][j][1] << 1)), (short) (actor.tileCol + (ActionBar.dirOffsets2[i][j][0] << 1))))
                    {
                        success = true;
                        actor.setPosition(MapData.tileCenterX(actor.tileRow + (ActionBar.dirOffsets2[i][j][1] << 1), actor.tileCol + (ActionBar.dirOffsets2[i][j][0] << 1)), MapData.tileCenterY(actor.tileRow + (ActionBar.dirOffsets2[i][j][1] << 1), actor.tileCol + (ActionBar.dirOffsets2[i][j][0] << 1)));
                        MapData.dirty = true;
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
     * Reapplies stored cooldowns after the slots change. With no catalogue cooldowns at all, pages
     * 0 and 1 become ready now.
     */
    public final void restoreCooldowns()
    {
        if(ActionBar.itemCooldowns == null && ActionBar.objectCooldowns == null)
        {
            for(int g = 0; g < 2; g++)
            {
                for(int h = 0, z = this.readyTimes[g].length; h < z; h++)
                {
                    this.readyTimes[g][h] = GameScene.nowTime;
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
                    String itemType = StringUtil.field(this.slotCodes[g][h], 0);
                    String itemName = StringUtil.field(this.slotCodes[g][h], 1);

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
                            this.readyTimes[g][h] = GameScene.nowTime;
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
                            this.readyTimes[g][h] = GameScene.nowTime;
                        }
                    } else
                    {
                        this.readyTimes[g][h] = GameScene.nowTime;
                    }
                }
            }
        }
    }


    /**
     * Restarts the cooldown of command slots whose code is code + 60: 20 s for 0 and 1, 5 s for 2.
     * With skipNonExist false the slot is made ready now instead.
     */
    public final void applyCooldown(byte code, boolean skipNonExist)
    {
        for(int g = 0; g < this.slotCodes.length; g++)
        {
            for(int h = 0; h < 9; h++)
            {
                if(StringUtil.field(this.slotCodes[g][h], 0).equals("2") && Short.parseShort(StringUtil.field(this.slotCodes[g][h], 1)) == code + 60)
                {
                    switch(code)
                    {
                        case 0:
                        case 1:
                            this.readyTimes[g][h] = GameScene.nowTime + 20000L;
                            break;
                        case 2:
                            this.readyTimes[g][h] = GameScene.nowTime + 5000L;
                            break;
                    }
                    if(!skipNonExist)
                    {
                        this.readyTimes[g][h] = GameScene.nowTime;
                    }
                }
            }
        }
    }

    /**
     * Codes 60 to 62 carry cooldowns.
     */
    private static boolean isCooldownCode(short chatIndex)
    {
        if(chatIndex == 60 || chatIndex == 60 || chatIndex == 61 || chatIndex == 62)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes the first four fields of last into page 0 slot 4, then refreshes the bar. Any fifth
     * field, such as the "x" flag, is dropped.
     */
    public final void setSlotCode(byte keyIndex, byte pageOffset, String last)
    {
        String last2 = StringUtil.field(last, 0);
        String last3 = StringUtil.field(last, 1);
        String last4 = StringUtil.field(last, 2);
        String last5 = StringUtil.field(last, 3);

        this.slotCodes[0][4] = last2 + ":" + last3 + ":" + last4 + ":" + last5;
        Client.instance.refreshBar();
    }


}
