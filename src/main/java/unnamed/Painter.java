package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Painter {
    public void paint2(Card card, Graphics g, int x, int y);
}
