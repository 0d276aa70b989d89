package main;

import org.junit.Test;

/**
 * Job 3 for a JAD of another channel ("game: abc-xyz", channelType 0, code table otherMenuCodes): the
 * visitor entry (53) asks the passport for the server list, and "about" (60) opens about.xml.
 */
public class VisitorChannelTest {
    @Test
    public void visitorAndAboutEntries() throws Exception {
        Emulator.startWithStandIns("main.MainMidlet", "game: abc-xyz");
        Emulator.menu("otherMenuCodes", 53);
        Emulator.until("the server list", () -> Emulator.top().startsWith("svl"), 20000);
        Emulator.key(-7);
        Emulator.key(-7); // the network-cost tip shown before the first request
        Emulator.until("the menu again", () -> Emulator.top().isEmpty(), 20000);
        Emulator.menu("otherMenuCodes", 60);
        Emulator.until("about", () -> Emulator.top().startsWith("about"), 20000);
    }
}
