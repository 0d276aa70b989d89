package main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.Accounts;
import standin.GameServer;
import standin.PassportServer;

/**
 * Test helper: starts a MIDlet of the suite in MicroEmulator's headless host, in this JVM. The
 * emulator loads the game's classes through its own MIDlet class loader, so a test reads the
 * running game's statics through field(). JAD settings come from a temporary JAD.
 */
final class Emulator {
    private static boolean started;

    /**
     * Starts the MIDlet once per JVM (record stores in memory, so no run sees another's) and waits for
     * the main menu; jadLines are further JAD settings, e.g. "game: rhdx-dx".
     */
    static synchronized void start(String midletClass, String serverUrl, String... jadLines) throws Exception {
        if (!started) {
            started = true;
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: Game, /logo.png, main.MainMidlet\nMIDlet-2: Chat, /logo.png, main.ChatMidlet\n"
                    + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                    + "server: " + serverUrl + "\n");
            for (String line : jadLines) {
                out.write(line + "\n");
            }
            out.close();
            Headless.main(new String[] { "--rms", "memory", "--propertiesjad", jad.getPath(), midletClass });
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

    /** A field of an object of the running game, e.g. of GameScreen.instance. */
    static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key on the game's canvas, as the device does; the game latches the press
     * until a frame takes it. Returns once one has, so the key acts once (a key still held in the
     * next frame would act again) and the next step sees its result.
     */
    static void key(int code) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        taken(code);
    }

    /**
     * Returns once the emulator's event thread has delivered the keys so far and a frame of the game
     * has taken them (the frame clears the key latch GameCanvas2.keyStatePrev that a press sets).
     */
    private static void taken(int code) throws Exception {
        CountDownLatch delivered = new CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(delivered::countDown);
        delivered.await(20, TimeUnit.SECONDS);
        Object canvas = display().getCurrent();
        for (Class<?> c = canvas == null ? null : canvas.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals("unnamed.GameCanvas2")) {
                java.lang.reflect.Field latch = c.getDeclaredField("keyStatePrev");
                latch.setAccessible(true);
                until("a frame to take key " + code, () -> latch.getInt(canvas) == 0, 20000);
                return;
            }
        }
        Thread.sleep(120);
    }

    static void fire() throws Exception {
        key(((Canvas) display().getCurrent()).getKeyCode(Canvas.FIRE));
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(100);
        display().pointerReleased(x, y);
        Thread.sleep(100);
    }

    /**
     * Moves the main menu's selection down to the entry of that code in the given code table
     * (GameResources.rhasMenuCodes, otherMenuCodes, kznetMenuCodes or rhdxMenuCodes, by channel), then selects it.
     */
    static void menu(String table, int code) throws Exception {
        short[] codes = (short[]) field("main.GameResources", table);
        Object screen = field("main.GameScreen", "instance");
        java.lang.reflect.Field index = screen.getClass().getDeclaredField("menuIndex");
        index.setAccessible(true);
        for (int i = 0; codes[index.getByte(screen)] != code; i++) {
            if (i == codes.length) {
                throw new AssertionError("no entry " + code + " in " + table);
            }
            key(((Canvas) display().getCurrent()).getKeyCode(Canvas.DOWN));
        }
        fire();
    }

    /** Starts the stand-ins on free loopback ports, then the MIDlet against them; returns the game server. */
    static GameServer startWithStandIns(String midletClass, String... jadLines) throws Exception {
        Accounts accounts = new Accounts();
        GameServer game = new GameServer(0, accounts);
        game.start();
        PassportServer passport = new PassportServer(0, accounts, game.getPort());
        passport.start();
        start(midletClass, "http://127.0.0.1:" + passport.getPort(), jadLines);
        return game;
    }

    /** Runs a widget action on the game's own join point, as a form's widget does: GameScreen.instance.apply(null, action). */
    static void apply(String action) throws Exception {
        call(type("main.GameScreen").getMethod("apply", type("unnamed.Widget"), String.class), field("main.GameScreen", "instance"), null, action);
    }

    /** The top card: its name, title and texts (e.g. "message null Wrong password."); "" if none. */
    static String top() throws Exception {
        Object card = topCard();
        if (card == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(call(type("unnamed.Widget").getMethod("getName"), card) + " " + card.getClass().getField("title").get(card));
        walk(card, null, text);
        return text.toString();
    }

    /** Focuses the widget of the top card that shows the text, as the keys would (then fire() runs it). */
    static void focus(String text) throws Exception {
        Object card = topCard();
        Object widget = walk(card, text, new StringBuilder());
        if (widget == null) {
            throw new AssertionError("no \"" + text + "\" in " + top());
        }
        call(type("unnamed.Card").getMethod("focusWidget", type("unnamed.Widget")), card, widget);
    }

    private static Object topCard() throws Exception {
        return call(type("unnamed.GameCanvas2").getMethod("getActiveForm"), field("main.GameScreen", "instance"));
    }

    /** Appends the texts under the widget; returns the first widget showing the text sought, if any. */
    private static Object walk(Object widget, String sought, StringBuilder text) throws Exception {
        Object id = call(type("unnamed.Widget").getMethod("getCaption"), widget);
        if (id != null) {
            text.append(' ').append(id);
            if (id.equals(sought)) {
                return widget;
            }
        }
        Class<?> node = type("unnamed.ContainerNode");
        for (int i = 0, n = node.isInstance(widget) ? (Integer) call(node.getMethod("getChildCount"), widget) : 0; i < n; i++) {
            Object found = walk(call(node.getMethod("getChild", int.class), widget, i), sought, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Calls a method of the running game (target null: a static one). Through a method handle: the JDK's
     * generated reflection accessors cannot be defined in the emulator's class loader.
     */
    static Object call(Method method, Object target, Object... args) throws Exception {
        method.setAccessible(true);
        MethodHandle handle = MethodHandles.lookup().unreflect(method);
        if (target != null) {
            handle = handle.bindTo(target);
        }
        try {
            return handle.invokeWithArguments(args);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** Waits until the condition holds; fails after the timeout. */
    static void until(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; top card: " + top());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the top card shows the text (its name, title and texts, as top() gives them). */
    static void waitTop(String text) throws Exception {
        until("\"" + text + "\"", () -> top().contains(text), 20000);
    }

    /** The colour (0xRRGGBB) of a pixel of the last frame the game painted on the headless display. */
    static int pixel(int x, int y) throws Exception {
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        java.lang.reflect.Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        org.microemu.device.j2se.J2SEMutableImage frame = (org.microemu.device.j2se.J2SEMutableImage)
                ((org.microemu.EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
        return ((java.awt.image.BufferedImage) frame.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    private Emulator() {
    }
}
