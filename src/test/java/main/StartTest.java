package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 and 3: MainMidlet started from the JAD with the default channel (channelType 1, code table
 * rhasMenuCodes) loads and shows the main menu, whose entries open their forms and screens; and the rules
 * they rest on: the encoded resources, the string and function tables, the forms, the menu code tables.
 */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startWithStandIns("main.MainMidlet");
    }

    /**
     * Takes the first public method with that name and argument count, so overloads with the same
     * count are not told apart; a null target suits static methods.
     */
    static Object call(String type, String method, Object target, Object... args) throws Exception {
        for (java.lang.reflect.Method m : Emulator.type(type).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return Emulator.call(m, target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void mainMidletLoadsAndShowsTheMainMenu() throws Exception {
        Object screen = Emulator.field("main.GameScreen", "instance");
        assertSame(screen, Emulator.display().getCurrent());
        // 34 is the loadStep value expected once loading is done and the menu is up.
        assertEquals(34, Emulator.field("main.GameScreen", "loadStep"));
        assertEquals("menu", call("unnamed.Widget", "getName", Emulator.field("main.GameScreen", "formLoader")));
        assertEquals("Version ", ((String[]) Emulator.field("main.GameResources", "localizedStrings"))[58]);
    }

    @Test
    public void menuEntriesOpenTheirFormsAndBackReturns() throws Exception {
        // Each row pairs the index passed to Emulator.menu with the name that the opened form's
        // top text must start with.
        String[][] entries = { { "1", "help" }, { "2", "about" }, { "0", "logon" } };
        for (String[] entry : entries) {
            Emulator.menu("rhasMenuCodes", Integer.parseInt(entry[0]));
            Emulator.until(entry[1], () -> Emulator.top().split(" ")[0].equals(entry[1]), 20000);
            Emulator.key(-7);
            // An empty top text means no form covers the menu.
            Emulator.until("the menu again", () -> Emulator.top().isEmpty(), 20000);
        }
        // Entry 3 leads to state 9 instead of a form; -6 goes from there back to state 2.
        Emulator.menu("rhasMenuCodes", 3);
        Emulator.waitFor(9, 20000);
        Emulator.key(-6);
        Emulator.waitFor(2, 20000);
    }

    @Test
    public void shippedFormsDecodeTheSameThroughBothLoadersAndLoad() throws Exception {
        Object screen = Emulator.field("main.GameScreen", "instance");
        for (String name : new File("src/main/xml").list()) {
            // The decoded stream is read to its end and compared with the text readTextResource
            // returns for the same path.
            InputStream in = (InputStream) call("main.GameScreen", "openEncodedResource", null, "/xml/" + name);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                text.write(b);
            }
            assertEquals(name, text.toString("UTF-8"), call("main.GameResources", "readTextResource", null, "/xml/" + name));
            // reset() rewinds the same stream, so parseForm reads the form from its start.
            in.reset();
            if (text.toString("UTF-8").indexOf('$') < 0) { // templates load once their $ fields are filled
                assertNotNull(name, call("main.GameScreen", "parseForm", screen, in));
            }
        }
    }

    @Test
    public void stringTablesAndMenuCodeTables() throws Exception {
        String[] strings = (String[]) Emulator.field("main.GameResources", "localizedStrings");
        assertEquals("中", strings[53]);
        // All 353 entries, indices 0 to 352, must be filled.
        for (int i = 0; i <= 352; i++) { // the highest index the code reads
            assertNotNull("string " + i, strings[i]);
        }
        for (String[] row : (String[][]) Emulator.field("main.GameResources", "functionTable")) {
            // Each function table row must have a fourth column.
            assertNotNull(row[3]);
        }
        String[][] labels = {
            { "rhasMenuCodes", "Start", "Log in", "More games", "About", "Exit", "Help", "Text 300" },
            { "otherMenuCodes", "Log in", "About", "Exit", "Help", "Guest" },
            { "kznetMenuCodes", "Log in", "About", "Exit", "Help" },
            { "rhdxMenuCodes", "Log in", "Text 300", "Reset", "Network", "More games", "Help", "About", "Exit" } };
        for (String[] table : labels) {
            // getLabels turns a code table into its labels; the expected list is the row without
            // its first cell, which is the table's name.
            Object got = call("main.GameResources", "getLabels", null, Emulator.field("main.GameResources", table[0]));
            assertArrayEquals(table[0], java.util.Arrays.copyOfRange(table, 1, table.length), (String[]) got);
        }
    }
}
