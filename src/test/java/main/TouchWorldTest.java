package main;

import static main.InWorld.call;
import static main.InWorld.get;
import static main.InWorld.type;
import static main.InWorld.waitUntil;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.GameServer;

/** Job 9 on a touch screen (JAD "ts"): the joystick steps the player while dragged, and stops on release. */
public class TouchWorldTest {
    @Test
    public void joystickSteps() throws Exception {
        GameServer game = Emulator.startWithStandIns("main.MainMidlet", "ts: 1");
        Emulator.apply("g:guest:Guest:0:127.0.0.1:" + game.getPort() + ":phone-t");
        Emulator.waitFor(4, 30000);
        Object me = call(type("unnamed.ActionBar"), "getInstance");
        InWorld.waitWorld();
        Class<?> canvas = type("unnamed.GameCanvas2");
        int x = (Integer) get(canvas, "joystickX");
        int y = (Integer) get(canvas, "joystickY");
        int start = (Integer) get(me, "worldX");
        Emulator.display().pointerPressed(x, y);
        Emulator.display().pointerDragged(x + 40, y);
        waitUntil(() -> Math.abs((Integer) get(me, "worldX") - start) >= 24);
        Emulator.display().pointerReleased(x + 40, y);
        // released: the step under way ends on its tile, where the player stands (action 0)
        waitUntil(() -> !(Boolean) get(canvas, "pointerDragging") && ((Number) get(me, "action")).intValue() == 0);
        Object stop = get(me, "worldX");
        Thread.sleep(500);
        assertEquals(stop, get(me, "worldX"));
    }
}
