package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: log in to the game server: after the passport ("n:"), with the saved credentials from "start", as a guest. */
public class LoginTest {
    static void waitInGame() throws Exception {
        Emulator.waitFor(4, 20000); // loading (3), then the world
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
        assertEquals(Boolean.TRUE, Emulator.field(Emulator.field("main.GameScreen", "instance"), "guestMode"));
        // what guestReg.xml sends (0x01000007), with no name: refused; the reply comes after the world's last
        // message (0x02001002), which closes any card
        Emulator.apply("g:gtreg:::");
        Emulator.waitTop("message null Enter an account name and a password.");
        Emulator.apply("g:pop:/xml/guestReg.xml"); // LoginClew.xml's entry, while the player is a guest
        Emulator.waitTop("login Register");
        Emulator.fire(); // its button, on the generated name: the guest account becomes a registered one
        Emulator.waitTop("message null Registered as ");
    }
}
