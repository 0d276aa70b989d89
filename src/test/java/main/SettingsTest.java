package main;

import static main.InWorld.apply;
import static main.InWorld.call;
import static main.InWorld.get;
import static main.InWorld.press;
import static main.InWorld.top;
import static main.InWorld.type;
import static main.InWorld.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the settings form and the skill keys, saved on the phone; the settings apply at the next start. */
public class SettingsTest {
    @Test
    public void settingsAndSkillKeysAreSavedAndTheSettingsApplyAtTheNextStart() throws Exception {
        InWorld.enter("setter");
        Class<?> widget = type("unnamed.Widget");
        apply("g:popSet");
        Object form = top("setf");
        byte theme = (byte) ((Byte.parseByte((String) call(widget(form, "0"), "getValue")) + 1) % 5);
        press(form, "0");
        assertEquals("Theme " + (theme + 1), get(widget(form, "0"), "id"));
        press(form, "Save");
        InWorld.waitUntil(() -> get(widget, "DEFAULT_ALIGN").equals(theme));
        byte[] saved = (byte[]) call(type("main.GameResources"), "loadRecord", get(type("main.GameScreen"), "settingsKey"));
        assertEquals(theme, saved[0]);

        apply("g:import");
        Object keys = top("ssk");
        press(keys, "0a");
        Object choose = top("fun");
        Object first = call(type("unnamed.ContainerNode"), "collectLeaves", choose, null);
        String code = (String) get(((java.util.Vector) first).elementAt(0), "name");
        press(choose, code);
        assertEquals(code, call(widget(keys, "0a"), "getValue"));
        press(keys, "Save");
        Object player = call(type("unnamed.ActionBar"), "getInstance");
        InWorld.waitUntil(() -> code.equals(((String[][]) get(player, "slotCodes"))[0][0]));
        String record = new String((byte[]) call(type("main.GameResources"), "loadRecord", Long.toString((Long) get(player, "uid"))), "UTF-8");
        assertTrue(record, record.startsWith(code + ","));

        // the next start: the loading steps read the saved settings again
        java.lang.reflect.Field align = widget.getDeclaredField("DEFAULT_ALIGN");
        align.setByte(null, (byte) 0);
        call(InWorld.screen(), "setState", (byte) 1);
        Emulator.waitFor(2, 30000);
        assertEquals(theme, get(widget, "DEFAULT_ALIGN"));
    }
}
