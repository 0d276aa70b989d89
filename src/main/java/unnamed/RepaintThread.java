package unnamed;

import javax.microedition.lcdui.Canvas;

import main.GameScreen;

// Keeps repainting the screen until the map has finished loading.
final class RepaintThread extends Thread {
    public final void run() {
        while (!MessageCodec.loaded) {
            try {
                Thread.sleep(160L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            ((Canvas) GameScreen.instance).repaint();
            ((Canvas) GameScreen.instance).serviceRepaints();
        }
    }
}
