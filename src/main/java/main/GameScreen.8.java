/*
 * Runs the main game canvas: it draws the in-game status bars, clock and chat-channel lights,
 * plays a scripted intro where the camera pans to the player while title lines fade in, and builds
 * the login form. Switching screens clears a large amount of shared static state (entities, chat
 * panel, message logs, music) before setting the new state. The intro moves to state 4 when it
 * ends, and drawPanel draws only in state 4. Login and customer replies are parsed as key=value
 * lines into userId and extraInfo, and the default userId marks a failed reply. Two bounded logs
 * store each message as a type string followed by its text.
 */
package main;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import unnamed.MapItem;
import unnamed.Character;
import unnamed.Player2;
import unnamed.EntityManager;
import unnamed.TextLayout;
import unnamed.StringUtil;
import unnamed.ItemCallback;
import unnamed.GameCanvas2;
import unnamed.Widget;
import unnamed.Painter;
import unnamed.Card;
import unnamed.Image2;
import unnamed.TileMap;
import unnamed.NetworkClient;

/**
 * Acts as the canvas, item callback, painter and runnable all at once, so the screen state lives
 * both in static fields shared with other classes and in instance fields used while drawing.
 */
public final class GameScreen extends GameCanvas2 implements ItemCallback, Painter, Runnable {

    /**
     * 每个会话的最大消息数 *
     */
    private static final int MAX_CHAT_MESSAGES = 30;
    public static int charWidth;
    /**
     * Used as the text line spacing for the intro lines, the chat area height and the speech
     * bubble height.
     */
    public static int lineHeight;
    public static GameScreen instance;
    /**
     * Set by switchScreen to 2 for login or 100, and by drawIntro to 4 when the intro ends;
     * drawPanel draws nothing unless this is 4.
     */
    public static byte state;
    private TileMap tileMap;
    public Character player = Player2.getInstance();
    /**
     * 网络连接 *
     */
    public static NetworkClient connection;
    /**
     * Set back to 0 whenever switchScreen returns to the login screen.
     */
    private static int guestCounter;
    public static String loginName;
    public static String loginKey;
    public static String userPassword;
    /**
     * 游戏资源配置 *
     */
    public static GameResources config = new GameResources();
    /**
     * 应用名称和版本 *
     */
    public static final String appName;
    public static final String appVersion;
    /**
     * Holds a fixed default value, and both reply parsers restore that value on failure.
     * parseLoginResult treats any other value as proof that the server sent an id.
     */
    public String userId = "b10451295";            // 用户ID，默认值
    public String extraInfo = "";
    public byte accountType = 1; // 接入方式：0=CMWAP，1=CMNET
    public static String channelId; // 当前渠道ID
    public static byte hasSpecialIcon; // 是否显示特殊图标
    /**
     * Holds entries of type 0 or 1 as pairs of elements, the type as a string followed by the
     * message; higher types go to bottomMessages instead.
     */
    public static Vector chatLog;
    private static Vector bottomMessages;
    public static byte cellHeight;
    /**
     * 动画帧计数器 *
     */
    public static int animFrame;
    /**
     * Shown as a number next to a badge sprite by drawPanel when it is positive and the panel is
     * not full-screen; switchScreen sets it back to 0.
     */
    public byte packedFlag;
    public static Card formLoader;
    public byte channelType;
    /**
     * Added to frameTime to get the millisecond value the panel clock shows.
     */
    private long lastTickTime;
    public static int counter;
    public static boolean canPurchase; // 是否可以购买
    /**
     * Index 0 fills the $act placeholder and index 1 fills $old in the login XML, but only when
     * hasAccountSuffix is set.
     */
    private static String[] credentials;
    private static boolean hasAccountSuffix;
    public static boolean autoStart;
    public static String mobileNumber;
    private int imageWidth = 0;
    /**
     * bannerX and bannerY are the intro camera position; they step toward mapCameraX/mapCameraY
     * and are passed to TileMap.setView every intro frame.
     */
    private int bannerX;
    private int bannerY;
    private int mapCameraX;
    private int mapCameraY;
    private int colorIndex;
    private int lineCount;
    /**
     * mapMinX is the height of the top gradient band, and mapMaxX is the top of the lower band and
     * the y origin of the intro text. In the last intro stage they change by -1 and +4 per frame.
     */
    private int mapMinX;
    private int mapMaxX;
    /**
     * Intro stage, 0 to 3: approach, settle on target, colour flash, scroll out.
     */
    private byte introState;
    private static SoundPlayer midiPlayer;
    /**
     * clockHour and clockMinute are refreshed only every 50 animation frames; between refreshes
     * the earlier values are drawn.
     */
    private int clockHour = 0;
    private int clockMinute = 0;
    /**
     * Maps indicator position to ChatPanel.tabUnread index, so the leftmost light shows tab 6, the
     * next tab 0, and so on.
     */
    private byte[] clockOrder = {6, 0, 1, 3, 2, 4, 7, 5};
    /**
     * While set, drawPanel alternates the shortcut icon between two sprites and may show the
     * menuLabels bubble.
     */
    public boolean animating;
    public String[] menuLabels;
    /**
     * Counted down on each non-full panel draw while animating; the bubble is drawn only while the
     * decremented value stays above 0.
     */
    public int menuRows;
    public int menuCols;
    /**
     * menuCols, menuSelX, menuSelY and autoSkillFlag are overwritten on every non-full, non-debug
     * drawPanel call with the icon's x, y and cellHeight.
     */
    public int menuSelX;
    public int menuSelY;
    public int autoSkillFlag;
    public int blinkTick;

