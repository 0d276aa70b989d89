/*
 * Hands a URL to the device (MIDlet.platformRequest) on its own thread, so the paint thread does
 * not wait while the platform opens it (the "more games" soft key of state 10). When the device
 * can only open it after the MIDlet ends, the game is stopped.
 */
package main;

import javax.microedition.io.ConnectionNotFoundException;

public final class PlatformOpener extends Thread {

    private GameScreen screen;
    private String url;

    public PlatformOpener(GameScreen screen, String url) {
        this.screen = screen;
        this.url = url;
    }

    public void run() {
        try {
            if (screen.midlet.platformRequest(url)) {
                screen.stop();
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
