/*
 * Drives one frame of the game's screen state machine. The static state byte picks which screen
 * drawScene paints and which keys it reads, and screens move forward through setState: splash and
 * intro (0), step-by-step loading (1), the main menu (2), in-game play (4, with subState), and the
 * prompt screens 9 and 10. The in-game and LevelData screens can also get joystick key bits from
 * pointer drags, written into instance.keyStatePrev before the switch runs. Many counters are
 * static or kept on the single instance and carry over between frames, so each branch depends on
 * what earlier frames left in them.
 */
package main;

import java.util.Calendar;
import java.util.TimeZone;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BuildInfo;
import unnamed.ByteBlobConfig;
import unnamed.CountdownTimer;
import unnamed.GameCanvas2;
import unnamed.GameObject;
import unnamed.Character;
import unnamed.EntityManager;
import unnamed.Beacon;
import unnamed.TextLayout;
import unnamed.StringUtil;
import unnamed.ItemCallback;
import unnamed.Painter;
import unnamed.Card;
import unnamed.Widget;
import unnamed.TileMap;
import unnamed.Player2;
import unnamed.LevelData;
import unnamed.NetworkClient;

/**
 * The one drawable screen object, stored in the static instance field; drawScene is its per-frame
 * entry point and each call does at most one small piece of work per state.
 */
public final class GameScreen extends GameCanvas2 implements ItemCallback, Painter, Runnable {

   /**
    * Horizontal spacing unit used to place the soft-key labels on screens 9 and 10.
    */
   public static int charWidth;

   /**
    * Text row height used for the vertical layout of the prompt screens, the chat area height and
    * the subState 1 message box.
    */
   public static int lineHeight;

    /**
     * The single screen object; the joystick code writes key bits through this reference rather
     * than through this.
     */
    public static GameScreen instance;

    public Font font;

    /**
     * Selects the branch drawScene runs; the values handled here are 0, 1, 2, 3, 4, 7, 8, 9 and
     * 10, and the joystick also reacts to 100.
     */
    public static byte state;

    /**
     * Only read while state is 4: 0 is normal play and 1 is a timed overlay message that drops
     * back to 0 once animFrame reaches 600.
     */
    public static byte subState;

    /**
     * Index of the selected main-menu label; it wraps at both ends of the current label table.
     */
    private byte menuIndex = 0;

    private TileMap bgmPlayer;

    public static NetworkClient connection;

    /**
     * Loading step counter for state 1: it rises by one per frame and is capped at 34, and
     * reaching 34 opens the main menu.
     */
    private static int guestCounter;

    public static String loginName;

    public static GameResources config = new GameResources();

   public static String logUrl = "http://www.gamelog.example/log/sl.php";

   public static String serverUrl = "http://203.0.113.22:80";

    public static String chargeUrl = GameScreen.passportUrl + "clientCharge";

    public static String queryBalanceUrl = GameScreen.passportUrl + "clientQueryBalance";

    public static String listServerUrl = GameScreen.passportUrl + "listServer";

    public String chatMessage;

   public static String channelId;

   public static byte hasSpecialIcon;

    /**
     * Record name whose stored bytes replace the default settings at loading step 13.
     */
    private static String configKey;

    /**
     * Global frame counter, increased at the top of every drawScene call and reset to 0 when it
     * would pass Integer.MAX_VALUE.
     */
    public static int animFrame;

    /**
     * Twenty-six bytes of settings passed to applyConfig; a saved record may replace them entirely
     * or only overwrite a leading part.
     */
    public byte[] settings;

    /**
     * Menu form container, created at loading step 5, filled from XML at step 7, and attached as
     * the active form when the in-game menu key is pressed.
     */
    public static Card formLoader;

    /**
     * Intro phase for state 0. With its initial value 48, and when channelType is not 3, none of
     * the intro branches match, so the first frame goes straight to loading unless something has
     * first set it below 32.
     */
    private int animFrame2 = 48;

    private static Image[] iconImages;

    private static Image logo12Image;

    private static Image backgroundImage;

    /**
     * While set, an open modal form in play marks loginAlertShown so that the scene is refreshed
     * once the form closes.
     */
    public static boolean connecting;

    /**
     * Set while a modal form covers play during connecting; cleared on the first uncovered frame,
     * which also sets TileMap.needsRefresh.
     */
    private static boolean loginAlertShown;

    /**
     * Set at loading step 9 when the screen is at most 180 pixels wide.
     */
    private boolean menuOpen;

    public byte channelType;

    public static boolean autoLogin;

    /**
     * Receives the default time zone's raw UTC offset in milliseconds at loading step 29.
     */
    private long lastTickTime;

