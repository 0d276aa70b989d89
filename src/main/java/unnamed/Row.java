/*
 * Lays out one table row parsed from a "tr" element; render casts its parent to Panel and its
 * children to Cell. It takes the panel's inner width, removes the gaps, and divides the rest among
 * the cells by percentage, by pixels, or as an equal share of what is left. It then places the
 * cells side by side and renders each with the pen at its inner origin. The tallest cell becomes
 * the row height, but not less than the height the panel assigned, and cell borders are drawn over
 * the result. On return the pen sits at the panel's left edge just below the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.Flags;

public final class Row extends ContainerNode {
    /**
     * Read by Panel together with heightUnit: unit 1 means a percentage of the panel's height,
     * clamped to 100; unit 2 means pixels; unit 0 means none.
     */
    short heightValue = -32768;
    byte heightUnit = 0;
    /**
     * Holds the height measured on the first render that had cells.
     */
    private short maxHeight;
    private String heightSpec;

    public Row(final Widget aParent) {
        this.parent = aParent;
    }

    public final TextLayout render(final Graphics graphics, TextLayout textLayout) {
        if (!this.visible) {
            return textLayout;
        }
        this.layoutW = this.parent.innerWidth;
        this.innerWidth = this.layoutW;
        this.innerX = (this.layoutX = this.parent.innerX);
        final int rowTop = textLayout.penY;
        int rowHeight = 0;
        final int childCount = this.childCount;
        // Gaps sit only between cells, so innerWidth 200 with gap 4 and 3 cells leaves 200 - 4 * 2
        // = 192.
        final int available = this.innerWidth - ((Panel)this.parent).gap * (childCount - 1);
        if (childCount > 0) {
            final int[] widths = new int[childCount];
            int usedWidth = 0;
            int sizedCount = 0;
            for (int i = 0; i < childCount; ++i) {
                final Cell cell;
                if ((cell = (Cell)this.getChild(i)).widthUnit == 1) {
                    // A percentage is taken of the available width, so 25% of 192 gives 48.
                    widths[i] = available * cell.width / 100;
                    usedWidth += widths[i];
                    ++sizedCount;
                }
                else if (cell.widthUnit == 2) {
                    widths[i] = cell.width;
                    usedWidth += widths[i];
                    ++sizedCount;
                }
            }
            // cells without a width share what is left; the last cell takes any remainder
            if (childCount - sizedCount > 0) {
                // With 193 available, one 48-pixel cell and two unsized cells, the share is 145 /
                // 2 = 72. The total then reaches 192, and the last cell gains 1.
                final int share = (available - usedWidth) / (childCount - sizedCount);
                for (int j = 0; j < childCount; ++j) {
                    if (widths[j] == 0) {
                        widths[j] = share;
                        usedWidth += widths[j];
                    }
                }
                if (usedWidth < available) {
                    widths[childCount - 1] += available - usedWidth;
                }
            }
            else if (usedWidth < available) {
                widths[childCount - 1] += available - usedWidth;
            }
            // With a gap the panel leaves its background unpainted. Its colour, or failing that
            // its style, is copied into cells that have none, and the copy stays on the cells for
            // later renders.
            if (((Panel)this.parent).gap > 0) {
                if (((Panel)this.parent).backgroundColor != -1) {
                    for (int k = 0; k < childCount; ++k) {
                        final Widget child;
                        if ((child = this.getChild(k)).backgroundColor == -1) {
                            child.backgroundColor = ((Panel)this.parent).backgroundColor;
                        }
                    }
                }
                else if (((Panel)this.parent).style != null) {
                    final String style = ((Panel)this.parent).style;
                    for (int l = 0; l < childCount; ++l) {
                        final Widget child;
                        if ((child = this.getChild(l)) instanceof Cell && ((Cell)child).style == null) {
                            ((Cell)child).style = style;
                        }
                    }
                }
            }
            int x = this.layoutX;
            for (int i = 0; i < childCount; ++i) {
                final Widget cell = this.getChild(i);
                cell.layoutX = (short)x;
                cell.layoutY = (short)rowTop;
                // Each cell's inner box is inset 1 pixel on every side of its outer box, matching
                // Cell, which paints its background one pixel outside the inner box.
                cell.innerX = (short)(cell.layoutX + 1);
                cell.innerY = (short)(cell.layoutY + 1);
                cell.layoutW = (short)widths[i];
                cell.innerWidth = (short)(cell.layoutW - 2);
                x += cell.layoutW;
                if (i < childCount - 1) {
                    x += ((Panel)this.parent).gap;
                }
                // The pen starts at the cell's inner top-left with no pending line, so the cell's
                // content begins there.
                textLayout.penX = cell.innerX;
                textLayout.penY = cell.innerY;
                textLayout.lineAdvance = 0;
                textLayout = cell.render(graphics, textLayout);
                ++textLayout.penY;
                int cellHeight;
                // The cell's height is the pen's final position plus its last line and one extra
                // pixel, measured from the row top, and at least 1.
                if ((cellHeight = textLayout.penY + textLayout.lineAdvance - rowTop) <= 0) {
                    cellHeight = 1;
                }
                if (rowHeight < cellHeight) {
                    rowHeight = cellHeight;
                }
                // The row's stored innerHeight, set by Panel or left from the previous render,
                // acts as a minimum.
                if (rowHeight < this.innerHeight) {
                    rowHeight = this.innerHeight;
                }
                // Each cell gets the row height found so far, less 2 for the border. A cell placed
                // before a taller one keeps the smaller value until the next render, when the
                // stored innerHeight raises it.
                cell.innerHeight = (short)(rowHeight - 2);
            }
            this.innerHeight = (short)rowHeight;
            if (this.maxHeight == 0) {
                this.maxHeight = (short)rowHeight;
            }
            // The pen is reset to the row's top with the row height as its line before overlaps()
            // is asked, and borders are drawn only when it returns true.
            textLayout.penY = (short)rowTop;
            textLayout.lineAdvance = (short)rowHeight;
            int borderX = this.layoutX;
            if (textLayout.overlaps()) {
                for (int i = 0; i < childCount; ++i) {
                    this.getChild(i);
                    // A line style of "n" on the panel suppresses borders. Otherwise each cell
                    // gets a rounded outline in theme colour 15 across its width, and "h2" adds a
                    // second outline 1 pixel inside.
                    if (((Panel)this.parent).lineStyle == null || !((Panel)this.parent).lineStyle.equals("n")) {
                        graphics.setColor(Widget.THEME_COLORS[Widget.theme][15]);
                        graphics.drawRoundRect(borderX, rowTop, widths[i], rowHeight, 6, 6);
                        if (((Panel)this.parent).lineStyle != null && ((Panel)this.parent).lineStyle.equals("h2")) {
                            graphics.setColor(3355443);
                            graphics.drawRoundRect(borderX + 1, rowTop + 1, widths[i] - 2, rowHeight - 2, 4, 4);
                        }
                        borderX += widths[i];
                        if (i < childCount - 1) {
                            borderX += ((Panel)this.parent).gap;
                        }
                    }
                }
            }
        }
        else if (this.innerHeight > 0) {
            // A row without cells keeps the height Panel assigned, such as the share given to
            // empty rows.
            rowHeight = this.innerHeight;
        }
        // The pen ends at the panel's left edge directly below the row with no pending line, which
        // is where Panel's next row starts.
        textLayout.penX = this.parent.innerX;
        textLayout.penY = (short)(rowTop + rowHeight);
        textLayout.lineAdvance = 0;
        return textLayout;
    }

    public final void onParse(final AttributeReader attributeReader) {
        this.depth = attributeReader.getDepth();
        this.readName(attributeReader);
        final String hide;
        if ((hide = attributeReader.getAttribute(null, "hide")) != null && !hide.equals("n")) {
            this.visible = false;
        }
        this.heightSpec = attributeReader.getAttribute(null, "h");
        // With Flags.touchLayout set, an "lh" attribute replaces "h".
        if (Flags.touchLayout) {
            final String debugHeight = attributeReader.getAttribute(null, "lh");
            if (debugHeight != null) {
                this.heightSpec = debugHeight;
            }
        }
        if (this.heightSpec != null) {
            this.heightSpec = this.heightSpec.trim();
            if (this.heightSpec.length() != 0) {
                try {
                    // The "%" is taken to be the last character. "150%" becomes 150 with unit 1
                    // and is clamped to 100, while "40" is 40 pixels with unit 2.
                    if (this.heightSpec.indexOf('%') >= 0) {
                        this.heightSpec = this.heightSpec.substring(0, this.heightSpec.length() - 1);
                        this.heightUnit = 1;
                    }
                    else {
                        this.heightUnit = 2;
                    }
                    final int value = Integer.parseInt(this.heightSpec);
                    this.heightValue = (short)value;
                    if (this.heightUnit == 1 && value > 100) {
                        this.heightValue = 100;
                    }
                }
                catch (Exception ex) {
                    // A value that does not parse leaves the unit at 0, so Panel gives the row no
                    // explicit height.
                    this.heightUnit = 0;
                }
            }
        }
        // Only start tags create children, and parsing stops at the closing "tr" at this row's own
        // depth.
        do {
            attributeReader.next();
            final String tagName = attributeReader.getTagName();
            if (attributeReader.getEventType() == 2) {
                this.addTagElement(attributeReader);
                attributeReader.expect(3, null, tagName);
            }
        } while (attributeReader.getEventType() != 3 || !attributeReader.getTagName().equals("tr") || this.depth != attributeReader.getDepth());
    }
}
