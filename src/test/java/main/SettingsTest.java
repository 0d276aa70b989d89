/*
 * Walks one player through the settings form, the skill keys form, a skill's detail page and the
 * custom colours. Each change is checked in static state and in the phone's saved records, then
 * the loading steps are restarted to see the saved values read back. Forms are found with
 * top(name) and driven by pressing named widgets, and values are read by reflection through
 * InWorld. waitUntil polls because the game answers on its own thread. The colours are saved last,
 * so the restart checks the saved theme and the palette together.
 */
package main;

import static main.Emulator.apply;
import static main.InWorld.call;
import static main.InWorld.get;
import static main.InWorld.press;
import static main.InWorld.top;
import static main.InWorld.type;
import static main.InWorld.waitUntil;
import static main.InWorld.widget;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 14: the settings form, the own colour theme and the skill keys, saved on the phone (settings and
 * colours apply at the next start), and a skill's details.
 */
public class SettingsTest {
    @Test
    public void settingsColoursAndSkillKeysAreSavedAndApplyAtTheNextStart() throws Exception {
        InWorld.enter("setter");
        Class<?> widget = type("unnamed.Widget");
        apply("g:popSet");
        Object form = top("setf");
        // This picks the next of five themes: a stored value of 4 gives (4+1)%5 = 0, shown as
        // "Theme 1".
        byte theme = (byte) ((Byte.parseByte((String) call(widget(form, "0"), "getValue")) + 1) % 5);
        press(form, "0");
        waitUntil(() -> ("Theme " + (theme + 1)).equals(get(widget(form, "0"), "caption")));
        press(form, "Save");
        waitUntil(() -> get(widget, "theme").equals(theme));
        waitUntil(() -> {
            // The settings record keeps the theme in its first byte.
            byte[] saved = (byte[]) call(type("main.GameResources"), "loadRecord", get(type("main.GameScreen"), "settingsKey"));
            return saved != null && saved[0] == theme;
        });

        apply("g:import");
        Object keys = top("ssk");
        press(keys, "0a");
        Object choose = top("fun");
        Vector candidates = (Vector) call(type("unnamed.ContainerNode"), "collectSelectable", choose, null);
        // The first selectable entry of the chooser gives the code that is put on key 0a.
        String code = (String) get(candidates.elementAt(0), "name");
        press(choose, code);
        waitUntil(() -> code.equals(call(widget(keys, "0a"), "getValue")));
        press(keys, "Save");
        Object player = call(type("unnamed.ActionBar"), "getInstance");
        waitUntil(() -> code.equals(((String[][]) get(player, "slotCodes"))[0][0]));
        waitUntil(() -> {
            // The key record is stored under the player's uid as decimal text and starts with slot
            // 0's code followed by a comma.
            byte[] record = (byte[]) call(type("main.GameResources"), "loadRecord", Long.toString((Long) get(player, "uid")));
            return record != null && new String(record, "UTF-8").startsWith(code + ",");
        });

        // a skill's details, from the skill page the guide's "Skills" brings
        apply("u:C000002:skills");
        press(top("sk"), "Strike");
        assertEquals("strike", get(top("skd"), "title"));

        // the own colour theme (the menu's Colours, Custom)
        call(InWorld.screen(), "attach", (Object) null);
        Emulator.key(-7);
        press(top("menu"), "Colours");
        press(top("ui"), "Custom");
        Object colours = top("uic");
        // Value and shown text are both set, as typing would; "102030" becomes colour 0x102030 in
        // row 4 of the palette.
        call(widget(colours, "c0"), "setValue", "102030");
        call(widget(colours, "c0"), "setDisplayText", "102030");
        press(colours, "Save");
        // The restart check writes to this same array, so palette keeps showing the live values.
        int[][] palette = (int[][]) get(widget, "THEME_COLORS");
        waitUntil(() -> palette[4][0] == 0x102030 && get(widget, "theme").equals((byte) 4));

        // the next start: the loading steps read the saved settings and colours again
        widget.getDeclaredField("theme").setByte(null, (byte) 0);
        palette[4][0] = 0;
        call(InWorld.screen(), "setState", (byte) 1);
        Emulator.waitFor(2, 30000);
        assertEquals(theme, get(widget, "theme"));
        assertEquals(0x102030, palette[4][0]);
    }
}
