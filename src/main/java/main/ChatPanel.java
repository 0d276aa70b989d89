/*
 * Keeps the chat state for eight tabs and draws it. addMessage turns each line into two forms. One
 * is a display string, with '#'+digit turned into bar glyphs and colour attributes turned into
 * inline markers, which wrapText splits into pixel-width lines in the parallel messages/colors
 * vectors, or into the bubble list for tab 7. The other is a markup entry from entryTemplate, kept
 * in a 20-slot history per tab and inserted live into the active tab's panel. drawMessages renders
 * the lines and tick expires them; init must run before anything else.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Card;
import unnamed.GameCanvas2;
import unnamed.Panel;
import unnamed.ActionBar;
import unnamed.SpriteSheet;
import unnamed.StringUtil;
import unnamed.Widget;

public final class ChatPanel {

    /**
     * One flag per tab; addMessage drops a message for a tab whose flag is 1 before changing any
     * other state.
     */
    public static byte[] tabClosed = new byte[8];
    private static int loadedCount;
    private static int tickCount;
    /**
     * Hex RGB strings indexed by tab. wrapText stores the tab's string in colors for each line,
     * drawing parses it with radix 16, and the $c placeholder receives it.
     */
    private static String[] colorCodes = {"37FF00", "FF5FFE", "FF6905", "FFB000", "c3c066", "00D9FF", "FFFF8D", "FF0000"};
    private static String[] tabPrefixes = new String[8];
    public static String entryTemplate;
    /**
     * formatLinks fills $p with an icon code; $c is left in place and gets the tab colour when the
     * whole entry is substituted.
     */
    private static String linkTemplate = "</a><a type=\'chat\' pic=\'$p\'/><a c=\'$c\'>";
    /**
     * Same order as the characters "&<>'\"$" searched in escapeMarkup, so a character's index k
     * selects its entity.
     */
    private static String[] entities = {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;", "&#x24;"};
    public static Card form;
    /**
     * messages and colors are parallel: every add and every removal touches both at the same
     * index, and index 0 is the oldest line.
     */
    public static Vector messages = new Vector();
    public static Vector colors = new Vector();
    /**
     * In mode 0, normalLines lines are shown over a box; in mode 1, up to panelLines outlined
     * lines are shown, and tick removes them over time.
     */
    public static byte mode = 0;
    private static byte panelLines = 0;
    public static byte normalLines = 1;
    public static byte lines = 1;
    public static int framesSinceHorn = 250;
    public static int framesSinceSay = 30;
    /**
     * Eight tabs times 20 slots: tab t uses indices t*20 to t*20+19, with its newest entry at
     * t*20.
     */
    private static String[] history;
    public static byte activeTab = 7;
    private static long lastId = -1L;
    public static boolean privateEntryPending = false;
    public static String lastPrivateEntry;
    private static Vector bubbles = new Vector();
    private static long bubbleTime = 0L;
    private static SpriteSheet[] hornImages = new SpriteSheet[2];
    public static boolean[] tabUnread = {false, false, false, false, false, false, false, false};
    static int panelWidth = 0;
    private static int animTick = 0;
    /**
     * Each position in this array is the digit typed after '#', and iconCode maps that position to
     * an icon.
     */
    private static char[] barChars = {'▁', '▂', '▃', '▄', '▅', '▆', '▇', '█', '▉', '▊'};

    /**
     * Needs GameScreen.instance to exist already, and creates the form, the history and the line
     * limits that the other methods use.
     */
    public static void init() {
        for (int i = 0; i <= 7; i++) {
            tabPrefixes[i] = GameResources.localizedStrings[i];
        }
        form = new Card(GameScreen.instance, GameScreen.instance);
        try {
            // A failure to load only prints a message, and the Card stays as constructed.
            form.load(GameScreen.openEncodedResource("/xml/chat.xml"), "form");
        } catch (Exception e) {
            System.out.println("loadchatForm error");
        }

        // For example, a 320-px screen with 15-px lines gives (300/3)/15 = 6 panel lines, about a
        // third of the screen.
        panelLines = (byte) (((GameCanvas2.screenHeight - 20) / 3) / GameScreen.lineHeight);
        if (GameCanvas2.screenHeight > 220) {
            normalLines = 3;
        } else {
            normalLines = 1;
        }
        lines = normalLines;
        history = new String[160];
        tabUnread = new boolean[]{false, false, false, false, false, false, false, false};

        // In touch layout, lines wrap at half the screen width and drawMessages centres the box.
        if (Flags.touchLayout == true) {
            panelWidth = (GameCanvas2.screenWidth) >> 1;
        } else {
            panelWidth = GameCanvas2.screenWidth;
        }
        // Horn images are loaded only at device level 2, the only level at which drawMessages
        // draws them.
        if (GameScreen.deviceLevel == 2) {
            try {
                for (int i = 0; i < hornImages.length; i++) {
                    hornImages[i] = new SpriteSheet(Image.createImage("/horn" + i + ".png"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the visible lines, the children of the panel named "ctb", every tab's history and the
     * unread flags; the bubbles and the mode are left as they are.
     */
    public static void reset() {
        messages.removeAllElements();
        colors.removeAllElements();
        Widget t;
        if ((t = form.findByName("ctb")) != null && t instanceof Panel) {
            ((Panel) t).clearChildren();
        }

        history = new String[160];
        tabUnread = new boolean[]{false, false, false, false, false, false, false, false};
    }

    /**
     * Bar indices 0..9 map to even codes 175..193; for example, 3 gives 181. drawText adds 0 or 1
     * to alternate with the next code, and anything above 9 gives -1.
     */
    private static int iconCode(byte bar) {
        if (bar <= 9) {
            return (bar << 1) + 175;
        }
        return -1;
    }

    /**
     * Builds the display text for the line list first, then the markup entry for the tab history
     * and panel.
     */
    public static void addMessage(byte tab, long userId, String author, String rawMsg, boolean isOwn) {
        if (tabClosed[tab] == 1) {
            return;
        }
        ChatPanel.tabUnread[tab] = true;
        String chatMsg = rawMsg;
        StringBuffer msgBuf = new StringBuffer();
        // rawMsg must be non-empty for this charAt(0); the character appended here is deleted
        // again at i == 0, so the buffer starts empty.
        msgBuf.append(chatMsg.charAt(0));

        for (int i = 0; i < chatMsg.length(); i++) {
            if (i == 0) {
                msgBuf.deleteCharAt(0);
            }
            char current = chatMsg.charAt(i);
            char next = ' ';
            if (i < chatMsg.length() - 1) {
                next = chatMsg.charAt(i + 1);
            }
            // '#' or fullwidth '＃' followed by a decimal digit becomes one bar glyph and the digit
            // is skipped; for example, "#3" gives '▄'.
            if ((current == '#' || current == '＃') && Character.isDigit(next) && Character.digit(next, 10) < 10 && Character.digit(next, 10) >= 0) {
                i++;
                msgBuf.append(barChars[Character.digit(next, 10)]);

            } else if (current == '<') {
                // inner is the character just before position i; an unclosed tag ends with the text
                for (char inner = chatMsg.charAt(i); inner != '>' && i < chatMsg.length(); inner = chatMsg.charAt(i++)) {
                    // A space followed by c= and enough room for six characters after the quote
                    // marks a colour attribute. c='FF0000' appends " <FF0000", which drawText
                    // reads as a colour switch, while c='$c' appends '>' to restore the line's
                    // base colour. Nothing else inside the tag is kept.
                    if (inner == ' ' && chatMsg.startsWith("c=", i) && i + 9 <= chatMsg.length()) {
                        if (chatMsg.charAt(i + 3) != '$') {
                            msgBuf.append(' ');
                            msgBuf.append('<');
                            msgBuf.append(chatMsg.substring(i + 3, i + 9));
                        } else {
                            msgBuf.append('>');
                        }
                    }
                }
                // The tag loop leaves i just past '>', so this steps back one for the outer loop's
                // i++.
                i--;
            } else {
                msgBuf.append(current);
                // After the last plain character a space is appended as well, because next
                // defaults to ' '.
                if (i == chatMsg.length() - 1) {
                    msgBuf.append(next);
                }

            }
        }
        String shownMsg = msgBuf.toString();

        StringBuffer lineBuf = new StringBuffer();
        // Tab 0 uses different localized strings for own and received lines; every other tab
        // writes prefix, author, separator, text.
        if (tab != 0) {
            lineBuf.append(tabPrefixes[tab]);
            lineBuf.append(author);
            lineBuf.append(GameResources.localizedStrings[9]);
            lineBuf.append(shownMsg);
        } else if (isOwn) {
            lineBuf.append(tabPrefixes[tab]);
            lineBuf.append(GameResources.localizedStrings[10]);
            lineBuf.append(author);
            lineBuf.append(GameResources.localizedStrings[11]);
            lineBuf.append(shownMsg);

        } else {
            lineBuf.append(tabPrefixes[tab]);
            lineBuf.append(author);
            lineBuf.append(GameResources.localizedStrings[12]);
            lineBuf.append(shownMsg);
        }
        if (tab == 0 && isOwn && lastId != userId) {
            lastId = userId;
        }

        // The trailing space matters because wrapText cuts the final line just before the last
        // index, so the space is what gets dropped instead of the message's last character.
        ChatPanel.wrapText(GameScreen.instance.font, lineBuf.append(' '), panelWidth, tab);
        int excess;
        // Keeps only the newest lines that fit the current mode; for example, 5 lines with
        // normalLines 3 removes the two oldest.
        if (mode == 0) {
            if ((excess = messages.size() - normalLines) > 0) {
                for (int i = 0; i < excess; i++) {
                    messages.removeElementAt(0);
                    colors.removeElementAt(0);
                }
            }
        } else if ((excess = messages.size() - panelLines) > 0) {
            for (int i = 0; i < excess; i++) {
                messages.removeElementAt(0);
                colors.removeElementAt(0);
            }

        }
        // $text is replaced before $c, so the $c that formatLinks leaves in link tags also gets
        // the tab colour.
        String entry = StringUtil.replaceAll(entryTemplate, "$name", escapeMarkup(author));
        entry = StringUtil.replaceAll(entry, "$text", formatLinks(escapeMarkup(rawMsg)));
        entry = StringUtil.replaceAll(entry, "$c", colorCodes[tab]);
        entry = StringUtil.replaceAll(entry, "$pd", tabPrefixes[tab]);
        entry = StringUtil.replaceAll(entry, "$v", Integer.toString(tab));
        // $id and $md are filled only for another user with a known id.
        if (userId != ActionBar.getInstance().uid && userId != -1L) {
            entry = StringUtil.replaceAll(entry, "$id", Long.toString(userId));
            entry = StringUtil.replaceAll(entry, "$md", "m:m");
        }
        if (tab == 0) {
            if (isOwn) {
                entry = StringUtil.replaceAll(entry, "$d", GameResources.localizedStrings[13]);
                entry = StringUtil.replaceAll(entry, "$e", " ");
            } else {
                entry = StringUtil.replaceAll(entry, "$d", " ");
                entry = StringUtil.replaceAll(entry, "$e", GameResources.localizedStrings[14]);
            }
        } else {
            entry = StringUtil.replaceAll(entry, "$d", " ");
            entry = StringUtil.replaceAll(entry, "$e", " ");
        }

        // shiftHistory sets loadedCount to the number of older entries kept, so the increment
        // below gives the entries now in the tab, at most 20.
        shiftHistory(entry, tab);
        if (activeTab == tab) {
            loadedCount++;
            Widget tabPanel = form.findByName("ctb" + activeTab);
            Widget entryWidget = Widget.parse(StringUtil.toUtfStream(entry), GameScreen.instance, GameScreen.instance);
            if (tabPanel != null && tabPanel instanceof Panel) {
                // At 20 entries the oldest widget, at index 19, is removed so the panel matches
                // the history, and the new entry goes on top.
                if (loadedCount >= 20) {
                    ((Panel) tabPanel).removeChildAt(loadedCount - 1);
                    loadedCount--;
                }
                ((Panel) tabPanel).insertChild(entryWidget, 0);
            }
        }
        // Only tab 0 records its last entry; the pending flag is set by received lines and cleared
        // by own ones.
        if (tab == 0) {
            lastPrivateEntry = entry;
            privateEntryPending = !isOwn;
        }
    }

    /** The text as markup text: markup characters as entities, and '$' too, so no placeholder of the template is found in it. */
    private static String escapeMarkup(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            int k = "&<>\'\"$".indexOf(text.charAt(i));
            sb.append(k < 0 ? String.valueOf(text.charAt(i)) : entities[k]);
        }
        return sb.toString();
    }

    /**
     * Replaces each '#'+digit in the escaped text with linkTemplate holding that digit's icon
     * code, and keeps the text in between. For example, "a#3b" gives "a", then the tag with 181,
     * then "b". Text with no such pair comes back unchanged.
     */
    private static String formatLinks(String msg) {
        String result = msg;
        int linkCount = 0;
        int prevPos = -1;
        for (int i = 0; i < msg.length(); i++) {
            if ((msg.charAt(i) == '#' || msg.charAt(i) == '＃') && i + 1 < msg.length() && Character.isDigit(msg.charAt(i + 1)) && Character.digit(msg.charAt(i + 1), 10) < 10) {
                String tag = StringUtil.replaceAll(linkTemplate, "$p",
                        iconCode((byte) Character.digit(msg.charAt(i + 1), 10)) + "");
                if (linkCount == 0) {
                    result = msg.substring(0, i);
                }
                String gap = "";
                // prevPos+2 is the first character after the previous pair, so a gap exists only
                // when the next '#' lies further on.
                if (prevPos >= 0 && prevPos + 2 < i) {
                    gap = msg.substring(prevPos + 2, i);
                }
                result = result + gap + tag;
                // Records the '#' position and skips the digit.
                prevPos = i++;
                linkCount++;
            }
        }
        // Appends the tail after the last pair.
        if (prevPos >= 0 && prevPos + 2 < msg.length()) {
            result = result + msg.substring(prevPos + 2, msg.length());
        }
        return result;
    }

    /**
     * Clears the unread flags of the old and the new tab, then rebuilds the new tab's panel from
     * its 20 history slots, newest first, skipping empty slots.
     */
    public static void selectTab(int index) {
        ChatPanel.tabUnread[activeTab] = false;
        ChatPanel.activeTab = (byte) index;
        ChatPanel.tabUnread[index] = false;
        Widget w;
        if ((w = form.findByName("ctb" + activeTab)) != null && w instanceof Panel) {
            ((Panel) w).clearChildren();
            for (int i = 0; i < 20; i++) {
                if (ChatPanel.history[index * 20 + i] != null) {
                    Widget entryWidget = Widget.parse(StringUtil.toUtfStream(ChatPanel.history[index * 20 + i]), GameScreen.instance, GameScreen.instance);
                    ((Panel) w).insertChild(entryWidget, i);
                }
            }
        }
    }

    /**
     * Moves the tab's entries one slot older, dropping slot 19, and puts the new entry in slot 0.
     * loadedCount ends as the number of entries moved; for example, 3 existing entries give 3.
     */
    private static void shiftHistory(String entry, int tabIdx) {
        loadedCount = 0;
        for (int i = 19; i > 0; i--) {
            if (history[tabIdx * 20 + i - 1] != null) {
                history[tabIdx * 20 + i] = history[tabIdx * 20 + i - 1];
                loadedCount++;
            }
        }
        history[tabIdx * 20] = entry;
    }

    /**
     * Only one message type is decoded: a tab byte, the sender id, the author and the text, added
     * as a received line. Any other type reads nothing.
     */
    public static void handleMessage(int msgType, byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        switch (msgType) {
            case 301993984:
                byte tab = dis.readByte();
                long from = dis.readLong();
                String author = dis.readUTF();
                String text = dis.readUTF();
                addMessage(tab, from, author, text, false);
                break;
        }
        dis.close();
        bais.close();
    }

    /**
     * Encodes an outgoing payload from GameScreen fields; an unknown type yields an empty array.
     */
    public static byte[] buildMessage(int msgType) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        switch (msgType) {
            case 301989888:
                dos.writeByte(GameScreen.instance.chatChannel);
                dos.writeUTF(GameScreen.instance.chatMessage);
                break;
            case 301989889:
                dos.writeLong(GameScreen.instance.chatTarget);
                dos.writeUTF(GameScreen.instance.chatMessage);
                break;
            // The settings payload is settings[4] to [8], a zero byte, then settings[24] and [25],
            // 8 bytes in all.
            case 301989890:
                for (int i = 4; i < 9; i++) {
                    dos.writeByte(GameScreen.instance.settings[i]);
                }

                dos.writeByte(0);
                dos.writeByte(GameScreen.instance.settings[24]);
                dos.writeByte(GameScreen.instance.settings[25]);
                break;
        }
        byte[] result = bos.toByteArray();
        dos.close();
        bos.close();
        return result;
    }

    public static void drawPanel(Graphics g, byte panelMode) {
        switch (panelMode) {
            case 0:
                drawMessages(g, normalLines);
                break;
            case 1:
                drawMessages(g, panelLines);
                break;
        }
    }

    /**
     * In mode 1 the oldest line is removed after 100 ticks, or 160 if it has tab 5's colour, and
     * the counter restarts at each removal. Then each tab's form item is flagged when the tab has
     * unread lines and is not the active one.
     */
    public final static void tick() {
        if (mode == 1 && messages.size() > 0) {
            tickCount++;
            int timeout = colorCodes[5].equals(colors.elementAt(0).toString()) ? 160 : 100;
            if (tickCount % timeout == 0) {
                messages.removeElementAt(0);
                colors.removeElementAt(0);
                tickCount = 0;

            }
        }
        // Form items are ordered differently from tab numbers: tab 6 is item 0, followed by tabs
        // 0, 1, 3, 2, 4, 7 and 5.
        for (int tab = 0; tab < 8; tab++) {
            byte itemIdx = 0;
            if (tab == 6) {
                itemIdx = 0;
            } else if (tab == 0) {
                itemIdx = 1;
            } else if (tab == 1) {
                itemIdx = 2;
            } else if (tab == 3) {
                itemIdx = 3;
            } else if (tab == 2) {
                itemIdx = 4;
            } else if (tab == 4) {
                itemIdx = 5;
            } else if (tab == 7) {
                itemIdx = 6;
            } else if (tab == 5) {
                itemIdx = 7;
            }
            form.tabDisabled[itemIdx] = ChatPanel.tabUnread[tab] && tab != activeTab;
        }

    }

    /**
     * Anchors the box to the bottom of the screen. For example, with lineHeight 12 (16-px rows)
     * and 3 lines on a 320-px screen, the box is 48 px high at y 247, that is 25 px above the
     * bottom; touch layout uses 50 px instead.
     */
    public static void drawMessages(Graphics g, byte lineCount) {
        if (lineCount == 0) {
            return;
        }
        byte nLines = (byte) messages.size();
        // In touch layout the box height follows the number of lines actually held instead of
        // lineCount.
        if (Flags.touchLayout == true) {
            lineCount = nLines;
        }
        int rowHeight = GameScreen.lineHeight + 4;
        int boxX = 0;
        int boxWidth = GameCanvas2.screenWidth;
        int boxHeight = rowHeight * lineCount;
        int boxY = GameCanvas2.screenHeight - boxHeight - 20 - 5;
        animTick++;
        if (Flags.touchLayout == true) {
            boxWidth = panelWidth;
            boxX = (GameCanvas2.screenWidth - boxWidth) >> 1;
            boxY = GameCanvas2.screenHeight - boxHeight - 50;
        }
        if (mode == 1) {
            for (int i = 0; i < nLines; i++) {
                ChatPanel.drawText(g, (String) ChatPanel.messages.elementAt(i), boxX + 4, boxY + i * rowHeight + 1, Graphics.TOP | Graphics.LEFT, Integer.parseInt((String) colors.elementAt(i), 16));
            }

        } else {
            // The clip starts 2 px above the box to take in the separator lines.
            g.setClip(boxX, boxY - 2, boxWidth, boxHeight + 2);
            
            g.setColor(Widget.THEME_COLORS[Widget.theme][5]);
            if (GameScreen.deviceLevel == 2) {
                // Level 2 draws a translucent strip from the theme colour with alpha 0x77 and
                // 0xaa; other levels use a solid fill plus separator lines.
                StringUtil.drawTiledStrip(g, boxX, boxY, boxWidth, boxHeight, Widget.THEME_COLORS[Widget.theme][5] & 0xFFFFFF | 0x77000000, Widget.THEME_COLORS[Widget.theme][5] & 0xFFFFFF | 0xaa000000, 1);
            } else {
                g.fillRect(boxX, boxY, boxWidth, boxHeight);
                g.setColor(Widget.THEME_COLORS[Widget.theme][8]);
                g.drawLine(boxX, boxY - 3, boxX + boxWidth, boxY - 3);
                g.drawLine(boxX, boxY - 1, boxX + boxWidth, boxY - 1);
                g.setColor(Widget.THEME_COLORS[Widget.theme][9]);
                g.drawLine(boxX, boxY - 2, boxX + boxWidth, boxY - 2);
            }
            for (int i = 0; i < nLines; i++) {
                ChatPanel.drawText(g, (String) ChatPanel.messages.elementAt(i), boxX + 4, boxY + i * rowHeight + 1, Graphics.TOP | Graphics.LEFT, Integer.parseInt((String) colors.elementAt(i), 16));
            }
        }
        // Up to 3 bubble lines are drawn above the box in tab 7's colour with a horn icon, and the
        // clip reaches 30 px higher to fit the icon.
        if (bubbles != null && bubbles.size() > 0) {
            int bubbleCount;
            if ((bubbleCount = bubbles.size()) > 3) {
                bubbleCount = 3;
            }
            int bubbleHeight = rowHeight * bubbleCount;
            int bubbleY = boxY - bubbleHeight;
            g.setClip(boxX, bubbleY - 30, boxWidth, bubbleHeight + 32);
            for (int i = 0; i < bubbleCount; i++) {
                ChatPanel.drawText(g, (String) bubbles.elementAt(i), boxX + 4, bubbleY + i * rowHeight + 1, Graphics.TOP | Graphics.LEFT, Integer.parseInt(colorCodes[7], 16));
            }
            if (GameScreen.deviceLevel == 2) {
                // The two horn frames alternate every two animation frames.
                g.drawImage(GameScreen.animFrame % 4 < 2 ? hornImages[0].image : hornImages[1].image, boxX, bubbleY - 30, 0);
            } else {
                GameScreen.config.drawIcon(g, 383, boxX, bubbleY - 20, 0);
            }
            // Bubbles are cleared once 15 s have passed since the last bubble line was added.
            if (GameResources.now() - bubbleTime > 15000L) {
                bubbles.removeAllElements();
            }
        }
    }

    /**
     * Trims the oldest lines to the new mode's limit before switching; passing the current mode
     * does nothing.
     */
    public static void setMode(byte newMode) {
        if (newMode == mode) {
            return;
        }
        if (newMode == 0) {
            if (messages.size() > normalLines) {
                byte excess = (byte) (messages.size() - normalLines);
                for (int i = 0; i < excess; i++) {
                    messages.removeElementAt(0);
                    colors.removeElementAt(0);
                }

            }
        } else if (messages.size() > panelLines) {
            byte excess = (byte) (messages.size() - panelLines);
            for (int i = 0; i < excess; i++) {
                messages.removeElementAt(0);
                colors.removeElementAt(0);
            }

        }
        mode = newMode;
    }

    /**
     * Draws character by character, so bar glyphs become 13-px animated icons and the "<RRGGBB"
     * and '>' markers from addMessage change the colour without being drawn. A '<' must be
     * followed by six hex digits.
     */
    private static void drawText(Graphics g, String str, int x, int y, int anchor, int baseColor) {
        int advance = 0;
        if (str == null || str.length() == 0) {
            return;
        }
        g.setColor(baseColor);
        for (int i = 0; i < str.length(); i++) {
            char ch;
            byte bar = -1;
            if ((bar = ChatPanel.barChar(ch = str.charAt(i))) >= 0) {
                GameScreen.config.drawIcon(g, ChatPanel.iconCode(bar) + animTick / 3 % 2, x + advance, y, 0);
                advance += 13;
            } else if (ch == '<') {
                g.setColor(Integer.parseInt(str.substring(i + 1, i + 7), 16));
                i += 6;
            } else if (ch == '>') {
                g.setColor(baseColor);
            } else {
                // Mode 1 has no background box, so characters are drawn outlined.
                if (mode == 1) {
                    GameResources.drawOutlinedChar(g, ch, x + advance, y, 0, g.getColor(), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawChar(ch, x + advance, y, Graphics.TOP | Graphics.LEFT);
                }
                advance += GameScreen.instance.font.charWidth(ch);
            }
        }
    }

    private static byte barChar(char c) {
        for (int i = 0; i < barChars.length; i++) {
            if (c == barChars[i]) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Splits s into lines no wider than boxWidth pixels and adds them to messages/colors, or for
     * tab 7 replaces the bubble list. A colour marker's width is added to the allowed width, so
     * markers take no space. When a line is cut inside a coloured run, a space and the marker are
     * inserted at the cut so the next line keeps the colour. A '`' forces a break and is dropped,
     * and a line holding only a space is not stored.
     */
    private static void wrapText(Font font, StringBuffer s, int boxWidth, int tab) {
        int lineStart = 0;
        int effectiveWidth = boxWidth;
        String tag = null;
        boolean hasTag = false;
        if (tab == 7) {
            bubbles.removeAllElements();
        }
        for (int i = 0; i < s.length(); i++) {
            char ch;
            if ((ch = s.charAt(i)) == '<') {
                tag = s.toString().substring(i, i + 7);
                effectiveWidth += font.stringWidth(tag);
                i += 7;
                hasTag = true;
            }
            if (ch == '>') {
                effectiveWidth += font.stringWidth(">");
                i++;
                hasTag = false;
            }
            // The cut line is substring(lineStart, i), so the character at i starts the next line.
            // After a '`' or an inserted marker, lineStart skips one character instead.
            if (font.stringWidth(s.toString().substring(lineStart, i + 1)) >= effectiveWidth || i == s.length() - 1 || ch == '`') {
                String line = s.toString().substring(lineStart, i);
                if (!line.equals(" ")) {
                    if (tab == 7) {
                        bubbleTime = GameResources.now();
                        bubbles.addElement(s.toString().substring(lineStart, i));
                    } else {
                        messages.addElement(s.toString().substring(lineStart, i));
                        colors.addElement(colorCodes[tab]);
                    }

                }
                effectiveWidth = boxWidth;
                if (hasTag) {
                    s.insert(i, " " + tag);
                }
                if (ch == '`' || hasTag) {
                    lineStart = i + 1;
                } else {
                    lineStart = i;
                }
            }
        }

    }
}
