/*
 * Callback that draws a Card's menu at a given position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Painter {
    public void paintMenu(Card card, Graphics g, int x, int y);
}
