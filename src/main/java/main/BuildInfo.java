/*
 * The publishing-information picture shown at the bottom centre of the loading screen (state 1)
 * and the main menu (state 2). load() runs when the splash ends, release() when the player starts
 * a game; a missing picture simply draws nothing.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuildInfo {

    public static Image image;

    public static void load() {
        image = GameResources.loadImage("/logo/info.png");
    }

    // x is the centre, y the bottom edge of the picture
    public static void draw(Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public static void release() {
        image = null;
    }
}
