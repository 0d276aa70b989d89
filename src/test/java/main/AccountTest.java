/*
 * Runs account actions through GameScreen.apply against the servers that
 * Emulator.startWithStandIns opens on loopback ports, then waits for the card each reply brings
 * up. After a password change it also checks the RMS "user" record. The last test skips the game
 * and runs one HttpRequestThread against a local socket that sends a short body.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.HttpRequestThread;

/** Job 4: the passport jobs (NetRequest on MessageQueue) against the stand-in, and the replies shown. */
public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        // The MIDlet starts only once per JVM, so these tests share one running game and its
        // in-memory record stores.
        Emulator.startWithStandIns("main.MainMidlet");
    }

    /** RMS "user": the account and password a successful job saved */
    static String[] savedAccount() throws Exception {
        // getDeclaredMethod reaches the method even if it is not public; a null target makes it a
        // static call reading two strings from store "user".
        return (String[]) Emulator.call(Emulator.type("main.GameResources").getDeclaredMethod("loadStrings", String.class, int.class), null, "user", 2);
    }

    @Test
    public void passwordBalanceAndRecordsShowTheReplies() throws Exception {
        Emulator.apply("g:register:bea:pw1");
        Emulator.waitTop("sr Roles");
        Emulator.apply("g:modifypd:bea:pw1:pw2");
        Emulator.waitTop("message null The password of bea is changed.");
        // Polled instead of asserted at once, as the message card may show before the record is
        // written.
        Emulator.until("the new password saved", () -> Arrays.equals(new String[] { "bea", "pw2" }, savedAccount()), 20000);
        Emulator.apply("g:modifypd:bea:pw1:pw3");
        Emulator.waitTop("message null Wrong password.");
        // The refused change with the old password pw1 must leave pw2 saved.
        assertArrayEquals(new String[] { "bea", "pw2" }, savedAccount());
        Emulator.apply("g:yecx:0");
        Emulator.waitTop("message null Balance of bea: 0");
        Emulator.apply("g:query:bea:1:10");
        Emulator.waitTop("message null 0 records of bea");
    }

    @Test
    public void refusedLoginAndEmptyFieldsShowTheReply() throws Exception {
        Emulator.apply("g:logon:nobody:pw"); // job 10 (no billing identity), then job 1
        Emulator.waitTop("message null There is no account nobody.");
        Emulator.apply("g:register::");
        Emulator.waitTop("message null Enter an account name and a password.");
    }

    @Test
    public void visitorGetsTheServerList() throws Exception {
        Emulator.apply("g:visitor");
        Emulator.waitTop("svl Servers");
    }

    /** A reply that ends before the length it declares is a failed request (after the tries), not a reply. */
    @Test
    public void replyCutShortFails() throws Exception {
        // Port 0 takes a free port; the accept loop answers each connection the same way, so every
        // retry of the request gets the same cut reply.
        ServerSocket server = new ServerSocket(0, 6, InetAddress.getLoopbackAddress());
        Thread passport = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                        for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                            // the request's head
                        }
                        // The header declares 10 body bytes but only the 3 of "abc" follow before
                        // the socket closes.
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes("ISO-8859-1"));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        passport.start();
        HttpRequestThread request = new HttpRequestThread("http://127.0.0.1:" + server.getLocalPort() + "/", null, (byte) 0);
        // run() on this thread returns only after all its tries, so status and response are final
        // here.
        request.run();
        server.close();
        assertEquals(2, request.getStatus());
        assertNull(request.getResponse());
    }
}
