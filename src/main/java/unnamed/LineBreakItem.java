package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineBreakItem extends Widget {
	private byte spacing = 0;
	public LineBreakItem(Widget parent) {
		super();
		this.parent = parent;
	}
	
	public final TextLayout render(Graphics g, TextLayout tl) {
		tl.originX = this.parent.innerX;
		tl.originY += tl.lineAdvance + spacing;
		tl.lineAdvance = 0;
		return tl;
	}
	
	public final void onParse(AttributeReader ar) {
		String h;
		if((h = ar.getAttribute((String)null, "h")) != null) {
			if(h.indexOf('%') < 0) {
				spacing = Byte.parseByte(h);
			} else {
				int r = parent.innerHeight;
				if(r > 0) {
					spacing = (byte)(r 
							  * Byte.parseByte(h.substring(0, h.indexOf('%')))
							  / 100);
				}
			}
		}
		skipUntil(ar, "br");
	}
}
