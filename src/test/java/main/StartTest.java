package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainMidletLoadsAndShowsTheMainMenu() throws Exception {
        Emulator.start("main.MainMidlet", "http://127.0.0.1:1");
        assertEquals((byte) 2, Emulator.field("main.GameScreen", "state"));
        assertSame(Emulator.field("main.GameScreen", "instance"), Emulator.display().getCurrent());
    }
}
