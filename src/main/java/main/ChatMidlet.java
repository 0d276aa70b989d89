/*
 * Entry point of the application. The constructor stores the instance in a static field, and the
 * first startApp builds the GameScreen, starts its thread and shows it. pauseApp forwards to the
 * screen's hideNotify, and both destroyApp and exitMIDlet end with notifyDestroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChatMidlet extends MIDlet {

    public static final boolean isInternal = true;
    public static ChatMidlet instance;
    private static boolean started;

    public ChatMidlet() {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        exitMIDlet();
    }

    protected void pauseApp() {
        GameScreen.instance.hideNotify();
    }

    protected void startApp() {
        // startApp runs again after each resume, and the static flag keeps a second screen and
        // thread from being made.
        if (!started) {
            started = true;
            Display display = Display.getDisplay(this);
            GameScreen screen = new GameScreen(this);
            screen.startThread();
            try {
                display.setCurrent(screen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void exitMIDlet() {
        notifyDestroyed();
    }
}