    /**
     * 绘制角色状态栏
     */
    public final void drawStatus(Graphics g, Character p, int x, int y, int x2) {
        // A null character draws nothing.
        if (p == null) {
            return;
        }

        // Any chat log entry pushes the whole block down by one text line plus 4 pixels.
        if (chatLog.size() > 0) {
            y += TextLayout.lineHeight + 4;
        }
        // Non-zero effect ids are drawn 14 px apart. Near the top (y < 22) all sit at y+20;
        // otherwise they drop 11 px per group of five. For example, at y=30 index 7 lands at x+98,
        // y+19.
        int i3 = p.statusEffects.length;
        for (int i = 0; i < i3; i++) {
            final int idx = p.statusEffects[i];
            if (idx != 0) {
                config.drawSprite(g, idx, x + (i * 14), y < 22
                        ? (y + 20) : (y + 4 + 4 + ((i / 5) * 11)), 0);
            }
        }
        if (hasSpecialIcon != 0) {
            config.drawSprite(g, 9, x, y, 0);
            config.drawSprite(g, 26, x + 37 + x2, y + 9, 0);
        }
        // Stats are clamped before any bar length is computed from them.
        p.clampStats();
        // The clip is reset so the frame and bars can draw outside any clip a previous sprite call
        // left behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draws the dark frame and light accent lines around the bar area, whose width grows with
        // x2.
        if (hasSpecialIcon != 0) {
            g.setColor(0);
            g.fillRect(x + 37, y + 9, x2, 11);
            g.fillRect(x + 32 + x2, y + 18, 1, 2);
            g.fillRect(x + 34 + x2, y + 20, 1, 2);
            g.fillRect(x + 32 + x2 + 3, y + 20, 4, 1);
            g.fillRect(x + 38 + x2, y + 18, 1, 2);
            g.drawLine(x + 37, y + 20, x + 32 + x2, y + 20);
            g.drawLine(x + 37, y + 22, x + 34 + x2, y + 22);
            g.drawLine(x + 37 + x2 + 2, y + 18, x + 40 + x2, y + 18);

            g.setColor(10262150);
            g.drawLine(x + 37, y + 10, x + 37 + x2, y + 10);
            g.drawLine(x + 37 + x2 - 4, y + 18, x + 37 + x2, y + 18);
            g.fillRect(x + 37 + x2 - 4, y + 18 + 1, 1, 2);
            g.drawLine(x + 37 + x2 - 4, y + 18 + 1, x + 37 + x2, y + 18 + 1);
            g.drawLine(x + 37, y + 21, x + 37 + x2 - 4, y + 21);
        }
        // Kind 0 gets a marker: icon 13 if its id equals the local player's lastUpdate, else a
        // gender-chosen icon (17 or 20) for party members. Both apply only when x2 is 18.
        if (p.kind == 0) {
            if (Player2.getInstance().lastUpdate == p.id && x2 == 18) {
                config.drawIcon(g, 13, x + 18 + 25, y + 1, 0);
            } else if (Player2.getInstance().isPartyMember(p) && x2 == 18) {
                config.drawIcon(g, p.gender == 0
                        ? 17 : 20, x + 18 + 25, y + 1, 0);
            }
        }
        // Kinds 5, 0 and 4 draw the portrait from offsets. Kind 2 does the same only when
        // spriteSet is at least 1000, otherwise sprite 840. Kind 3 uses sprite 892, and any other
        // kind draws no portrait.
        if (p.kind != 5 && p.kind != 0 && p.kind != 4) {
            if (p.kind == 2) {
                if (p.spriteSet >= 1000) {
                    Player2.getInstance();
                    Character.drawIconAt(g, p.offsets, x + 11, y + 11);
                } else {
                    config.drawSprite(g, 840, x + 3, y + 5, 0);
                }
            } else if (p.kind == 3) {
                config.drawSprite(g, 892, x + 3, y + 5, 0);
            }
        } else {
            Player2.getInstance();
            Character.drawIconAt(g, p.offsets, x + 11, y + 11);
        }
        config.drawNumber(g, p.chatMessageText, x + 25, y + 2);
        // The scene number is shown only on the local player's own status block and only when
        // positive.
        if (player == p && Character.sceneId > 0) {
            if (hasSpecialIcon != 0) {
                config.drawSprite(g, 27, x + 37, y, 0);
            }
            config.drawNumber(g, Character.sceneId, x + 40, y + 2);
        }
        // 生命条，数值过大时按满格绘制以免乘法溢出
        int hpLen = p.hp * (x2 + 17) / p.maxHp;
        if (p.hp > pow(2, 31) / (x2 + 17)) {
            hpLen = x2 + 17;
        }
        if (hpLen > 0) {
            g.setColor(16711680);
            g.drawLine(x + 27, y + 12, x + 27 + hpLen, y + 12);
            g.setColor(16731648);
            g.drawLine(x + 27, y + 13, x + 27 + hpLen, y + 13);
        }
        // Only kinds 5 and 0 have an SP bar, scaled to x2+4; with x2=18, sp=30 and maxSp=60 it is
        // 11 px, drawn on rows y+18 and y+19.
        if (p.kind == 5 || p.kind == 0) {
            int spLen = p.sp * (x2 + 4) / p.maxSp;
            if (p.sp > pow(2, 31) / (x2 + 4)) {
                spLen = x2 + 4;
            }
            if (spLen > 0) {
                g.setColor(16776192);
                g.drawLine(x + 27, y + 18, x + 27 + spLen, y + 18);
                g.setColor(16770048);
                g.drawLine(x + 27, y + 19, x + 27 + spLen, y + 19);
            }
        }
        if (p.visible2) {
            config.drawSprite(g, 893, x, y, 0);
        }

        // The MP bar scales to x2+8 on rows y+15 and y+16; kind 3 shows the local player's MP
        // rather than its own.
        if (p.kind != 3) {
            int mpLen = p.mp * (x2 + 8) / p.maxMp;
            if (mpLen > 0) {
                g.setColor(0xaeff);
                g.drawLine(x + 27, y + 15, x + 27 + mpLen, y + 15);
                g.setColor(0x66ff);
                g.drawLine(x + 27, y + 16, x + 27 + mpLen, y + 16);
            }
        } else {
            int mpLen = Player2.getInstance().mp * (x2 + 8) / Player2.getInstance().maxMp;
            if (mpLen > 0) {
                g.setColor(0xaeff);
                g.drawLine(x + 27, y + 15, x + 27 + mpLen, y + 15);
                g.setColor(0x66ff);
                g.drawLine(x + 27, y + 16, x + 27 + mpLen, y + 16);
            }
        }
    }

