package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 2: ChatMidlet, MIDlet-2, reaches the same main menu; pausing and resuming it (as the emulator
 * does when its window is iconified and restored) keeps the state; the exit prompt ends the MIDlet.
 */
public class ChatMidletTest {
    @Test
    public void chatMidletStartsKeepsItsStateOverAPauseAndExits() throws Exception {
        Emulator.start("main.ChatMidlet", "http://127.0.0.1:1");
        Object screen = Emulator.field("main.GameScreen", "instance");
        Class<?> chat = MIDletBridge.getCurrentMIDlet().getClass();
        assertEquals("main.ChatMidlet", chat.getName());
        Emulator.menu("rhasMenuCodes", 1);
        Emulator.until("help", () -> Emulator.top().startsWith("help"), 20000);

        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        midlet.startApp();
        Thread.sleep(300);
        assertSame(screen, Emulator.field("main.GameScreen", "instance"));
        assertSame(screen, Emulator.display().getCurrent());
        assertEquals((byte) 2, Emulator.field("main.GameScreen", "state"));
        assertEquals("help", Emulator.top().split(" ")[0]);

        Emulator.key(-7);
        Emulator.menu("rhasMenuCodes", 3);
        Emulator.waitFor(9, 20000);
        Emulator.key(-7);
        Emulator.waitFor(10, 20000);
        Emulator.key(-7);
        Emulator.until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet().getClass() != chat, 20000);
        assertNotSame(screen, Emulator.display().getCurrent());
    }
}
