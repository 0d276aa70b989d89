/*
 * Drives the role screens in the emulator, starting from the registered account "fay". The test
 * creates roles through the form and through direct replies, and deletes one role, checking that
 * its record on the phone goes too. It then enters the world, goes back through Menu, Exit and
 * Change role, deletes a second role and enters as "Fourth". waitRoles polls GameProtocol.roleIds,
 * whose length changes as the server's replies arrive.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: the role list in card "sr", create a role (creatRole.xml), delete one, choose one and enter. */
public class RoleTest {
    /**
     * This gives -1 until a list has arrived, so waitRoles(0) waits for an actual empty list
     * rather than for no list.
     */
    static int roles() throws Exception {
        byte[] ids = (byte[]) Emulator.field("main.GameProtocol", "roleIds");
        return ids == null ? -1 : ids.length;
    }

    static void waitRoles(final int n) throws Exception {
        Emulator.until(n + " roles", () -> roles() == n, 20000);
    }

    @Test
    public void createDeleteAndEnter() throws Exception {
        Emulator.startWithStandIns("main.MainMidlet");
        Emulator.apply("g:register:fay:pw");
        Emulator.waitTop("sr Roles New role");
        waitRoles(0);
        Emulator.apply("g:creatRole"); // the "New role" entry
        Emulator.waitTop("cr New role");
        // The key code comes from the current Canvas, and two presses move the focus down from the
        // name field to "Create".
        int down = ((Canvas) Emulator.display().getCurrent()).getKeyCode(Canvas.DOWN);
        Emulator.key(down);
        Emulator.key(down);
        Emulator.fire(); // "Create" with the name the form was given
        waitRoles(1);
        Emulator.apply("r:1000002:Second:1"); // what creatRole.xml sends
        waitRoles(2);
        Emulator.waitTop("Delete Second");

        // the role's record on the phone goes with it
        String[] first = ((String[][]) Emulator.field("main.GameProtocol", "roleData"))[0];
        // The eighth entry of a role's data is the name of its record on the phone.
        String record = first[7];
        Class<?> resources = Emulator.type("main.GameResources");
        // A one-byte record is saved first, so that after the delete a null from loadRecord shows
        // that the delete removed it.
        Emulator.call(resources.getMethod("saveRecord", byte[].class, String.class), null, new byte[] { 1 }, record);
        Emulator.focus("Delete " + first[0]);
        Emulator.fire();
        waitRoles(1);
        assertEquals("Second", ((String[][]) Emulator.field("main.GameProtocol", "roleData"))[0][0]);
        Method load = resources.getMethod("loadRecord", String.class);
        assertNull(Emulator.call(load, null, record));

        Emulator.apply("r:1000002:Third:0");
        waitRoles(2);
        Emulator.apply("r:1000002:Fourth:0");
        waitRoles(3);
        Emulator.waitTop("sr Roles Second Third Fourth");
        Emulator.fire(); // p0: g:enter:0
        // State 3 is the loading screen and 4 is the world, so either one shows that the enter was
        // sent.
        Emulator.until("state 3 or 4", () -> ((Number) Emulator.field("main.GameScreen", "state")).intValue() >= 3, 20000);
        byte id = ((byte[]) Emulator.field("main.GameProtocol", "roleIds"))[0];
        assertEquals(id, Emulator.field(Emulator.field("main.GameScreen", "instance"), "mapId"));
        // Entering saves the chosen role's id as the first byte of the "oldRole" record.
        assertEquals(id, ((byte[]) Emulator.call(load, null, "oldRole"))[0]);

        // in the world: Menu, Exit, Change role; the list that opens deletes a role too
        Emulator.waitFor(4, 30000);
        InWorld.waitWorld();
        // The soft key is pressed only once the screen accepts input, because an earlier press
        // would be lost.
        Emulator.until("input", () -> (Boolean) InWorld.call(InWorld.screen(), "canAccept"), 20000);
        Emulator.key(-7);
        Emulator.waitTop("menu Menu");
        Emulator.focus("Exit");
        Emulator.fire();
        Emulator.waitTop("exit Exit");
        Emulator.focus("Change role");
        Emulator.fire();
        Emulator.waitTop("Delete Third");
        // the server's answer ends the wait, whose timeout would close the list
        Emulator.until("the wait ended", () -> ((Number) Emulator.field("main.GameScreen", "subState")).intValue() == 0, 20000);
        Emulator.waitTop("Delete Third");
        Emulator.focus("Delete Third");
        Emulator.fire();
        waitRoles(2);
        Emulator.waitTop("sr Roles Second Fourth");
        Emulator.focus("Fourth");
        Emulator.fire();
        Emulator.until("in the world as Fourth", () -> ((Number) Emulator.field("main.GameScreen", "state")).intValue() == 4
                && "Fourth".equals(InWorld.get(InWorld.call(Emulator.type("unnamed.ActionBar"), "getInstance"), "name")), 20000);
        // After "Third" is deleted the ids are in the order Second, Fourth, so index 1 is the id
        // of Fourth.
        assertEquals(((byte[]) Emulator.field("main.GameProtocol", "roleIds"))[1], Emulator.field(Emulator.field("main.GameScreen", "instance"), "mapId"));
    }
}
