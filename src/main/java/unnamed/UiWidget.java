/*
 * A UI element built from markup attributes that shows a picture, a caption, or both, and runs a
 * command when activated. The picture can be a sprite sheet from StringUtil.imageCache, a numbered
 * icon, or a shape built from the decoded codes array. render lays everything out through the
 * shared TextLayout pen (penX, penY, lineAdvance), which it moves whether or not layout.overlaps()
 * lets it draw. It collects each drawn area as a {left, top, right, bottom} rectangle into
 * tapRects, and onTap tests touches against those rectangles. onParse must run before render,
 * because it sets type, captionMode, codes and caption. execute builds a colon-separated command
 * string from command, the values of Image2 widgets and the root's target, then dispatches it by
 * its first token.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class UiWidget extends Widget {

    /**
     * Badge count drawn at the parent Cell's top-left corner, only when positive and only inside a
     * Cell.
     */
    private byte number = 0;

    /**
     * Style code set by onParse from the "type" attribute: 0 when absent, menu 1, cell 2, but 3,
     * chat 4, undln 5, rim 6.
     */
    private byte type = 0;

    /**
     * Caption layout: 0 wraps text in flow, 1 centers it ("pl" = "min"), 2 scrolls a single line
     * sideways ("pl" = "s").
     */
    private byte captionMode = 0;

    /**
     * Icon index drawn over the picture; -1 means none.
     */
    private byte coverIcon = -1;

    /**
     * Render counter, increased once per visible render and wrapped back to 0 at 127. Its parity
     * makes focus outlines pulse, and tick / 2 steps animated icons.
     */
    private byte tick;

    /**
     * Horizontal offset of a scrolling caption. Each render lowers it by 2, and it restarts near
     * the right edge once the text has fully left.
     */
    private short scrollOffset;

    /**
     * Character that onParse puts in front of the caption text.
     */
    public char hotkey = 0;

    /**
     * Caption color. While it still equals theme entry 3 and a command is set, render uses theme
     * entry 11 instead.
     */
    private int color = Widget.THEME_COLORS[theme][3];

    /**
     * Colon-separated command that execute dispatches; isSelectable depends on it being non-null.
     */
    private String command = null;

    /**
     * Script run by execute after dispatch, with "cmd" set to what is left of the command string.
     */
    private String onClickCommand = null;

    /**
     * Script run on the owner Card's command set at the end of execute.
     */
    private String onTouchCommand = null;

    /**
     * Script that execute runs in place of normal dispatch when picture is 10000.
     */
    private String onFocusCommand = null;

    public String value = null;

    /**
     * Three-digit decimal fields decoded from the "eq" attribute. When non-null, the picture is
     * drawn as a shape from these codes instead of as an icon. The element before last carries an
     * extra 10000 when value is "showFight".
     */
    private short[] codes = null;

    /**
     * Icon index; a negative value means no numbered picture. The values 10000 and 10010 change
     * how execute behaves.
     */
    private short picture = -1;

    /**
     * Key of a sprite sheet in StringUtil.imageCache; reset removes that entry.
     */
    private String pictureKey;

    /**
     * Half the width of the first centered caption line, estimated as character count times
     * charWidth, plus 3. type 1 menu icons use it to sit left of centered text. It is computed
     * after paintPicture in the same render, so the icon uses the previous render's value.
     */
    private int iconOffset;

    /**
     * When non-null, render returns at once and leaves tapRects as the last render set them.
     */
    private String deletion;

    /**
     * Button frame size for types 3 and 6. It is recomputed from the text during render but read
     * at the start of the caption drawing, so each frame uses the previous render's size; both
     * start at 0.
     */
    private short buttonWidth = 0;

    private short buttonHeight = 0;

    /**
     * The value "lr" makes a button frame span the full layout width even for one line.
     */
    private String buttonStyle;

    /**
     * Blink mode: "ff" skips drawing when GameScreen.animFrame % 3 is 0, "fs" when animFrame % 5
     * is 0; any other value always draws.
     */
    String flash;

    /**
     * Height of one caption line, copied from TextLayout.lineHeight when the widget is created.
     */
    private short lineHeight = 12;

    /**
     * Width of the word that follows a space, set for each character in flowing mode; 0 for
     * characters that are not spaces.
     */
    private int wordWidth = 0;

    /**
     * The parent must be set, because render copies its inner box and several branches test its
     * type.
     */
    public UiWidget(Widget parent) {
        this.parent = parent;
        lineHeight = (short) TextLayout.lineHeight;
    }

    /**
     * Lays out and draws the widget starting at the pen in layout, and returns the same layout
     * with the pen moved past the content. Drawing calls are skipped when layout.overlaps() is
     * false, but pen movement and hit rectangles are still computed. That keeps layout and
     * tapRects independent of what is on screen.
     */
    public final TextLayout render(Graphics g, TextLayout layout) {
        if (!visible)
            return layout;
        // The counter wraps before it reaches the byte limit, so tick % 2 and tick / 2 stay well
        // defined.
        tick++;
        if (tick >= 127)
            tick = 0;
        if (this.deletion != null) {
            return layout;
        }
        // A widget with no sprite key, no icon and a null or empty caption takes no room and keeps
        // its old tapRects. A codes-only shape also needs picture >= 0 to get this far.
        if (pictureKey == null && picture < 0 && ("".equals(caption) || caption == null)) {
            return layout;
        }
        // The widget's box is taken again from the parent on each render. This undoes the 6-pixel
        // narrowing that button styles apply to layoutW later.
        this.layoutX = this.innerX = this.parent.innerX;
        this.layoutY = this.innerY = this.parent.innerY;
        this.layoutW = this.innerWidth = this.parent.innerWidth;
        // Collects every hit rectangle of this render; they are copied into tapRects at the end.
        Vector v = new Vector();
        tapRects = null;

        this.layoutY = layout.penY;
        boolean focused = getRoot().getFocus() == this;
        int i;
        int contentX, contentY;


        // The background fill covers the whole inner box of the enclosing Cell, not only the
        // widget's content.
        if (backgroundColor != -1 && (this.parent instanceof Cell)) {
            g.setColor(backgroundColor);
            g.fillRoundRect(this.parent.innerX, this.parent.innerY, this.parent.innerWidth, this.parent.innerHeight, 4, 4);
        }

        // In centered mode the numbered picture is painted later, after the vertical alignment is
        // known.
        if (this.captionMode != 1) {
            layout = this.paintPicture(g, layout, v);
        }

        if (pictureKey != null) {
            SpriteSheet sheet = null;
            // A missing sheet still reserves a 20 by 20 area, so layout stays stable while the
            // image is not cached.
            short picHeight = 20;
            short picWidth = 20;
            if (StringUtil.imageCache != null) {
                sheet = (SpriteSheet) StringUtil.imageCache.get(pictureKey);
            }

            if (sheet != null) {
                picWidth = sheet.frameWidth;
                picHeight = sheet.frameHeight;
            }

            // In a Cell of mode 1 with no caption, the sprite is centered in the box. For example,
            // innerX 10, innerWidth 100 and picWidth 20 give penX = 10 + 50 - 10 = 50. Vertical
            // centering is skipped when the parent's innerHeight is Short.MIN_VALUE. In every
            // other case the sprite moves to a new line if it would pass the right edge.
            if (this.parent instanceof Cell) {
                Cell c = (Cell) parent;
                if (c.mode == 1 && this.caption == null) {
                    layout.penX = (short) (this.innerX + (this.innerWidth >> 1) - (picWidth >> 1));
                    if (this.parent.innerHeight != Short.MIN_VALUE) {
                        layout.penY = (short) (this.innerY + (short) (this.parent.innerHeight >> 1) - (picHeight >> 1));
                    }
                } else if (layout.penX + picWidth > this.innerX + this.innerWidth) {
                    layout.penY += layout.lineAdvance;
                    layout.penX = this.innerX;
                }
                // Inside a Cell the hit area spans the whole cell size from the pen, so touching
                // anywhere in the cell counts.
                v.addElement(new short[] {
                    layout.penX, layout.penY, (short) (layout.penX + this.parent.innerWidth),
                    (short) (layout.penY + this.parent.innerHeight)
                });
            } else {
                if (layout.penX + picWidth > this.innerX + this.innerWidth) {
                    layout.penY += layout.lineAdvance;
                    layout.penX = this.innerX;
                }
                v.addElement(new short[] {
                    layout.penX, layout.penY, (short) (layout.penX + picWidth), (short) (layout.penY + picHeight)
                });
            }

            // The line advance grows to the tallest item, so the next line clears the sprite.
            if (layout.lineAdvance < picHeight) {
                layout.lineAdvance = (short) picHeight;
            }
            if (layout.overlaps()) {
                if (type == 0) {//普通图片
                    if (sheet != null)
                        sheet.drawFrame(g, layout.penX, layout.penY, 0, 0);
                    if (focused) {
                        g.setColor(0x0000ff00);
                        // Switching between a 1-pixel-larger and an exact outline on alternate
                        // ticks makes the focus frame pulse.
                        if (tick % 2 == 0) {
                            g.drawRect(layout.penX - 1, layout.penY - 1, picWidth + 2, picHeight + 2);
                        } else {
                            g.drawRect(layout.penX, layout.penY, picWidth, picHeight);
                        }
                    }
                } else if (type == 4) {
                    // The chat style alternates between icon picture and picture + 1, changing
                    // every two ticks.
                    layout.stringUtil.drawIcon(g, tick / 2 % 2 + picture, layout.penX, layout.penY + 3, 0);
                } else if (type == 2) {//复选图片
                    if (focused) {
                        g.setColor(THEME_COLORS[theme][37]);
                        g.fillRoundRect(this.parent.innerX, this.parent.innerY, this.parent.innerWidth, this.parent.innerHeight, 4, 4);
                    }
                    if (sheet != null)
                        sheet.drawFrame(g, layout.penX, layout.penY, 0, 0);
                } else if (type == 3) {//按钮图片
                    if (sheet != null)
                        sheet.drawFrame(g, layout.penX, layout.penY, 0, 0);
                    if (focused) {
                        g.setColor(0x0000ff00);
                        if (tick % 2 == 0) {
                            g.drawRect(layout.penX, layout.penY, picWidth, picHeight);
                        } else {
                            g.drawRect(layout.penX + 1, layout.penY + 1, picWidth - 2, picHeight - 2);
                        }
                    }
                }

                if (coverIcon != -1) {
                    layout.stringUtil.drawIcon(g, coverIcon, layout.penX, layout.penY, 0);
                }

                if (number > 0 && this.parent instanceof Cell) {
                    g.setColor(0x00ffffff);
                    Cell c = (Cell) this.parent;
                    layout.stringUtil.drawNumber(g, number, c.innerX, c.innerY);
                }
            }
            // The pen moves past the sprite plus a 2-pixel gap, whether or not it was drawn.
            layout.penX = (short) (layout.penX + picWidth + 2);
        }

        if (caption != null) {
            if (layout.overlaps()) {
                // Button styling. buttonWidth and buttonHeight come from the previous render, so
                // the first frame draws a zero-width button. In centered mode the frame is
                // centered: layoutW 100 and buttonWidth 40 give an offset of 30.
                if (type == 3) {// /按钮样式
                    if (this.captionMode == 1)
                        contentX = layout.penX + ((this.layoutW - this.buttonWidth) / 2);
                    else
                        contentX = layout.penX;

                    if (focused) {
                        g.setColor(THEME_COLORS[theme][35]);
                    } else {
                        g.setColor(THEME_COLORS[theme][24]);
                    }
                    g.fillRect(contentX + 2, (layout.penY), this.buttonWidth - 4, this.buttonHeight);

                    StringUtil.drawTiledStrip(g, contentX + 2, (layout.penY), this.buttonWidth - 4, this.buttonHeight,
                            0x88000000, 0x00000000, 1);

                    g.setColor(THEME_COLORS[theme][15]);
                    g.drawRoundRect(contentX + 1, (layout.penY), this.buttonWidth - 3, this.buttonHeight - 1, 4, 4);
                    g.setColor(0x00333333);
                    g.drawRoundRect(contentX, (layout.penY - 1), this.buttonWidth - 1, this.buttonHeight + 1, 5, 5);
                    layout.penX += 3;
                    layout.penY += 2;
                    this.layoutW = (short) (this.layoutW - 6);
                }
                if (type == 6) {//透明样式
                    if (this.captionMode == 1)
                        contentX = layout.penX + ((this.layoutW - this.buttonWidth) / 2);
                    else
                        contentX = layout.penX;

                    // The rim style draws a panel frame instead of a filled button, with variant 1
                    // when focused and 0 otherwise.
                    if (focused) {
                        StringUtil.drawPanelFrame(g, contentX + 1, (layout.penY) + 1, this.buttonWidth - 1,
                                this.buttonHeight - 2, 1);
                    } else {
                        StringUtil.drawPanelFrame(g, contentX + 1, (layout.penY) + 1, this.buttonWidth - 1,
                                this.buttonHeight - 2, 0);
                    }
                    layout.penX += 3;
                    layout.penY += 2;
                    this.layoutW = (short) (this.layoutW - 6);
                }
                if (focused && type == 2) {// 输入框样式
                    g.setColor(THEME_COLORS[theme][37]);
                    g.fillRoundRect(this.parent.innerX, this.parent.innerY, this.parent.innerWidth, this.parent.innerHeight, 4, 4);
                }
            }

            // Every caption line needs at least lineHeight of vertical space.
            if (layout.lineAdvance < this.lineHeight) {
                layout.lineAdvance = this.lineHeight;
            }

            final int limit = caption.length();
            // Focus uses a fixed color; otherwise a command widget still at the theme default
            // color takes theme entry 11, and anything else keeps its own color.
            int currentColor = focused ? 0x00790d3b
                    : (command != null) && color == THEME_COLORS[theme][3] ? THEME_COLORS[theme][11] : color;
            g.setColor(currentColor);
            // Scrolling only happens when the caption is wider than layoutW. With a text width of
            // 150 and a layoutW of 100, the offset runs 0, -2, … down to -150, then jumps to 95.
            if (this.captionMode == 2) {// 水平滚动
                if (TextLayout.font.stringWidth(caption) > layoutW) {
                    scrollOffset = (short) (scrollOffset - 2);
                    if (scrollOffset <= -TextLayout.font.stringWidth(caption)) {
                        scrollOffset = (short) (layoutW - 5);
                    }
                    if (layout.overlaps()) {
                        // The current clip is saved in reused locals, the text is clipped to one
                        // line, and the old clip is restored after drawing.
                        contentX = g.getClipX();
                        contentY = g.getClipY();
                        i = g.getClipWidth();
                        int drawWidth = g.getClipHeight();
                        g.setClip(layout.penX, layout.penY, layoutW, this.lineHeight);

                        boolean draw = true;
                        if (this.flash != null && this.flash.equals("ff")) {
                            // 快闪
                            draw = GameScreen.animFrame % 3 > 0;
                        } else if (this.flash != null && this.flash.equals("fs")) {
                            // 慢闪
                            draw = GameScreen.animFrame % 5 > 0;
                        }
                        if (draw) {
                            this.drawText(g, caption, layout.penX + scrollOffset, layout.penY, Graphics.TOP | Graphics.LEFT, focused);
                        }
                        g.setClip(contentX, contentY, i, drawWidth);
                    }
                } else {
                    // A caption that fits is centered and does not scroll.
                    if (layout.overlaps()) {
                        boolean draw = true;
                        if (this.flash != null && this.flash.equals("ff")) {
                            // 快闪
                            draw = GameScreen.animFrame % 3 > 0;
                        } else if (this.flash != null && this.flash.equals("fs")) {
                            // 慢闪
                            draw = GameScreen.animFrame % 5 > 0;
                        }
                        if (draw) {
                            this.drawText(g, caption, layout.penX + (layoutW >> 1), layout.penY,
                                    Graphics.TOP | Graphics.HCENTER, focused);
                        }
                    }
                }
                // A scrolling caption registers one rectangle, covering a single line across the
                // full width.
                v.addElement(new short[] {
                    layout.penX, layout.penY, (short) (layout.penX + layoutW),
                    (short) (layout.penY + this.lineHeight)
                });
            } else if (this.captionMode == 1) {// 居中显示
                // The picture width is reserved on the line before the caption is wrapped.
                if (picture >= 0) {
                    this.layoutW = (short) (this.layoutW - this.pictureWidth(layout));
                }

                String[] lines = Widget.wrapText(caption, this.layoutW, TextLayout.font);
                // Button size: several lines, or style "lr", use the full width plus 6; otherwise
                // the text width plus 6. The height is lines × lineHeight + 4; for example, 2
                // lines of 12 give 28.
                if (type == 3 || type == 6) {
                    if (lines.length > 1 || (this.buttonStyle != null && this.buttonStyle.equals("lr"))) {
                        this.buttonWidth = (short) (layoutW + 6);
                        this.buttonHeight = (short) (lineHeight * lines.length + 4);
                    } else {
                        this.buttonWidth = (short) (TextLayout.font.stringWidth(caption) + 6);
                        this.buttonHeight = (short) (lineHeight + 4);
                    }
                }

                // y keeps the caption's top. The centering below happens only when the
                // great-grandparent is a Panel.
                short y = layout.penY;
                if (this.parent != null && this.parent.parent != null && this.parent.parent.parent != null && (this.parent.parent.parent instanceof Panel)) {
                    // With a picture, the text is centered against the picture when both are
                    // taller than the cell and the picture is the taller one. When only the
                    // picture is taller, the text is shifted by half the height difference. When
                    // the text fits, both the picture and the text are centered in the cell. Text
                    // taller than the cell beside a picture that fits gets no shift.
                    if (picture >= 0) {
                        if (this.pictureHeight(layout) > this.parent.innerHeight && lines.length * lineHeight > this.parent.innerHeight) {
                            if (this.pictureHeight(layout) > lines.length * lineHeight) {
                                y = (short) (y + (this.pictureHeight(layout) - lines.length * lineHeight) / 2);
                            }
                        } else if (this.pictureHeight(layout) > this.parent.innerHeight) {
                            y = (short) (y + (this.pictureHeight(layout) - lines.length * lineHeight) / 2);
                        } else if (lines.length * lineHeight <= this.parent.innerHeight) {
                            if (this.pictureHeight(layout) > lines.length * lineHeight) {
                                layout.penY = (short) (layout.penY + (this.parent.innerHeight - this.pictureHeight(layout)) / 2);
                                y = (short) (y + (this.parent.innerHeight - lines.length * lineHeight) / 2);
                            } else {
                                y = (short) (y + (this.parent.innerHeight - lines.length * lineHeight) / 2);
                                layout.penY = y;
                            }
                        }
                    } else if (this.parent.innerHeight > lines.length * lineHeight) {
                        layout.penY = (short) (layout.penY + (this.parent.innerHeight - lines.length * lineHeight) / 2);
                    }
                }

                // The picture is drawn at the pen's aligned top, then the pen returns to the text
                // top y. paintPicture has already moved penX past the picture.
                if (picture >= 0) {
                    layout = this.paintPicture(g, layout, v);
                    layout.penY = y;
                }

                iconOffset = ((lines[0].length() * TextLayout.charWidth) >> 1) + 3;
                v.addElement(new short[] {
                    layout.penX, layout.penY, (short) (layout.penX + this.layoutW),
                    (short) (layout.penY + this.lineHeight)
                });
                // contentX holds the current color because drawFrame changes it.
                contentX = g.getColor();
                contentY = layout.penY;
                // The focus backing is as wide as the first line plus 6 and as tall as all lines,
                // centered on layoutW.
                if (focused && type != 3) {
                    short frameW = (short) (TextLayout.font.stringWidth(lines[0]) + 6), frameH = (short) (lines.length * this.lineHeight);
                    drawFrame(g, layout.penX + ((this.layoutW - frameW) >> 1), contentY, frameW, frameH);
                }
                g.setColor(contentX);

                // The first line's rectangle was added before the loop. Each later line moves the
                // pen down one lineHeight and adds its own rectangle, so there is one rectangle
                // per line.
                int j = 0;
                while (j < lines.length) {
                    if (layout.overlaps()) {
                        boolean draw = true;
                        if (this.flash != null && this.flash.equals("ff")) {
                            // 快闪
                            draw = GameScreen.animFrame % 3 > 0;
                        } else if (this.flash != null && this.flash.equals("fs")) {
                            // 慢闪
                            draw = GameScreen.animFrame % 5 > 0;
                        }
                        if (draw) {
                            this.drawText(g, lines[j], layout.penX + (layoutW >> 1), layout.penY, Graphics.TOP | Graphics.HCENTER, focused);
                        }
                    }

                    if (j < lines.length - 1) {
                        layout.lineAdvance = this.lineHeight;
                        layout.penY = (short) (layout.penY + layout.lineAdvance);
                        v.addElement(new short[] {
                            layout.penX, layout.penY, (short) (layout.penX + this.layoutW),
                            (short) (layout.penY + this.lineHeight)
                        });
                    }
                    j++;
                }
            } else {
                // Selectable flowing text is moved 2 pixels off the parent's top and left edges so
                // the focus frame fits.
                if (this.isSelectable()) {
                    if (layout.penX == this.parent.innerX) {
                        layout.penX = (short) (layout.penX + 2);
                    }
                    if (layout.penY == this.parent.innerY) {
                        layout.penY = (short) (layout.penY + 2);
                    }
                }
                // focus frames are measured with the same wrapping as the text, then the position is restored
                if (focused) {
                    Vector frameRects = null;
                    short[] frameRect = null;
                    frameRects = new Vector();
                    final short startX = layout.penX, startY = layout.penY;
                    // A dry run of the wrapping loop below that measures one rectangle per visual
                    // line. A line breaks when the next character, measured with the fixed
                    // charWidth, would pass the right edge, or at a backtick, which is consumed
                    // and never drawn.
                    for (int j = 0; j < limit; j++) {
                        char ch = caption.charAt(j);
                        if ((layout.penX + TextLayout.charWidth > this.innerX + this.layoutW) || ch == '`') {
                            layout.penY = (short) (layout.penY + layout.lineAdvance);
                            // A finished line's rectangle ends at the current pen and 2 pixels
                            // below the next line's top.
                            if (frameRect != null) {
                                frameRect[2] = layout.penX;
                                frameRect[3] = (short) (layout.penY + 2);
                                frameRects.addElement(frameRect);
                                frameRect = null;
                            }

                            layout.penX = this.innerX;
                            layout.lineAdvance = this.lineHeight;
                            if (ch == '`') {
                                continue;
                            }
                        }

                        if (frameRect == null) {
                            frameRect = new short[4];
                            frameRect[0] = layout.penX;
                            frameRect[1] = layout.penY;
                        }
                        // Characters below 255 advance by their font width, all others by the
                        // fixed charWidth.
                        if (ch < 255) {
                            layout.penX = (short) (layout.penX + TextLayout.font.charWidth(ch));
                        } else {
                            layout.penX = (short) (layout.penX + TextLayout.charWidth);
                        }
                    }
                    if (frameRect != null) {
                        short right = (short) (layout.penX), bottom = (short) (layout.penY + layout.lineAdvance + 2);
                        frameRect[2] = right;
                        frameRect[3] = bottom;
                        frameRects.addElement(frameRect);
                    }
                    // Buttons draw their own frame, so per-line focus backings are skipped for
                    // type 3.
                    if (this.type != 3) {
                        int size = frameRects.size();
                        for (i = 0; i < size; i++) {
                            frameRect = (short[]) frameRects.elementAt(i);
                            // Each backing extends 2 pixels left of the text and is 4 pixels wider
                            // than it.
                            drawFrame(g, frameRect[0] - 2, frameRect[1] - 1, frameRect[2] - frameRect[0] + 4, frameRect[3] - frameRect[1]);
                        }
                    }
                    // The pen goes back to where the dry run started, so the real pass draws from
                    // the same place.
                    layout.penX = startX;
                    layout.penY = startY;
                    g.setColor(currentColor);
                }

                final short startX = layout.penX;
                final short startY = layout.penY;
                short[] rect = null;

                for (int j = 0; j < limit; j++) {
                    char ch = caption.charAt(j);

                    // At a space, the width of the following word is measured so the line can
                    // break before that word instead of splitting it.
                    if (ch == 32) {// 空格换行
                        wordWidth = nextWordWidth(caption, j);
                    } else {
                        wordWidth = 0;
                    }

                    // For example, innerX 0, layoutW 100, penX 70, charWidth 6 and a next word of
                    // 30 give 70 + 6 + 30 = 106 > 100, so the line breaks at the space. The space
                    // itself is then drawn at the start of the new line.
                    if ((layout.penX + TextLayout.charWidth > this.innerX + this.layoutW) || ch == '`'
                            || (wordWidth != 0 && layout.penX + TextLayout.charWidth + wordWidth > this.innerX + this.layoutW)) {
                        layout.penY = (short) (layout.penY + layout.lineAdvance);

                        // A closed line rectangle ends at the new line's top, so the rectangles
                        // stack without overlap.
                        if (rect != null) {
                            rect[2] = layout.penX;
                            rect[3] = (short) (layout.penY);
                            v.addElement(rect);
                            rect = null;
                        }

                        // Continuation lines start at innerX, so only the first line keeps any
                        // starting indent.
                        layout.penX = this.innerX;
                        layout.lineAdvance = this.lineHeight;

                        if (ch == '`')
                            continue;
                    }

                    if (rect == null) {
                        rect = new short[4];
                        rect[0] = layout.penX;
                        rect[1] = layout.penY;
                    }

                    if (layout.overlaps()) {
                        boolean draw = true;
                        if (this.flash != null && this.flash.equals("ff")) {
                            // 快闪
                            draw = GameScreen.animFrame % 3 > 0;
                        } else if (this.flash != null && this.flash.equals("fs")) {
                            // 慢闪
                            draw = GameScreen.animFrame % 5 > 0;
                        }
                        if (draw) {
                            contentX = layout.penX;
                            contentY = layout.penY;
                            if (focused) {
                                TextLayout.font.charWidth(ch);
                                g.setColor(g.getColor());
                            }
                            g.drawChar(ch, contentX, contentY, Graphics.TOP | Graphics.LEFT);
                            if (this.type == 5) {
                                // 下划线
                                int strWidth;
                                strWidth = TextLayout.font.charWidth(ch);
                                i = TextLayout.font.getHeight();
                                g.drawLine(contentX, contentY + i - 2, contentX + strWidth, contentY + i - 2);
                            }
                        }
                    }
                    // The pen moves for every character, even hidden ones, so wrapping and hit
                    // areas do not change while the text blinks.
                    layout.penX = (short) (layout.penX + TextLayout.font.charWidth(ch));

                }

                if (rect != null) {
                    rect[2] = layout.penX;
                    rect[3] = (short) (layout.penY + layout.lineAdvance);
                    v.addElement(rect);

                    // Button size for the next render. v.size() counts every rectangle collected
                    // so far, including a picture's. A single rectangle from startX 20 to right
                    // edge 80 gives 80 - 20 + 6 = 66. The height is the last bottom minus startY
                    // plus 4.
                    if (type == 3 || type == 6) {
                        if (v.size() > 1 || (this.buttonStyle != null && this.buttonStyle.equals("lr"))) {
                            this.buttonWidth = (short) (layoutW + 6);
                        } else {
                            this.buttonWidth = (short) (rect[2] - startX + 6);
                        }

                        this.buttonHeight = (short) (rect[3] - startY + 4);
                    }
                }
            }
        }

        // The input-box outline around the parent pulses on alternate ticks when focused.
        if (layout.overlaps() && focused && type == 2) {// 输入框样式
            g.setColor(0x0000ff00);
            if (tick % 2 == 0) {
                g.drawRoundRect(this.parent.innerX - 1, this.parent.innerY - 1, this.parent.innerWidth + 2,
                        this.parent.innerHeight + 2, 4, 4);
            } else {
                g.drawRoundRect(this.parent.innerX, this.parent.innerY, this.parent.innerWidth, this.parent.innerHeight, 4,
                        4);
            }
        }

        // The rectangles become tapRects, and the first rectangle's corner becomes the widget's
        // layout position.
        if (tapRects == null && v.size() > 0) {
            tapRects = new short[v.size()][4];
            v.copyInto(tapRects);
            this.layoutX = tapRects[0][0];
            this.layoutY = tapRects[0][1];
        }

        // When the widget's top is still the pen's current row, a 3-pixel gap separates it from
        // the next inline item.
        if (this.layoutY == layout.penY) {
            layout.penX += 3;
        }
        return layout;
    }

    /**
     * Adds the font widths from p + 1 up to and including the next space, or to the end of the
     * string. For "a bc d" with p = 1, it sums 'b', 'c' and ' '. A space at the last position
     * gives 0, which the caller treats as no word.
     */
    private static int nextWordWidth(String s, int p) {

        int wordWidth = 0;
        char c;
        int i;
        for (i = (p + 1); i < s.length(); i++) {
            c = s.charAt(i);
            wordWidth = wordWidth + TextLayout.font.charWidth(c);
            if (s.charAt(i) == ' ') {
                break;
            }
        }
        return wordWidth;
    }

    /**
     * Draws a focus backing: a fill in theme entry 26 inset by 2, a tiled strip over it, and a
     * rounded outline in theme entry 13 ending 2 pixels short of w and h.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(THEME_COLORS[theme][26]);
        g.fillRect(x + 2, y + 2, w - 5, h - 3);

        StringUtil.drawTiledStrip(g, x + 2, y + 2, w - 5, h - 3, 0x88000000, 0x00000000, 1);

        g.setColor(THEME_COLORS[theme][13]);
        g.drawRoundRect(x, y, w - 2, h - 2, 4, 4);
    }

    /**
     * Places and draws the numbered picture or codes shape with the same placement rules as the
     * sprite branch of render. Its size comes from pictureWidth and pictureHeight. Returns the
     * layout with penX past the picture and a 2-pixel gap.
     */
    private TextLayout paintPicture(Graphics g, TextLayout layout, Vector v) {
        boolean focused = getRoot().getFocus() == this;

        if (picture >= 0) {
            if (this.parent instanceof Cell) {
                Cell c = (Cell) parent;
                if (c.mode == 1 && this.caption == null) {
                    // Centers the picture horizontally in the parent box, and vertically only when
                    // the parent's innerHeight is not Short.MIN_VALUE.
                    layout.penX = (short) (this.innerX + (this.innerWidth >> 1) - (pictureWidth(layout) >> 1));
                    if (this.parent.innerHeight != Short.MIN_VALUE) {
                        layout.penY = (short) (this.innerY + (this.parent.innerHeight >> 1) - (pictureHeight(layout) >> 1));
                    }
                } else if (layout.penX + pictureWidth(layout) > this.innerX + this.innerWidth) {
                    layout.penY += layout.lineAdvance;
                    layout.penX = this.innerX;
                }
                v.addElement(new short[] {
                    layout.penX, layout.penY, (short) (layout.penX + this.parent.innerWidth),
                    (short) (layout.penY + this.parent.innerHeight)
                });
            } else {
                if (layout.penX + pictureWidth(layout) > this.innerX + this.innerWidth) {
                    layout.penY += layout.lineAdvance;
                    layout.penX = this.innerX;
                }
                v.addElement(new short[] {
                    layout.penX, layout.penY, (short) (layout.penX + pictureWidth(layout)),
                    (short) (layout.penY + pictureHeight(layout))
                });
            }
            // The picture's height raises lineAdvance so the following line clears it.
            if (layout.lineAdvance < pictureHeight(layout)) {
                layout.lineAdvance = (short) pictureHeight(layout);
            }
            if (layout.overlaps()) {
                // A plain picture respects flash blinking; its focus outline pulses by tick parity
                // and is drawn even on frames when the picture is hidden.
                if (type == 0) {// 普通图片
                    boolean draw = true;
                    if (this.flash != null && "ff".equals(this.flash)) {
                        // 快闪
                        draw = GameScreen.animFrame % 3 > 0;
                    } else if (this.flash != null && "fs".equals(this.flash)) {
                        // 慢闪
                        draw = GameScreen.animFrame % 5 > 0;
                    }
                    if (draw) {
                        drawPicture(g, layout, layout.penX, layout.penY);
                    }

                    if (focused) {
                        g.setColor(0x0000ff00);
                        if (tick % 2 == 0) {
                            g.drawRect(layout.penX - 1, layout.penY - 1, pictureWidth(layout) + 2, pictureHeight(layout) + 2);
                        } else {
                            g.drawRect(layout.penX, layout.penY, pictureWidth(layout), pictureHeight(layout));
                        }
                    }
                } else if (type == 1) {// 菜单前的特殊图标
                    if (focused) {
                        int index = tick / 2 % 3;
                        if (iconOffset > 0) {
                            layout.stringUtil.drawIcon(g, index + 151, layout.penX
                                    + (layoutW >> 1) - iconOffset, layout.penY + 3, 0);
                        } else {
                            layout.stringUtil.drawIcon(g, index + 151, layout.penX, layout.penY + 3, 0);
                        }
                    }
                } else if (type == 4) {// 聊天特殊图标
                    // The chat type alternates between picture and picture + 1, changing every two
                    // ticks, whether focused or not.
                    int index = tick / 2 % 2;
                    layout.stringUtil.drawIcon(g, index + this.picture, layout.penX, layout.penY + 3, 0);
                } else if (type == 2) {// 复选图片
                    // The focused checkbox style fills a plain rectangle one pixel larger than the
                    // parent box, behind the picture.
                    if (focused) {
                        g.setColor(THEME_COLORS[theme][37]);
                        g.fillRect(this.parent.innerX, this.parent.innerY, this.parent.innerWidth + 1,
                                this.parent.innerHeight + 1);
                    }

                    boolean draw = true;
                    if (this.flash != null && this.flash.equals("ff")) {
                        // 快闪
                        draw = GameScreen.animFrame % 3 > 0;
                    } else if (this.flash != null && this.flash.equals("fs")) {
                        // 慢闪
                        draw = GameScreen.animFrame % 5 > 0;
                    }

                    if (draw) {
                        drawPicture(g, layout, layout.penX, layout.penY);
                    }

                } else if (type == 3) {// 按钮图片
                    boolean draw = true;
                    if (this.flash != null && this.flash.equals("ff")) {
                        // 快闪
                        draw = GameScreen.animFrame % 3 > 0;
                    } else if (this.flash != null && this.flash.equals("fs")) {
                        // 慢闪
                        draw = GameScreen.animFrame % 5 > 0;
                    }

                    if (draw) {
                        drawPicture(g, layout, layout.penX, layout.penY);
                    }

                    if (focused) {
                        g.setColor(0x0000ff00);
                        if (tick % 2 == 0) {
                            g.drawRect(layout.penX, layout.penY, pictureWidth(layout), pictureHeight(layout));
                        } else {
                            g.drawRect(layout.penX + 1, layout.penY + 1, pictureWidth(layout) - 2, pictureHeight(layout) - 2);
                        }
                    }
                }

                // The cover icon and the badge follow the same flash blinking as the picture.
                if (coverIcon != -1) {
                    boolean draw = true;
                    if (this.flash != null && "ff".equals(this.flash)) {
                        // 快闪
                        draw = GameScreen.animFrame % 3 > 0;
                    } else if (this.flash != null && "fs".equals(this.flash)) {
                        // 慢闪
                        draw = GameScreen.animFrame % 5 > 0;
                    }
                    if (draw) {
                        layout.stringUtil.drawIcon(g, coverIcon, layout.penX, layout.penY, 0);
                    }
                }

                if (number > 0 && this.parent instanceof Cell) {
                    boolean draw = true;
                    if (this.flash != null && "ff".equals(this.flash)) {
                        // 快闪
                        draw = GameScreen.animFrame % 3 > 0;
                    } else if (this.flash != null && "fs".equals(this.flash)) {
                        // 慢闪
                        draw = GameScreen.animFrame % 5 > 0;
                    }

                    if (draw) {
                        g.setColor(0x00ffffff);
                        Cell c = (Cell) this.parent;
                        layout.stringUtil.drawNumber(g, this.number, c.innerX, c.innerY);
                    }
                }
            }
            // The pen moves past the picture and a 2-pixel gap, whether or not it was drawn.
            layout.penX = (short) (layout.penX + pictureWidth(layout) + 2);
        }
        return layout;
    }

    /**
     * Tests the point against the rectangles from the last render using strict bounds, so edge
     * pixels miss. Returns false before the first render or when nothing was laid out.
     */
    public final boolean onTap(int x, int y) {
        if (tapRects != null) {
            for (int i = 0; i < tapRects.length; i++) {
                if ((x > tapRects[i][0]) && (y > tapRects[i][1]) && (x < tapRects[i][2]) && (y < tapRects[i][3])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a visible widget with a command can take focus.
     */
    public final boolean isSelectable() {
        if (command != null && visible) {
            return true;
        }
        return false;
    }

    /**
     * Runs execute only when the host reports key 14, 15 or 17 held. Keys are cleared first so the
     * same press is not handled twice.
     */
    public final void onActivate() {
        Card root = getRoot();
        if (root.host != null) {
            if (root.host.isKeyHeld((byte) 14) || root.host.isKeyHeld((byte) 15) || root.host.isKeyHeld((byte) 17)) {
                root.host.clearKeys();
                execute();
            }
        }
    }

    /**
     * Any press runs execute; the position is not checked here.
     */
    public final void onPress(int x, int y) {
        execute();
    }

    /**
     * Splits key into 3-digit decimal numbers, so "012345007" becomes {12, 345, 7}. A null key, or
     * a length that is not a multiple of 3, leaves codes null, and a non-digit triple makes
     * parseShort throw. The values are then adjusted according to GameScreen.deviceLevel.
     */
    public final void setCodes(String key) {
        final byte[][] eyeCodes = { { 0, 7, 8, 4, 5, 15 }, { 1, 2, 3, 11, 9, 14 } };
        final byte[][] headCodes = { { 0, 2 }, { 3, 5 }, { 6, 8 }, { 9, 11 }, { 12, 14 }, { 15, 17 }, { 18, 20 }, { 21, 23 },
                { 24, 26 }, { 27, 43 } };

        if (key != null && key.length() % 3 == 0) {
            codes = new short[key.length() / 3];
            int i = -1, j;
            final int end = codes.length;
            while (++i < end) {
                codes[i] = Short.parseShort(key.substring(i * 3, (i * 3) + 3), 10);
                // At level 0, element 0 becomes 0 or 1 depending on which eyeCodes row holds it (7
                // → 0, 2 → 1); values in neither row are kept. Element 9 is kept. Every other
                // element except the last is zeroed.
                if (GameScreen.deviceLevel == 0) {
                    switch (i) {
                        case 9:
                            break;
                        case 0:
                            j = -1;
                            while (++j < eyeCodes[0].length) {
                                if (eyeCodes[0][j] == codes[i]) {
                                    codes[i] = 0;
                                    break;
                                } else if (eyeCodes[1][j] == codes[i]) {
                                    codes[i] = 1;
                                    break;
                                }
                            }
                            break;
                        // Element 1 values above 43 first become 3, then are replaced by the index
                        // of the headCodes range holding them. For example, 50 → 3 → range {3, 5}
                        // → 1, and 13 → range {12, 14} → 4.
                        case 1:
                            if (codes[i] > 43) {
                                codes[i] = 3;
                            }
                            j = -1;
                            while (++j < headCodes.length) {
                                if (codes[i] >= headCodes[j][0] && codes[i] <= headCodes[j][1]) {
                                    codes[i] = (short) j;
                                    break;
                                }
                            }
                            break;
                        default:
                            if (i != codes.length - 1) {
                                codes[i] = 0;
                            }
                            break;
                    }
                } else {
                    // At level 1, element 1 is capped to 42 when above 43 and element 4 is zeroed;
                    // other levels keep every value.
                    if (GameScreen.deviceLevel == 1) {
                        switch (i) {
                            case 1:
                                if (codes[i] > 43) {
                                    codes[i] = 42;
                                }
                                break;
                            case 4:
                                codes[i] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } else {
            codes = null;
        }
    }

    /**
     * Rebuilds a key string in which each element except the last is written as three digits and
     * the last as "000". The element before last has the 10000 flag removed first. For {12, 345,
     * 7, 9}, the loop writes "012" and "345", then 7 gives "007", giving "012345007000".
     */
    public final String encodeCodes() {
        if (codes == null) {
            return null;
        }
        String result = "";
        int i = -1;
        final int end = codes.length - 1;

        while (++i < end - 1) {
            result += codes[i] / 100;
            result += codes[i] % 100 / 10;
            result += codes[i] % 10;
        }
        result += codes[(codes.length - 1) - 1] % 10000 / 100;
        result += codes[(codes.length - 1) - 1] % 10000 % 100 / 10;
        result += codes[(codes.length - 1) - 1] % 10000 % 10;

        return result += "000";
    }

    /**
     * Reads the widget's attributes, then its text, then skips ahead to the end of the "a"
     * element. Attributes that are absent leave the defaults set in the field declarations.
     */
    public final void onParse(AttributeReader f) {
        String a;
        if ((a = f.getAttribute(null, "pic")) != null) {
            picture = Short.parseShort(a);
        }

        if ((a = f.getAttribute(null, "pica")) != null) {
            if (!a.equals("")) {
                pictureKey = a;
            }
        }

        // A bad "c" color is caught and printed, leaving the default color. A bad "bc" value is
        // not caught.
        try {
            if ((a = f.getAttribute(null, "c")) != null) {
                this.color = Integer.parseInt(a, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((a = f.getAttribute(null, "bc")) != null) {
            if (!a.equals("")) {
                this.backgroundColor = Integer.parseInt(a, 16);
            }
        }

        readName(f);

        if ((a = f.getAttribute(null, "id")) != null) {
            Integer.parseInt(a);
        }
        // a still holds "pl" for both checks, so "min" selects centered mode and "s" selects
        // scrolling mode.
        if ((a = f.getAttribute(null, "pl")) != null) {
            if (a.equals("min")) {
                captionMode = 1;
            }
        }

        if (a != null) {
            if (a.equals("s")) {
                captionMode = 2;
            }
        }

        // A missing "cmd" attribute clears command, which makes the widget unselectable.
        command = f.getAttribute(null, "cmd");

        if ((a = f.getAttribute(null, "num")) != null) {
            number = Byte.parseByte(a);
        }
        if ((a = f.getAttribute(null, "type")) != null) {
            if (a.equals("menu")) {
                type = 1;
            } else if (a.equals("cell")) {// 输入框
                type = 2;
            } else if (a.equals("but")) {// 按钮
                type = 3;
            } else if (a.equals("chat")) {
                type = 4;
            } else if (a.equals("undln")) {
                type = 5;
            } else if (a.equals("rim")) {
                type = 6;
            }
        }
        if ((a = f.getAttribute(null, "btn")) != null) {
            buttonStyle = a;
        }

        flash = f.getAttribute(null, "flash");

        label = f.getAttribute(null, "alt");

        // The mere presence of "isa" turns alwaysShowLabel on, whatever its value.
        if ((a = f.getAttribute(null, "isa")) != null) {
            this.alwaysShowLabel = true;
        }

        if ((a = f.getAttribute(null, "hk")) != null) {
            if (a.length() > 0) {
                this.hotkey = a.charAt(0);
            }
        }

        if ((a = f.getAttribute(null, "udk1")) != null) {
            if (a.length() > 0) {
                this.userKey1 = Byte.parseByte(a);
            }
        }
        if ((a = f.getAttribute(null, "udk2")) != null) {
            if (a.length() > 0) {
                this.userKey2 = Byte.parseByte(a);
            }
        }
        if ((a = f.getAttribute(null, "udk1_s")) != null) {
            if (a.length() > 0) {
                userKey1Script = a;
            }
        }
        if ((a = f.getAttribute(null, "udk2_s")) != null) {
            if (a.length() > 0) {
                userKey2Script = a;
            }
        }
        onClickCommand = f.getAttribute(null, "oc");
        onTouchCommand = f.getAttribute(null, "ot");
        onFocusCommand = f.getAttribute(null, "of");
        value = f.getAttribute(null, "val");
        // Decoded after "val" is read, although the "showFight" flag is only applied later in
        // pictureWidth, pictureHeight and drawPicture.
        setCodes(f.getAttribute(null, "eq"));

        String coverNum;
        if ((coverNum = f.getAttribute(null, "cov")) != null) {
            coverIcon = Byte.parseByte(coverNum);
        }

        if ((a = f.getAttribute(null, "del")) != null) {
            deletion = a;
        }

        // Any "hide" value other than "n" hides the widget.
        if ((a = f.getAttribute(null, "hide")) != null && !a.equals("n")) {
            this.visible = false;
        }

        String text = f.getText();
        // With a hotkey set, the caption always starts with it, so "hk" = "5" and text "Go" give
        // "5Go". It also makes text that is otherwise blank count as a caption.
        if (this.hotkey != 0) {
            text = this.hotkey + text;
        }

        if (text.trim().length() != 0)
            caption = text;

        Widget.skipUntil(f, "a");
    }

    public final void setColor(int c) {
        color = c;
    }

    /**
     * Picture 10010 makes the widget inert. The command gets ":name=value" for each Image2 among
     * the root's selectable widgets, then ":target". For example, "m:shop" with an Image2 named
     * qty holding 3 becomes "m:shop:qty=3".
     */
    final void execute() {
        if (picture == 10010) {
            return;
        }
        Card doc = getRoot();
        StringBuffer buff = new StringBuffer(this.command);
        Widget w;
        Vector al = ContainerNode.collectSelectable(doc, null);
        for (int i = 0; i < al.size(); i++) {
            w = (Widget) al.elementAt(i);
            if (w instanceof Image2) {
                Image2 input = (Image2) w;
                buff.append(':');
                buff.append(w.name);
                buff.append('=');
                buff.append(input.value);
            }
        }
        if (doc.target != null) {
            buff.append(':');
            buff.append(doc.target);
        }
        // For picture 10000, only onFocusCommand runs, with "cmd" set to the built string; normal
        // dispatch is skipped.
        if (picture == 10000) {
            if (onFocusCommand != null) {
                doc.commands().put("cmd", new StringValue(buff.toString()));
                doc.commands().run(onFocusCommand);
            }
            return;
        }
        // The first token is removed from buff, so later steps see only what follows it.
        String op = readToken(buff, ':');

        // "m" attaches the named child card and starts it running, and any leftover text becomes
        // that card's target. In the example above, "qty=3" becomes the target of "shop".
        if (op.equals("m")) {
            String pid = readToken(buff, ':');
            Card ps;
            if ((ps = doc.findChild(pid)) != null) {
                if (buff.length() > 0) {
                    ps.target = buff.toString();
                }
                doc.attach(ps);
                ps.running = true;
            }
        } else if (op.equals("s")) {
            doc.activate();
            Object f;
            if ((f = doc.getOwner()) instanceof Card) {
                Card b = (Card) f;
                f = b.getFocus();
                if (f instanceof Image2) {
                    Image2 tb = (Image2) f;
                    tb.setDisplayText(caption);
                    tb.value = readToken(buff, ':');
                }
            }
        } else {
            // Any other operation is put back in front, so onEvent receives the full string.
            buff.insert(0, ':');
            buff.insert(0, op);

            doc.onEvent(this, buff.toString());
        }
        // "cmd" holds what is left of buff after dispatch: the remainder for "m" and "s", the full
        // string otherwise.
        if (onClickCommand != null) {
            doc.commands().put("cmd", new StringValue(buff.toString()));
            doc.commands().run(onClickCommand);
        }
        if (onTouchCommand != null) {
            Object top;
            if ((top = doc.getOwner()) instanceof Card) {
                Card b = (Card) top;
                b.commands().run(onTouchCommand);
            }
        }
    }

    /**
     * Removes characters from the front of src up to and including the first tok, and returns
     * those before it. For "a:b" with ':', it returns "a" and leaves "b". Without tok it consumes
     * everything; an empty src gives "".
     */
    public static String readToken(StringBuffer src, char tok) {
        final StringBuffer buff = new StringBuffer();
        char c;
        while (src.length() > 0) {
            if ((c = src.charAt(0)) == tok) {
                src.deleteCharAt(0);
                break;
            }
            buff.append(c);
            src.deleteCharAt(0);
        }
        return buff.toString();
    }

    public final String getCommand() {
        return command;
    }

    public final void setCommand(String cmd) {
        // The literal text "null" clears the command, just like a real null.
        if ((cmd != null) && (cmd.equals("null"))) {
            this.command = null;
            return;
        }
        this.command = cmd;
    }

    // 数字角标
    public final void setNumber(int num) {
        // The byte cast wraps large values, so 200 becomes -56 and no badge is drawn.
        this.number = (byte) num;
    }

    // 数字角标
    public final int getNumber() {
        return this.number;
    }

    public final String getValue() {
        return value;
    }

    public final void setCoverIcon(int icon) {
        // The byte cast applies here as well, and -1 hides the cover icon.
        this.coverIcon = (byte) icon;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final void setPicture(int picID) {
        this.picture = (short) picID;
    }

    public final int getPicture() {
        return this.picture;
    }

    /**
     * Before measuring, the element before last is reduced modulo 10000 and gets 10000 back for
     * "showFight", so repeated calls give the same value. At device level 1, codes[3] above 48 is
     * remapped through the table at (codes[3] - 49) / 3; for example, 55 → index 2 → 17. The
     * result is at most 48, so later calls leave it alone.
     */
    private int pictureWidth(TextLayout layout) {
        if (codes == null)
            return layout.stringUtil.iconWidth(this.picture);

        this.codes[this.codes.length - 2] = (short) (this.codes[this.codes.length - 2] % 10000);
        if (value != null && value.equals("showFight")) {
            this.codes[this.codes.length - 2] += 10000;
        }
        if (GameScreen.deviceLevel == 1)
        {
            if (codes.length >= 4 && codes[3] > 48) {
                byte[] eyes = { 2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48 };
                codes[3] = eyes[(codes[3] - 49) / 3];
            }
        }
        return layout.stringUtil.shapeWidth(codes);
    }

    /**
     * Same code preparation as pictureWidth, but the height is capped at the parent's innerHeight
     * unless that is Short.MIN_VALUE. The level-1 remap only happens on the uncapped path, after
     * the first shapeHeight call.
     */
    private int pictureHeight(TextLayout layout) {
        if (codes == null)
            return layout.stringUtil.iconHeight(this.picture);

        this.codes[this.codes.length - 2] = (short) (this.codes[this.codes.length - 2] % 10000);
        if (value != null && value.equals("showFight")) {
            this.codes[this.codes.length - 2] += 10000;
        }
        if (this.parent.innerHeight == Short.MIN_VALUE || layout.stringUtil.shapeHeight(codes) <= this.parent.innerHeight) {
            if (GameScreen.deviceLevel == 1)
            {
                if (codes.length >= 4 && codes[3] > 48) {
                    byte[] eyes = { 2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48 };
                    codes[3] = eyes[(codes[3] - 49) / 3];
                }
            }
            return layout.stringUtil.shapeHeight(codes);
        }
        return this.parent.innerHeight;
    }

    /**
     * A shape is drawn with the parent's inner size as its bounds, after the same flag handling as
     * the measuring methods.
     */
    private void drawPicture(Graphics g, TextLayout layout, int x, int y) {
        if (codes == null) {
            layout.stringUtil.drawIcon(g, this.picture, x, y, 0);
            return;
        }
        this.codes[this.codes.length - 2] = (short) (this.codes[this.codes.length - 2] % 10000);
        if (value != null && value.equals("showFight")) {
            this.codes[this.codes.length - 2] += 10000;
        }
        layout.stringUtil.drawShape(g, codes, x, y, this.parent.innerWidth, this.parent.innerHeight, 0);
    }

    private void drawText(Graphics g, String s, int x, int y, int anchor, boolean focused) {
        if (focused) {
            TextLayout.font.stringWidth(s);
            int oldc = g.getColor();
            g.setColor(THEME_COLORS[theme][37]);
            g.setColor(oldc);
        }

        g.drawString(s, x, y, anchor);

        if (this.type == 5) {
            int strWidth = TextLayout.font.stringWidth(s);
            int strHeight = TextLayout.font.getHeight();
            g.drawLine(x, y + strHeight - 2, x + strWidth, y + strHeight - 2);
        }
    }

    /**
     * Removing the sprite from the shared cache means a later render finds no sheet and uses the
     * 20 by 20 default size without drawing it, unless the entry is put back.
     */
    public final void reset() {
        super.reset();
        if (pictureKey != null) {
            StringUtil.imageCache.remove(pictureKey);
        }
    }

}
