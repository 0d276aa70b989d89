package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public abstract class Widget {
    
    public static byte theme = 2;
    
    /** Color table per theme (6 themes of 38 colors) */
    public static final int[][] THEME_COLORS = {{10512063, 6829475, 9782440, 15920039, 9920186, 7552936, 11493868, 3147832, 0,
            13500897, 12539291, 5177411, 13476352, 16711541, 3679745, 13352183, 10512063, 6829475, 9782440, 7938978,
            3411244, 8612215, 13352183, 13352183, 15309567, 9066682, 15309567, 15309567, 9066682, 6829475, 6829475,
            10512063, 6829475, 6829475, 8612215, 15007615, 10011392, 15309567},
            {12752711, 6898471, 11567417, 15855014, 11700033, 7556394, 11045975, 5846820, 2424832, 16747520, 16753924,
            6952704, 13476352, 16711541, 3679745, 16306811, 12752711, 6898471, 11567417, 9790787, 6371893, 8613906,
            16306811, 16306811, 13869362, 9463589, 13869362, 13869362, 9463589, 6898471, 6898471, 12752711, 6898471,
            6898471, 8613906, 16774271, 13943808, 13869362},
            {4685013, 2241397, 5073055, 15789221, 4090300, 2572676, 3766967, 11617, 466746, 3970283, 5607615, 16383574,
            13476352, 16711541, 3679745, 10273791, 4685013, 2241397, 5073055, 4085410, 2766192, 2844079, 10273791,
            10081535, 6855165, 4482261, 6855165, 6855165, 4482261, 2241397, 2241397, 4685013, 2241397, 2241397, 2844079,
            16449283, 16764730, 6855165},
            {7697781, 4605510, 4473924, 15723687, 7697781, 4605510, 5723735, 2434841, 2236962, 4605510, 8424596,
            16763199, 13476352, 16711541, 3679745, 9800057, 7697781, 4605510, 4473924, 7041902, 1251092, 6905935,
            10263708, 10263708, 9473678, 6447714, 9473678, 9473678, 6447714, 4605510, 4605510, 7697781, 4605510,
            4605510, 6905935, 11723263, 3385562, 9473678},
            {13051685, 5706772, 5706772, 16777215, 13051685, 5706772, 9839909, 6115133, 0, 14992896, 13553358, 16753944,
            13476352, 16711541, 3679745, 15456512, 12890439, 8680046, 10521949, 6963763, 6180160, 8876052, 15456512,
            16770388, 14331970, 10648366, 12890440, 13208105, 6511127, 8217426, 6963763, 12890695, 8680046, 8152146,
            8876052, 16774271, 13943808, 15122270},
            {10512063, 6829475, 9069179, 15920039, 9920186, 7552936, 11493868, 3147832, 0, 13500897, 8747171, 5177411,
            13476352, 16711541, 3679745, 13352183, 10512063, 6829475, 9782440, 7938978, 3411244, 8612215, 13352183,
            13352183, 15309567, 9066682, 15309567, 15309567, 9066682, 6829475, 6829475, 10512063, 6829475, 6829475,
            8612215, 15007615, 10011392, 15309567}};
    
    public short layoutX = -32768;
    public short layoutY = -32768;
    public short layoutW = -32768;
    public short layoutH = -32768;
    short innerX = -32768;
    short innerY = -32768;
    short innerWidth = -32768;
    short innerHeight = -32768;
    boolean visible = true;
    String name = null;
    Widget parent = null;
    String caption = null;
    
    public String label = null;
    public boolean alwaysShowLabel = false;
    short[][] tapRects;
    
    public int backgroundColor = -1;
    public byte userKey1 = -1;
    public byte userKey2 = -1;
    
    public String userKey1Script, userKey2Script;
    
    // ----------------------------------------------------------------
    //  Abstract methods
    // ----------------------------------------------------------------
    
    /**
     * Draw the widget.
     *
     * @param g graphics context
     * @param area drawing area
     * @return resulting area
     */
    public abstract TextLayout render(Graphics g, TextLayout area);
    
    /** Does nothing by default */
    public void reset() {}
    
    // ----------------------------------------------------------------
    //  Lifecycle hooks  all do nothing by default
    // ----------------------------------------------------------------
    
    /**
     * Called when the containing layout is activated.
     */
    public void onActivate() {}
    
    /** Called when pointer presses on this widget */
    public void onPress(int px, int py) {}
    
    /** Called when pointer is released */
    public void onRelease(int px, int py) {}
    
    /** Called when pointer is dragged */
    public void onDrag(int px, int py) {}
    
    /** Tappable areas */
    public boolean onTap(int px, int py) { return false; }
    
    public boolean isSelectable() { return false; }
    
    /** Reads this widget's content from the XML reader */
    public void onParse(AttributeReader r) {}
    
    /**
     * Skip to the closing XML tag with the given name.
     */
    public static void skipUntil(AttributeReader r, String tag) {
        while (!tag.equals(r.getTagName()) || r.getEventType() != 3) r.next();
    }
    
    /**
     * Returns the top-level form instance.
     */
    public final Card getRoot() {
        Widget p = this;
        while (p.parent != null) p = p.parent;
        return (Card) p;
    }
    // ----------------------------------------------------------------
    //  Layout
    // ----------------------------------------------------------------
    
    /**
     * Default implementation does nothing.
     */
    public void setPicture(int picture) {}
    
    /** Sets or replaces this widget's text (what a UiWidget shows; setText in form scripts). */
    public final void setCaption(String caption) {
        this.caption = caption;
    }
    
    /** Returns this widget's text, or null. */
    public final String getCaption() {
        return caption;
    }
    
    /**
     * Returns tab index for keyboard navigation.
     */
    public int getPicture() {
        return -1;
    }
    
    /** Returns optional name, or null. */
    public final String getName() { return name; }
    
    /**
     * Shows or hides this widget.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    
    
    /**
     * Finds a widget by name in this subtree.
     */
    public Widget findByName(String name) {
        return this.name != null && this.name.equals(name) ? this : null;
    }
    
    /**
     * Finds the next widget after the given one; delegates to the parent.
     */
    public Widget findNext(Widget from, byte tag) {
        return parent != null ? parent.findNext(from, tag) : null;
    }
    
    
    /**
     * Reads the name property from markup.
     *
     * @param r attribute reader
     */
    public final void readName(AttributeReader r) {
        name = r.getAttribute(null, "nm");
    }
    
    /**
     * Parse and load a layout template from a data resource.
     *
     * @param in the resource stream, closed afterwards
     * @param file name of the enclosing tag
     */
    public final void load(InputStream in, String file) throws IOException, PositionedException {
        try {
            AttributeReader r = new AttributeReader();
            r.setInput(in, "UTF-8");
            r.next();
            r.expect(2, null, file);
            onParse(r);
            r.expect(3, null, file);
            r.next();
            r.expect(1, null, null);
        } finally {
            in.close();
        }
    }
    
    
    /**
     * Split text into lines that fit within maxWidth pixels.
     * Breaks at spaces and around wide (CJK) characters; a backquote
     * forces a break; an over-long first segment is cut to fit.
     *
     * @param text full raw string
     * @param maxWidth pixel width limit
     * @param f font used for measurement
     * @return array of line strings
     */
    public static String[] wrapText(String text, int maxWidth, Font f) {
        if (text == null || "".equals(text)) return new String[] { "" };
        Vector lines = new Vector();
        int lineStart = 0;
        int len = text.length();
        String line = null;
        int pos;
        
        do {
            pos = lineStart;
            int backquoteAt = text.indexOf('`', pos); // backquote forces a line break
            do {
                int prev = pos;
                String previousLine = line;
                pos = findBreak(text, pos);
                if (backquoteAt >= 0 && backquoteAt < pos) pos = backquoteAt;
                line = text.substring(lineStart, pos).trim();
                if (f.stringWidth(line) > maxWidth) {
                    if (prev == lineStart) {
                        for (int i = line.length() - 1; i > 0; i--) {
                            String trimmed = line.substring(0, i);
                            if (f.stringWidth(trimmed) < maxWidth) {
                                pos = prev + i;
                                line = trimmed;
                                break;
                            }
                        }
                        break;
                    }
                    pos = prev;
                    line = previousLine;
                    break;
                }
                if (pos == backquoteAt) {
                    pos++;
                    break;
                }
            } while (pos < len);
            lines.addElement(line);
            lineStart = pos;
        } while (pos < len);
        
        String[] arr = new String[lines.size()];
        lines.copyInto(arr);
        return arr;
    }
    
    private static int findBreak(String text, int pos) {
        if (isWideChar(text.charAt(pos))) return pos + 1;
        while (text.indexOf(' ', pos) == 0) pos++;
        int space = text.indexOf(' ', pos);
        int end = space != -1 ? space + 1 : text.length();
        for (int i = pos + 1; i < end; i++) {
            if (isWideChar(text.charAt(i))) return i;
        }
        return end;
    }
    
    /**
     * Draws a speech bubble with a tail below (side 0) or to the right,
     * then the text lines inside it.
     */
    public static void drawBubble(Graphics g, String[] lines, int w, int h, int anchorX, int anchorY, byte side) {
        
        int ledgeX = side == 0 ? anchorX + (w >> 1) - 1 : anchorX + w;
        int ledgeY = side == 0 ? anchorY + h + 1 : anchorY + (h >> 1) - 1;
        
        int poleBaseX = side == 0 ? ledgeX + 7 : ledgeX;
        int poleBaseY = side == 0 ? ledgeY : ledgeY + 7;
        int poleTipX = side == 0 ? ledgeX : ledgeX + 7;
        int poleTipY = side == 0 ? ledgeY + 7 : ledgeY;
        
        g.setColor(0xFFD067);
        g.fillRoundRect(anchorX, anchorY, w, h, 8, 8);
        g.setColor(0x000);
        g.drawRoundRect(anchorX, anchorY, w, h, 10, 10);
        g.fillTriangle(ledgeX, ledgeY, poleBaseX, poleBaseY, poleTipX, poleTipY);
        g.setColor(0xFFD067);
        if (side == 0) {
            g.fillTriangle(ledgeX + 1, ledgeY - 1, poleBaseX - 1, poleBaseY - 1, poleTipX + 1, poleTipY - 2);
        } else {
            g.fillTriangle(ledgeX - 1, ledgeY + 1, poleBaseX - 1, poleBaseY - 1, poleTipX - 2, poleTipY + 1);
        }
        
        g.setColor(0x055664);
        for (int i = 0, len = lines.length; i < len; i++) {
            g.drawString(lines[i], anchorX + 2, anchorY + 2 + i * GameScreen.lineHeight, 20);
        }
    }
    
    private static boolean isWideChar(int cp) {
        return (cp >= 0x2E80 && cp < 0xAC00) || (cp >= 0xF900 && cp < 0xFB00) || (cp >= 0xFF00 && cp < 0xFFE0);
    }
    
    /**
     * Linearly interpolates between two RGB colors by step / max,
     * clamping each channel.
     */
    public static int blendColor(int from, int to, int step, int max) {
        if (step == 0) return from;
        if (step == max) return to;
        int r1 = from >> 16 & 0xFF;
        int g1 = from >> 8 & 0xFF;
        int b1 = from & 0xFF;
        int r2 = to >> 16 & 0xFF;
        int g2 = to >> 8 & 0xFF;
        int b2 = to & 0xFF;
        int r = (r2 - r1) * step / max + r1;
        if (r > 255) r = 255;
        else if (r < 0) r = 0;
        int g = (g2 - g1) * step / max + g1;
        if (g > 255) g = 255;
        else if (g < 0) g = 0;
        int b = (b2 - b1) * step / max + b1;
        if (b > 255) b = 255;
        else if (b < 0) b = 0;
        return r << 16 | g << 8 | b;
    }
    
    public static Widget parse(InputStream stream, GameCanvas2 session, ItemCallback observer) {
        Widget root = null;
        try {
            AttributeReader r = new AttributeReader();
            r.setInput(stream, "UTF-8");
            r.next();
            String tag = r.getTagName();
            if ("form".equals(tag)) {
                root = new Card(session, observer);
            } else if ("tb".equals(tag)) {
                root = new Panel(null);
            } else if ("tr".equals(tag)) {
                root = new Row(null);
            } else if ("td".equals(tag)) {
                root = new Cell(null);
            } else if ("a".equals(tag)) {
                root = new UiWidget(null);
            } else if ("i".equals(tag)) {
                root = new Image2(null);
            }
            root.onParse(r);
            r.next();
            r.expect(1, null, null);
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return root;
    }
}
