package main;

import static main.InWorld.call;
import static main.InWorld.get;
import static main.InWorld.press;
import static main.InWorld.top;
import static main.InWorld.type;
import static main.InWorld.waitUntil;
import static main.InWorld.widget;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;

/**
 * A form's actions and FormCommands' built-ins on a card the game shows (GameScreen.loadForm): what
 * an action carries, child forms opened by m: and popForm, s: choices, back(n) and back("card"), a
 * failing script, a number field's keys, a tabbed card, and c:, which connects to the address it
 * names.
 */
public class FormActionTest {
    private static final String FORM = "<form nm='t' tl='T'>"
            + "<s>function show(){setText('out',getField(cmd,3)+'|'+getField(cmd,5))}</s>"
            + "<a nm='out'>-</a><br/><i nm='in' t='n' w='40' v='7' s='7'/><br/>"
            + "<a nm='go' cmd='g:chaUI:1' oc='show()'>Go</a><br/><a nm='opt' cmd='' oc='setOption(\"tg\")'>Opt</a><br/>"
            + "<a nm='pop' cmd='m:c:x9'>Pop</a><br/><i nm='dd' t='t:c'/><br/><a nm='bad' cmd='' oc='nosuch()'>Bad</a>"
            + "<a nm='nof' cmd='' oc='n=getFocusName(\"d\");setText(\"out\",\"no focus\")'>NoFocus</a>"
            + "<form nm='c' w='#6' h='#6'><a nm='one' cmd='s:1'>One</a><br/><a nm='two' cmd='' oc='back(\"t\")'>Two</a><br/>"
            + "<a nm='three' cmd='' oc='popForm(\"t\",\"d\")'>Three</a></form>"
            + "<form nm='d'><a nm='four' cmd='' oc='back(1)'>Four</a></form></form>";
    private static GameServer game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.startWithStandIns("main.MainMidlet");
    }

    @Before
    public void showForm() throws Exception {
        call(InWorld.screen(), "attach", (Object) null);
        call(InWorld.screen(), "loadForm", call(type("unnamed.StringUtil"), "toUtfStream", FORM));
    }

    @Test
    public void anActionCarriesTheInputsAndTheTargetToGameScreenAndToItsScript() throws Exception {
        Object card = top("t");
        press(card, "go");
        waitUntil(() -> get(type("unnamed.Widget"), "theme").equals((byte) 1));
        waitUntil(() -> "in=7|".equals(get(widget(card, "out"), "caption")));
        press(card, "opt");
        press(card, "go");
        waitUntil(() -> "in=7|tg".equals(get(widget(card, "out"), "caption")));
    }

    @Test
    public void childFormsOpenAndCloseAndAChoiceFillsTheDropDown() throws Exception {
        press(top("t"), "pop");
        assertEquals("x9:in=7:dd=", get(top("c"), "target"));
        press(top("c"), "three");
        press(top("d"), "four");
        press(top("c"), "two");
        Object card = top("t");
        press(card, "dd");
        press(top("c"), "one");
        top("t");
        waitUntil(() -> "One".equals(get(widget(card, "dd"), "displayText")) && "1".equals(get(widget(card, "dd"), "value")));
    }

    @Test
    public void aFailingScriptLeavesTheGameRunning() throws Exception {
        Object card = top("t");
        press(card, "bad");
        long frame = (Long) get(type("unnamed.GameCanvas2"), "frameTime");
        waitUntil(() -> (Long) get(type("unnamed.GameCanvas2"), "frameTime") > frame);
        press(card, "go");
        waitUntil(() -> "in=7|".equals(get(widget(card, "out"), "caption")));
    }

    /** getFocusName of a card that has no focus gives nothing, and the script goes on. */
    @Test
    public void aScriptAsksForTheFocusOfACardThatHasNone() throws Exception {
        Object card = top("t");
        press(card, "nof");
        waitUntil(() -> "no focus".equals(get(widget(card, "out"), "caption")));
    }

    /** Keypad digits past the largest number the field takes leave that number. */
    @Test
    public void digitsPastTheLargestNumberLeaveIt() throws Exception {
        Object card = top("t");
        Object in = widget(card, "in");
        call(card, "focusWidget", in);
        for (int i = 0; i < 19; i++) {
            Emulator.key(Canvas.KEY_NUM9);
        }
        String max = String.valueOf(get(in, "maxValue"));
        assertEquals(max, String.valueOf(get(in, "text")));
        assertEquals(max, get(in, "value"));
    }

    /** A form's text filled in with a value that holds the placeholder itself (a skill named "$name"). */
    @Test(timeout = 20000)
    public void aValueHoldingItsPlaceholderFillsItOnce() {
        assertEquals("<a>[$name] [$name]</a>", unnamed.StringUtil.replaceAll("<a>$name $name</a>", "$name", "[$name]"));
    }

    /** Tab pages are the child forms named by number; a child form without a name stays a child form. */
    @Test
    public void aTabbedCardWithAChildFormWithoutANameOpens() throws Exception {
        call(InWorld.screen(), "loadForm", call(type("unnamed.StringUtil"), "toUtfStream", "<form nm='tabs' lab='2'><form nm='0' labtxt='A'>"
                + "<a>A</a></form><form nm='1' labtxt='B'><a>B</a></form><form w='#6' h='#6'><a>Pop</a></form></form>"));
        assertEquals(1, ((java.util.Vector) get(top("tabs"), "forms")).size());
    }

    @Test
    public void cConnectsToTheAddressItNamesAndSends() throws Exception {
        Emulator.apply("c:1000005:127.0.0.1:" + game.getPort());
        Object player = call(type("unnamed.ActionBar"), "getInstance");
        waitUntil(() -> String.valueOf(get(player, "name")).startsWith("Guest"));
    }
}
