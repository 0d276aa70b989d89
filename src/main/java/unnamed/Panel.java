/*
 * Lays out and draws a table container parsed from a "tb" element whose children are Rows. render
 * first derives the panel's box from its parent and from the w and h specs, then assigns row
 * heights and paints a background or style. It then renders each row in order, stacking them down
 * with gap pixels between. The height measured at the end of one render is stored and used to
 * paint the background at the start of the next, because painting happens before the rows are
 * measured. findNext moves focus up or down through a column, and onParse stores the attributes
 * and parses the child rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameScreen;

public final class Panel extends ContainerNode {
    /**
     * Pixels between rows here and, through Row, between cells. A nonzero gap also moves
     * background painting from the panel to its cells.
     */
    public int gap = 0;
    /**
     * Height measured by the previous render and used to fill the background before the children
     * run, so the first render fills a zero-height area.
     */
    private short height = 0;
    public String style;
    private String logo;
    /**
     * "r1" or "r2" selects a border, drawn only when the panel sits inside a Cell.
     */
    private String rimStyle;
    /**
     * Kept as raw text and parsed on every render, so percentages follow the parent's current
     * size.
     */
    private String widthSpec;
    private String heightSpec;
    /**
     * Read by Row: "n" suppresses cell borders and "h2" adds an inner border. onParse defaults it
     * to "h1".
     */
    String lineStyle;

    public Panel(Widget aParent) {
        this.parent = aParent;
    }

    public final TextLayout render(final Graphics graphics, TextLayout textLayout) {
        if (!this.visible) {
            return textLayout;
        }
        if (this.parent != null) {
            if (this.widthSpec != null) {
                // A pixel width is centred in the parent. With parent innerX 0 and innerWidth 200,
                // "120" gives innerWidth 120 at innerX (200 - 120) / 2 = 40.
                if (this.widthSpec.indexOf('%') < 0) {
                    this.innerWidth = (this.layoutW = Short.parseShort(this.widthSpec));
                    this.innerX = (this.layoutX = (short)(this.parent.innerX + (this.parent.innerWidth - this.innerWidth) / 2));
                }
                else {
                    // A percentage width is taken of the parent's inner width and centred the same
                    // way, so "50%" of 200 gives 100 at innerX 50.
                    this.innerWidth = (this.layoutW = (short)(this.parent.innerWidth * Integer.parseInt(this.widthSpec.substring(0, this.widthSpec.indexOf('%'))) / 100));
                    this.innerX = (this.layoutX = (short)(this.parent.innerX + (this.parent.innerWidth - this.innerWidth) / 2));
                }
            }
            else {
                // Without a width spec the panel fills the parent's inner box exactly.
                this.innerWidth = (this.layoutW = this.parent.innerWidth);
                this.innerX = (this.layoutX = this.parent.innerX);
            }
            // Outside a Cell a percentage height is taken of the parent's innerHeight. Without any
            // height spec, innerHeight and innerY keep their previous values.
            if (this.heightSpec != null && !(this.parent instanceof Cell)) {
                if (this.heightSpec.indexOf('%') < 0) {
                    this.innerHeight = Short.parseShort(this.heightSpec);
                    this.innerY = (this.layoutY = this.parent.innerY);
                }
                else {
                    this.innerHeight = (short)(this.parent.innerHeight * Integer.parseInt(this.heightSpec.substring(0, this.heightSpec.indexOf('%'))) / 100);
                    this.innerY = (this.layoutY = this.parent.innerY);
                }
            }
            else if (this.heightSpec != null && this.parent instanceof Cell) {
                if (this.heightSpec.indexOf('%') < 0) {
                    this.innerHeight = Short.parseShort(this.heightSpec);
                    this.innerY = (this.layoutY = this.parent.innerY);
                }
                else if (this.parent.innerHeight > 0) {
                    this.innerHeight = (short)((this.parent.innerHeight + 2) * Integer.parseInt(this.heightSpec.substring(0, this.heightSpec.indexOf('%'))) / 100);
                    this.innerY = (this.layoutY = this.parent.innerY);
                }
            }
        }
        textLayout.penX = this.innerX;
        // Inside a Cell the pen moves past the cell's current line. Otherwise, a panel that is not
        // its parent's first child moves down by the previous line plus 3 pixels of spacing.
        if (this.parent != null && this.parent instanceof Cell) {
            textLayout.penY += textLayout.lineAdvance;
        }
        else if (((ContainerNode)this.parent).indexOfChild(this) > 0) {
            textLayout.penY += textLayout.lineAdvance + 3;
        }
        // The panel's origin is captured before the rows move the pen; the background, logo and
        // rim are all drawn from it.
        int left = textLayout.penX;
        int top = textLayout.penY;
        textLayout.lineAdvance = 0;
        final int count = this.childCount;
        final int[] heights = new int[count];
        if (count > 0) {
            int emptyRows = 0;
            for (int i = 0; i < count; ++i) {
                // For a row, a percentage height needs a known panel height, so 30% of innerHeight
                // 100 gives 30. A pixel height is used as given. A row with no cells is marked -1
                // and counted as empty.
                if (this.getChild(i) instanceof Row) {
                    final Row row;
                    if ((row = (Row)this.getChild(i)).heightUnit == 1 && this.innerHeight > 0) {
                        heights[i] = this.innerHeight * row.heightValue / 100;
                    }
                    else if (row.heightUnit == 2) {
                        heights[i] = row.heightValue;
                    }
                    if (row.childCount == 0) {
                        heights[i] = -1;
                        ++emptyRows;
                    }
                }
            }
            int emptyRowHeight = 0;
            if (emptyRows > 0) {
                // Used height sums the innerHeight of the non-empty rows, which still holds each
                // row's height from the previous render. With innerHeight 100, 60 used and 2 empty
                // rows, each empty row gets 20.
                int usedHeight = 0;
                for (int j = 0; j < count; ++j) {
                    if (this.getChild(j) instanceof Row) {
                        final Row row = (Row)this.getChild(j);
                        if (row.childCount > 0 && row.innerHeight > 0) {
                            usedHeight += row.innerHeight;
                        }
                    }
                }
                // rows without cells share the remaining height, at least 4 pixels each
                if ((emptyRowHeight = ((this.innerHeight > usedHeight) ? ((this.innerHeight - usedHeight) / emptyRows) : 0)) < 4) {
                    emptyRowHeight = 4;
                }
            }
            for (int i = 0; i < count; ++i) {
                if (heights[i] == -1) {
                    heights[i] = emptyRowHeight;
                }
            }
        }
        // Only positive heights are pushed into the rows. Row.render treats its innerHeight as a
        // minimum, so a row without a spec keeps the height it last measured.
        for (int i = 0; i < count; ++i) {
            if (heights[i] > 0) {
                this.getChild(i).innerHeight = (short)heights[i];
            }
        }
        // The panel paints its own background only when gap is 0. With a gap, Row copies the
        // colour or style into the cells instead, leaving the gaps unpainted.
        if (this.backgroundColor != -1) {
            if (this.gap == 0) {
                graphics.setColor(this.backgroundColor);
                graphics.fillRoundRect(left, top, this.layoutW, this.height, 5, 5);
            }
        }
        else if (this.style != null) {
            // "wk" draws StringUtil.ballImage centred in the parent's box when
            // GameScreen.deviceLevel is 2, even with a gap; it matches none of the fill styles
            // below.
            if (this.style.equals("wk") && GameScreen.deviceLevel == 2) {
                graphics.drawImage(StringUtil.ballImage, this.parent.innerX + (this.parent.innerWidth >> 1), this.parent.innerY + 1 + (this.parent.innerHeight >> 1), 3);
            }
            if (this.gap == 0) {
                if (this.style.equals("hb")) {
                    graphics.setColor(Widget.THEME_COLORS[Widget.theme][26]);
                    graphics.fillRoundRect(left, top, this.layoutW, this.height, 5, 5);
                }
                else if (this.style.equals("b")) {
                    graphics.setColor(Widget.THEME_COLORS[Widget.theme][27]);
                    graphics.fillRoundRect(left, top, this.layoutW, this.height, 5, 5);
                }
                else if (this.style.equals("nl")) {
                    graphics.setColor(Widget.THEME_COLORS[Widget.theme][28]);
                    graphics.fillRoundRect(left, top, this.layoutW, this.height, 5, 5);
                }
                else if (this.style.equals("d")) {
                    graphics.setColor(Widget.THEME_COLORS[Widget.theme][29]);
                    graphics.fillRoundRect(left, top, this.layoutW, this.height, 5, 5);
                }
                else if (this.style.equals("dd")) {
                    graphics.setColor(Widget.THEME_COLORS[Widget.theme][30]);
                    graphics.fillRoundRect(left, top, this.layoutW, this.height, 5, 5);
                }
                else if (this.style.equals("g")) {
                    // Same trimmed-corner gradient as Cell's "g" style, one line per pixel of the
                    // stored height.
                    for (int l = 0; l < this.height; ++l) {
                        graphics.setColor(Widget.blendColor(Widget.THEME_COLORS[Widget.theme][31], Widget.THEME_COLORS[Widget.theme][32], l, this.height));
                        if (l != 0 && l != this.height - 1) {
                            if (l == 1 || l == this.height - 2) {
                                graphics.fillRect(left + 1, top + l, this.layoutW - 2, 1);
                            }
                            else {
                                graphics.fillRect(left, top + l, this.layoutW, 1);
                            }
                        }
                        else {
                            graphics.fillRect(left + 2, top + l, this.layoutW - 4, 1);
                        }
                    }
                }
                else if (this.style.equals("gr")) {
                    graphics.setColor(Widget.THEME_COLORS[Widget.theme][33]);
                    graphics.fillRoundRect(left, top, this.layoutW, this.height, 5, 5);
                    graphics.setColor(Widget.THEME_COLORS[Widget.theme][34]);
                    // Same grid spacing as in Cell: horizontal lines every 4 pixels and vertical
                    // lines every 6, each starting 2 pixels in.
                    for (int line = 0; line <= (this.height - 4) / 4; ++line) {
                        graphics.drawLine(left, top + 2 + (line << 2), left + this.layoutW - 1, top + 2 + (line << 2));
                    }
                    for (int column = 0; column <= (this.layoutW - 4) / 6; ++column) {
                        graphics.drawLine(left + 2 + column * 6, top, left + 2 + column * 6, top + this.height - 1);
                    }
                }
            }
        }
        if (this.logo != null && StringUtil.uiSprites != null && StringUtil.uiSprites[1] != null) {
            graphics.drawImage(StringUtil.uiSprites[1].image, left + (this.layoutW >> 1), top + (this.height >> 1), 3);
        }
        int childrenHeight = 0;
        for (int i = 0; i < this.childCount; ++i) {
            // The last row is stretched to fill the panel. A lone row is raised to innerHeight;
            // otherwise the last row gets what remains after the earlier rows and gaps, less 1.
            // With innerHeight 100, earlier rows of 30 and 40 and no gap, the last row gets 29.
            if (i == this.childCount - 1) {
                if (i == 0) {
                    if (this.innerHeight > 0 && this.getChild(i).innerHeight < this.innerHeight) {
                        this.getChild(i).innerHeight = this.innerHeight;
                    }
                }
                else if (this.innerHeight > 0 && childrenHeight < this.innerHeight) {
                    this.getChild(i).innerHeight = (short)(this.innerHeight - childrenHeight - 1);
                }
            }
            textLayout = this.getChild(i).render(graphics, textLayout);
            if (i < this.childCount - 1) {
                textLayout.penY += this.gap;
            }
            // childrenHeight counts each row's height after it rendered, plus one gap between each
            // pair of rows.
            childrenHeight += this.getChild(i).innerHeight;
            if (i < this.childCount - 1) {
                childrenHeight += this.gap;
            }
        }
        // Stored for the next render's background. Inside a Cell it is raised to the cell's outer
        // height, so a cell with innerHeight 38 and content of 20 gives 40.
        this.height = (short)(textLayout.penY - top);
        if (this.parent != null && this.parent instanceof Cell && this.height < this.parent.innerHeight) {
            this.height = (short)(this.parent.innerHeight + 2);
        }
        // Rims and trailing spacing apply only inside a Cell, and only once the content is taller
        // than 1 pixel.
        if (this.parent instanceof Cell && textLayout.penY - top > 1) {
            if (this.rimStyle != null && this.rimStyle.equals("r2")) {
                // The clip is saved so each rim pass can be limited to part of the rounded
                // rectangle, and the caller's clip is restored at the end.
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                // Colour 12 outlines the panel box itself. The one-pixel-larger outline is then
                // drawn three times under different clips: colour 13 over the top-left area, then
                // colour 14 over a 4-pixel band at the right edge and another along the bottom.
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][12]);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(left, top, this.layoutW + 1, textLayout.penY - top + 1);
                graphics.drawRoundRect(left, top, this.layoutW, textLayout.penY - top, 5, 5);
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][13]);
                graphics.setClip(clipX - 1, clipY - 1, clipWidth, clipHeight);
                graphics.clipRect(left - 1, top - 1, this.layoutW, textLayout.penY - top);
                graphics.drawRoundRect(left - 1, top - 1, this.layoutW + 2, textLayout.penY - top + 2, 5, 5);
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][14]);
                graphics.setClip(clipX, clipY, clipWidth + 1, clipHeight + 1);
                graphics.clipRect(left - 2 + this.layoutW, top - 1, 4, textLayout.penY - top);
                graphics.drawRoundRect(left - 1, top - 1, this.layoutW + 2, textLayout.penY - top + 2, 5, 5);
                graphics.setClip(clipX, clipY, clipWidth + 1, clipHeight + 1);
                graphics.clipRect(left - 2, textLayout.penY - 2, this.layoutW + 4, 4);
                graphics.drawRoundRect(left - 1, top - 1, this.layoutW + 2, textLayout.penY - top + 2, 5, 5);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else if (this.rimStyle != null && this.rimStyle.equals("r1")) {
                // "r1" is just the one-pixel-larger outline in colour 13.
                graphics.setColor(Widget.THEME_COLORS[Widget.theme][13]);
                graphics.drawRoundRect(left - 1, top - 1, this.layoutW + 2, textLayout.penY - top + 2, 5, 5);
            }
            // 3 pixels of spacing follow every panel except the last child of its cell.
            if (((ContainerNode)this.parent).indexOfChild(this) != ((ContainerNode)this.parent).childCount - 1) {
                textLayout.penY += 3;
            }
        }
        return textLayout;
    }

    /**
     * Moves focus vertically inside the table. From a widget in a cell, direction 0 looks at the
     * rows above and 1 at the rows below, in the same column, and returns the first child of the
     * first neighbouring cell whose first child is selectable. Only a cell's first child is
     * checked. When nothing qualifies, or for any other direction, the search is handed to the
     * parent with this panel as the start, so an enclosing container can continue it.
     */
    public final Widget findNext(final Widget widget, final byte direction) {
        // The widget must sit directly in a cell of one of this panel's rows; the column and row
        // index come from those two parents.
        final ContainerNode cell = (ContainerNode)widget.parent;
        final ContainerNode row = (ContainerNode)cell.parent;
        final int column = row.indexOfChild(cell);
        final int rowIndex = this.indexOfChild(row);
        if (direction == 0) {
            for (int i = rowIndex; i >= 0; --i) {
                if (i >= 0 && this.childCount > 0) {
                    final ContainerNode otherRow;
                    // Each step looks one row above the loop index, so the scan starts at the row
                    // directly above the widget's row.
                    if ((otherRow = (ContainerNode)this.getChild(i - 1)) != null && otherRow.getChild(column) != null) {
                        final ContainerNode otherCell;
                        if ((otherCell = (ContainerNode)otherRow.getChild(column)) == null) {
                            continue;
                        }
                        if (otherCell.childCount <= 0) {
                            continue;
                        }
                        if (otherCell.getChild(0).isSelectable()) {
                            return otherCell.getChild(0);
                        }
                    }
                }
            }
        }
        else if (direction == 1) {
            for (int j = rowIndex; j < this.childCount; ++j) {
                if (j + 1 < this.childCount && this.childCount > 0) {
                    final ContainerNode otherRow;
                    // Each step looks one row below the loop index; the j + 1 bound stops the scan
                    // at the last row.
                    if ((otherRow = (ContainerNode)this.getChild(j + 1)) != null && otherRow.getChild(column) != null) {
                        final ContainerNode otherCell;
                        if ((otherCell = (ContainerNode)otherRow.getChild(column)) == null) {
                            continue;
                        }
                        if (otherCell.childCount <= 0) {
                            continue;
                        }
                        if (otherCell.getChild(0).isSelectable()) {
                            return otherCell.getChild(0);
                        }
                    }
                }
            }
        }
        return this.parent.findNext(this, direction);
    }

    public final void onParse(final AttributeReader attributeReader) {
        // Depth lets the loop below stop at this panel's own closing "tb" rather than at one of a
        // nested table.
        this.depth = attributeReader.getDepth();
        if ((this.lineStyle = attributeReader.getAttribute(null, "ln")) == null) {
            this.lineStyle = "h1";
        }
        this.rimStyle = attributeReader.getAttribute(null, "rim");
        // w and h are kept as text and resolved against the parent on each render.
        this.widthSpec = attributeReader.getAttribute(null, "w");
        this.heightSpec = attributeReader.getAttribute(null, "h");
        final String lineNumber;
        if ((lineNumber = attributeReader.getAttribute(null, "lnum")) != null) {
            Integer.parseInt(lineNumber);
        }
        final String styleAttr;
        if ((styleAttr = attributeReader.getAttribute(null, "style")) != null && !styleAttr.equals("")) {
            this.style = styleAttr;
        }
        this.logo = attributeReader.getAttribute(null, "bglogo");
        final String color;
        if ((color = attributeReader.getAttribute(null, "bc")) != null && !color.equals("")) {
            this.backgroundColor = Integer.parseInt(color, 16);
        }
        final String gapAttr;
        if ((gapAttr = attributeReader.getAttribute(null, "gap")) != null && !gapAttr.equals("")) {
            // gap must be a decimal integer; it spaces both the rows and the cells.
            this.gap = Integer.parseInt(gapAttr);
        }
        final String hide;
        if ((hide = attributeReader.getAttribute(null, "hide")) != null && !hide.equals("n")) {
            this.visible = false;
        }
        this.readName(attributeReader);
        do {
            attributeReader.next();
            final String tagName = attributeReader.getTagName();
            // Only start tags (event 2) create children here; text between rows is not kept,
            // unlike in Cell.
            if (attributeReader.getEventType() == 2) {
                this.addTagElement(attributeReader);
                attributeReader.expect(3, null, tagName);
            }
        } while (attributeReader.getEventType() != 3 || !attributeReader.getTagName().equals("tb") || this.depth != attributeReader.getDepth());
        if (lineNumber == null) {
            final int childCount = this.childCount;
        }
    }
}
