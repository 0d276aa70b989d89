package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scroll buffer behind TileMap.render: a screen-sized image that holds the static map tiles and
 * wraps around in both directions. The camera origin shows at buffer pixel (wrapX, wrapY), and
 * buffer column/row 0 holds world x offsetX / world y offsetY (modulo the buffer size).
 * TileMap.setView repaints only the bands the camera uncovered since (lastX, lastY), or the whole
 * buffer when it is dirty.
 */
public final class GameState {
    public Image buffer;
    public Graphics bufferGraphics;
    public TileMap painter;
    public int width;
    public int height;
    public int wrapX;
    public int wrapY;
    public int offsetX;
    public int offsetY;
    public int lastX;
    public int lastY;
    public boolean dirty = true;

    public GameState(TileMap painter) {
        this.painter = painter;
        this.width = GameCanvas2.screenWidth;
        this.height = GameCanvas2.screenHeight;
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /** Draws img at (imgX, imgY), clipped to the given rectangle; the clip is restored afterwards. */
    public final void drawWrapped(Graphics g, Image img, int clipX, int clipY, int imgX, int imgY, int clipW, int clipH) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(img, imgX, imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** Repaints the world rectangle [x1, x2) x [y1, y2), which does not cross the buffer's wrap seam. */
    public final void repaintRegion(int x1, int y1, int x2, int y2) {
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        int bufX = ((x1 - this.offsetX) % this.width + this.width) % this.width;
        int bufY = ((y1 - this.offsetY) % this.height + this.height) % this.height;
        this.painter.drawArea(this.bufferGraphics, bufX, bufY, x1, y1, x2 - x1, y2 - y1);
    }
}