    /**
     * Every call clears entities, target, badge count, chat panel, player mode, music, scene
     * number, both logs and the last command. Only screens 0 and 1 then change state; any other
     * value just leaves everything cleared.
     */
    public final void switchScreen(byte screen) {
        if (Player2.getInstance().busy) {
            Player2.getInstance().busy = false;
        }

        EntityManager.entities.removeAllElements();
        Player2.getInstance().currentTarget = null;
        packedFlag = 0;
        ChatPanel.reset();
        Player2.getInstance().setMode((byte) 0);
        if (midiPlayer != null) {
            midiPlayer.stopAll();
        }
        Character.sceneId = 0;
        chatLog.removeAllElements();
        bottomMessages.removeAllElements();
        Player2.getInstance().lastCommand = null;
        // 屏幕ID
        switch (screen) {
            // 登录界面
            case 0:
                // Going back to login drops the network connection and detaches the current form
                // before the login XML is built.
                if (connection != null) {
                    connection.close2();
                }
                EntityManager.clearAll();
                attach((Card) null);
                guestCounter = 0; // 重置游客计数器
                setState((byte) 2);
                loadLogonPage();
                return;
            case 1:
                EntityManager.clearAll();
                setState((byte) 100);
                break;
            default:
                break;
        }

    }

    /**
     * 加载登录页面
     */
    private void loadLogonPage() {
        // Cleared so the freshly loaded login form does not start by itself.
        autoStart = false;
        String formFile;
        // 根据渠道/类型选择登录表单
        if (channelType == 3) {
            formFile = "logon_dx";
        } else if (channelType == 0) {
            if ("pp".equals(channelId)) {
                formFile = "logon_pp";
            } else if ("zdfc".equals(channelId)) {
                formFile = "logon_y6";
            } else {
                formFile = "logon_fw";
            }
        } else {
            formFile = "logon_zw";
        }
        // 从XML文件加载登录表单
        if (channelType != 3) {
            // Non-dx forms are treated as text templates: $net becomes the network name, then $oc,
            // $old and possibly $act are filled before the form is parsed.
            String networkType = accountType == 0 ? "CMWAP" : "CMNET";
            String xml = GameResources.readTextResource("/xml/" + formFile + ".xml");
            xml = StringUtil.replace(xml, "$net", networkType);
            if (hasAccountSuffix) {
                // With saved credentials, the "kznet" channel keeps the check() handler and never
                // fills $act. Other channels fill $act with "n:" plus the saved account and switch
                // to check1().
                if ("kznet".equals(channelId)) {
                    xml = StringUtil.replace(xml, "$oc", "check()");
                    xml = StringUtil.replace(xml, "$old",
                            credentials[1]);
                } else {
                    xml = StringUtil.replace(xml, "$act",
                            "n:" + credentials[0]);
                    xml = StringUtil.replace(xml, "$oc", "check1()");
                    xml = StringUtil.replace(xml, "$old",
                            credentials[1]);
                }
            } else {
                // Without saved credentials $old gets localized string 83 and the handler is
                // check().
                xml = StringUtil.replace(xml, "$oc", "check()");
                xml = StringUtil.replace(xml, "$old", GameResources.localizedStrings[83]);
            }
            // The edited template is converted to UTF-8 bytes, because loadFormData takes the form
            // as data rather than a path.
            loadFormData(StringUtil.toUtf8(xml));
        } else {

            // The dx form is loaded straight from its resource path, so none of the placeholders
            // are substituted.
            loadResource("/xml/" + formFile + ".xml");

        }
        // Pre-fills both the logon and ipass screens with loginKey. The password field shows a
        // masked string but stores the real password via setValue, so the displayed text never
        // holds the secret.
        if (loginKey != null) {
            ((Image2) findScreen("logon").find("name")).setDisplayText(
                    loginKey);
            ((Image2) findScreen("ipass").find("pass")).setDisplayText(
                    loginKey);
            String pass = Image2.maskText(userPassword);
            ((Image2) findScreen("logon").find("password")).setDisplayText(
                    pass);
            ((Image2) findScreen("logon").find("password")).setValue(userPassword);
        }

        setPausedAll(true);

    }

