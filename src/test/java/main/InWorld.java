package main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import standin.Accounts;
import standin.GameServer;
import standin.PassportServer;

/**
 * Test helper: starts the stand-ins and the MIDlet, registers an account, makes a role and enters
 * the world; then reads and drives the running game's objects (loaded by the emulator's class loader)
 * by reflection: actions, open cards, their widgets.
 */
final class InWorld {
    static GameServer game;

    /** Starts everything and enters the world as a new registered account's role. */
    static void enter(String account) throws Exception {
        Accounts accounts = new Accounts();
        game = new GameServer(0, accounts);
        PassportServer passport = new PassportServer(0, accounts, game.getPort());
        game.start();
        passport.start();
        Emulator.start("main.MainMidlet", "http://127.0.0.1:" + passport.getPort());
        apply("g:register:" + account + ":pw");
        waitUntil(() -> roles() == 0);
        apply("u:1000002:" + account + ":0");
        waitUntil(() -> roles() == 1);
        apply("g:enter:0");
        Emulator.waitFor(4, 30000);
        waitUntil(() -> thing("Guide") != null);
        call(screen(), "attach", (Object) null);
    }

    private static int roles() throws Exception {
        String[][] roles = (String[][]) Emulator.field("main.GameProtocol", "roleData");
        return roles == null ? -1 : roles.length;
    }

    static Object screen() throws Exception {
        return Emulator.field("main.GameScreen", "instance");
    }

    /** Runs a form action through GameScreen.apply, as a widget's cmd or a script's action() does. */
    static void apply(String action) throws Exception {
        call(screen(), "apply", null, action);
    }

    /** The map entity of that name, or null. */
    static Object thing(String name) throws Exception {
        for (Object o : (Vector) Emulator.field("unnamed.EntityManager", "entities")) {
            if (o != null && name.equals(get(o, "name"))) {
                return o;
            }
        }
        return null;
    }

    /** The top card once its name is the given one (null: a card without a name). */
    static Object top(String name) throws Exception {
        waitUntil(() -> {
            Object top = call(screen(), "getActiveForm");
            return top != null && (name == null ? get(top, "name") == null : name.equals(get(top, "name")));
        });
        return call(screen(), "getActiveForm");
    }

    /** The card's widget of that name (also "card.widget"), or null. */
    static Object widget(Object card, String name) throws Exception {
        return call(card, "findByName", name);
    }

    /** Focuses the card's first widget named so or showing that text, and presses fire on it. */
    static void press(Object card, String nameOrText) throws Exception {
        for (Object w : (Vector) call(type("unnamed.ContainerNode"), "collectLeaves", card, null)) {
            if (nameOrText.equals(get(w, "name")) || nameOrText.equals(get(w, "id"))) {
                call(card, "focusWidget", w);
                Emulator.fire();
                return;
            }
        }
        throw new AssertionError("no " + nameOrText + " on card " + get(card, "name"));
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
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private InWorld() {
    }
}
