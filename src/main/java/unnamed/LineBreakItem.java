/*
 * Line break widget: rendering moves the layout pen to the parent's inner left edge, one line plus
 * optional spacing lower.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineBreakItem extends Widget {
	private byte spacing = 0;
	public LineBreakItem(Widget parent) {
		super();
		this.parent = parent;
	}
	
	public final TextLayout render(Graphics g, TextLayout tl) {
		tl.penX = this.parent.innerX;
		tl.penY += tl.lineAdvance + spacing;
		tl.lineAdvance = 0;
		return tl;
	}
	
	public final void onParse(AttributeReader ar) {
		String h;
		if((h = ar.getAttribute(null, "h")) != null) {
			if(h.indexOf('%') < 0) {
				spacing = Byte.parseByte(h);
			} else {
				// Percent spacing scales the parent's inner height, so "50%" of 40 gives 20; a
				// zero height leaves spacing 0.
				int parentHeight = parent.innerHeight;
				if(parentHeight > 0) {
					spacing = (byte)(parentHeight 
							  * Byte.parseByte(h.substring(0, h.indexOf('%')))
							  / 100);
				}
			}
		}
		skipUntil(ar, "br");
	}
}