    /**
     * 绘制介绍画面
     */
    private void drawIntro(Graphics g) {
        // Colour table for the flashing intro text; it has 20 entries, so one full colour cycle
        // takes 20 frames.
        int[] colorThemes = new int[]{
            3156250, 3811610, 4204826, 4860186, 5253402, 5908762, 6301978, 6957338, 7361588,
            8016948, 8419146, 9074506, 9467722, 10123082, 657769, 11184489, 11564874,
            12220234, 12626281, 13281641
        };
        switch (introState) {
            // 第一阶段：镜头移向主角
            case 0:
                // Both axes must still be below target to keep stepping. Once either reaches it,
                // the target is recomputed to centre the view on the player, raised by the tile's
                // height step.
                if (bannerX < mapCameraX && bannerY < mapCameraY) {
                    bannerX += Player2.getInstance().stepSize[0];
                    bannerY += Player2.getInstance().stepSize[1];
                } else {
                    mapCameraX = Player2.getInstance().originX - (TileMap.viewWidth >> 1);
                    int i3 = (TileMap.viewHeight >> 1);
                    mapCameraY = Player2.getInstance().originY - i3 - (TileMap.heightStep * TileMap.getTileType(Player2.getInstance().tileX,
                            Player2.getInstance().tileY));
                    introState = 1;
                }
                break;
            // 第二阶段：镜头移到目标位置
            case 1:
                // Each axis now advances on its own and snaps to the target once reached or
                // passed, so overshoot from the step size is removed.
                if (bannerX < mapCameraX) {
                    bannerX += Player2.getInstance().stepSize[0];
                } else {
                    bannerX = mapCameraX;
                }
                if (bannerY < mapCameraY) {
                    bannerY += Player2.getInstance().stepSize[1];
                } else {
                    bannerY = mapCameraY;
                }
                if (bannerX == mapCameraX && bannerY == mapCameraY) {
                    introState = 2;
                    // Starting at the table length makes stage 2 last 20 frames, counting down to
                    // 0.
                    colorIndex = colorThemes.length;
                }
                break;
            // 第三阶段：文字颜色循环一遍
            case 2:
                colorIndex--;
                if (colorIndex == 0) {
                    introState = 3;
                }
                break;
            // 第四阶段：上下渐变遮罩移出屏幕
            case 3:
                // The lower band slides down 4 px per frame while the top band shrinks 1 px per
                // frame, until the end check below sees mapMaxX at screenHeight.
                mapMaxX += 4;
                mapMinX -= 1;
                break;
            default:
                break;
        }
        // 绘制背景地图
        this.tileMap.render(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        ChatPanel.drawMessages(g, ChatPanel.normalLines);
        Player2.getInstance().paintActionBar(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        // 在顶部和底部绘制渐变
        drawGradient(g, 0, mapMinX);
        drawGradient(g, mapMaxX, 0);
        // The camera position computed this frame is handed to the map view after the map has
        // already rendered.
        TileMap.setView(bannerX, bannerY);
        String[] string = new String[]{GameResources.localizedStrings[84],
            GameResources.localizedStrings[85], GameResources.localizedStrings[86],
            GameResources.localizedStrings[87]};
        // Outside stage 2 colorIndex cycles 0 to 19. Each wrap reveals one more text line, so a
        // new line appears every 20 frames.
        if (introState != 2) {
            colorIndex++;
            if (colorIndex >= colorThemes.length) {
                colorIndex = 0;
                lineCount++;
            }
        }
        if (introState != 3) {
            // 逐行显示开场文字，最新一行颜色循环
            int imax = string.length;
            // At most four lines are drawn. While lines are still appearing, only the newest one
            // cycles colour and older ones use the fixed tan colour. In stage 2 all lines share
            // colorThemes[colorIndex % 4], so colorIndex 19 picks entry 3.
            for (int j = 0; j < (lineCount > imax ? imax : lineCount); j++) {
                if (introState != 2) {
                    if (lineCount <= imax) {
                        if ((j + 1) != lineCount) {
                            g.setColor(0xc7a969);
                        } else {
                            g.setColor(colorThemes[colorIndex]);
                        }
                    } else {
                        g.setColor(0xc7a969);
                    }
                } else {
                    // 所有行一起变色
                    g.setColor(colorThemes[colorIndex % imax]);
                }
                // Lines stack downward from the lower band's top edge, one lineHeight apart.
                g.drawString(string[j], screenWidth >> 1, mapMaxX + (j
                        * lineHeight), Graphics.HCENTER | Graphics.TOP);
            }
        }
        config.drawOverlay(g, 0, 0, screenWidth, screenHeight, 1);
        // 绘制标题和提示文字
        if ((introState != 3)) {
            g.setColor(0xffffff);
            g.drawString(GameResources.localizedStrings[88], screenWidth >> 1, 8,
                    Graphics.HCENTER | Graphics.TOP);
            // The bottom hint is left out for channelType 3.
            if (channelType != 3) {
                g.drawString(GameResources.localizedStrings[89], screenWidth >> 1, screenHeight - lineHeight
                        - 8, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // 如果滚动完成或按键跳过，则结束介绍
        if (mapMaxX >= screenHeight
                || isKeyHeld((byte) 15)) {
            // Ending the intro makes all entities visible, forces a map redraw, enters state 4 and
            // clears keys so the skip key does not act in-game. A player in mode 2 also gets the
            // deathatn form.
            EntityManager.markAllVisible(true);
            TileMap.needsRefresh = true;
            setState((byte) 4);
            initLayout();
            // 清除按键
            clearKeys();
            if (Player2.getInstance().mode == 2) {
                instance.loadResource("/xml/deathatn.xml");
            }
        }
    }

    /**
     * Fills height one-pixel rows from y=top, blending the MIDDLE gradient's two colours by row; a
     * height of 0 draws nothing.
     */
    private static void drawGradient(Graphics g, int top, int height) {
        for (int i = 0; i < height; i++) {
            g.setColor(Widget.blendColor(
                    Widget.gradients[Widget.MIDDLE][0],
                    Widget.gradients[Widget.MIDDLE][1], i, height));
            g.fillRect(0, top + i, screenWidth, 1);
        }
    }

    /**
     * Each entry takes two elements, so the limit of 30 elements keeps 15 messages. Adding a 16th
     * makes 32, and the oldest type/text pair is removed to get back to 30.
     */
    public static void addLogEntry(String msg, int type) {
        Vector list = type <= 1 ? chatLog : bottomMessages;

        list.addElement(Integer.toString(type));
        list.addElement(msg);
        if (list.size() > MAX_CHAT_MESSAGES) {
            // 移除最早的一条记录（类型和内容）
            list.removeElementAt(0);
            list.removeElementAt(0);
        }
    }

    /**
     * 处理屏幕隐藏事件：停止音乐并清除按键
     */
    public final void hideNotify() {
        if (midiPlayer != null) {
            midiPlayer.stopAll();
        }
        // Clearing keys on hide and show stops a key pressed before the switch from still counting
        // as held.
        clearKeys();
    }

    /**
     * 处理屏幕显示事件：停止音乐并清除按键
     */
    public final void showNotify() {
        if (midiPlayer != null) {
            midiPlayer.stopAll();
        }
        clearKeys();
    }

    /**
     * CR becomes LF, so a CRLF pair yields an empty line between entries. A trailing LF is added
     * so the last line is found. Example: "a\r\nb" gives "a", "", "b" for indexes 0 to 2 and null
     * for 3.
     */
    private static String getLine(String text, int lineNum) {
        String line;
        line = text.replace('\r', '\n');
        if (!line.endsWith("\n")) {
            line = line + "\n";
        }
        if (line != null) {
            // Skips lineNum line breaks; once the text is empty, indexOf returns -1 and the
            // substring leaves it empty, so later lines come back null.
            for (int num = 0; num < lineNum; num++) {
                if (line.indexOf('\n') + 1 <= line.length()) {
                    line = line.substring(line.indexOf('\n') + 1);
                }
            }
            if (line.indexOf('\n') != -1) {
                line = line.substring(0, line.indexOf('\n'));
            } else {
                line = null;
            }
        }
        return line;
    }

    public final void parseLoginResult(String data) {
        String hRet = "";
        String line;
        // Reads lines until getLine returns null; if a key repeats, the last value wins.
        for (int i = 0; (line = getLine(data, i)) != null; i++) {
            if (line.startsWith("userId=")) {
                userId = line.substring(line.indexOf("userId=") + "userId="
                        .length());
            } else if (line.startsWith("key=")) {
                extraInfo = line.substring(line.indexOf("key=") + "key=".length());
            } else if (line.startsWith("hRet=")) {
                hRet = line.substring(line.indexOf("hRet=") + "hRet="
                        .length());
            }
        }
        // Success needs a userId different from the default and hRet not "1"; only then is
        // purchasing enabled. userId keeps its current value when the reply has no userId line.
        if (!userId.equals("b10451295") && !hRet.equals("1") && userId != null) {
            canPurchase = true;
            return;
        }
        userId = "b10451295";
        extraInfo = "";
        canPurchase = false;
    }

    /**
     * Reads custId into userId, mobilePhone into mobileNumber and md5code into extraInfo; unlike
     * the login parser it never changes canPurchase.
     */
    public final void parseCustomerResult(String data) {
        String hRet = "";
        String line;
        for (int i = 0; (line = getLine(data, i)) != null; i++) {
            if (line.startsWith("custId=")) {
                userId = line.substring(line.indexOf("custId=") + "custId="
                        .length());
            } else if (line.startsWith("mobilePhone=")) {
                mobileNumber = line.substring(line.indexOf("mobilePhone=")
                        + "mobilePhone=".length());
            } else if (line.startsWith("hRet=")) {
                hRet = line.substring(line.indexOf("hRet=") + "hRet="
                        .length());

            } else if (line.startsWith("md5code=")) {
                extraInfo = line.substring(line.indexOf("md5code=")
                        + "md5code=".length());

            }
        }
        // 出错时重置userId
        if (userId == null || hRet.equals("1")) {
            userId = "b10451295";
            extraInfo = "";
        }
    }

    /**
     * A null note starts nothing; otherwise a PlatformOpener thread is created with this screen
     * and the note and started at once.
     */
    private void startWorker(String note) {
        String _note = note;
        if (_note == null) {
            return;
        }
        PlatformOpener _purchase = new PlatformOpener(this, _note);
        _purchase.start();
    }

    /**
     * 设置游戏窗口中显示的最大消息行数
     *
     * @param normalLines 要显示的最大消息行数
     */
    private static void setMaxLines(byte normalLines) {
        // 检查最大消息行数是否与当前设置不同，或者地图视图高度为0时
        if (normalLines != ChatPanel.normalLines || TileMap.viewHeight == 0) {
            // 如果消息列表中的消息数量超过指定的最大行数
            if (ChatPanel.messages.size() > normalLines) {
                // Trims from the front so the oldest messages and their colours go together and
                // both vectors stay index-aligned; 8 messages with a limit of 5 removes 3. The map
                // height then becomes screenHeight-20-(lineHeight+2)*lines, e.g. 320-20-14*5 =
                // 230.
                byte removeCount = (byte) (ChatPanel.messages.size() - normalLines);
                for (int i = 0; i < removeCount; i++) {
                    // 移除多余的消息
                    ChatPanel.messages.removeElementAt(0);
                    ChatPanel.colors.removeElementAt(0);
                }
            }
            // 更新最大消息行数
            ChatPanel.normalLines = normalLines;
            // 计算并更新地图视图的高度
            TileMap.viewHeight = screenHeight
                    - 20 - ((lineHeight + 2) * ChatPanel.normalLines);
            // 标记地图视图需要刷新
            TileMap.needsRefresh = true;
        }
    }

    /**
     * 绘制游戏界面的各个部分，包括时间、频道指示等
     *
     * @param g Graphics 对象用于绘制
     * @param full 是否为全屏绘制
     */
    public final void drawPanel(Graphics g, boolean full) {
        // 仅在游戏状态 (4) 绘制
        if (state != 4) {
            return;
        }
        // The message count moves the debug layout up by one line plus 4 px per message.
        int size = ChatPanel.messages.size();
        if (!full && packedFlag > 0) {
            int logox;
            int logoy;
            if (Flags.debugMode) {
                // Shift binds looser than minus, so this is (screenWidth - panelWidth) / 2, e.g.
                // (240-200)>>1 = 20.
                logox = screenWidth - ChatPanel.panelWidth >> 1;
                logoy = screenHeight - (size * (TextLayout.lineHeight + 4)) - 62;
            } else {
                logox = screenWidth - 80;

                // Chat mode 1 puts the badge at a fixed height; otherwise it sits above all
                // normalLines chat rows.
                if (ChatPanel.mode == 1) {
                    logoy = screenHeight - 20 - 26;

                } else {
                    logoy = screenHeight - 20 - 20 - (ChatPanel.normalLines * (lineHeight + 4));
                }
            }

            if (Flags.debugMode) {
                g.drawImage(StringUtil.ballSprites[12].image, logox, logoy, 0);

            } else {
                config.drawSprite(g, 63, logox, logoy, 0);

            }

            config.drawNumber(g, packedFlag, logox - 9, logoy);
        }
        int TX = screenWidth - 50;
        int TY;
        // In full mode the clock is centred near the bottom; otherwise it follows the same
        // chat-height layout as the badge.
        if (!full) {
            if (Flags.debugMode) {
                TX = screenWidth - 180;
                TY = screenHeight
                        - (size * (TextLayout.lineHeight + 4)) - 60;
            } else {
                if (ChatPanel.mode == 1) {
                    TY = screenHeight - 20 - 20;
                } else {
                    TY = screenHeight - 20 - 18 - (ChatPanel.normalLines * (lineHeight + 4));
                }
            }
        } else {
            TY = screenHeight - 18;
            TX = (screenWidth >> 1) - 10;
        }
        // Splits the millisecond total into hour and minute; 45,000,000 ms gives 12 hours and 750
        // minutes, which is 30 after mod 60, so 12:30.
        long sysTime = frameTime + lastTickTime;
        if ((animFrame % 50) == 0) // 每50帧更新一次时间
        {
            clockHour = (int) ((sysTime / 3600000L) % 24L);
            clockMinute = (int) ((sysTime / 60000L) % 60L);
        }

        // 绘制小时
        config.drawNumber(g, clockHour, TX - 4, TY);
        // 绘制冒号
        config.drawSprite(g, 174, TX + 6, TY, 0);
        // 绘制分钟
        if (clockMinute > 9) {
            // Minutes below 10 get a 0 drawn 5 px to the left, so 7 shows as 07.
            config.drawNumber(g, clockMinute, TX + 12, TY);
        } else {
            config.drawNumber(g, 0, TX + 12 - 5, TY);
            config.drawNumber(g, clockMinute, TX + 12, TY);

        }
        // Moves left so the eight 5-px-wide lights start under the clock.
        TX -= 11;
        /**
         * 绘制8个频道的指示灯，有新消息的频道闪烁
         */
        for (int i = 0; i < 8; i++) {
            // An unread tab shows green only on every fourth frame and blue otherwise, which makes
            // it blink.
            if (ChatPanel.tabUnread[clockOrder[i]] && (animFrame % 4 == 0)) {
                g.setColor(0, 255, 0);
            } else {
                g.setColor(0, 0, 255);
            }
            g.fillRect(TX + (i * 5), TY + 8, 4, 2);
            g.setColor(0x948f8f);
            g.drawRect(TX + (i * 5) - 1, TY + 7, 5, 3);
        }
        if (!Flags.debugMode) {
            if (((!full))) {
                // blinkTick advances once per non-full draw and drives the two-frame sprite swap
                // below.
                this.blinkTick++;
                int logox = screenWidth - cellHeight - 2;
                int logoy = TY - cellHeight + 10;
                // With no chat lines the icon is raised a further cellHeight-2 pixels.
                if (ChatPanel.normalLines == 0) {
                    logoy -= cellHeight - 2;
                }
                if (this.animating) {
                    if ((this.blinkTick % 4) < 2) {
                        config.drawSprite(g, 577, logox, logoy, 0);
                    } else {
                        config.drawSprite(g, 578, logox, logoy, 0);
                    }

                    // The bubble needs labels with a non-empty first entry, and it is sized to one
                    // lineHeight per label and placed just above the icon.
                    if (--this.menuRows > 0 && this.menuLabels != null
                            && !this.menuLabels[0].equals("")) {
                        Widget.drawBubble(g, this.menuLabels,
                                MapItem.bubbleOffset, this.menuLabels.length * lineHeight, logox
                                - MapItem.bubbleOffset,
                                logoy - (this.menuLabels.length * lineHeight),
                                (byte) 1);
                    }
                } else {
                    config.drawSprite(g, 577, logox, logoy, 0);
                }

                // 在快捷栏中查找编号为79的物品并显示其位置
                for (int i = 0; i < 9; i++) {
                    // Slot entries are split into parts; part 0 equal to "2" means part 1 must be
                    // a numeric id, or Short.parseShort throws. Only the first match on the
                    // current page gets its 1-9 slot number drawn.
                    String ss2 = Player2.getInstance().slots[Player2.getInstance().page][i];
                    String ss = StringUtil.part(ss2, 0);
                    if (ss.equals("2")) {
                        String ss3 = StringUtil.part(ss2, 1);
                        final short id = Short.parseShort(ss3);

                        if (id == 79) {
                            config.drawNumber(g, i + 1, logox - 5, logoy);
                            break;
                        }
                    }
                }


                this.menuCols = logox;
                this.menuSelX = logoy;
                this.menuSelY = cellHeight;
                this.autoSkillFlag = cellHeight;
            }
        }


    }

    public static boolean isDemo() {
        return false;
    }

    private static String getMobileNumber(int length) {
        // A stored number is returned unless it is null, empty or the fixed placeholder; otherwise
        // seven values from GameResources.randomInt(10) are joined, and the length argument plays
        // no part.
        if (mobileNumber != null && !"".equals(mobileNumber) && !"13800000000".equals(mobileNumber)) {
            return mobileNumber;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            sb.append(GameResources.randomInt(10));
        }
        return sb.toString();
    }

    public final void reset3() {
    }

    /**
     * Looks in the attached form's screens first, then formLoader's children, then the chat panel
     * form; the last lookup may still return null.
     */
    private Card findImage(String pi) {
        Card result = null;
        if (super.form != null) {
            result = super.findScreen(pi);
        }
        if (result != null) {
            return result;
        }
        result = formLoader.findChild(pi);
        if (result != null) {
            return result;
        }
        return ChatPanel.form.findChild(pi);

    }

    /**
     * Removes only the plain space character, so "a b\tc" becomes "ab\tc".
     */
    private static String stripSpaces(String input) {
        char[] inputChars = input.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < inputChars.length; i++) {
            if (inputChars[i] != ' ') {
                sb.append(inputChars[i]);
            }
        }
        return sb.toString();
    }
}
