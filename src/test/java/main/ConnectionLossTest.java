package main;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import standin.Accounts;
import standin.PassportServer;

/** Job 17: a game server that closes the socket, then a failed request, bring back the login screen and its message. */
public class ConnectionLossTest {
    @Test
    public void closedSocketAndFailedRequestBringBackTheLoginScreen() throws Exception {
        ServerSocket game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        game.setSoTimeout(20000);
        PassportServer passport = new PassportServer(0, new Accounts(), game.getLocalPort());
        passport.start();
        Emulator.start("main.MainMidlet", "http://127.0.0.1:" + passport.getPort());
        String lost = "message null " + ((String[]) Emulator.field("main.GameResources", "localizedStrings"))[51];
        Object screen = Emulator.field("main.GameScreen", "instance");
        java.lang.reflect.Method findScreen = Emulator.type("unnamed.GameCanvas2").getMethod("findScreen", String.class);

        Emulator.apply("g:register:gus:pw"); // the reply's "n:" connects to this test's game server
        Socket socket = game.accept();
        socket.setSoTimeout(20000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataInputStream login = NetworkClientTest.read(in, 1);
        assertEquals(0x01000011, login.readInt());
        assertEquals(Emulator.field("main.GameScreen", "deviceId"), login.readUTF());
        login = NetworkClientTest.read(in, 2);
        assertEquals(0x01000000, login.readInt());
        assertEquals("gus", login.readUTF());
        socket.close();
        Emulator.waitTop(lost);
        Emulator.until("the login screen", () -> Emulator.call(findScreen, screen, "logon") != null
                && Emulator.field("main.GameScreen", "state").equals((byte) 2), 20000);
        game.close();

        Emulator.key(-7); // close the message
        Emulator.until("no message", () -> !Emulator.top().startsWith("message"), 20000);
        passport.stop();
        Emulator.apply("g:yecx:0"); // a balance query with no passport: six tries, then the job fails
        Emulator.waitTop(lost);
        Emulator.until("the login screen", () -> Emulator.call(findScreen, screen, "logon") != null, 20000);
    }
}
