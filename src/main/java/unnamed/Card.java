/*
 * Implements a scripted window, or "card", that parses its size, scripts and child tags from an
 * AttributeReader, works out its inner content area, and each frame draws itself and handles key
 * and touch input. Cards form a singly linked stack: attach links a card above this one through
 * next and sets its owner, and activate, dismiss and an expired timer unlink it again. paintCard
 * paints the chain from bottom to top, while key and touch handling are forwarded up next to the
 * topmost card. When tabs are declared, child forms with numeric names become tab pages, and
 * copyFrom pulls the selected page's children and scripts into this card. Vertical scrolling is
 * held in scrollOffset, the pen Y where content starts: it equals innerY at the top and falls as
 * the view scrolls down.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.ChatPanel;
import main.Flags;
import main.GameResources;
import main.GameScreen;

public final class Card extends ContainerNode implements Layoutable {

    /**
     * Soft-key captions shared by every card; a card's own leftKeyText or rightKeyText takes
     * precedence, and imageLeftKey replaces the left caption whenever the focus is an Image2.
     */
    public static String defaultRightKey, defaultLeftKey, imageLeftKey;

    /**
     * The value "sm" makes onParse build a one-line strip near the top of the screen and clear the
     * static interactive flag, and it stops render from calling onActivate.
     */
    public String cardType = "";
    public String title;
    public boolean running;
    public boolean opening;
    /**
     * Reset to zero by setActive; no other code in this class reads or writes it.
     */
    public static int idleTicks;
    public String runScript;
    public String leftKeyText;
    public String rightKeyText;
    /**
     * Title bar height is one text line plus 6 pixels, and the soft-key bar reuses the same
     * height; both are fixed when the class is initialised from TextLayout.lineHeight.
     */
    public static int titleHeight = TextLayout.lineHeight + 6;
    public static int softkeyHeight = titleHeight;
    /**
     * When non-null, render skips the background and returns before the frame, tooltip and key
     * handling, and setOwner registers the card as the canvas overlay rather than its form.
     */
    String template = null;
    GameCanvas2 host;
    String target;
    private int contentHeight;
    /**
     * Pen Y of the first child: layout sets it to innerY (scrolled to the top) and scrolling down
     * makes it smaller; Short.MIN_VALUE until layout first runs.
     */
    private int scrollOffset = Short.MIN_VALUE;
    /**
     * Horizontal offset of the scrolling message in the soft-key bar; render lowers it by 2 each
     * frame, and activate resets it to 0.
     */
    private short marqueeOffset;
    /**
     * Scrollbar thumb position relative to the bar top, and its height, both recomputed by render;
     * -1 means no scrollbar has been drawn, and onPress then skips the scrollbar zones.
     */
    private int thumbY = -1;
    private int thumbHeight = -1;
    /**
     * Anchor Y of an active thumb drag (dragStartY) or content drag (dragLastY); -1 means no drag,
     * and onRelease returns both to -1.
     */
    private int dragStartY = -1;
    private int dragLastY = -1;
    /**
     * Frame time when focus last moved; a tooltip shows only while 1 to 11 seconds have passed
     * since then.
     */
    private long focusTime = 0;
    /**
     * Start of the "lc" timeout; 0 means not started, and paintCard sets it on the first frame
     * after timeoutSeconds is set.
     */
    private long timerStart = 0;
    private String timeoutSeconds = null;
    /**
     * Text of the "ob" attribute in the form "command:keep"; activate runs the command and stays
     * open when keep is "0".
     */
    private StringBuffer backScript = new StringBuffer();
    private ItemCallback callback;
    /**
     * Cards from nested form tags; when tabCount is positive, onParse moves the numeric-named ones
     * out into tabPages.
     */
    private Vector forms = new Vector(0);
    private Painter painter;
    private TextLayout layoutState = new TextLayout();
    /**
     * next is the card stacked directly above this one and owner is what this card is attached to,
     * either a parent Card or the canvas.
     */
    private Card next;
    private Layoutable owner;
    /**
     * May be this card itself when tabs exist, which means the tab strip holds focus and the tab
     * keys act on it.
     */
    private Widget focus;
    private String openScript, closeScript;
    private String leftSoftScript;
    private boolean menuDefined;
    /**
     * From "ub"; any positive value keeps the card open after activate runs its back script.
     */
    private int stayOpen = 0;
    /**
     * Popup menu rectangle; Short.MIN_VALUE until an "up" tag supplies sizes and layout places it.
     */
    private short menuX = Short.MIN_VALUE, menuY = Short.MIN_VALUE,
            menuW = Short.MIN_VALUE, menuH = Short.MIN_VALUE;
    /**
     * Side of the menu area: 'n' for none, or 'b', 'l', 'r' or 't' from the first character of the
     * "up" tag's "t" attribute.
     */
    private byte menuSide = 'n';
    /**
     * The value "n" removes the framed tab box from a full-screen card, in both render and layout.
     */
    private String mode = "";
    /**
     * selectedTab is the current page index; firstVisibleTab and lastVisibleTab bound the window
     * of tabs drawn in the strip.
     */
    private int selectedTab, firstVisibleTab, lastVisibleTab;
    private String tabLabel;
    /**
     * Character key that selects this card when it is a tab page; onParse also prefixes it to
     * tabLabel.
     */
    private char tabKey = 0;
    /**
     * Hit rectangles {left, top, right, bottom} rebuilt by each render; element i belongs to tab
     * firstVisibleTab + i.
     */
    private Vector tabRects;
    /**
     * X of the right scroll arrow from the last render, read by tabArrowZone.
     */
    private int rightArrowX;
    /**
     * Set once "lw" is parsed in touch layout; after that, later "w" or "lw" attributes leave the
     * width alone.
     */
    private boolean widthSet = false;
    private String placement;
    public boolean[] tabDisabled;
    private String message;
    private ArgList interpreter;
    /**
     * Shared by all cards: while false, onPress ignores touches and render does not call
     * onActivate.
     */
    private static boolean interactive = true;
    /**
     * The run script fires on frames where runTicks is a multiple of this value, so it must be
     * positive for the modulo in paintCard.
     */
    private int refreshFactor = 1;
    private int tabCount;
    private Vector tabPages;
    /**
     * Frame counter for runScript; it wraps to 0 after 65535.
     */
    private int runTicks;
    private static int borderWidth = 2;
    /**
     * Tab strip row height: one text line plus 4 pixels.
     */
    private static int tabHeight = TextLayout.lineHeight + 4;
    private static int padding = 5;

    public Card() {
    }

    /**
     * Constructor for cards built by onParse; host is needed by onParse, onActivate and the
     * positioning code.
     */
    public Card(GameCanvas2 host, ItemCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    /**
     * True when every character is a digit, so an empty string also counts as numeric; onParse
     * uses it to pick out tab pages.
     */
    private static boolean isNumeric(String str) {
        for (int i = 0, n = str.length(); i < n; i++) {
            if (!java.lang.Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-frame entry point. Its order is: run the open script once, auto-open an editor, render
     * this card unless a full-screen card covers it, paint the cards above, then advance the run
     * script and the timeout.
     */
    public final void paintCard(Graphics g, StringUtil style) {
        // The flag is cleared before the script runs, so the open script runs only once per
        // opening even if the script itself paints.
        if (opening && openScript != null) {
            opening = false;
            commands().run(openScript);
        }
        // While key index 17 is held over a selectable Image2 whose inputType is not 't', its
        // editor is opened on this card.
        if (focus instanceof Image2 && focus.isSelectable()
                && host.isKeyHeld((byte) 17) && ((Image2) focus).inputType != 't') {
            ((Image2) focus).openEditor(this, true);
        }
        // A full-screen card above hides this one completely, so this card skips its own drawing
        // but still paints the chain above.
        if (next == null || !next.isFullScreen()) {
            // The shared layout state is reset every frame so that children start at the current
            // scroll offset inside the inner area.
            layoutState.penX = innerX;
            layoutState.penY = (short) scrollOffset;
            layoutState.viewHeight = innerHeight;
            layoutState.viewTop = innerY;
            layoutState.stringUtil = style;
            render(g, layoutState);
        }
        // Painting recurses up the chain, so the topmost card is drawn last and ends up on top.
        if (next != null) {
            next.paintCard(g, style);
        }
        if (runScript != null && running) {
            runTicks++;
            if (runTicks > 65535) {
                runTicks = 0;
            }
            // With refreshFactor 3, the run script fires on ticks 3, 6, 9 and so on.
            if (runTicks % refreshFactor == 0) {
                commands().run(runScript);
            }
        }
        if (timeoutSeconds != null && timerStart == 0) {
            timerStart = GameCanvas2.frameTime;
        }
        // (frameTime - timerStart) >> 10 divides the elapsed time by 1024; with "lc" set to "5",
        // the card expires once at least 6144 units have passed. The string is parsed again on
        // every frame.
        if (timeoutSeconds != null
                && GameCanvas2.frameTime - timerStart >> 10 > Integer.parseInt(timeoutSeconds)) {
            // On expiry, the owner is linked straight to this card's next, removing this card from
            // the chain; onClose is not called on this path.
            if (owner != null) {
                timerStart = 0;
                owner.attach(next);
            }
        }
    }

    /**
     * Draws the background, tab strip, children, tooltip, popup menu, soft-key bar, title, frame
     * and scrollbar, in that order, and finally runs key handling when this is the top card.
     * Returns the layout state after the children have advanced the pen.
     */
    public final TextLayout render(Graphics g, TextLayout layout) {
        // A hidden card draws nothing and hands back the layout state unchanged.
        if (!visible) {
            return layout;
        }
        // Left x, right x and bottom y of the selected tab, used to leave a gap in the tab box
        // frame; they stay zero when no tab is drawn as selected.
        int[] highlightRect = {0, 0, 0};
        g.setClip(layoutX, layoutY, layoutW, layoutH);
        if (template == null) {
            if (isFullScreen() && !isCompact()) {
                if (mode.equals("n")) {
                    // Full-screen card without tab box, just fill
                    g.setColor(Widget.THEME_COLORS[Widget.theme][2]);
                    g.fillRoundRect(0, 0, layoutW, layoutH, 5, 5);
                } else {
                    // Full-screen card with tab box
                    g.setColor(Widget.THEME_COLORS[Widget.theme][2]);
                    g.fillRoundRect(0, 0, layoutW, layoutH, 5, 5);
                    int left = layoutX + 5;
                    // The tab box starts below the 5-pixel margin, the title bar and a 2-pixel
                    // gap.
                    int top = layoutY + 5 + titleHeight + 2;
                    // The margin and title height are subtracted twice, once for the top and once
                    // for the bottom; with titleHeight 18, (5 + 18 + 2) << 1 is 50, so the height
                    // is layoutH - 51.
                    StringUtil.drawTiledStrip(g, left, top, layoutW - 10, layoutH - (5 + titleHeight + 2 << 1) - 1,
                            570425344, 0, 1);
                    // Tab strip
                    if (tabCount > 0) {
                        // ix is the running x pen across the strip.
                        int ix = left + 2;
                        // Left arrow
                        if (firstVisibleTab > 0) {
                            GameScreen.config.drawIcon(g, 7, ix, top + 2 + (tabHeight - 10) / 2, 0);
                            ix += 12;
                        }
                        // Rebuilt each frame so that hit testing in onPress matches what was drawn
                        // last.
                        tabRects = new Vector();
                        for (int i = firstVisibleTab; i < tabCount; i++) {
                            Card page;
                            // Tab pages are looked up by their index as a string; a missing page
                            // is skipped, but lastVisibleTab is still advanced.
                            if ((page = findTabPage("" + i)) != null) {
                                // Tab width is the label's pixel width plus 4; a tab with no label
                                // is measured with localized string 0x151.
                                int tabWidth;
                                if (page.tabLabel != null) {
                                    tabWidth = GameScreen.instance.font.stringWidth(page.tabLabel) + 4;
                                } else {
                                    tabWidth = GameScreen.instance.font.stringWidth(GameResources.localizedStrings[0x151]) + 4;
                                }
                                if (selectedTab == i) {
                                    g.setColor(Widget.THEME_COLORS[Widget.theme][24]);
                                } else {
                                    g.setColor(Widget.THEME_COLORS[Widget.theme][25]);
                                }
                                // The selected tab's clip is one pixel shorter than the others,
                                // and its edges are recorded for the box frame gap.
                                if (selectedTab == i) {
                                    highlightRect[0] = ix;
                                    highlightRect[1] = ix + tabWidth;
                                    highlightRect[2] = top + tabHeight;
                                    g.clipRect(ix, top + 2 - 1, tabWidth + 1, tabHeight);
                                } else {
                                    g.clipRect(ix, top + 2 - 1, tabWidth + 1, tabHeight + 1);
                                }
                                g.fillRect(ix + 2, top + 2, tabWidth - 4, tabHeight);
                                // A darker overlay marks the selected tab only while the tab strip
                                // itself holds focus.
                                if (focus == this && selectedTab == i) {
                                    StringUtil.drawTiledStrip(g, ix + 2, top + 2, tabWidth - 4, tabHeight, 1711276032, 0, 1);
                                } else {
                                    StringUtil.drawTiledStrip(g, ix + 2, top + 2, tabWidth - 4, tabHeight, 855638016, 0, 1);
                                }
                                // Tab border
                                g.setColor(Widget.THEME_COLORS[Widget.theme][15]);
                                g.drawRoundRect(ix + 1, top + 2, tabWidth - 3, tabHeight - 1, 4, 4);
                                g.setColor(3355443);
                                g.drawRoundRect(ix, top + 2 - 1, tabWidth - 1, tabHeight + 1, 5, 5);
                                // Tab text
                                if (selectedTab == i) {
                                    g.setColor(Widget.THEME_COLORS[Widget.theme][3]);
                                } else {
                                    g.setColor(Widget.THEME_COLORS[Widget.theme][11]);
                                }
                                // Blink disabled tabs
                                if (page.tabLabel != null
                                        && (!tabDisabled[i] || GameScreen.animFrame / 2 % 2 > 0)) {
                                    g.drawString(page.tabLabel, ix + 2, top + 2 + 1, 20);
                                }
                                ix += tabWidth + 3;
                                // Store hit rect
                                if (tabRects != null) {
                                    // ix has already advanced, so the rectangle runs from the
                                    // tab's starting x (ix - tabWidth - 3) to its right edge (ix -
                                    // 3).
                                    short[] tabRect = {(short) (ix - tabWidth - 3), (short) (top + 2), (short) (ix - 3),
                                            (short) (top + 2 + tabHeight)};
                                    tabRects.addElement(tabRect);
                                }
                                Card nextPage;
                                // Looks ahead at the next tab's width and stops the strip if that
                                // tab would pass the right edge at layoutW - 8, or, when more tabs
                                // follow it, if it would leave no 10 pixels for the right arrow.
                                // An unlabeled next tab is measured with localized string 0x150.
                                if (i < tabCount - 1
                                        && (nextPage = findTabPage("" + (i + 1))) != null) {
                                    int nextTabWidth;
                                    if (nextPage.tabLabel != null) {
                                        nextTabWidth = GameScreen.instance.font.stringWidth(nextPage.tabLabel) + 4;
                                    } else {
                                        nextTabWidth = GameScreen.instance.font.stringWidth(GameResources.localizedStrings[0x150]) + 4;
                                    }
                                    if (ix + nextTabWidth > layoutW - 5 - 3
                                            || i < tabCount - 2 && ix + nextTabWidth + 10 > layoutW - 5 - 3) {
                                        lastVisibleTab = i;
                                        // If the selection lies past the last tab that fits, the
                                        // window shifts by the difference; with lastVisibleTab 3
                                        // and selectedTab 5, firstVisibleTab grows by 2, and the
                                        // next frame draws from there.
                                        if (lastVisibleTab < selectedTab) {
                                            firstVisibleTab += selectedTab - lastVisibleTab;
                                            lastVisibleTab += selectedTab - lastVisibleTab;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Removes the per-tab clip so that the next tab and the arrows are
                            // clipped only to the card.
                            g.setClip(layoutX, layoutY, layoutW, layoutH);
                            lastVisibleTab = i;
                        }
                        // Right arrow
                        if (lastVisibleTab < tabCount - 1) {
                            rightArrowX = ix < layoutW - 5 - 3 - 10 ? ix : layoutW - 5 - 3 - 10;
                            GameScreen.config.drawIcon(g, 29, rightArrowX, top + 2 + (tabHeight - 10) / 2, 0);
                        }
                    }
                }
            } else if (title != null) {
                // Background below the title
                int bodyY = layoutY + titleHeight + 2;
                int bodyHeight = layoutH - titleHeight - 2;
                // A top-level card gets a translucent tiled gradient; the mask replaces each
                // colour's alpha byte with 0xd2.
                if (owner == null || !(owner instanceof Card)) {
                    StringUtil.drawTiledStrip(g, layoutX + 3, layoutY + titleHeight, layoutW - 6, bodyHeight,
                            Widget.THEME_COLORS[Widget.theme][4] & 0xffffff | 0xd2000000,
                            Widget.THEME_COLORS[Widget.theme][5] & 0xffffff | 0xd2000000,
                            1);
                } else {
                    // A card nested in another card is filled row by row with a blended colour;
                    // the first and last rows are inset by 2 pixels and the second and
                    // second-to-last by 1, which rounds the corners.
                    for (int i = 0; i < bodyHeight; i++) {
                        g.setColor(Widget.blendColor(Widget.THEME_COLORS[Widget.theme][4],
                                Widget.THEME_COLORS[Widget.theme][5],
                                i, bodyHeight));
                        if (i == 0 || i == bodyHeight - 1) {
                            g.fillRect(layoutX + 2, bodyY + i, layoutW - 4, 1);
                        } else if (i == 1 || i == bodyHeight - 2) {
                            g.fillRect(layoutX + 1, bodyY + i, layoutW - 2, 1);
                        } else {
                            g.fillRect(layoutX, bodyY + i, layoutW, 1);
                        }
                    }
                    g.fillRect(layoutX + 3, layoutY + titleHeight, layoutW - 6, 2);
                }
            } else if (owner == null || !(owner instanceof Card)) {
                StringUtil.drawTiledStrip(g, layoutX, layoutY, layoutW, layoutH,
                        Widget.THEME_COLORS[Widget.theme][4] & 0xffffff | 0xcc000000,
                        Widget.THEME_COLORS[Widget.theme][5] & 0xffffff | 0xcc000000,
                        1);
            } else {
                for (int i = 0; i < layoutH; i++) {
                    g.setColor(Widget.blendColor(Widget.THEME_COLORS[Widget.theme][4],
                            Widget.THEME_COLORS[Widget.theme][5],
                            i, layoutH));
                    if (i == 0 || i == layoutH - 1) {
                        g.fillRect(layoutX + 2, layoutY + i, layoutW - 4, 1);
                    } else if (i == 1 || i == layoutH - 2) {
                        g.fillRect(layoutX + 1, layoutY + i, layoutW - 2, 1);
                    } else {
                        g.fillRect(layoutX, layoutY + i, layoutW, 1);
                    }
                }
            }
        }
        g.setClip(layoutX, layoutY, layoutW, layoutH);
        // Anchor 3 is HCENTER | VCENTER, so the optional sprite is centred on the card.
        if (StringUtil.uiSprites != null && StringUtil.uiSprites[1] != null) {
            g.drawImage(StringUtil.uiSprites[1].image, layoutX + (layoutW >> 1),
                    layoutY + (layoutH >> 1), 3);
        }
        // Children are clipped to the inner area, widened by one pixel.
        g.clipRect(innerX, innerY, innerWidth + 1, innerHeight + 1);
        Card page;
        // The first time a tabbed card renders with no children of its own, it loads tab page "0".
        if (tabCount > 0 && childCount == 0 && (page = findTabPage("0")) != null) {
            copyFrom(page);
            focus = null;
            layout.lineAdvance = 0;
            scrollOffset = innerY;
        }
        // Starts a fresh line and leaves a 2-pixel gap above the first child.
        layout.lineAdvance = 0;
        layout.penY += 2;
        // Each child draws at the shared pen and returns the advanced layout, which the next child
        // continues from.
        for (int i = 0; i < childCount; i++) {
            layout = getChild(i).render(g, layout);
        }
        // The clip leaves out the bottom 30 pixels of the card for the tab box frame.
        g.setClip(layoutX, layoutY, layoutW, layoutH - 30);
        // Tab box frame
        if (tabCount > 0) {
            g.setColor(Widget.THEME_COLORS[Widget.theme][15]);
            g.drawLine(layoutX + 8, highlightRect[2] + 1,
                    highlightRect[0] + 1, highlightRect[2] + 1);
            g.drawLine(highlightRect[1] - 2, highlightRect[2] + 1,
                    layoutX + 8 + layoutW - 16, highlightRect[2] + 1);
            g.drawLine(layoutX + 8, layoutH - 35,
                    layoutX + 8 + layoutW - 16, layoutH - 35);
            g.drawLine(layoutX + 8, highlightRect[2] + 1,
                    layoutX + 8, layoutH - 35);
            g.drawLine(layoutX + 8 + layoutW - 16, highlightRect[2] + 1,
                    layoutX + 8 + layoutW - 16, layoutH - 35);
        }
        // Template cards stop here: no frame, tooltip, scrollbar or key handling, and
        // contentHeight keeps its old value.
        if (template != null) {
            return layout;
        }
        // Total height of the drawn content: with scrollOffset 40, a final penY of 300 and a last
        // line of 14, this gives 274.
        contentHeight = layout.penY + layout.lineAdvance - scrollOffset;
        // Tooltip on focused widget
        g.setColor(3);
        String tip;
        // A tooltip is shown for a focused widget with a label, either always (alwaysShowLabel) or
        // only between 1 and 11 seconds after it gained focus.
        if (focus != null && (tip = focus.label) != null
                && (!focus.alwaysShowLabel && GameCanvas2.frameTime - focusTime > 1000L
                && GameCanvas2.frameTime - focusTime < 11000L || focus.alwaysShowLabel)) {
            // A full-width widget gets a tooltip as wide as itself minus 15 pixels and one
            // character; any other widget gets half the screen minus 10.
            int tipWidth = focus.layoutW == GameCanvas2.screenWidth ? focus.layoutW - 15 - TextLayout.charWidth
                    : (GameCanvas2.screenWidth >> 1) - 10;
            String[] lines = Widget.wrapText(tip, tipWidth, TextLayout.font);
            int x = focus.layoutX + TextLayout.charWidth;
            int tipHeight = lines.length * TextLayout.lineHeight + 2;
            // The tooltip sits above the widget and drops below it when it would rise above the
            // inner area.
            int ty = focus.layoutY - tipHeight;
            if (x + tipWidth > GameCanvas2.screenWidth) {
                x = GameCanvas2.screenWidth - tipWidth - 2;
            }
            // A one-line tooltip shrinks to its character count times charWidth plus 2.
            if (lines.length == 1) {
                tipWidth = lines[0].length() * TextLayout.charWidth + 2;
            }
            if (ty < innerY) {
                ty = focus.layoutY + TextLayout.lineHeight;
            }
            g.setColor(16513201);
            g.fillRect(x, ty, tipWidth, tipHeight);
            g.setColor(8421504);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x + 1, ty + 1 + i * TextLayout.lineHeight, 20);
            }
            g.drawRect(x, ty, tipWidth, tipHeight);
        }
        // Popup menu overlay
        if (painter != null) {
            g.setClip(menuX, menuY, menuW, menuH);
            g.setColor(4078132);
            g.fillRect(menuX, menuY, menuW + 1, menuH);
            painter.paintMenu(this, g, menuX, menuY);
        }
        g.setColor(16383622);
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        // Soft key bar (full-screen)
        if (isFullScreen() && !isCompact()) {
            int barY = layoutH - (5 + softkeyHeight);
            StringUtil.drawTiledStrip(g, layoutX + 6, barY + 1, layoutW - 13, softkeyHeight - 3,
                    1711276032, 0, 1);
            g.setColor(Widget.THEME_COLORS[Widget.theme][22]);
            g.drawRoundRect(layoutX + 5, barY, layoutW - 11, softkeyHeight - 1, 5, 5);
            g.setColor(3355443);
            g.drawRoundRect(layoutX + 6, barY + 1, layoutW - 13, softkeyHeight - 3, 4, 4);
            g.setColor(16383622);
            // Right soft key
            g.drawString(rightKeyText != null ? rightKeyText : defaultRightKey,
                    GameCanvas2.screenWidth - 14, GameCanvas2.screenHeight - 5 - 3, 40);
            // Left soft key
            if (focus != null) {
                g.drawString(focus instanceof Image2 ? imageLeftKey
                        : (leftKeyText != null ? leftKeyText : defaultLeftKey),
                        14, GameCanvas2.screenHeight - 5 - 3, 36);
            } else if (leftSoftScript != null) {
                g.drawString(leftKeyText != null ? leftKeyText : defaultLeftKey,
                        14, GameCanvas2.screenHeight - 5 - 3, 36);
            }
            // Scrolling message in the soft key bar
            if (message != null) {
                int messageWidth = TextLayout.font.stringWidth(message);
                int marqueeWidth = GameCanvas2.screenWidth - (14 + (TextLayout.charWidth << 1) + 10 << 1);
                g.setClip(14 + (TextLayout.charWidth << 1) + 10, barY, marqueeWidth, softkeyHeight - 3);
                // The message moves 2 pixels left per frame, and once it has scrolled off to
                // within 5 pixels it restarts from marqueeWidth - 5.
                marqueeOffset -= 2;
                if (marqueeOffset <= -messageWidth + 5) {
                    marqueeOffset = (short) (marqueeWidth - 5);
                }
                g.drawString(message, 14 + (TextLayout.charWidth << 1) + 10 + marqueeOffset,
                        GameCanvas2.screenHeight - 5 - 3, 36);
                g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            }
        }
        // Title bar
        if (title != null) {
            if (isFullScreen() && !isCompact()) {
                StringUtil.drawTiledStrip(g, layoutX + 6, layoutY + 6,
                        layoutW - 13, titleHeight - 3,
                        0, -2013265920, 1);
                GameResources.drawOutlinedString(g, title,
                        layoutX + (layoutW >> 1), layoutY + 5 + 3,
                        9729590, 16383622, 17);
                g.setColor(Widget.THEME_COLORS[Widget.theme][22]);
                g.drawRoundRect(layoutX + 5, layoutY + 5,
                        layoutW - 11, titleHeight - 1, 5, 5);
                g.setColor(3355443);
                g.drawRoundRect(layoutX + 6, layoutY + 6,
                        layoutW - 13, titleHeight - 3, 4, 4);
                if (StringUtil.uiSprites != null) {
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 8, layoutY + 8, 0,
                            StringUtil.MODE_4);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 8 - 11, layoutY + 8, 0,
                            StringUtil.MODE_2);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 8, layoutY + titleHeight - 10, 0,
                            StringUtil.MODE_1);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 8 - 11, layoutY + titleHeight - 10, 0, 0);
                }
            } else {
                StringUtil.drawTiledStrip(g, layoutX + 1, layoutY + 1,
                        layoutW - 3, titleHeight - 3,
                        Widget.THEME_COLORS[Widget.theme][19] & 0xffffff | 0xcc000000,
                        Widget.THEME_COLORS[Widget.theme][20] & 0xffffff | 0xdd000000,
                        1);
                g.setColor(16383622);
                g.drawString(title, layoutX + (layoutW >> 1), layoutY + 3, 17);
                // Title border
                g.setColor(Widget.THEME_COLORS[Widget.theme][23]);
                g.drawRect(layoutX + 1, layoutY + 1,
                        layoutW - 3, titleHeight - 3);
                if (StringUtil.uiSprites != null) {
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 3, layoutY + 2, 0,
                            StringUtil.MODE_4);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 14, layoutY + 2, 0,
                            StringUtil.MODE_2);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 3, layoutY + titleHeight - 15, 0,
                            StringUtil.MODE_1);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 14, layoutY + titleHeight - 15, 0, 0);
                }
            }
        }
        // The outer frame also depends on the full-screen and title combination and is drawn after
        // the title so that it overlaps it.
        g.setColor(Widget.THEME_COLORS[Widget.theme][3]);
        if (isFullScreen() && !isCompact()) {
            // Full-screen card frame
            g.setColor(Widget.THEME_COLORS[Widget.theme][22]);
            g.drawRoundRect(layoutX + 1, layoutY + 1, layoutW - 3, layoutH - 3, 5, 5);
            // The inner tab box frame uses the same (margin + title) << 1 height as its
            // background.
            if (!mode.equals("n")) {
                // Tab box frame
                g.drawRoundRect(layoutX + 5, layoutY + 5 + titleHeight + 2,
                        layoutW - 10 - 1, layoutH - (5 + titleHeight + 2 << 1) - 1, 5, 5);
                g.setColor(3355443);
                g.drawRoundRect(layoutX + 6, layoutY + 6 + titleHeight + 2,
                        layoutW - 10 - 3, layoutH - (5 + titleHeight + 2 << 1) - 3, 4, 4);
                if (StringUtil.uiSprites != null) {
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 8, layoutY + titleHeight + 10, 0,
                            StringUtil.MODE_4);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 8 - 11, layoutY + titleHeight + 10, 0,
                            StringUtil.MODE_2);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 8, layoutY + layoutH - titleHeight - 10 - 12, 0,
                            StringUtil.MODE_1);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 8 - 11, layoutY + layoutH - titleHeight - 10 - 12, 0, 0);
                }
            }
        } else {
            // Non-fullscreen card frame
            g.setColor(Widget.THEME_COLORS[Widget.theme][23]);
            if (title != null) {
                g.fillRect(layoutX + 1, layoutY + titleHeight - 2, layoutW - 3, 2);
                // The separator below the title gets an extra tiled strip only when deviceLevel is
                // 2.
                if (GameScreen.deviceLevel == 2) {
                    StringUtil.drawTiledStrip(g, layoutX + 1, layoutY + titleHeight - 2, layoutW - 3, 2,
                            -1728053248, 0, 3);
                }
                g.drawRect(layoutX + 1, layoutY, layoutW - 3, layoutH - 1);
                g.setColor(3355443);
                g.drawRect(layoutX + 2, layoutY + 1, layoutW - 5, layoutH - 3);
                if (StringUtil.uiSprites != null) {
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 3, layoutY + titleHeight + 1, 0,
                            StringUtil.MODE_4);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 3 - 11, layoutY + titleHeight + 1, 0,
                            StringUtil.MODE_2);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 3, layoutY + layoutH - 3 - 12, 0,
                            StringUtil.MODE_1);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 3 - 11, layoutY + layoutH - 3 - 12, 0, 0);
                }
            } else {
                g.drawRect(layoutX, layoutY, layoutW - 1, layoutH - 1);
                g.setColor(3355443);
                g.drawRect(layoutX + 1, layoutY + 1, layoutW - 3, layoutH - 3);
                if (StringUtil.uiSprites != null) {
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 3, layoutY + 3, 0,
                            StringUtil.MODE_4);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 3 - 11, layoutY + 3, 0,
                            StringUtil.MODE_2);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + 3, layoutY + layoutH - 3 - 12, 0,
                            StringUtil.MODE_1);
                    StringUtil.uiSprites[0].drawFrame(g, layoutX + layoutW - 3 - 11, layoutY + layoutH - 3 - 12, 0, 0);
                }
            }

            // Lazily load the ok/back corner icons
            if (StringUtil.softKeyIcons == null) {
                try {
                    StringUtil.softKeyIcons = new SpriteSheet[2];
                    StringUtil.softKeyIcons[0] = new SpriteSheet(Image.createImage("/ui/ok.png"));
                    StringUtil.softKeyIcons[1] = new SpriteSheet(Image.createImage("/ui/back.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The ok icon sits in the bottom-left corner and the back icon in the bottom-right,
            // where softKeyZone returns 2 and 3.
            StringUtil.softKeyIcons[0].drawFrame(g, layoutX + 3, layoutY + layoutH - 3 - 9, 0, 0);
            StringUtil.softKeyIcons[1].drawFrame(g, layoutX + layoutW - 3 - 9, layoutY + layoutH - 3 - 9, 0, 0);
        }
        // Scrollbar
        if (contentHeight > innerHeight) {
            int barTop = innerY + 4;
            int barHeight = innerHeight - 8;
            g.setColor(4784128);
            g.fillRect(layoutX + layoutW - 3 - 3 + 2, barTop + 1, 3, barHeight - 2);
            g.fillRect(layoutX + layoutW - 3 - 2 + 2, barTop, 1, barHeight);
            // Thumb
            thumbY = (barTop - scrollOffset) * barHeight / contentHeight;
            thumbHeight = barHeight * barHeight / contentHeight + 2;
            g.setColor(16736411);
            g.fillRect(layoutX + layoutW - 3 - 2 + 2, barTop + thumbY + 1, 1, thumbHeight - 2);
            g.fillRect(layoutX + layoutW - 3 - 3 + 2, barTop + thumbY + 2, -1, thumbHeight);
        }
        // In touch layout a caption and ball sprite mark the card's top-right corner, which
        // matches the touch zone where softKeyZone returns 1.
        if (Flags.touchLayout) {
            g.setColor(16383622);
            if (title == null) {
                g.drawString(GameResources.localizedStrings[0x152], layoutX + layoutW,
                        layoutY - 12, 17);
                g.drawImage(StringUtil.ballSprites[1].image, layoutX + layoutW, layoutY, 3);
            } else {
                g.drawString(GameResources.localizedStrings[0x153], layoutX + layoutW - 20,
                        layoutY, 17);
                g.drawImage(StringUtil.ballSprites[1].image, layoutX + layoutW - 20,
                        layoutY + 12, 3);
            }
        }
        // Key handling runs once per frame from here, only on the top card of the chain, only
        // while input is enabled, and never for "sm" strips.
        if (next == null && interactive && !cardType.equals("sm")) {
            onActivate();
        }
        return layout;
    }

    /**
     * True once an "up" tag has been parsed for this card.
     */
    public final boolean hasMenu() {
        return menuDefined;
    }

    public final void setPainter(Painter popup) {
        this.painter = popup;
    }

    /**
     * Searches only this card's direct forms, by exact name, and returns the first match; tab
     * pages are no longer in forms, so they are not found here.
     */
    public final Card findChild(String name) {
        int i = 0, n = forms.size();
        Card c;
        while (i < n) {
            c = (Card) forms.elementAt(i);
            if (c.name != null && c.name.equals(name)) {
                return c;
            }
            i++;
        }
        return null;
    }

    /**
     * Tab pages are named by their index digits, so "1" matches but "01" does not.
     */
    private Card findTabPage(String name) {
        if (tabPages != null) {
            int i = 0, n = tabPages.size();
            Card c;
            while (i < n) {
                c = (Card) tabPages.elementAt(i);
                if (c.name != null && c.name.equals(name)) {
                    return c;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Per-frame key handler. After forwarding to the top card and setting a default focus, it
     * tries, in order: widget user keys, tab keys, hotkeys, four-way navigation, activate keys,
     * the left soft script, the home key, and finally the focused widget. Each branch that
     * consumes a key clears the keys and returns.
     */
    public final void onActivate() {
        if (next != null) {
            next.onActivate();
            return;
        }
        // Focus is set even on frames without input: the tab strip gets it on tabbed cards, and
        // otherwise the first selectable widget does.
        if (focus == null) {
            Vector items = collectSelectable(this, null);

            if (tabCount > 0) {
                focus = this;
            } else if (items.size() > 0) {
                Widget w = (Widget) items.firstElement();
                focus = w;
                focusTime = GameCanvas2.frameTime;
            }
        }
        if (!host.hasKeyInput()) {
            return;
        }

        Vector items = collectSelectable(this, null);
        // Same measure as contentHeight, taken from the shared layout state of the last render.
        int childHeight = layoutState.penY + layoutState.lineAdvance - scrollOffset;
        // Widget-specific keys win over everything else. When the key matches userKey1 but that
        // widget has no script, the userKey2 branch is not tried and handling goes on.
        if (focus != null && (focus.userKey1 > 0 || focus.userKey2 > 0)) {
            int key = host.firstKeyIndex();
            if (key == focus.userKey1) {
                if (focus.userKey1Script != null) {
                    commands().run(focus.userKey1Script);
                    host.clearKeys();
                    return;
                }
            } else if (key == focus.userKey2 && focus.userKey2Script != null) {
                commands().run(focus.userKey2Script);
                host.clearKeys();
                return;
            }
        }
        // Tab keyboard navigation
        if (tabCount > 0) {
            // Key 15 (or key 13 while the tab strip has focus) moves to the next tab and wraps to
            // 0, resetting the window; key 12 with strip focus moves back and wraps to the last
            // tab. Strip focus therefore takes keys 12 and 13 before navigation can see them.
            if (host.isKeyHeld((byte) 15) || (host.isKeyHeld((byte) 13) && focus == this)) {
                selectedTab++;

                if (selectedTab > tabCount - 1) {
                    selectedTab = 0;
                    firstVisibleTab = 0;
                }
                // The window moves by just one tab here; render shifts it further if the selection
                // still lies past the last tab drawn.
                if (selectedTab > lastVisibleTab) {
                    firstVisibleTab++;
                }
                // Switch to the selected tab
                Card sel = findTabPage(selectedTab + "");
                if (sel != null) {
                    // Loading a page drops the focus and scrolls back to the top.
                    copyFrom(sel);
                    focus = null;
                    layoutState.lineAdvance = 0;
                    scrollOffset = innerY;
                }
                host.clearKeys();
                return;
            } else if (host.isKeyHeld((byte) 12) && focus == this) {
                selectedTab--;
                if (selectedTab < 0) {
                    selectedTab = tabCount - 1;
                    lastVisibleTab = tabCount - 1;
                }
                if (selectedTab < firstVisibleTab) {
                    firstVisibleTab--;
                }
                Card sel = findTabPage(selectedTab + "");
                if (sel != null) {
                    copyFrom(sel);
                    focus = null;
                    layoutState.lineAdvance = 0;
                    scrollOffset = innerY;
                }
                host.clearKeys();
                return;
            }
            // Tab hotkeys compare tabKey minus '0' with the key index, so '3' matches index 3, '*'
            // matches 15 and '#' matches 16. They are skipped while an Image2 holds focus so that
            // its editor gets the keys.
            int key = host.firstKeyIndex();
            if (key != -1 && !(focus instanceof Image2)) {
                for (int i = 0; i < tabCount; i++) {
                    Card page;
                    page = findTabPage(i + "");
                    if (page.tabKey - 0x30 == key || page.tabKey == '*' && key == 15 || page.tabKey == '#' && key == 16) {
                        if (i != selectedTab) {
                            selectTab(i + "");
                        }
                        host.clearKeys();
                        return;
                    }
                }
            }
        }
        int key = host.firstKeyIndex();
        // Button hotkeys use the same digit, '*' and '#' mapping; a matching button is focused,
        // executed and scrolled into view.
        if (key != -1 && !(focus instanceof Image2)) {
            for (int i = 0; i < items.size(); i++) {
                Widget item = (Widget) items.elementAt(i);
                if (item instanceof UiWidget) {
                    UiWidget button = (UiWidget) item;
                    if (button.hotkey - 0x30 == key || button.hotkey == '*'
                            && key == 15 || button.hotkey == '#' && key == 16) {
                        focus = button;
                        button.execute();
                        // A button above the view scrolls down by the gap, and a button below it
                        // scrolls up by the overshoot plus one line.
                        if (button.layoutY < innerY) {
                            scrollOffset += innerY - button.layoutY;
                        }
                        if (button.layoutY > innerY + innerHeight) {
                            scrollOffset -= button.layoutY - (innerY + innerHeight) + TextLayout.lineHeight;
                        }
                        host.clearKeys();
                        return;
                    }
                }
            }
        }
        // Each direction accepts two key indices (10 or 2 gives 0, 11 or 8 gives 1, 12 or 4 gives
        // 2, 13 or 6 gives 3), and the second of each pair is ignored while an Image2 holds focus.
        byte dir = -1;
        if (host.isKeyHeld((byte) 10) || (host.isKeyHeld((byte) 2) && !(focus instanceof Image2))) {
            dir = 0;
        } else if (host.isKeyHeld((byte) 11) || (host.isKeyHeld((byte) 8) && !(focus instanceof Image2))) {
            dir = 1;
        } else if (host.isKeyHeld((byte) 12) || (host.isKeyHeld((byte) 4) && !(focus instanceof Image2))) {
            dir = 2;
        } else if (host.isKeyHeld((byte) 13) || (host.isKeyHeld((byte) 6) && !(focus instanceof Image2))) {
            dir = 3;
        }

        // Directions 1 and 3 move forward through the selectable items.
        if (dir == 1 || dir == 3) {
            int focusIndex = items.indexOf(focus);
            if (focusIndex + 1 < items.size()) {
                Widget next = null;
                if (focus != null) {
                    next = focus.findNext(focus, dir);
                }
                // Without a spatial neighbour, direction 1 picks the first later item on a
                // different row from the focus.
                if (next == null && dir == 1) {
                    // First widget on a different row
                    Widget belowFocus = null;
                    for (int i = focusIndex + 1; i < items.size(); i++) {
                        Widget oo = (Widget) items.elementAt(i);
                        if (oo.layoutY != focus.layoutY) {
                            belowFocus = oo;
                            break;
                        }
                    }

                    if (belowFocus != null) {
                        next = belowFocus;
                    }
                }
                if (next == null) {
                    next = (Widget) items.elementAt(focusIndex + 1);
                }
                // If the candidate would end below the view, the view scrolls one line instead of
                // moving focus. If the previous frame's pen shows the content end would then fit,
                // the view clamps to the bottom offset innerY - (childHeight - innerHeight); with
                // innerY 40, innerHeight 200 and childHeight 500, that is -260.
                if (next.layoutY + layoutState.lineAdvance > innerY + innerHeight) {
                    scrollOffset -= TextLayout.lineHeight;
                    if (layoutState.penY - TextLayout.lineHeight + layoutState.lineAdvance <= innerY + innerHeight) {
                        scrollOffset = innerY - (childHeight - innerHeight);
                    }
                } else {
                    focus = next;
                    focusTime = GameCanvas2.frameTime;
                }
            } else {
                // On the last item, if the view is already at the bottom or the content fits,
                // focus wraps to the first item and scrolls to the top; otherwise the view keeps
                // scrolling one line.
                if ((scrollOffset == innerY - (childHeight - innerHeight) || childHeight < innerHeight) && items.size() > 0) {
                    focus = (Widget) items.firstElement();
                    focusTime = GameCanvas2.frameTime;
                    scrollOffset = innerY;
                } else {
                    scrollOffset -= TextLayout.lineHeight;
                    if (layoutState.penY - TextLayout.lineHeight + layoutState.lineAdvance <= innerY + innerHeight) {
                        scrollOffset = innerY - (childHeight - innerHeight);
                    }
                }
            }
            // Content shorter than the view is always pinned to the top.
            if (childHeight < innerHeight) {
                scrollOffset = innerY;
            }
            return;
        } else if (dir == 0 || (dir == 2 && !(focus instanceof Image2))) {
            int focusIndex = items.indexOf(focus);
            if (focusIndex - 1 >= 0) {
                Widget prev = null;
                if (focus != null) {
                    prev = focus.findNext(focus, dir);
                }
                if (prev == null && dir == 0) {
                    // First widget on a different row
                    Widget aboveFocus = null;
                    // The scan stops at index 1, so item 0 is reached only through the plain
                    // previous-item fallback.
                    for (int i = focusIndex - 1; i > 0; i--) {
                        Widget oo = (Widget) items.elementAt(i);
                        if (oo.layoutY != focus.layoutY) {
                            aboveFocus = oo;
                            break;
                        }
                    }

                    if (aboveFocus != null) {
                        prev = aboveFocus;
                    }
                }
                if (prev == null) {
                    prev = (Widget) items.elementAt(focusIndex - 1);
                }
                // Focus moves only to a candidate whose top is inside the view; otherwise the view
                // scrolls up one line, never past the top.
                if (prev.layoutY >= innerY) {
                    focus = prev;
                    focusTime = GameCanvas2.frameTime;
                } else {
                    scrollOffset += TextLayout.lineHeight;
                    if (scrollOffset > innerY) {
                        scrollOffset = innerY;
                    }
                }
            } else if (tabCount > 0) {
                focus = this;
            } else if (scrollOffset == innerY && items.size() > 0) {
                focus = (Widget) items.elementAt(items.size() - 1);
                focusTime = GameCanvas2.frameTime;
                scrollOffset = innerY - (childHeight - innerHeight);
            } else {
                scrollOffset += TextLayout.lineHeight;
                if (scrollOffset > innerY) {
                    scrollOffset = innerY;
                }
            }
            if (childHeight < innerHeight) {
                scrollOffset = innerY;
            }
            return;
        }

        // Key 18, or key 16 when no Image2 holds focus, triggers activate for this card.
        if (host.isKeyHeld((byte) 18) || (host.isKeyHeld((byte) 16) && !(focus instanceof Image2))) {
            activate();
            host.clearKeys();
            return;
        }

        // Keys 17 or 15 run the left soft script only when nothing is focused; on tabbed cards key
        // 15 has already been taken by tab switching.
        if (focus == null) {
            if (host.isKeyHeld((byte) 17) || host.isKeyHeld((byte) 15)) {
                if (leftSoftScript != null) {
                    commands().run(leftSoftScript);
                    host.clearKeys();
                    return;
                }
            }
        }

        // Key 0 scrolls to the top and, when something was focused, moves focus back to the first
        // item.
        if (host.isKeyHeld((byte) 0) && !(focus instanceof Image2)) {
            if (focus != null) {
                Widget w = (Widget) items.firstElement();
                focus = w;
                focusTime = GameCanvas2.frameTime;
            }
            scrollOffset = innerY;
            host.clearKeys();
        }
        // The focused widget gets its own key handling only while its top lies within the view.
        if (focus != null && focus.layoutY >= innerY
                && focus.layoutY <= innerY + innerHeight) {
            focus.onActivate();
        }
    }

    /**
     * Touch handler. After forwarding up the chain and setting a default focus, a press is tried
     * against the tab arrows, the tab rectangles, the soft-key zones, the widgets and then the
     * scrollbar; the first zone that matches consumes it.
     */
    public final void onPress(int x, int y) {
        if (!interactive) {
            return;
        }

        if (next != null) {
            next.onPress(x, y);
            return;
        }

        Vector items = collectSelectable(this, null);
        if (focus == null) {
            if (items.size() > 0) {
                focus = (Widget) items.firstElement();
                if (focus instanceof UiWidget) {
                    focusTime = GameCanvas2.frameTime;
                }
            }
        }

        // Tab strip
        if (tabCount > 0) {
            // Unlike the keys, the arrows clamp at the first and last tab instead of wrapping.
            if (tabArrowZone(x, y) == 0) {
                selectedTab -= 1;
                if (selectedTab < 0) {
                    selectedTab = 0;
                }
                if (selectedTab < firstVisibleTab) {
                    firstVisibleTab--;
                }
                Card c = findTabPage(selectedTab + "");
                if (c != null) {
                    copyFrom(c);
                    focus = null;
                    layoutState.lineAdvance = 0;
                    scrollOffset = innerY;
                }
                return;
            } else if (tabArrowZone(x, y) == 1) {
                selectedTab += 1;
                if (selectedTab > tabCount - 1) {
                    selectedTab = tabCount - 1;
                }
                if (selectedTab > lastVisibleTab) {
                    firstVisibleTab++;
                }
                Card c = findTabPage(selectedTab + "");
                if (c != null) {
                    copyFrom(c);
                    focus = null;
                    layoutState.lineAdvance = 0;
                    scrollOffset = innerY;
                }
                return;
            }
            if (tabRects != null && tabRects.size() > 0) {
                for (int i = 0; i < tabRects.size(); i++) {
                    short[] hr = (short[]) tabRects.elementAt(i);
                    if (x >= hr[0] && x <= hr[2]
                            && y >= hr[1] && y <= hr[3]) {
                        // Rectangles start at the first visible tab, so the index is offset by
                        // firstVisibleTab.
                        selectedTab = firstVisibleTab + i;
                        Card c = findTabPage(selectedTab + "");
                        if (c != null) {
                            copyFrom(c);
                            focus = null;
                            layoutState.lineAdvance = 0;
                            scrollOffset = innerY;
                        }
                        return;
                    }
                }
            }
        }

        // Left soft key
        if (softKeyZone(x, y) == 0 || softKeyZone(x, y) == 2 || GameCanvas2.hitButton(x, y) == 2) {
            if (focus != null) {
                focus.onPress(x, y);
                return;
            } else if (leftSoftScript != null) {
                commands().run(leftSoftScript);
                return;
            }
            return;
        }
        // Right soft key
        if (softKeyZone(x, y) == 1 || softKeyZone(x, y) == 3 || GameCanvas2.hitButton(x, y) == 1) {
            activate();
            return;
        }

        // Widget tap
        Widget tapped = null;
        // Every item gets onTap; when several report a hit, the last one becomes the tapped item.
        for (int i = 0; i < items.size(); i++) {
            Widget o = (Widget) items.elementAt(i);
            if (o.onTap(x, y)) {
                tapped = o;
                if (o instanceof UiWidget) {
                    focusTime = GameCanvas2.frameTime;
                }
            }
        }

        // Tapping the already-focused widget presses it; a first tap on another widget only moves
        // focus to it.
        if (tapped == focus && focus != null) {
            focus.onPress(x, y);
        }
        if (tapped != null) {
            focus = tapped;
        }
        // Scrollbar
        if (thumbY != -1) {
            if (zoneOf(x, y) == 0) {
                dragStartY = y;
                return;
            } else if (zoneOf(x, y) == 1) {
                scrollOffset += innerY + 4 + thumbY - y;
                return;
            } else if (zoneOf(x, y) == 2) {
                scrollOffset -= y - (innerY + 4 + thumbY + thumbHeight);
                return;
            } else if (zoneOf(x, y) == 3) {
                dragLastY = y;
                return;
            }
        }
    }

    /**
     * Ends any thumb or content drag on the top card.
     */
    public final void onRelease(int x, int y) {
        if (next != null) {
            next.onRelease(x, y);
            return;
        }
        dragStartY = -1;
        dragLastY = -1;
    }

    /**
     * Each move updates the anchor, so scrolling follows the change since the last event rather
     * than since the press.
     */
    public final void onDrag(int x, int y) {
        if (next != null) {
            next.onDrag(x, y);
            return;
        }
        int barHeight = innerHeight - 8;
        if (dragStartY != -1) {
            // Thumb movement is scaled by contentHeight / barHeight: with bar 192 and content 400,
            // dragging down 10 pixels gives -4000 / 192, truncated to -20, so the view scrolls
            // down 20 pixels.
            scrollOffset += (dragStartY - y) * contentHeight / barHeight;
            if (scrollOffset >= innerY) {
                scrollOffset = innerY;
            } else if (scrollOffset <= innerY - (contentHeight - innerHeight)) {
                scrollOffset = innerY - (contentHeight - innerHeight);
            }
            dragStartY = y;
        }
        if (dragLastY != -1) {
            // A content drag has the opposite sign, so moving the finger down scrolls the content
            // up. Both drags clamp between the bottom offset and innerY.
            scrollOffset -= (dragLastY - y) * contentHeight / barHeight;
            if (scrollOffset >= innerY) {
                scrollOffset = innerY;
            } else if (scrollOffset <= innerY - (contentHeight - innerHeight)) {
                scrollOffset = innerY - (contentHeight - innerHeight);
            }
            dragLastY = y;
        }
    }

    /**
     * Classifies a point against the 8-pixel strip at the card's right edge: 0 on the thumb, 1
     * above it, 2 below it, 3 in the content area left of the strip with a further 5-pixel gap,
     * and -1 elsewhere. All bounds are strict, so edge pixels return -1.
     */
    private int zoneOf(int x, int y) {
        if (x > layoutX + layoutW - 3 - 5
                && y > innerY + 4 + thumbY
                && x < layoutX + layoutW
                && y < innerY + 4 + thumbY + thumbHeight) {
            return 0;
        } else if (x > layoutX + layoutW - 3 - 5 && x < layoutX + layoutW
                && y > innerY + 4
                && y < innerY + 4 + thumbY) {
            return 1;
        } else if (x > layoutX + layoutW - 3 - 5
                && x < layoutX + layoutW
                && y > innerY + 4 + thumbY + thumbHeight
                && y < innerY + innerHeight) {
            return 2;
        } else if (x > layoutX
                && y > innerY
                && x < layoutX + layoutW - 3 - 5 - 5
                && y < innerY + innerHeight) {
            return 3;
        }
        return -1;
    }

    /**
     * Screen-relative soft-key areas come first: 0 bottom-left and 1 bottom-right, each wide
     * enough for two characters; with charWidth 6 the left one spans x from 8 to 28. Then the
     * touch close area at the card's top-right corner (larger when titled) returns 1, and the
     * 10-pixel bottom corners of the card return 2 and 3 inclusively.
     */
    private byte softKeyZone(int x, int y) {
        if (x > 8 && y > GameCanvas2.screenHeight - titleHeight - padding
                && x < 14 + (TextLayout.charWidth << 1) + 2
                && y < GameCanvas2.screenHeight - padding) {
            return 0;
        } else if (x > GameCanvas2.screenWidth - 14 - (TextLayout.charWidth << 1) - 2
                && y > GameCanvas2.screenHeight - titleHeight - padding
                && x < GameCanvas2.screenWidth - 8
                && y < GameCanvas2.screenHeight - padding) {
            return 1;
        }
        if (Flags.touchLayout && x > layoutX + layoutW - 20
                - (title == null ? 0 : 30)
                && x < layoutX + layoutW + 20
                && y > layoutY - 20
                && y < layoutY + 20 + (title == null ? 0 : 20)) {
            return 1;
        }
        if (x >= layoutX && x <= layoutX + 10
                && y >= layoutY + layoutH - 10
                && y <= layoutY + layoutH) {
            return 2;
        } else if (x >= layoutX + layoutW - 10
                && x <= layoutX + layoutW
                && y >= layoutY + layoutH - 10
                && y <= layoutY + layoutH) {
            return 3;
        }
        return -1;
    }

    /**
     * Arrow hit boxes are 10 pixels wide and one tab row high; the left one is at fixed screen x 7
     * to 17 and the right one at rightArrowX from the last render. Each counts only while its
     * arrow would be drawn.
     */
    private byte tabArrowZone(int x, int y) {
        if (firstVisibleTab > 0 && x >= 7
                && x <= 7 + 10
                && y >= layoutY + 5 + titleHeight + 4
                && y <= layoutY + 5 + titleHeight + 4 + tabHeight) {
            return 0;
        } else if (lastVisibleTab < tabCount - 1
                && x >= rightArrowX
                && x <= rightArrowX + 10
                && y >= layoutY + 5 + titleHeight + 4
                && y <= layoutY + 5 + titleHeight + 4 + tabHeight) {
            return 1;
        }
        return -1;
    }

    /**
     * Clears focus, stops the run script, runs the close script and resets the timeout so that a
     * later opening starts a fresh timer.
     */
    public final void onClose() {
        focus = null;
        running = false;
        if (closeScript != null) {
            commands().run(closeScript);
        }
        timerStart = 0;
        // Cards whose name ends in "chat" clear the unread flag of the active chat tab.
        if (name != null && name.endsWith("chat")) {
            ChatPanel.tabUnread[ChatPanel.activeTab] = false;
        }
    }

    /**
     * Screens of at most 128 by 160 without tabs count as compact: cards fill the screen, lose
     * their title and use the plain frame.
     */
    private boolean isCompact() {
        if (GameCanvas2.screenWidth <= 128 && GameCanvas2.screenHeight <= 160 && tabCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the card's attributes, derives its size and position, consumes child tags until its
     * own closing form tag, moves tab pages into tabPages and finally lays the card out.
     */
    public final void onParse(AttributeReader reader) {
        String attr;
        depth = reader.getDepth();
        // Short.MIN_VALUE marks a coordinate that was not given; it is centred later.
        int x = Short.MIN_VALUE, y = Short.MIN_VALUE;

        // Parse card attributes
        int n = reader.getAttrCount();
        for (int i = 0; i < n; i++) {
            // Each attribute has its own try, so a malformed value such as a non-numeric width is
            // printed and only that attribute is skipped.
            try {
                String attrName = reader.getAttrName(i);
                String value = reader.getAttrValue(i);
                if (attrName.equals("tp")) {
                    template = value;
                } else if (attrName.equals("nm")) {
                    name = value;
                } else if (attrName.equals("tl")) {
                    title = value;
                } else if (attrName.equals("pic")) {
                    this.setPicture(Integer.parseInt(value));
                } else if (attrName.equals("w") || attrName.equals("lw")) {
                    if (!widthSet) {
                        // A percentage of the host width: "50%" on a 240-pixel host gives 120.
                        if (value.indexOf('%') >= 0) {
                            String numStr = value.trim();
                            layoutW = (short) (Short.parseShort(numStr.substring(0,
                                    numStr.length() - 1)
                            )
                                    * ((Displayable) host).getWidth() / 100);
                        } else if (value.indexOf("#") >= 0) {
                            String val = value.trim();
                            layoutW = (short) (Short.parseShort(val.substring(1)
                            )
                                    * TextLayout.font.stringWidth(GameResources.localizedStrings[0x155])
                                    + 24);
                            if (layoutW > GameCanvas2.screenWidth) {
                                layoutW = (short) GameCanvas2.screenWidth;
                            }
                        } else {
                            layoutW = Short.parseShort(value);
                        }
                        if (isCompact()) {
                            layoutW = (short) GameCanvas2.screenWidth;
                        }
                    }
                    // In touch layout "lw" locks the width, so any later "w" or "lw" has no
                    // effect, while an earlier "w" is overwritten.
                    if (Flags.touchLayout && attrName.equals("lw")) {
                        widthSet = true;
                    }
                } else if (attrName.equals("h")) {
                    if (value.indexOf('%') >= 0) {
                        String numStr = value.trim();
                        layoutH = (short) (Short.parseShort(numStr.substring(0,
                                numStr.length() - 1)
                        )
                                * ((Displayable) host).getHeight() / 100);
                    } else if (value.indexOf("#") >= 0) {
                        // "#n" sets the height to n text lines, capped at the screen height.
                        String val = value.trim();
                        layoutH = (short) (Short.parseShort(val.substring(1)
                        )
                                * TextLayout.lineHeight);
                        if (layoutH > GameCanvas2.screenHeight) {
                            layoutH = (short) GameCanvas2.screenHeight;
                        }
                    } else {
                        layoutH = Short.parseShort(value);
                    }
                    if (isCompact()) {
                        layoutH = (short) GameCanvas2.screenHeight;
                    }
                } else if (attrName.equals("x")) {
                    if (value.indexOf('%') >= 0) {
                        String numStr = value.trim();
                        x = Short.parseShort(numStr.substring(0,
                                numStr.length() - 1)
                        )
                                * ((Displayable) host).getWidth() / 100;
                    } else {
                        x = Short.parseShort(value);
                    }
                } else if (attrName.equals("y")) {
                    if (value.indexOf('%') >= 0) {
                        String numStr = value.trim();
                        y = Short.parseShort(numStr.substring(0,
                                numStr.length() - 1)
                        )
                                * ((Displayable) host).getHeight() / 100;
                    } else {
                        y = Short.parseShort(value);
                    }
                } else if (attrName.equals("pl")) {
                    placement = value;
                } else if (attrName.equals("run")) {
                    // A run script starts running as soon as it is parsed.
                    runScript = value;
                    running = true;
                } else if (attrName.equals("ob")) {
                    // Appended, so repeated "ob" attributes are joined into one text.
                    backScript.append(value);
                } else if (attrName.equals("lc")) {
                    timeoutSeconds = value;
                } else if (attrName.equals("ub")) {
                    stayOpen = Integer.parseInt(value);
                } else if (attrName.equals("type")) {
                    cardType = value;
                } else if (attrName.equals("open")) {
                    openScript = value;
                    opening = true;
                } else if (attrName.equals("close")) {
                    closeScript = value;
                } else if (attrName.equals("lkt")) {
                    leftKeyText = value;
                } else if (attrName.equals("rkt")) {
                    rightKeyText = value;
                } else if (attrName.equals("ol")) {
                    leftSoftScript = value;
                } else if (attrName.equals("rf")) {
                    refreshFactor = Integer.parseInt(value);
                } else if (attrName.equals("cr")) {
                    mode = value;
                } else if (attrName.equals("cc")) {
                } else if (attrName.equals("lab")) {
                    if (value != null) {
                        if (!value.equals("")) {
                            // A tab count allocates the disabled flags and supplies a default
                            // message from localized string 0x156, unless a "msg" attribute came
                            // earlier; a later "msg" replaces it.
                            tabCount = Integer.parseInt(value);
                            if (tabCount > 0) {
                                tabDisabled = new boolean[tabCount];
                                if (message == null) {
                                    message = GameResources.localizedStrings[0x156];
                                }
                            }
                        }
                    }
                } else if (attrName.equals("labtxt")) {
                    tabLabel = value;
                } else if (attrName.equals("labkey")) {
                    if (value != null && value.length() > 0) {
                        tabKey = value.charAt(0);
                    }
                } else if (attrName.equals("msg")) {
                    message = value;
                } else if (attrName.equals("hide")) {
                    // Any value except "n" hides the card.
                    if (value != null && !value.equals("n")) {
                        visible = false;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // The tab key is prefixed to the label: key '1' and label "Map" give "1Map".
        if (tabKey != 0 && tabLabel != null && tabLabel.length() > 0) {
            tabLabel = tabKey + tabLabel;
        }
        if (isCompact()) {
            title = null;
        }
        // An "sm" strip spans 80% of the host width from 10% in, 2 pixels from the top and one
        // line tall, and it disables input for all cards.
        if (cardType != null && cardType.equals("sm")) {
            x = ((Displayable) host).getWidth() * 10 / 100;
            y = 2;
            layoutW = (short) (((Displayable) host).getWidth() * 80 / 100);
            layoutH = (short) (TextLayout.lineHeight + 4);
            interactive = false;
        }

        // Missing sizes default to the full host size.
        if (layoutW == Short.MIN_VALUE) {
            layoutW = (short) ((Displayable) host).getWidth();
        }
        if (layoutH == Short.MIN_VALUE) {
            layoutH = (short) ((Displayable) host).getHeight();
        }
        // A width that is not the full host width is rescaled by charWidth / 12 with 29 fixed
        // pixels kept; with 149 and charWidth 6 that gives 29 + 120 * 6 / 12 = 89.
        if (layoutW != ((Displayable) host).getWidth()) {
            layoutW = (short) (8 + 5 + 16 + (layoutW - 8 - 5 - 16)
                    * TextLayout.charWidth / 12);
        }
        if (layoutH != ((Displayable) host).getHeight()) {
            // A height that is not the full host height is split into 14-pixel rows, and only the
            // part beyond 8 pixels plus 2 per row is rescaled by lineHeight / 12. For 120 with
            // lineHeight 16: 8 rows, then 8 + 16 + 96 * 16 / 12 = 152.
            int listRows = (layoutH - 4 - 4)
                    / 14;
            layoutH = (short) (8 + (listRows << 1)
                    + (layoutH - 4 - 4 - (listRows << 1))
                    * TextLayout.lineHeight / 12);
        }
        // Unset coordinates centre the card in the host: (hostWidth - layoutW) >> 1.
        if (x == Short.MIN_VALUE) {
            x = (short) (((Displayable) host).getWidth() - layoutW
                    >> 1);
        }
        if (y == Short.MIN_VALUE) {
            y = (short) (((Displayable) host).getHeight() - layoutH
                    >> 1);
        }
        // Placement "ld" pins the card 2 pixels from the bottom-left corner of the screen.
        if ((placement != null && placement.equals("ld"))) {
            x = 2;
            y = (short) (GameCanvas2.screenHeight - layoutH - 2);
        }
        // A window larger than the host is shrunk to the host size minus 4 and placed 2 pixels in.
        if (!isFullScreen()) {
            if (layoutW > ((Displayable) host).getWidth()) {
                layoutW = (short) (((Displayable) host).getWidth() - 4);
                x = 2;
            }
            if (layoutH > ((Displayable) host).getHeight()) {
                layoutH = (short) (((Displayable) host).getHeight() - 4);
                y = 2;
            }
        }
        // Event type 2 opens a tag and 3 closes one; addTextElement sees every event before any
        // tag handling.
        do {
            reader.next();
            String tag = reader.getTagName();
            addTextElement(reader);
            if (reader.getEventType() == 2) {
                // A nested form parses itself recursively and shares this card's host and
                // callback.
                if (tag.equals("form")) {
                    Card form = new Card(host, callback);

                    forms.addElement(form);
                    form.onParse(reader);
                } else if (tag.equals("up")) {
                    menuDefined = true;
                    if ((attr = reader.getAttribute(null, "w")) != null) {
                        menuW = Short.parseShort(attr);
                    }
                    if ((attr = reader.getAttribute(null, "h")) != null) {
                        menuH = Short.parseShort(attr);
                    }
                    if ((attr = reader.getAttribute(null, "t")) != null) {
                        menuSide = (byte) attr.charAt(0);
                    }
                    Widget.skipUntil(reader, tag);
                } else if (tag.equals("s")) {
                    reader.next();
                    attr = reader.getText();
                    interpreter = new ArgList();
                    interpreter.setSource(attr);
                    interpreter.setHandler(new FormCommands(this));
                    Widget.skipUntil(reader, tag);
                } else {
                    addTagElement(reader);
                }
                // Every handled start tag must leave the reader at its matching end tag.
                reader.expect(3, null, tag);
            }
            // Only the closing form tag at this card's own depth ends the loop, so closing tags of
            // nested forms pass through.
            if (reader.getEventType() == 3 && reader.getTagName().equals("form")
                    && depth == reader.getDepth()) {
                break;
            }
        } while (true);
        // Forms with numeric names are the tab pages
        if (tabCount > 0) {
            int len = forms.size();
            int idx = 0;
            for (int checked = 0; checked < len; checked++) {
                Object o = forms.elementAt(idx);
                if (tabPages == null) {
                    tabPages = new Vector(0);
                }
                if (((Card) o).name != null && isNumeric(((Card) o).name)) {
                    tabPages.addElement(o);
                    forms.removeElementAt(idx);
                } else {
                    idx++;
                }
            }
        }
        layout(x, y);
    }

    /**
     * Shifts the visible window so the index is visible, then loads that page. With
     * firstVisibleTab 2, lastVisibleTab 5 and index 7, the window becomes 4 to 7; while
     * lastVisibleTab is 0, no right shift happens. A non-numeric argument throws
     * NumberFormatException.
     */
    public final void selectTab(String sel) {
        int index = Integer.parseInt(sel);
        if (index > lastVisibleTab && lastVisibleTab > 0) {
            firstVisibleTab += index - lastVisibleTab;
            lastVisibleTab += index - lastVisibleTab;
        } else if (index < firstVisibleTab) {
            lastVisibleTab -= (firstVisibleTab - index);
            firstVisibleTab -= (firstVisibleTab - index);
        }
        selectedTab = index;

        Card c = findTabPage(selectedTab + "");
        if (c != null) {
            copyFrom(c);
            focus = null;
            layoutState.lineAdvance = 0;
            scrollOffset = innerY;
        }
    }

    /**
     * True when this card or any card above it fills the screen.
     */
    public final boolean isShown() {
        Card c = this;
        while (!c.isFullScreen()) {
            if (c.next == null) {
                return false;
            }
            c = c.next;
        }
        return true;
    }

    public final Card last() {
        Card c = this;
        while (c.next != null) {
            c = c.next;
        }
        return c;
    }

    public final Layoutable getOwner() {
        return owner;
    }

    /**
     * Closes the card and runs the back action: the first token of a copy of backScript is run as
     * a command, and a second token of "0" (as in "cmd:0") keeps the card attached. onClose has
     * already run even when the card stays.
     */
    public final void activate() {
        StringBuffer actionScript = new StringBuffer(backScript.toString());
        onClose();
        reset();
        if (actionScript.length() != 0) {
            String newTarget = UiWidget.readToken(actionScript, ':');
            commands().run(newTarget);
            String keepOpen = UiWidget.readToken(actionScript, ':');
            if ("0".equals(keepOpen)) {
                return;
            }
        }
        // A positive "ub" value also keeps the card attached.
        if (stayOpen > 0) {
            return;
        }
        // Detaching through owner.attach(null) drops this card and every card above it, and
        // restarts the owner's run script if it has one.
        if (owner != null) {
            owner.attach(null);
            if (owner instanceof Card) {
                Card c = (Card) owner;
                if (c.runScript != null) {
                    c.running = true;
                }
            }
        }
        marqueeOffset = 0;
    }

    /**
     * Takes over another card's content: the children array itself is shared and each child is
     * reparented to this card, forms are appended (so they accumulate across page switches), and
     * the title is kept when the page has none. Scrollbar and drag state are reset because they
     * describe the old content.
     */
    private void copyFrom(Card card) {
        children = card.children;
        childCount = card.childCount;
        for (int i = 0; i < childCount; i++) {
            if (children[i] != null) {
                children[i].parent = this;
            }
        }
        callback = card.callback;
        painter = card.painter;
        // Copy forms
        int len = card.forms.size();
        for (int i = 0; i < len; i++) {
            forms.addElement(card.forms.elementAt(i));
        }
        // Copy attributes
        if (card.title != null) {
            title = card.title;
        }
        stayOpen = card.stayOpen;
        running = card.running;
        target = card.target;
        timeoutSeconds = card.timeoutSeconds;
        timerStart = card.timerStart;
        interpreter = card.interpreter;
        backScript = card.backScript;
        runScript = card.runScript;
        menuSide = card.menuSide;
        thumbY = -1;
        dragStartY = -1;
        dragLastY = -1;
        opening = card.opening;
        openScript = card.openScript;
        closeScript = card.closeScript;
        focusTime = 0;
        rightKeyText = card.rightKeyText;
        leftKeyText = card.leftKeyText;
        leftSoftScript = card.leftSoftScript;
        refreshFactor = card.refreshFactor;
    }

    /**
     * Full screen means an exact match with the screen size, so any margin makes the card a
     * window.
     */
    public final boolean isFullScreen() {
        if (layoutW == GameCanvas2.screenWidth && layoutH == GameCanvas2.screenHeight) {
            return true;
        }
        return false;
    }

    public final Widget getFocus() {
        return focus;
    }

    /**
     * Returns the item before the given one in selectable order, or the second item when the given
     * one is first; null when it is the only item or is not found.
     */
    public final Widget nextItem(Widget item) {
        Vector items;
        if ((items = collectSelectable(this, null)).size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Widget w = (Widget) items.elementAt(i);
                if (w == item) {
                    if (i == 0) {
                        if (items.size() > 1) {
                            w = (Widget) items.elementAt(i + 1);
                            return w;
                        }
                    } else {
                        w = (Widget) items.elementAt(i - 1);
                        return w;
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Switches input for every card, resets idleTicks, and pauses the canvas while input is off.
     */
    public static void setActive(boolean active) {
        interactive = active;
        idleTicks = 0;
        GameCanvas2.setPaused(!active);
    }

    /**
     * Searches only the cards above this one, by exact name; this card itself is not checked.
     */
    public final Card findSibling(String name) {
        Card c = this;
        while (true) {
            Card n = c.next;
            if (n == null) {
                return null;
            }
            if (name.equals(n.name)) {
                return n;
            }
            c = n;
        }
    }

    /**
     * Searches this chain first and then the host screen's chain.
     */
    public final Card find(String name) {
        Card c;
        if ((c = searchChild(name)) != null) {
            return c;
        }
        if (host.getScreen() != null) {
            return host.getScreen().searchChild(name);
        }
        return null;
    }

    /**
     * Case-insensitive and depth-first: each card, then its forms recursively, then the next card
     * up. Returns null once the chain is exhausted; tab pages are not searched.
     */
    private Card searchChild(String name) {
        Card c = this;
        do {
            if (c.name != null && c.name.toLowerCase().equals(name.toLowerCase())) {
                break;
            }
            for (int i = 0, n = c.forms.size(); i < n; i++) {
                Card ca;
                if ((ca = ((Card) c.forms.elementAt(i)).searchChild(name)) != null) {
                    return ca;
                }
            }

            if ((c = c.next) == null) {
                break;
            }
        } while (true);
        return c;
    }

    /**
     * Derives the inner area from the outer box. For a full-screen 240 by 320 card with a title,
     * titleHeight 18, tab box shown, no menu and no tabs: innerY goes 0 to 23 to 27 to 30,
     * innerHeight goes 320 to 297, 274, 266 and 260, and innerX is 8 with innerWidth 224.
     */
    public final void layout(int x, int y) {
        layoutX = (short) x;
        layoutY = (short) y;
        innerX = layoutX;
        innerWidth = layoutW;
        innerY = layoutY;
        innerHeight = layoutH;
        if (title != null) {
            if (isFullScreen() && !isCompact()) {
                innerY += padding + titleHeight;
                innerHeight -= padding + titleHeight;
            } else {
                // Non-fullscreen card with title
                innerY += 2 + borderWidth + titleHeight;
                innerHeight -= 2 + borderWidth + titleHeight;
            }
        }
        if (isFullScreen() && !isCompact()) {
            innerHeight -= padding + titleHeight;
        } else {
            innerHeight -= borderWidth;
        }

        if (isFullScreen() && !isCompact()) {
            if (!mode.equals("n")) {
                innerY += 4;
                innerHeight -= 8;
            }
        }
        // The menu area is carved off one side: 'b' and 't' need menuH and 'r' and 'l' need menuW
        // from the "up" tag, and the other dimension is taken from the inner area.
        if (menuSide != 'n') {
            switch (menuSide) {
                case 'b':
                    innerHeight -= menuH;
                    menuX = (short) (layoutX + 6);
                    menuY = (short) (innerY + innerHeight);
                    menuW = (short) (layoutW - 12);
                    break;
                case 'l':
                    menuX = innerX;
                    innerX += menuW;
                    innerWidth -= menuW;
                    menuY = innerY;
                    menuH = innerHeight;
                    break;
                case 'r':
                    innerWidth -= menuW;
                    menuX = (short) (innerX + innerWidth);
                    menuY = innerY;
                    menuH = innerHeight;
                    break;
                case 't':
                    innerHeight -= menuH;
                    menuY = innerY;
                    innerY += menuH;
                    menuX = innerX;
                    menuW = (short) (layoutW - 2);
                    break;
                default:
                    break;
            }
        }
        // 8-pixel side margins and 3-pixel top and bottom margins, plus one tab row when tabs
        // exist.
        innerX += 8;
        innerWidth -= 16;
        innerY += 3;
        innerHeight -= 6;
        if (tabCount > 0) {
            innerY += tabHeight;
            innerHeight -= tabHeight;
        }

        // A new layout always starts scrolled to the top.
        scrollOffset = innerY;
    }

    /**
     * Links a card above this one, replacing whatever was there, and marks it to run its open
     * script. Passing null detaches the chain above.
     */
    public final void attach(Card card) {
        if (card != null) {
            card.owner = this;
            card.opening = true;
            // Placement "fw" puts the card 10 pixels right of and below the focused widget. If
            // that would pass the right edge it flips to the left, and y is capped so the card
            // ends 23 pixels above the screen bottom. For a widget at (200, 50) and an 80-wide
            // card on a 240-pixel screen: x = 130, y = 60.
            if (card.placement != null && card.placement.equals("fw")) {
                // Place the window next to the focused widget
                if (focus != null) {
                    short fx = focus.layoutX;
                    short fy = focus.layoutY;
                    int rightX = fx + 10;
                    int leftX = rightX - card.layoutW;
                    int targetY = fy + 10;
                    int maxY = GameCanvas2.screenHeight - 16 - 7 - card.layoutH;
                    short x = (short) (rightX + card.layoutW > GameCanvas2.screenWidth ? leftX : rightX);
                    short y = (short) (targetY < maxY ? targetY : maxY);
                    if (x < 0) {
                        x = 0;
                    }
                    if (y < 0) {
                        y = 0;
                    }
                    card.layout(x, y);
                }
            }
            // Clears the new card's own next, so it becomes the top of the chain.
            card.attach(null);
        }
        next = card;
    }

    public final Card getNext() {
        return next;
    }

    /**
     * Registers this card with its new owner: a canvas stores it as its overlay or form, and a
     * Card links it as next directly, without the positioning and opening that attach does.
     */
    public final void setOwner(Layoutable newOwner) {
        if (newOwner != null) {
            if (newOwner instanceof GameCanvas2) {
                if (template != null) {
                    ((GameCanvas2) newOwner).overlay = this;
                } else {
                    ((GameCanvas2) newOwner).form = this;
                }
            } else if (newOwner instanceof Card) {
                Card ownerCard = (Card) newOwner;
                ownerCard.next = this;
            }
        }
        owner = newOwner;
    }

    public static boolean isActive() {
        return interactive;
    }

    /**
     * Focuses the widget and scrolls it into view; a widget at y 0 or above the screen top is not
     * scrolled down to.
     */
    public final void focusWidget(Widget widget) {
        focus = widget;
        if (widget != null) {
            if (widget.layoutY > 0 && widget.layoutY < innerY) {
                scrollOffset += innerY - widget.layoutY;
            }
            if (widget.layoutY > innerY + innerHeight) {
                scrollOffset -= widget.layoutY - (innerY + innerHeight) + TextLayout.lineHeight;
            }
        }
    }

    /**
     * Cards without an "s" tag get a lazily made interpreter with a blank source, bound to this
     * card.
     */
    public final ArgList commands() {
        if (interpreter == null) {
            interpreter = new ArgList();
            interpreter.setSource(" ");
            interpreter.setHandler(new FormCommands(this));
        }
        return interpreter;
    }

    public final void onEvent(Widget source, String event) {
        if (callback != null) {
            callback.apply(source, event);
        }
    }

    /**
     * Removes only this card from the chain: the owner is relinked to the card above, so that card
     * survives. The owner's run script restarts only when nothing was above, and this card's own
     * next is cleared last.
     */
    public final void dismiss() {
        Layoutable oldOwner = owner;
        Card next = this.next;
        onClose();
        if (oldOwner != null) {
            oldOwner.attach(next);
            if (oldOwner instanceof Card && next == null) {
                Card ownerCard = (Card) oldOwner;
                if (ownerCard.runScript != null) {
                    ownerCard.running = true;
                }
            }
        }
        attach(null);
    }
}
