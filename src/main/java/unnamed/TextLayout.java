/*
 * The layout cursor that Card passes through every Widget.render call, and the UI font metrics
 * that every screen reads (also called Rect, Metrics and TextMetrics in the files). The statics
 * start from a default font because Card's statics read them while the string tables are parsed,
 * before GameScreen calls setFont with the game's font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextLayout {
    public static Font font = Font.getFont(0, 0, 8);
    public static int lineHeight = font.getHeight();
    /** Width of one wide (CJK) glyph; used for characters from 255 up */
    public static int charWidth = font.charWidth('\u4e2d');
    public static int fontHeight = lineHeight;
    public static byte rowOffset = (byte) lineHeight;

    /** Pen position */
    public short penX, penY;
    /** Height of the current line, i.e. the line advance */
    public short lineAdvance;
    /** Top and height of the visible window */
    public short viewTop, viewHeight;
    /** Sprite bank the widgets draw icons with */
    public StringUtil stringUtil;

    public static void setFont(Font f) {
        font = f;
        lineHeight = fontHeight = f.getHeight();
        rowOffset = (byte) lineHeight;
        charWidth = f.charWidth('\u4e2d');
    }

    /** True when the current line [penY, penY + lineAdvance] reaches into the visible window */
    public final boolean overlaps() {
        return penY < viewTop + viewHeight && penY + lineAdvance >= viewTop;
    }
}