    private Image buttonImageA;

    private Image buttonImageB;

    private Image buttonImageC;

    private Image buttonImageD;

    public static int counter;

   public static boolean loginBusy;

   /**
    * Brightness value that swings between about 100 and 240 in steps of 20 while the main menu is
    * shown.
    */
   private int pulseAlpha = 100;

   private boolean pulseUp = true;

   /**
    * Half-width of the clip that reveals the selected menu label; it grows by 5 per frame and
    * drops to 0 whenever the selection changes.
    */
   private int pressFrames;

   /**
    * Y of the label above the selected one: 100 pixels above the bottom on screens taller than
    * 230, otherwise 70.
    */
   private int listTop;

   /**
    * When true, the countdown timers are pushed down by bannerHeight plus bannerOffset.
    */
   private boolean listVisible = true;

    private static short bannerOffset;

    private static short bannerHeight;

   public byte mapLevel;

   /**
    * Grid column count, replaced at loading step 3 by screenWidth/16 + 1, so a 240-pixel-wide
    * screen gets 16 columns.
    */
   private byte columnCount = 17;

   private byte gridRows = 11;

   /**
    * Per grid cell, index 0 holds an x and index 1 a y, both filled at loading step 3.
    */
   private int[][][] gridCells;

    /**
     * Stopped before a main-menu entry is handled so that menu music does not keep playing into
     * the next screen.
     */
    private static SoundPlayer midiPlayer;
    /**
     * When set, the next drawScene call first calls stop().
     */
    boolean busy;

