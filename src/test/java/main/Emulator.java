package main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet of the suite in MicroEmulator's headless host, in this JVM. The
 * emulator loads the game's classes through its own MIDlet class loader, so a test reads the
 * running game's statics through field(). JAD settings come from a temporary JAD.
 */
final class Emulator {
    private static boolean started;

    /** Starts the MIDlet once per JVM and waits until the game reaches the given state. */
    static synchronized void start(String midletClass, String serverUrl) throws Exception {
        if (!started) {
            started = true;
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: Game, /logo.png, main.MainMidlet\nMIDlet-2: Chat, /logo.png, main.ChatMidlet\n"
                    + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                    + "server: " + serverUrl + "\n");
            out.close();
            Headless.main(new String[] { "--propertiesjad", jad.getPath(), midletClass });
        }
        waitFor(2, 60000);
    }

    /** Waits until GameScreen.state is the given state; fails after the timeout. */
    static void waitFor(int state, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (((Number) field("main.GameScreen", "state")).intValue() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + field("main.GameScreen", "state") + ", expected " + state);
            }
            Thread.sleep(50);
        }
    }

    /** The running game's class of that name, as the emulator loaded it. */
    static Class<?> type(String className) throws ClassNotFoundException {
        return Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A static field of the running game. */
    static Object field(String className, String name) throws Exception {
        java.lang.reflect.Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key on the game's canvas, as the device does. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(120);
        display().keyReleased(code);
        Thread.sleep(120);
    }

    static void fire() throws InterruptedException {
        key(((Canvas) display().getCurrent()).getKeyCode(Canvas.FIRE));
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(100);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    private Emulator() {
    }
}
