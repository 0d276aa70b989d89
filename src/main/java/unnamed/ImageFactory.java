package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Device factory for the drawing helpers: the renderer that draws an image with one of the game's
 * transform codes (SpriteRenderer), and blank mutable images of a given size.
 */
public final class ImageFactory {

    public static SpriteRenderer createRenderer(Graphics g) {
        return new SpriteRenderer(g);
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }
}