    public final void drawScene(Graphics graphics) {
        // Checked before any drawing, so a pending stop still lets the rest of this frame run.
        if (busy) {
            stop();
        }
        // Post-increment compares the old value: the frame on which it equals Integer.MAX_VALUE
        // resets it to 0, so the counter never turns negative.
        if (animFrame++ >= Integer.MAX_VALUE) {
            animFrame = 0;
        }
        // The packet is sent only on the frame the counter reaches exactly 40 with an open
        // connection; after that it is held at 45, so each frame raises it to 46 and sets it back
        // to 45, and it never equals 40 again unless something else lowers it.
        if (++GameObject.typeRight >= 40) {
            if (connection != null && !connection.isClosed()) {
                if (GameObject.typeRight == 40) {
                    connection.sendPacket(16777239, null);
                }
            }
            GameObject.typeRight = 45;
        }
        // When the canvas reports less height than the stored screen height, full-screen mode is
        // asked for again on every frame until the heights match.
        if (getHeight() < GameCanvas2.screenHeight) {
            setFullScreenMode(true);
        }
        // Touch joystick: turns a drag away from the joystick centre into direction key bits
        if (Flags.debugMode && instance.form == null && (state == 4 || state == 7 || state == 100) &&
                (GameCanvas2.pointerDragging || GameCanvas2.pointerDown)) {
            // isqrt gives the integer distance from the joystick centre; drags within
            // joystickInset of the centre leave the key bits as they were.
            if (isTouchInArea()) {
                int distance = GameResources.isqrt((GameCanvas2.pointerX - GameCanvas2.joystickX) * (GameCanvas2.pointerX - GameCanvas2.joystickX) +
                        (GameCanvas2.pointerY - GameCanvas2.joystickY) * (GameCanvas2.pointerY - GameCanvas2.joystickY));
                if (distance > GameCanvas2.joystickInset) {
                    int dx = GameCanvas2.pointerX - GameCanvas2.joystickX;
                    int dy = GameCanvas2.pointerY - GameCanvas2.joystickY;
                    // Zero components are replaced by 1 so the ratio divisions below cannot divide
                    // by zero; a purely horizontal drag of dx 40 becomes dy 1 and gives ratio 40.
                    if (dx == 0) {
                        dx = 1;
                    }
                    if (dy == 0) {
                        dy = 1;
                    }
                    // Integer ratio of the longer axis to the shorter one. A ratio of 2 or more
                    // sets a single axis bit; below 2 both bits are set as a diagonal. For example
                    // dx 30, dy 10 gives ratio 3 and only the x bit, while dx 15, dy 10 gives
                    // ratio 1 and both bits.
                    int ratio;
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        ratio = Math.abs(dx) / Math.abs(dy);
                    } else {
                        ratio = Math.abs(dy) / Math.abs(dx);
                    }
                    // Earlier bits are cleared so that the quadrant tests below, which exclude one
                    // another, decide the full key state for this frame.
                    instance.keyStatePrev = 0;
                    // Across the four quadrants, 8192 goes with positive dx, 4096 with negative
                    // dx, 2048 with positive dy and 1024 with negative dy.
                    if (dx > 0 && dy > 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            if (ratio >= 2) {
                                instance.keyStatePrev |= 8192;
                            } else {
                                instance.keyStatePrev |= 8192;
                                instance.keyStatePrev |= 2048;
                            }
                        } else if (ratio >= 2) {
                            instance.keyStatePrev |= 2048;
                        } else {
                            instance.keyStatePrev |= 8192;
                            instance.keyStatePrev |= 2048;
                        }
                    }
                    if (dx < 0 && dy > 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            if (ratio >= 2) {
                                instance.keyStatePrev |= 4096;
                            } else {
                                instance.keyStatePrev |= 4096;
                                instance.keyStatePrev |= 2048;
                            }
                        } else if (ratio >= 2) {
                            instance.keyStatePrev |= 2048;
                        } else {
                            instance.keyStatePrev |= 4096;
                            instance.keyStatePrev |= 2048;
                        }
                    }
                    if (dx < 0 && dy < 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            if (ratio >= 2) {
                                instance.keyStatePrev |= 4096;
                            } else {
                                instance.keyStatePrev |= 4096;
                                instance.keyStatePrev |= 1024;
                            }
                        } else if (ratio >= 2) {
                            instance.keyStatePrev |= 1024;
                        } else {
                            instance.keyStatePrev |= 4096;
                            instance.keyStatePrev |= 1024;
                        }
                    }
                    if (dx > 0 && dy < 0) {
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            if (ratio >= 2) {
                                instance.keyStatePrev |= 8192;
                            } else {
                                instance.keyStatePrev |= 8192;
                                instance.keyStatePrev |= 1024;
                            }
                        } else if (ratio >= 2) {
                            instance.keyStatePrev |= 1024;
                        } else {
                            instance.keyStatePrev |= 8192;
                            instance.keyStatePrev |= 1024;
                        }
                    }
                }
            }
        }
        graphics.setFont(font);
        switch (state) {
            case 0: {
                // Splash screens and the animated logo intro
                int iconOffset = 25;

                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                // Side icons sit 2 * iconOffset + 2 pixels from the centre: 52 pixels normally, or
                // 40 when hasSpecialIcon is 0.
                if (hasSpecialIcon == 0) {
                    iconOffset = 19;
                }
                // channelType 3 uses its own sequence: a logo on white for 2000 ms, then the icon
                // for another 2000 ms, then the start screen; none of its cases sets state 1.
                if (channelType == 3) {
                    switch (animFrame2) {
                        case 0:
                            if (buttonImageA == null) {
                                buttonImageA = GameResources.loadImage("/logo/lt.png");
                            }
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                            graphics.drawImage(buttonImageA, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                            // Timer slot 0 is reset on each phase change, so each splash phase
                            // starts its own 2000 ms count.
                            if (checkTimeout(2000, (byte) 0)) {
                                ++animFrame2;
                                resetTimer((byte) 0);
                            }
                            break;
                        case 1:
                            graphics.drawImage(iconImages[6], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                            if (checkTimeout(2000, (byte) 0)) {
                                if (hasSpecialIcon == 0) {
                                    animFrame2 = 48;
                                } else {
                                    ++animFrame2;
                                    resetTimer((byte) 0);
                                }
                            }
                            break;
                        case 2:
                            drawStartScreen(graphics);
                    }

                } else {
                    // Phase 0 shows a splash chosen by channelId; the extra images are loaded
                    // lazily and kept in their fields so they are not reloaded every frame.
                    if (animFrame2 == 0) {
                        if ("pp".equals(channelId)) {
                            if (buttonImageD == null) {
                                buttonImageD = GameResources.loadImage("/pp.png");
                            }
                            graphics.drawImage(buttonImageD, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                        } else if ("djfc".equals(channelId)) {
                            if (buttonImageB == null) {
                                buttonImageB = GameResources.loadImage("/logo/dl.png");
                            }
                            graphics.drawImage(iconImages[6], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 2, 3);
                            graphics.drawImage(buttonImageB, GameCanvas2.screenWidth >> 1,
                                    GameCanvas2.screenHeight - GameCanvas2.screenHeight / 4, 3);
                        } else if ("zdfc".equals(channelId)) {
                            if (buttonImageC == null) {
                                buttonImageC = GameResources.loadImage("/logo/y6.png");
                            }
                            graphics.drawImage(buttonImageC, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                        } else {
                            graphics.drawImage(iconImages[6], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                        }
                        if (checkTimeout(2000, (byte) 0) && checkTimeout(2000, (byte) 0)) {
                            // Without the special icon, the intro jumps to 40, which is past 32
                            // and so hands over to loading in the same frame; channelType 1
                            // instead goes to 2 and plays the icon animation frames.
                            if (hasSpecialIcon == 0) {
                                animFrame2 = 40;
                                if (channelType == 1) {
                                    animFrame2 = 2;
                                }
                            } else {
                                ++animFrame2;
                                resetTimer((byte) 0);
                            }
                        }
                    } else if (animFrame2 == 1) {
                        // The "pp" splash image is released once the start screen takes over.
                        buttonImageD = null;
                        drawStartScreen(graphics);
                    } else if (animFrame2 >= 2 && animFrame2 < 10) {
                        graphics.drawImage(iconImages[7], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                        graphics.drawImage(iconImages[2], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, 3);
                        graphics.drawImage(iconImages[0], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                        graphics.drawImage(iconImages[1], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, 3);
                        ++animFrame2;
                    } else if (animFrame2 >= 10 && animFrame2 <= 20) {
                        graphics.drawImage(iconImages[7], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                        if (animFrame2 % 3 == 0) {
                            graphics.drawImage(iconImages[5], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, 3);
                            graphics.drawImage(iconImages[5], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                            graphics.drawImage(iconImages[5], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, 3);
                        } else if (animFrame2 % 3 == 1) {
                            graphics.drawImage(iconImages[8], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, 3);
                            graphics.drawImage(iconImages[9], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                            graphics.drawImage(iconImages[8], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, 3);
                        } else if (animFrame2 % 3 == 2) {
                            graphics.drawImage(iconImages[9], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, 3);
                            graphics.drawImage(iconImages[8], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                            graphics.drawImage(iconImages[9], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, 3);
                        }
                        ++animFrame2;
                    } else if (animFrame2 >= 21 && animFrame2 <= 31) {
                        graphics.drawImage(iconImages[7], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                        graphics.drawImage(iconImages[3], (GameCanvas2.screenWidth >> 1) - iconOffset * 2 - 2, GameCanvas2.screenHeight >> 1, 3);
                        graphics.drawImage(iconImages[2], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                        graphics.drawImage(iconImages[4], (GameCanvas2.screenWidth >> 1) + iconOffset * 2 + 2, GameCanvas2.screenHeight >> 1, 3);
                        ++animFrame2;
                    }

                    // At 32 the intro ends: the icon images are released, state 1 begins with
                    // animFrame2 back at 0, BuildInfo is loaded and a collection is requested.
                    if (animFrame2 >= 32) {
                        animFrame2 = 0;

                        iconImages = null;
                        setState((byte) 1);
                        BuildInfo.load();
                        System.gc();
                    }

                }
                break;
            }
            case 1: {
                // Loading: one step of initialisation per frame, then a progress bar
                switch (guestCounter) {
                    case 3:
                        mapLevel = 0;
                        // Screen size sets the grid: a 240 by 320 screen gives 16 columns and 11
                        // rows.
                        columnCount = (byte) (GameCanvas2.screenWidth / 16 + 1);
                        gridRows = (byte) (GameCanvas2.screenHeight / 30 + 1);
                        gridCells = new int[columnCount][gridRows][2];

                        for (int column = 0; column < columnCount; ++column) {
                            for (int row = 0; row < gridRows; ++row) {
                                if (column == columnCount - 1) {
                                    // Inner columns are spaced by width/(columnCount-1) from x 2,
                                    // the multiplication coming first; on a 240-wide screen with
                                    // 16 columns, column 1 is at 2 + 240/15 = 18, and the last
                                    // column is pinned to width - 2 = 238.
                                    gridCells[column][row][0] = GameCanvas2.screenWidth - 2;
                                } else {
                                    gridCells[column][row][0] = 2 + column * GameCanvas2.screenWidth / (columnCount - 1);
                                }

                                // Each cell's y is its row times a random step of at least 30,
                                // drawn again for every cell.
                                gridCells[column][row][1] = row * (30 + GameResources.randomInt(15));
                            }
                        }
                        break;
                    case 5:
                        formLoader = new Card(this, this);
                        break;
                    case 7:
                        try {
                            String menuPath = "";
                            // The menu XML depends on channelId first and then on channelType;
                            // other channel types leave the path empty. Exceptions are printed and
                            // loading goes on.
                            if ("djfc".equals(channelId)) {
                                menuPath = "/xml/mainMenu_dl.xml";
                            } else if (channelType == 1) {
                                menuPath = "/xml/mainMenu_zw.xml";
                            } else if (channelType == 0) {
                                menuPath = "/xml/mainMenu.xml";
                            } else if (channelType == 3) {
                                menuPath = "/xml/mainMenu_dx.xml";
                            }
                            formLoader.load(openEncodedResource(menuPath), "form");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 9:
                        ChatPanel.init();
                        if (GameCanvas2.screenWidth <= 180) {
                            menuOpen = true;
                        }
                        break;
                    case 11:
                        bgmPlayer = new TileMap();
                        TileMap.viewWidth = GameCanvas2.screenWidth;
                        break;
                    case 13: {
                        byte[] record;
                        settings = new byte[26];
                        settings[0] = 2;
                        settings[1] = GameObject.typeLeft;
                        settings[11] = 1;
                        settings[22] = 0;
                        settings[23] = 0;
                        // A saved record shorter than the defaults overwrites only its leading
                        // bytes and keeps the remaining defaults; one of equal or greater length
                        // replaces the array, so applyConfig then sees the record's full length.
                        if ((record = GameResources.loadRecord(configKey)) != null) {
                            if (record.length < settings.length) {
                                System.arraycopy(record, 0, settings, 0, record.length);
                            } else {
                                settings = record;
                            }
                        } else {
                            // With no saved settings, the map view height is the screen height
                            // minus 20 and minus one (lineHeight + 2) row for each of
                            // ChatPanel.normalLines.
                            TileMap.viewHeight = GameCanvas2.screenHeight - 20 - (lineHeight + 2) * ChatPanel.normalLines;
                        }

                        applyConfig(settings);

                        break;
                    }
                    case 15: {
                        // Custom UI colours: three bytes (RGB) per entry
                        byte[] record;
                        if ((record = GameResources.loadRecord("SetUi")) != null) {
                            // Ten colours of three bytes each are read from the record; masking
                            // with 255 stops sign extension, so the bytes 0x12, 0x34, 0x56 give
                            // 0x123456.
                            for (int i = 0; i < 10; ++i) {
                                Widget.COLOR_THEMES[4][i] = 0;
                                Widget.COLOR_THEMES[4][i] |= (record[i * 3] & 255) << 16;
                                Widget.COLOR_THEMES[4][i] |= (record[i * 3 + 1] & 255) << 8;
                                Widget.COLOR_THEMES[4][i] |= record[i * 3 + 2] & 255;
                            }
                        }
                        break;
                    }
                    case 17:
                        StringUtil.load("xfui");
                        break;
                    case 19:
                        GameResources.loadSprites("sui");
                        break;
                    case 21:
                        Character.loadImages();
                        break;
                    case 23:
                        Character.loadData();
                        break;
                    case 25:
                        Character.loadTables();
                        break;
                    case 27:
                        ByteBlobConfig.loadBase();
                        break;
                    case 29:
                        lastTickTime = TimeZone.getDefault().getRawOffset();
                        StringUtil.initialize();
                        break;
                    default:
                        break;
                }

                // The cap keeps the counter at 34 once loading finishes, however many more frames
                // arrive.
                if (++guestCounter >= 34) {
                    guestCounter = 34;
                }

                // The shown percentage is step * 3 + 1, so step 1 gives 4% and the last drawn
                // step, 33, gives 100%.
                int step = guestCounter;

                graphics.setColor(16234851);

                Calendar calendar;
                if (channelType != 1 && (calendar = Calendar.getInstance()).get(1) == 2010 && calendar.get(2) + 1 == 9 && calendar.get(5) > 6 &&
                        calendar.get(5) < 9 && calendar.get(11) == 10 && calendar.get(12) > 0) {
                    calendar.get(12);
                }

                if (BuildInfo.image != null) {
                    graphics.drawImage(BuildInfo.image, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight, 33);
                }

                // The state change happens on the frame the counter reaches 34, so 100% is not
                // drawn on that frame.
                if (guestCounter >= 34) {
                    setState((byte) 2);
                } else {
                    graphics.drawString(GameResources.localizedStrings[57] + (step * 3 + 1) + "%", GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight - 50, 17);
                    graphics.setColor(2693376);
                    graphics.fillRoundRect(GameCanvas2.screenWidth - 100 >> 1, GameCanvas2.screenHeight - 30, 100, 9, 6, 6);
                    graphics.setColor(14012019);
                    graphics.drawRoundRect(GameCanvas2.screenWidth - 100 >> 1, GameCanvas2.screenHeight - 30, 100, 9, 6, 6);
                    graphics.setColor(14393361);
                    // The fill is 96 * percent / 100 pixels wide inside the 100-pixel bar: 3
                    // pixels at 4% and 96 pixels at 100%.
                    graphics.fillRect((GameCanvas2.screenWidth - 100 >> 1) + 2, GameCanvas2.screenHeight - 28, 96 * (step * 3 + 1) / 100, 6);
                    graphics.drawImage(StringUtil.createTranslucentImage(98, 6, 1711276032, 0, 1), (GameCanvas2.screenWidth - 100 >> 1) + 2, GameCanvas2.screenHeight - 28, 0);
                }
                break;
            }
            case 2: {
                // Main menu: a scrolling list with the selected entry in the middle
                if (form != null) {
                    if (form == null) {
                        return;
                    }

                    // A full-screen form hides the menu, so nothing is drawn and no keys are
                    // handled on this frame.
                    if (form.isFullScreen()) {
                        return;
                    }
                }

                listTop = GameCanvas2.screenHeight > 230 ? GameCanvas2.screenHeight - 100 : GameCanvas2.screenHeight - 70;
                // The brightness moves 20 per frame and turns at the limits: from 100 it climbs to
                // 240, which is above 235, and then falls back until it drops below 100.
                if (pulseUp) {
                    pulseAlpha += 20;
                } else {
                    pulseAlpha -= 20;
                }

                if (pulseAlpha > 235) {
                    pulseUp = false;
                } else if (pulseAlpha < 100) {
                    pulseUp = true;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                BuildInfo.draw(graphics, GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight);
                int top = listTop;

				// The label table, and the length used further down for wrapping, are both picked
				// by channelType first and then by channelId, so the two always refer to the same
				// table.
				String[] labels;
				if (channelType == 1) {
					labels = GameResources.getLabels(GameResources.codeTableD);
				} else if (channelType == 3) {
					labels = GameResources.getLabels(GameResources.codeTableA);
				} else if ("kznet".equals(channelId)) {
					labels = GameResources.getLabels(GameResources.codeTableC);
				} else {
					labels = GameResources.getLabels(GameResources.codeTableB);
				}

                // Once the selection changes, the two mirrored side frames move outward 5 pixels
                // per frame until pressFrames exceeds 2 * charWidth + 5.
                if (pressFrames < (TextLayout.charWidth << 1) + 5) {
                    pressFrames += 5;
                }

                int rowHeight = TextLayout.lineHeight + 1;
                config.drawFrame(graphics, 69, (GameCanvas2.screenWidth >> 1) - pressFrames - config.getFrameWidth(69),
                        top + rowHeight, 0);
                config.drawFrame(graphics, 69, (GameCanvas2.screenWidth >> 1) + pressFrames, top + rowHeight, StringUtil.transformMirrorX);
                // Neighbours wrap around: with 5 labels and menuIndex 0, prev is 4, the label two
                // above is 3, next is 1 and the label two below is 2.
                int prev = menuIndex - 1 < 0 ? labels.length - 1 : menuIndex - 1;
                int next = menuIndex + 1 > labels.length - 1 ? 0 : menuIndex + 1;

                GameResources.drawOutlinedString(graphics, labels[prev], GameCanvas2.screenWidth >> 1, top, 0, 16740368, 17);
                // The second label above is left out for the "kznet" channel and on screens
                // exactly 240 pixels tall.
                if (!"kznet".equals(channelId) && GameCanvas2.screenHeight != 240) {
                    GameResources.drawOutlinedString(graphics, labels[prev - 1 < 0 ? labels.length - 1 : prev - 1], GameCanvas2.screenWidth >> 1, top - rowHeight, 0, 16740368, 17);
                }

                GameResources.drawOutlinedString(graphics, labels[next], GameCanvas2.screenWidth >> 1, top + (rowHeight << 1), 0, 16740368, 17);
                GameResources.drawOutlinedString(graphics, labels[next + 1 > labels.length - 1 ? 0 : next + 1], GameCanvas2.screenWidth >> 1, top + rowHeight * 3, 0, 16740368, 17);
                // Only the middle part of the selected label, pressFrames pixels either side of
                // centre, is drawn, so the label opens out from the centre after each move; the
                // full clip is restored straight after.
                graphics.setClip((GameCanvas2.screenWidth >> 1) - pressFrames, top + rowHeight, pressFrames << 1, TextLayout.lineHeight);
                GameResources.drawOutlinedString(graphics, labels[menuIndex], GameCanvas2.screenWidth >> 1,
                        top + rowHeight, 0, 16580352, 17);
                graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                graphics.setColor(16740368);
                graphics.drawString(GameResources.localizedStrings[58] + GameProtocol.version + GameProtocol.versionSuffix, GameCanvas2.screenWidth >> 1, 5, 17);
                if (form == null && !GameCanvas2.isPaused()) {
                    int length;
                    if (channelType == 1) {
                        length = GameResources.codeTableD.length;
                    } else if (channelType == 3) {
                        length = GameResources.codeTableA.length;
                    } else if ("kznet".equals(channelId)) {
                        length = GameResources.codeTableC.length;
                    } else {
                        length = GameResources.codeTableB.length;
                    }

                    // Keys 14 and 17 both select the entry, and selection is checked before
                    // movement; key 10 moves up and key 11 moves down, each wrapping and
                    // restarting the reveal.
                    if (!isKeyHeld((byte) 14) && !isKeyHeld((byte) 17)) {
                        if (isKeyHeld((byte) 10)) {
                            pressFrames = 0;
                            --menuIndex;
                            if (menuIndex < 0) {
                                menuIndex = (byte) (length - 1);
                            }
                        } else if (isKeyHeld((byte) 11)) {
                            pressFrames = 0;
                            ++menuIndex;
                            if (menuIndex == length) {
                                menuIndex = 0;
                            }
                        }
                    } else {
                        if (midiPlayer != null) {
                            midiPlayer.stopAll();
                        }
                        handleMenuSelect();
                        pulseAlpha = 0;
                    }
                    // Keys are cleared after every handled frame, so a held key moves the menu
                    // once per frame.
                    clearKeys();
                }
                break;
            }
            case 3:
                drawLoadingBar(graphics);
                break;
            case 4:
                switch (subState) {
                    case 0:
                        // Play input is read only when the player is not waiting and no form is
                        // open; key 18 opens the menu form as the root form and pauses everything,
                        // and key 15 refreshes the settings panel.
                        if (canAccept() && !Player2.moveByDirection().waiting) {
                            if (form == null && state != 7) {
                                if (isKeyHeld((byte) 18)) {
                                    formLoader.attach((Card) null);
                                    attach(formLoader);
                                    setPausedAll(true);
                                    clearKeys();
                                } else if (isKeyHeld((byte) 15)) {
                                    refreshSettingsPanel();
                                }
                            }
                        }

                        // Entities and chat are updated before drawing, whether or not a form is
                        // open.
                        EntityManager.updateAll();
                        ChatPanel.tick();
                        drawing: {
                            // A modal form covers the scene: only the effects are drawn
                            if (form != null && form.isModal()) {
                                if (connecting && !loginAlertShown) {
                                    loginAlertShown = true;
                                }
                                ByteBlobConfig.drawEffects(graphics);
                                break drawing;
                            }

                            // With loginState 4, the hint form is loaded every 1000 frames,
                            // counted by animFrame.
                            if (Player2.moveByDirection().loginState == 4 && animFrame % 1000 == 0) {
                                loadResource("/xml/LoginClew.xml");
                            }

                            if (loginAlertShown) {
                                TileMap.needsRefresh = true;
                                loginAlertShown = false;
                            }

                            // Draw order matters: map, effects, then the screen contents, with the
                            // frame 62 indicator and the panel drawn on top.
                            bgmPlayer.render(graphics);
                            ByteBlobConfig.drawEffects(graphics);
                            paintScreen(graphics);
                            if (form == null) {
                                if (!Flags.debugMode) {
                                    // The indicator is drawn mirrored 41 pixels above the bottom
                                    // when no form is open, and unmirrored just above the bottom
                                    // text row when a form is open.
                                    config.drawFrame(graphics, 62, GameCanvas2.screenWidth - 20, GameCanvas2.screenHeight - 41,
                                            StringUtil.transformMirrorY);
                                }

                                Beacon.highlighted = leftHeld;
                            } else if (!Flags.debugMode) {
                                config.drawFrame(graphics, 62, GameCanvas2.screenWidth - 20,
                                        GameCanvas2.screenHeight - TextLayout.lineHeight - 2, 0);
                            }

                            drawPanel(graphics, false);
                        }
                        // autoLogin is set on every frame of play without a form, including frames
                        // where input was not accepted.
                        if (form == null) {
                            autoLogin = true;
                        }
                        break;
                    case 1:
                        // The overlay ends once the global frame counter reaches 600, so its
                        // length depends on animFrame's value when the overlay began.
                        if (animFrame >= 600) {
                            setSubState((byte) 0);
                        }

                        bgmPlayer.render(graphics);
                        ByteBlobConfig.drawEffects(graphics);
                        paintScreen(graphics);
                        graphics.setColor(Widget.COLOR_THEMES[Widget.DEFAULT_ALIGN][7]);
                        // A 100 by 30 box centred on the screen, filled with colour 7 of the
                        // default theme and bordered, holds the message label.
                        graphics.fillRect(GameCanvas2.screenWidth - 100 >> 1, (GameCanvas2.screenHeight - 30 >> 1) - 15, 100, 30);
                        config.drawBorder(graphics, GameCanvas2.screenWidth - 100 >> 1, (GameCanvas2.screenHeight - 30 >> 1) - 15, 100, 30, 3);
                        graphics.setColor(16777215);
                        graphics.drawString(GameResources.getLabel(4), GameCanvas2.screenWidth >> 1, (GameCanvas2.screenHeight - 30 >> 1) - 15 +
                                (30 - lineHeight >> 1), 17);
                        break;
                    default:
                        break;
                }

                // Timers hang from the right edge, below the banner when listVisible is set and
                // one text row plus 10 pixels further down.
                CountdownTimer.drawTimers(graphics, GameCanvas2.screenWidth - CountdownTimer.width - 2,
                        (listVisible ? bannerHeight + bannerOffset : 0) + TextLayout.lineHeight + 10);
                // Both chat counters are reset to a positive value just before Integer.MAX_VALUE
                // so that incrementing them can never overflow.
                if (ChatPanel.tickCounter++ > 2147483642) {
                    ChatPanel.tickCounter = 250;
                }

                if (ChatPanel.cycleCounter++ > 2147483642) {
                    ChatPanel.cycleCounter = 30;
                }
                break;
            case 7:
                LevelData.draw(graphics);
                break;
            case 8:
                drawIntro(graphics);
                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                if (channelType == 1) {
                    if (backgroundImage == null) {
                        backgroundImage = GameResources.loadImage("/logo/logo13.png");
                    }

                    graphics.drawImage(backgroundImage, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight - (lineHeight << 1), 17);
                }

                graphics.setColor(16777215);
                graphics.drawString(GameResources.localizedStrings[27], charWidth, GameCanvas2.screenHeight - lineHeight - (lineHeight >> 1), 20);
                graphics.drawString(GameResources.localizedStrings[28], GameCanvas2.screenWidth - (charWidth << 1),
                        GameCanvas2.screenHeight - lineHeight - (lineHeight >> 1), 20);
                graphics.drawString(GameResources.localizedStrings[29], GameCanvas2.screenWidth >> 1,
                        GameCanvas2.screenHeight - (lineHeight << 1) - lineHeight >> 1, 17);
                // Key 18 either starts the worker with the channel URL, for channelIds starting
                // with "dj", or goes to state 10; keys 17 and 14 return to the main menu.
                if (isKeyHeld((byte) 18)) {
                    if (channelId.startsWith("dj")) {
                        startWorker(buildChannelUrl());
                        return;
                    }
                    setState((byte) 10);
                    clearKeys();
                    return;
                }
                if (!isKeyHeld((byte) 17) && !isKeyHeld((byte) 14)) {
                    break;
                }
                setState((byte) 2);
                clearKeys();
                return;
            case 10: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                String[] lines = new String[3];
                if (channelType == 1) {
                    if (logo12Image == null) {
                        logo12Image = GameResources.loadImage("/logo/logo12.png");
                    }

                    if (backgroundImage == null) {
                        backgroundImage = GameResources.loadImage("/logo/logo13.png");
                    }

                    graphics.drawImage(logo12Image, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
                    graphics.drawImage(backgroundImage, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight - (lineHeight << 1), 17);
                }

                graphics.setColor(16777215);
                graphics.drawString(GameResources.localizedStrings[45], charWidth, GameCanvas2.screenHeight - lineHeight - (lineHeight >> 1), 20);
                graphics.drawString(GameResources.localizedStrings[46], GameCanvas2.screenWidth - charWidth * 3,
                        GameCanvas2.screenHeight - lineHeight - (lineHeight >> 1), 20);
                // The three text rows are centred in the space above the two bottom rows.
                int textTop = GameCanvas2.screenHeight - (lineHeight << 1) - lineHeight * 3 >> 1;

                for (int i = 0; i < 3; ++i) {
                    graphics.drawString(lines[i], GameCanvas2.screenWidth >> 1, textTop + i * lineHeight, 17);
                }

                // Keys 17 and 14 start the worker with the channel URL; key 18 stops instead.
                if (!isKeyHeld((byte) 17) && !isKeyHeld((byte) 14)) {
                    if (isKeyHeld((byte) 18)) {
                        stop();
                    }
                    break;
                }

                startWorker(buildChannelUrl());
                return;
            }
            default:
                break;
        }

    }
}
