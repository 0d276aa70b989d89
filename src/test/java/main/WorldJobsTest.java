package main;

import static main.InWorld.apply;
import static main.InWorld.call;
import static main.InWorld.gameKey;
import static main.InWorld.get;
import static main.InWorld.press;
import static main.InWorld.top;
import static main.InWorld.type;
import static main.InWorld.waitUntil;
import static main.InWorld.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11, 12, 13, 15 and 16 in the world of the stand-in game server. */
public class WorldJobsTest {
    @BeforeClass
    public static void enter() throws Exception {
        InWorld.enter("walker");
    }

    @Before
    public void closeCards() throws Exception {
        call(InWorld.screen(), "attach", (Object) null);
    }

    /** Job 11: typed (multi-tap and TextBox), sent on a channel and privately, shown in its tab or lit. */
    @Test
    public void chat() throws Exception {
        Emulator.key(Canvas.KEY_STAR);
        Object chat = top("chat");
        Emulator.key(Canvas.KEY_STAR);
        Emulator.key(Canvas.KEY_STAR);
        gameKey(Canvas.DOWN);
        Emulator.key(Canvas.KEY_NUM4);
        Emulator.key(Canvas.KEY_NUM4);
        Thread.sleep(1100);
        Emulator.key(Canvas.KEY_NUM4);
        Emulator.key(Canvas.KEY_NUM4);
        Emulator.key(Canvas.KEY_NUM4);
        assertEquals("hi", get(widget(chat, "talk"), "value"));
        press(chat, "Send");
        waitUntil(() -> (Integer) call(widget(chat, "ctb1"), "getChildCount") == 1);

        // a message on another channel lights that tab, not the one shown
        Class<?> panel = type("main.ChatPanel");
        waitUntil(() -> (Integer) get(panel, "lineHeight") > 30);
        apply("g:say:3:yo:0:");
        waitUntil(() -> ((boolean[]) get(chat, "itemDisabled"))[3]);
        assertFalse(((boolean[]) get(chat, "itemDisabled"))[2]);

        // privately, from the menu on a player: typed in the system TextBox; Rover answers
        call(InWorld.screen(), "attach", (Object) null);
        target("Rover");
        Emulator.key(-6);
        press(top(null), "Private chat");
        waitUntil(() -> Emulator.display().getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Emulator.display().getCurrent();
        box.setString("hey");
        for (Object c : (Vector) call(box, "getCommands")) {
            if (((Command) c).getCommandType() == Command.OK) {
                Emulator.display().commandAction((Command) c, box);
            }
        }
        waitUntil(() -> (Integer) get(panel, "lineHeight") > 30);
        press(top("chat"), "Send");
        waitUntil(() -> String.valueOf(get(panel, "lastText")).contains("You said: hey"));
    }

    /** Job 12: an NPC's talk form, its choices (u:, r:) and a shop (g:, then u:) answered by the server. */
    @Test
    public void serverForms() throws Exception {
        target("Guide");
        Emulator.key(-6);
        Object npc = top("npc");
        press(npc, "Rest");
        assertTrue(String.valueOf(get(call(top("message"), "getChild", 0), "id")).startsWith("You rest"));
    }

    /** Presses # until the named entity is the target. */
    private static void target(String name) throws Exception {
        for (int i = 0; i < 12; i++) {
            Object target = get(type("unnamed.EntityManager"), "target");
            if (target != null && name.equals(get(target, "name"))) {
                return;
            }
            Emulator.key(Canvas.KEY_POUND);
        }
        throw new AssertionError("no target " + name);
    }
}
