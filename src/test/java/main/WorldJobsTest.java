package main;

import static main.Emulator.apply;
import static main.InWorld.call;
import static main.InWorld.gameKey;
import static main.InWorld.get;
import static main.InWorld.press;
import static main.InWorld.text;
import static main.InWorld.top;
import static main.InWorld.type;
import static main.InWorld.waitUntil;
import static main.InWorld.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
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
        for (int key : new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM3 }) {
            Emulator.key(key);
        }
        waitUntil(() -> "he".equals(get(widget(chat, "talk"), "value")));
        press(chat, "Send");
        waitUntil(() -> (Integer) call(widget(chat, "ctb1"), "getChildCount") == 1);

        // a message holding markup characters, an unclosed '<' and a placeholder's name shows as typed
        Class<?> panel = type("main.ChatPanel");
        waitUntil(() -> (Integer) get(panel, "framesSinceSay") > 30);
        apply("g:say:1:a > b & c <d or $text:0:");
        waitUntil(() -> (Integer) call(widget(chat, "ctb1"), "getChildCount") == 2);
        assertTrue(texts(call(widget(chat, "ctb1"), "getChild", 0)).contains(" a > b & c <d or $text "));

        // a message on another channel lights that tab, not the one shown
        waitUntil(() -> (Integer) get(panel, "framesSinceSay") > 30);
        apply("g:say:3:yo:0:");
        waitUntil(() -> ((boolean[]) get(chat, "tabDisabled"))[3]);
        assertFalse(((boolean[]) get(chat, "tabDisabled"))[2]);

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
        waitUntil(() -> (Integer) get(panel, "framesSinceSay") > 30);
        press(top("chat"), "Send");
        waitUntil(() -> String.valueOf(get(panel, "lastPrivateEntry")).contains("You said: hey"));
    }

    /** Job 12: an NPC's talk form and a shop, sent by the server; their choices go back (u:, r:, g:). */
    @Test
    public void serverForms() throws Exception {
        target("Guide");
        Emulator.key(-6);
        Object npc = top("npc");
        press(npc, "Rest");
        Emulator.waitTop("message null You rest");
        Emulator.key(-7);
        press(top("npc"), "Bag");
        press(top("bag"), "Close");
        press(top("npc"), "Goodbye");
        waitUntil(() -> call(InWorld.screen(), "getActiveForm") == null);

        call(InWorld.screen(), "loadResource", "/xml/allshop.xml");
        press(top("allshop"), "Shop 1");
        press(top("shop"), "Potion");
        Emulator.waitTop("message null Bought a Potion");
        waitUntil(() -> call(type("unnamed.ActionBar"), "findObject", "potion") != null);
    }

    /** Job 13: the world map from the menu; up to the regions, into one, and travel to the other map. */
    @Test
    public void worldMap() throws Exception {
        int from = (Integer) get(type("unnamed.TileMap"), "worldNode");
        Class<?> map = type("unnamed.WorldMap");
        press(menu(), "World map");
        Emulator.waitFor(7, 20000);
        waitUntil(() -> get(map, "selected").equals(from));
        gameKey(Canvas.DOWN);
        Emulator.fire();
        waitUntil(() -> (Integer) get(map, "levelIndex") == 0);
        Emulator.fire();
        press(top("searchWorld"), "Open");
        waitUntil(() -> (Integer) get(map, "levelIndex") == 1);
        travel(from == 0 ? Canvas.RIGHT : Canvas.LEFT, 1 - from);

        // loaded once, the map opens at once from the menu: back to the first map
        press(menu(), "World map");
        Emulator.waitFor(7, 20000);
        travel(from == 0 ? Canvas.LEFT : Canvas.RIGHT, from);
    }

    private static void travel(int key, int to) throws Exception {
        gameKey(key);
        Emulator.fire();
        press(top("world"), "Travel here");
        waitUntil(() -> get(type("unnamed.TileMap"), "worldNode").equals(to));
        Emulator.waitFor(4, 20000);
        InWorld.waitWorld();
    }

    /** Job 15: the team screens and the menu on a player; a team made, made a group and left, as the server answers. */
    @Test
    public void teamAndGroup() throws Exception {
        press(menu(), "Team");
        press(top("team"), "Create a team");
        Emulator.waitTop("message null You lead a team");
        call(InWorld.screen(), "attach", (Object) null);
        target("Rover");
        Emulator.key(-6);
        press(top(null), "Invite to team");
        Emulator.waitTop("message null Rover joins your team.");
        Object player = call(type("unnamed.ActionBar"), "getInstance");
        waitUntil(() -> (Boolean) call(player, "hasChildren"));
        call(InWorld.screen(), "attach", (Object) null);
        apply("u:C000002:group");
        Emulator.waitTop("message null Your team is a group now.");
        call(InWorld.screen(), "attach", (Object) null);
        press(menu(), "Team");
        press(top("group"), "Remove a member");
        press(top(null), "Rover");
        Emulator.waitTop("message null Rover left the team.");
        waitUntil(() -> !(Boolean) call(player, "hasChildren") && !(Boolean) get(type("unnamed.ActionBar"), "busy"));
    }

    /** Job 16: recharge in the game and the charge page's card and SMS, all refused by the billing stand-in. */
    @Test
    public void charge() throws Exception {
        press(menu(), "Points");
        press(top("dian"), "Recharge");
        Emulator.waitTop("message null Recharge is not available");

        apply("g:lchr:ui?ui=charge_yuenan.xml");
        Object page = top("charge");
        press(page, "Charge with the card");
        waitUntil(() -> "Enter the card number and PIN".equals(get(page, "title")));
        for (String input : new String[] { "serial", "pin" }) {
            call(widget(page, input), "setValue", "1234");
            call(widget(page, input), "setDisplayText", "1234");
        }
        press(page, "Charge with the card");
        Emulator.waitTop("message null The card was refused.");
        apply("g:send1:10");
        waitUntil(() -> "The charge was not paid.".equals(text(top("message"))));
    }

    /** Job 16: the SMS action of the charge page (the Guide's Charge) sends its messages through the phone's SMS. */
    @Test
    public void chargeSms() throws Exception {
        target("Guide");
        Emulator.key(-6);
        press(top("npc"), "Charge");
        press(top("charge"), "Send 2 SMS");
        Emulator.waitTop("message null SMS sent.");
        assertEquals(Arrays.asList("SMS to 10086: HELLO", "SMS to 10086: HELLO"), org.microemu.cldc.sms.Connection.sent);
    }

    /** The texts of a widget and of those under it, in order, each followed by a space. */
    private static String texts(Object widget) throws Exception {
        StringBuilder text = new StringBuilder(get(widget, "caption") + " ");
        for (int i = 0; type("unnamed.ContainerNode").isInstance(widget) && i < (Integer) call(widget, "getChildCount"); i++) {
            text.append(texts(call(widget, "getChild", i)));
        }
        return text.toString();
    }

    /** Opens the game menu with the right soft key, once the game takes keys again. */
    private static Object menu() throws Exception {
        for (int i = 0; i < 20; i++) {
            Emulator.key(-7);
            Object top = call(InWorld.screen(), "getActiveForm");
            if (top != null && "menu".equals(get(top, "name"))) {
                return top;
            }
        }
        throw new AssertionError("no menu");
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
