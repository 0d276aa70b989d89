/*
 * Stand-in for the game's server (TCP on loopback): enough of a world to play the client's jobs.
 * It speaks the framing of Frames and the messages in stubs/PROTOCOL.md (Session). Not the real server.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts loopback sockets on its own daemon thread and serves each one on another. Packets of
 * four or more bytes go to that socket's Session; shorter ones, such as the skipped raw id, are
 * dropped. A bad checksum or an I/O error removes the session from the shared World and closes the
 * socket.
 */
public class GameServer implements Runnable {
    private final ServerSocket listener;
    final World world;

    public GameServer(int port, Accounts accounts) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        world = new World(accounts);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this, "game-server");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        listener.close();
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                Thread thread = new Thread("game-session") {
                    public void run() {
                        serve(socket);
                    }
                };
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket socket) {
        Session session = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            session = new Session(world, out);
            Frames frames = session.frames;
            while (true) {
                byte[] packet = frames.read(in);
                if (packet == null) {
                    break;
                }
                if (packet.length >= 4) {
                    session.handle(packet);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (session != null) {
                world.leave(session);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
