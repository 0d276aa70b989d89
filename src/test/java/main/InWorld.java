package main;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/**
 * Test helper: starts the stand-ins and the MIDlet, registers an account, makes a role and enters
 * the world; then reads and drives the running game's objects (loaded by the emulator's class loader)
 * by reflection: open cards, their widgets, fields and methods found by name.
 */
final class InWorld {
    /** Starts everything and enters the world as a new registered account's role. */
    static void enter(String account) throws Exception {
        Emulator.startWithStandIns("main.MainMidlet");
        Emulator.apply("g:register:" + account + ":pw");
        waitUntil(() -> roles() == 0);
        Emulator.apply("u:1000002:" + account + ":0");
        waitUntil(() -> roles() == 1);
        press(top("sr"), "p0");
        Emulator.waitFor(4, 30000);
        waitWorld();
        call(screen(), "attach", (Object) null);
    }

    /**
     * Waits until the world's messages are in: the player's cat, which the server sends last but for
     * the message that ends the loading wait and closes any card (0x02001002), then three frames more.
     */
    static void waitWorld() throws Exception {
        Object me = call(type("unnamed.ActionBar"), "getInstance");
        waitUntil(() -> thing(get(me, "name") + "'s cat") != null);
        frames(3);
    }

    /** Waits until that many frames more have begun. */
    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Object frame = get(type("unnamed.GameCanvas2"), "frameTime");
            waitUntil(() -> !get(type("unnamed.GameCanvas2"), "frameTime").equals(frame));
        }
    }

    private static int roles() throws Exception {
        String[][] roles = (String[][]) Emulator.field("main.GameProtocol", "roleData");
        return roles == null ? -1 : roles.length;
    }

    static Object screen() throws Exception {
        return Emulator.field("main.GameScreen", "instance");
    }

    /** The map entity of that name, or null. */
    static Object thing(String name) throws Exception {
        for (Object o : snapshot(Emulator.field("unnamed.EntityManager", "entities"))) {
            if (o != null && name.equals(get(o, "name"))) {
                return o;
            }
        }
        return null;
    }

    /** A copy of a list that the game's or the server's threads change while a test walks it. */
    static List<Object> snapshot(Object list) {
        return new ArrayList<Object>((Collection<?>) list);
    }

    /** The top card once its name is the given one (null: a card without a name). */
    static Object top(String name) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Object top;
        while ((top = call(screen(), "getActiveForm")) == null || (name == null ? get(top, "name") != null : !name.equals(get(top, "name")))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("top card " + (top == null ? null : get(top, "name")) + ", not " + name);
            }
            Thread.sleep(50);
        }
        return top;
    }

    /** The text of the card's first element (a message box's message). */
    static String text(Object card) throws Exception {
        return (String) get(call(card, "getChild", 0), "caption");
    }

    /** The card's widget of that name (also "card.widget"), or null. */
    static Object widget(Object card, String name) throws Exception {
        return call(card, "findByName", name);
    }

    /**
     * Focuses the card's first widget named so or whose text holds that, and presses fire on it; first
     * a whole frame lays the card out, so focusing scrolls a widget below the card's view into it
     * (fire acts only on a widget in view).
     */
    static void press(Object card, String nameOrText) throws Exception {
        frames(2);
        StringBuffer seen = new StringBuffer();
        for (Object w : (Vector) call(type("unnamed.ContainerNode"), "collectSelectable", card, null)) {
            seen.append(get(w, "name")).append('/').append(get(w, "caption")).append(' ');
            if (nameOrText.equals(get(w, "name")) || String.valueOf(get(w, "caption")).contains(nameOrText)) {
                call(card, "focusWidget", w);
                Emulator.fire();
                return;
            }
        }
        throw new AssertionError("no " + nameOrText + " on card " + get(card, "name") + ": " + seen);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT). */
    static void gameKey(int action) throws Exception {
        Emulator.key(((Canvas) Emulator.display().getCurrent()).getKeyCode(action));
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static Class<?> type(String name) throws Exception {
        return Emulator.type(name);
    }

    /** A field of an object, or a static one of a Class, searched up the class chain. */
    static Object get(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count on an object, or a static one of a Class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // a method handle: Method.invoke would soon define an accessor class through the
                    // emulator's class loader, which cannot
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                        h = h.bindTo(target);
                    }
                    try {
                        return h.invokeWithArguments(args);
                    } catch (Throwable t) {
                        throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private InWorld() {
    }
}
