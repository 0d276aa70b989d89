package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: log in to the game server: after the passport ("n:"), with the saved credentials from "start", as a guest. */
public class LoginTest {
    static void waitInGame() throws Exception {
        Emulator.until("state 3 or 4", () -> ((Number) Emulator.field("main.GameScreen", "state")).intValue() >= 3, 20000);
    }

    @Test
    public void firstStartSavedCredentialsAndGuest() throws Exception {
        int gamePort = Emulator.startWithStandIns("main.MainMidlet").getPort();
        Emulator.fire(); // main menu "start", no account yet: job 18 asks to register
        Emulator.waitTop("login Register");
        Emulator.apply("g:register:ann:pw1"); // reg.xml's button: job 2, whose reply runs "n:"
        Emulator.waitTop("sr Roles"); // the server took the device id and the login
        String[] saved = (String[]) Emulator.field("main.GameScreen", "credentials");
        assertTrue(saved[0], saved[0].startsWith("127.0.0.1:" + gamePort + ":" + Emulator.field("main.GameScreen", "deviceId") + ":"));

        Emulator.apply("g:exit:0"); // log out: the login page
        Emulator.waitTop("logon Log in");
        Emulator.key(-7); // back to the main menu
        Emulator.fire(); // "start" again: straight to the game server with the saved credentials
        waitInGame();
        assertEquals(Boolean.TRUE, Emulator.field("main.GameScreen", "autoStart"));

        Emulator.apply("g:exit:0");
        Emulator.waitTop("logon Log in");
        Emulator.apply("g:visitor"); // "Play as guest": the server list, whose entry logs in as a guest
        Emulator.waitTop("svl Servers");
        Emulator.fire();
        waitInGame();
        assertEquals(Boolean.TRUE, Emulator.field("main.GameScreen", "guestMode"));
    }
}
