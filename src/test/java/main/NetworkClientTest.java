/*
 * Checks the client's socket framing from both ends against a real loopback ServerSocket: read
 * decodes and checksums what the client sends, and write encodes frames for the client to take in.
 * Each test opens the client on the port the ServerSocket picked, and frame numbers count
 * separately in each direction from 1. The first test checks the order and contents of the login
 * frames. The second checks that compressed and plain frames arrive as the same body, that a
 * zero-length keep-alive uses up no key, and that a frame with a wrong checksum closes the client.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.NetworkClient;

/**
 * The game socket's framing as the client (unnamed.NetworkClient) does it, checked against the rule of
 * protocol.md section 3: frame n (from 1, per direction and socket) has the key k = (130 - n) & 0xFF.
 */
public class NetworkClientTest {
    private ServerSocket server;
    private NetworkClient client;

    /**
     * Example: frame 1 has key 129, frame 2 has key 128, and frame 130 has key 0.
     */
    static int key(int n) {
        return (130 - n) & 0xFF;
    }

    /** Reads the client's frame n; checks its checksum; returns its body (opcode, payload). */
    static DataInputStream read(DataInputStream in, int n) throws IOException {
        // This is the two-byte length of the frame that follows, counting the checksum byte.
        int length = in.readUnsignedShort();
        if (length == ('C' << 8 | 'M')) { // channel type 1 also writes "CMCCGAME_userId=" + 10 chars, unframed
            // "CM" has already been read, so 14 more characters of the prefix plus the
            // 10-character id make 24 bytes to skip.
            in.skipBytes(24);
            length = in.readUnsignedShort();
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        int k = key(n), sum = 0;
        for (int i = 0; i < frame.length; i++) {
            // This undoes write's encoding byte by byte: XOR with k << 1, invert and keep 8 bits,
            // then subtract k, which gets back the plain byte modulo 256.
            frame[i] = (byte) ((~(frame[i] ^ (k << 1)) & 0xFF) - k);
            // The checksum is the byte sum of everything after byte 0, so byte 0 itself is left
            // out.
            sum += i > 0 ? frame[i] : 0;
        }
        assertEquals("checksum of frame " + n, (byte) sum, frame[0]);
        // The returned stream starts just past the checksum byte, at the opcode int.
        return new DataInputStream(new ByteArrayInputStream(frame, 1, frame.length - 1));
    }

    /** Writes the server's frame n: checksum, flag, body; the checksum is off by one if asked. */
    static void write(DataOutputStream out, int n, int flag, byte[] body, boolean badSum) throws IOException {
        // The flag byte counts in the checksum together with the body bytes, and badSum makes it
        // exactly one off.
        int k = key(n), sum = flag + (badSum ? 1 : 0);
        byte[] frame = new byte[body.length + 2];
        frame[1] = (byte) flag;
        System.arraycopy(body, 0, frame, 2, body.length);
        for (byte b : body) {
            sum += b;
        }
        frame[0] = (byte) sum;
        for (int i = 0; i < frame.length; i++) {
            // Adding k, inverting and XORing with k << 1 is the reverse of read's decoding, and
            // the byte cast keeps only the low 8 bits.
            frame[i] = (byte) (~((frame[i] + k) & 0xFF) ^ (k << 1));
        }
        out.writeShort(frame.length);
        out.write(frame);
        out.flush();
    }

    @Before
    public void connect() throws IOException {
        // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the one
        // client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new NetworkClient("socket://127.0.0.1:" + server.getLocalPort());
    }

    @After
    public void close() throws IOException {
        client.close();
        server.close();
    }

    @Test
    public void loginFramesCarryTheDeviceIdThenAccountAndVersion() throws IOException {
        client.sendPacket(0x01000011, "dev9"); // opens the socket
        client.sendPacket(0x01000000, null); // payload from GameProtocol: no account yet
        // Both packets are queued before the accept, so they must come out as frames 1 and 2 in
        // the order they were sent.
        Socket socket = server.accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataInputStream first = read(in, 1);
        assertEquals(0x01000011, first.readInt());
        assertEquals("dev9", first.readUTF());
        DataInputStream second = read(in, 2);
        assertEquals(0x01000000, second.readInt());
        assertEquals("", second.readUTF());
        assertEquals(GameProtocol.version + GameProtocol.versionSuffix, second.readUTF());
        // Nothing may follow the version string in the login frame.
        assertEquals(0, second.available());
        socket.close();
    }

    @Test
    public void serverFramesAreDecodedAndAWrongChecksumClosesTheClient() throws Exception {
        // This packet only makes the client open its socket; its frame is never read.
        client.sendPacket(0x01000008, "0");
        Socket socket = server.accept();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] body = { 0x7F, 0, 0, 1, 5, -6, 7 };
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(zlib);
        deflater.write(body);
        deflater.close();
        write(out, 1, 1, zlib.toByteArray(), false); // compressed
        out.writeShort(0); // a keep-alive: no frame, no key used
        // This is frame 2 and not 3, because the keep-alive above took no frame number.
        write(out, 2, 0, body, false);
        java.lang.reflect.Field field = NetworkClient.class.getDeclaredField("received_packets");
        field.setAccessible(true);
        Vector<?> received = (Vector<?>) field.get(client);
        long end = System.currentTimeMillis() + 20000;
        while (received.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, received.size());
        assertArrayEquals(body, (byte[]) received.elementAt(0));
        assertArrayEquals(body, (byte[]) received.elementAt(1));
        assertFalse(client.isClosed());

        // The reader thread is fetched now, so the test can wait for it to end after the client
        // closes.
        Thread reader = (Thread) Emulator.field(Emulator.field(client, "reader"), "thread");
        write(out, 3, 0, body, true);
        while (!client.isClosed() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(true, client.isClosed());
        reader.join(20000);
        // The reader is joined first, so a late delivery of the bad frame would show up here.
        assertEquals(2, received.size()); // the wrong frame is not passed on
        socket.close();
    }
}
