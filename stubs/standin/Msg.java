/*
 * Stand-in for the game's server side: builds the payload of one server message (big-endian, as
 * the client's DataInputStream reads it). Not the real server's code.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Msg {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buffer);

    Msg b(int v) {
        buffer.write(v);
        return this;
    }

    Msg z(boolean v) {
        return b(v ? 1 : 0);
    }

    Msg s(int v) {
        return b(v >> 8).b(v);
    }

    Msg i(int v) {
        return s(v >> 16).s(v);
    }

    Msg l(long v) {
        return i((int) (v >> 32)).i((int) v);
    }

    Msg u(String v) {
        try {
            out.writeUTF(v);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    Msg raw(byte[] v) {
        buffer.write(v, 0, v.length);
        return this;
    }

    byte[] bytes() {
        return buffer.toByteArray();
    }
}
