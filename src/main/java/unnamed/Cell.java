/*
 * Parses and draws one table cell (a "td" element) that sits inside a Row. Row sets the cell's
 * outer and inner box and the pen before calling render. render paints a background chosen from an
 * explicit colour or a named style, then a logo and a flash fill, and then renders each child in
 * turn. The same TextLayout is handed from child to child, so each continues where the previous
 * one stopped. onParse reads the attributes and consumes child content up to the matching closing
 * "td"; the width and widthUnit it stores are what Row uses to divide the row's width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.Flags;
import main.GameScreen;

public final class Cell extends ContainerNode {
    /**
     * Only meaningful when widthUnit is 1 or 2; Row ignores it otherwise.
     */
    short width = -32768;
    /**
     * 0 means no usable width, so Row gives the cell a share of the leftover space; 1 means a
     * percentage of the row's available width; 2 means pixels.
     */
    byte widthUnit = 0;
    /**
     * Named background style; Row fills it in from the parent Panel's style when the panel has a
     * gap and this is still null.
     */
    public String style;
    private String logo;
    public String flash;
    byte mode = 0;

    public Cell(Widget aParent) {
        this.parent = aParent;
    }

    public final TextLayout render(Graphics graphics, TextLayout textLayout) {
        if (!this.visible) {
            return textLayout;
        }
        // The background spans the outer box. Row sets innerX = layoutX + 1, innerWidth = layoutW
        // - 2 and starts the pen at innerX, so layoutX 10 and layoutW 40 give x 10 and width 40.
        int x = textLayout.penX - 1;
        int width = this.innerWidth + 2;
        // An explicit "bc" colour wins; the style is consulted only when no colour was set (-1).
        if (this.backgroundColor != -1) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
        }

        else if (this.style != null) {
            if (this.style.equals("hb")) {
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][26]);
                graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
            }

            else if (this.style.equals("b")) {
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][27]);
                graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
            }

            else if (this.style.equals("nl")) {
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][28]);
                graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
            }

            else if (this.style.equals("d")) {
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][29]);
                graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
            }

            else if (this.style.equals("dd")) {
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][30]);
                graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
            }

            else if (this.style.equals("g")) {
                // The gradient is drawn one scan line at a time, taking its colour from
                // Widget.blendColor with the line index out of innerHeight. The first and last
                // lines are inset 2 pixels and the second and second-last 1 pixel, rounding the
                // corners.
                for (int i = 0; i < this.innerHeight; ++i) {
                    graphics.setColor(Widget.blendColor(Widget.THEME_COLORS[Widget.theme][31], Widget.THEME_COLORS[Widget.theme][32], i, this.innerHeight));
                    if (i == 0 || i == this.innerHeight - 1) {
                        graphics.fillRect(x + 2, textLayout.penY + i, width - 4, 1);
                    }

                    else if (i == 1 || i == this.innerHeight - 2) {
                        graphics.fillRect(x + 1, textLayout.penY + i, width - 2, 1);
                    }

                    else {
                        graphics.fillRect(x, textLayout.penY + i, width, 1);
                    }
                }
            }

            else if (this.style.equals("gr")) {
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][33]);
                graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][34]);
                // Horizontal lines are drawn every 4 pixels, starting 2 pixels down. With
                // innerHeight 12 the bound (12 - 4) / 4 = 2 gives lines at offsets 2, 6 and 10.
                for (int j = 0; j <= (this.innerHeight - 4) / 4; ++j) {
                    graphics.drawLine(x, textLayout.penY + 2 + (j << 2), x + width - 1, textLayout.penY + 2 + (j << 2));
                }

                // Vertical lines follow the same scheme across the width, every 6 pixels from 2
                // pixels in.
                for (int k = 0; k <= (width - 4) / 6; ++k) {
                    graphics.drawLine(x + 2 + k * 6, textLayout.penY, x + 2 + k * 6, textLayout.penY + this.innerHeight - 1);
                }
            }

            else if (this.style.equals("btn")) {
                // The highlight colour is used only when the cell holds exactly one UiWidget and
                // the root reports that widget as focused; otherwise theme colour 24 is used.
                Widget focus = null;
                if (this.childCount == 1 && this.getChild(0) instanceof UiWidget) {
                    focus = this.getChild(0);
                }

                graphics.setColor((focus != null && this.getRoot().getFocus() == focus) ? Widget.THEME_COLORS[Widget.theme][35] : Widget.THEME_COLORS[Widget.theme][24]);
                graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
                StringUtil.drawTiledStrip(graphics, x, textLayout.penY, width, this.innerHeight, 0, 1711276032, 1);
            }

            else if (this.style.equals("corner") && StringUtil.uiSprites != null) {
                // Frame 0 is drawn 3 pixels in from each of the four corners, with a different
                // StringUtil mode per corner; the right and bottom copies are pulled in a further
                // 11 and 12 pixels.
                StringUtil.uiSprites[0].drawFrame(graphics, x + 3, textLayout.penY + 3, 0, StringUtil.MODE_4);
                StringUtil.uiSprites[0].drawFrame(graphics, x + width - 3 - 11, textLayout.penY + 3, 0, StringUtil.MODE_2);
                StringUtil.uiSprites[0].drawFrame(graphics, x + 3, textLayout.penY + this.innerHeight - 3 - 12, 0, StringUtil.MODE_1);
                StringUtil.uiSprites[0].drawFrame(graphics, x + width - 3 - 11, textLayout.penY + this.innerHeight - 3 - 12, 0, 0);
            }
        }

        if (this.logo != null && StringUtil.uiSprites != null && StringUtil.uiSprites[1] != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the cell whatever text
            // bglogo holds.
            graphics.drawImage(StringUtil.uiSprites[1].image, x + (width >> 1), textLayout.penY + (this.innerHeight >> 1), 3);
        }
        if (this.flash != null) {
            graphics.setColor(65280);
            // "ff" fills on frames where animFrame % 3 is 1 or 2, two frames in three; "fs" fills
            // four frames in five.
            if (this.flash.equals("ff")) {
                if (GameScreen.animFrame % 3 > 0) {
                    graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
                }
            }

            else if (this.flash.equals("fs") && GameScreen.animFrame % 5 > 0) {
                graphics.fillRect(x, textLayout.penY, width, this.innerHeight);
            }
        }
        for (int i = 0; i < this.childCount; ++i) {
            final Widget child = this.getChild(i);
            boolean isPanel = false;
            // A nested Panel sizes itself from this cell's inner box. The box is widened by one
            // pixel at the left and top and by two in width so the panel covers the cell's border,
            // then restored after the call.
            if (child instanceof Panel) {
                isPanel = true;
                --this.innerX;
                --this.innerY;
                --textLayout.penY;
                this.innerWidth += 2;
            }
            textLayout = this.getChild(i).render(graphics, textLayout);
            if (isPanel) {
                ++this.innerX;
                ++this.innerY;
                --textLayout.penY;
                this.innerWidth -= 2;
            }
        }
        return textLayout;
    }

    public final void onParse(final AttributeReader attributeReader) {
        // Depth lets the loop below stop at this cell's own closing tag rather than at a closing
        // "td" of a nested table.
        this.depth = attributeReader.getDepth();
        this.readName(attributeReader);
        String s = attributeReader.getAttribute(null, "w");
        if (Flags.touchLayout) {
            final String debugWidth = attributeReader.getAttribute(null, "lw");
            if (debugWidth != null) {
                s = debugWidth;
            }
        }
        if (s != null && (s = s.trim()).length() != 0) {
            try {
                // A "%" is taken to be the last character and is stripped, so "25%" becomes 25
                // with unit 1; anything else counts as pixels.
                if (s.indexOf('%') >= 0) {
                    s = s.substring(0, s.length() - 1);
                    this.widthUnit = 1;
                }
                else {
                    this.widthUnit = 2;
                }
                final int value;
                if ((value = Integer.parseInt(s)) < 100) {
                    this.width = (short)value;
                }
            }
            catch (Exception ex) {
                // A value that does not parse resets the unit to 0, so Row treats the cell as
                // having no width.
                this.widthUnit = 0;
            }
        }
        final String styleAttr;
        if ((styleAttr = attributeReader.getAttribute(null, "style")) != null && !styleAttr.equals("")) {
            this.style = styleAttr;
        }
        this.logo = attributeReader.getAttribute(null, "bglogo");
        this.flash = attributeReader.getAttribute(null, "flash");
        final String color;
        if ((color = attributeReader.getAttribute(null, "bc")) != null && !color.equals("")) {
            // The colour is hex without a prefix, so "ff0000" gives 0xFF0000; a parse error here
            // is not caught.
            this.backgroundColor = Integer.parseInt(color, 16);
        }
        final String hide;
        // Any value other than "n" hides the cell, and render then returns the layout untouched.
        if ((hide = attributeReader.getAttribute(null, "hide")) != null && !hide.equals("n")) {
            this.visible = false;
        }
        do {
            attributeReader.next();
            final String tagName = attributeReader.getTagName();
            // Text reached by each step goes to addTextElement. A start tag (event 2) is parsed as
            // a child, and the reader must then sit on that child's end tag (event 3).
            this.addTextElement(attributeReader);
            if (attributeReader.getEventType() == 2) {
                this.addTagElement(attributeReader);
                attributeReader.expect(3, null, tagName);
            }
        } while (attributeReader.getEventType() != 3 || !attributeReader.getTagName().equals("td") || this.depth != attributeReader.getDepth());
    }
}
