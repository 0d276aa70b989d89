/*
 * Stand-in for the game's server side: the packet framing of the game socket, written from the
 * client's NetworkClient (length, checksum, the per-packet key, the compressed flag). Not the
 * real server's code.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

final class Frames {
    /** Both directions count packets from this value, each socket afresh. */
    static final int FIRST_INDEX = 16364413;
    /** What channel type 1 writes outside the framing every minute: the text and a 10-char id. */
    static final String RAW_PREFIX = "CMCCGAME_userId=";
    static final int RAW_LENGTH = RAW_PREFIX.length() + 10;

    private int receiveIndex = FIRST_INDEX;
    private int sendIndex = FIRST_INDEX;

    static byte key(int index) {
        return (byte) ~(index % 256);
    }

    static byte encode(byte plain, byte key) {
        return (byte) (~((plain + key) & 0xFF) ^ (key << 1));
    }

    static byte decode(byte coded, byte key) {
        return (byte) ((~(coded ^ (key << 1)) & 0xFF) - key);
    }

    /**
     * Reads the next client packet: opcode and payload, decoded. Skips the raw user-id text the
     * client writes outside the framing. Returns null when the checksum is wrong.
     */
    byte[] read(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        if (length == ((RAW_PREFIX.charAt(0) << 8) | RAW_PREFIX.charAt(1))) {
            byte[] rest = new byte[RAW_LENGTH - 2];
            in.readFully(rest);
            if (new String(rest, "ISO-8859-1").startsWith(RAW_PREFIX.substring(2))) {
                return new byte[0];
            }
            throw new IOException("unframed data");
        }
        byte[] packet = new byte[length];
        in.readFully(packet);
        byte key = key(++receiveIndex);
        int sum = 0;
        byte[] body = new byte[length - 1];
        for (int i = 1; i < length; i++) {
            body[i - 1] = decode(packet[i], key);
            sum += body[i - 1];
        }
        return decode(packet[0], key) == (byte) sum ? body : null;
    }

    /** Writes one packet to the client; a compressed body is deflated in zlib format. */
    synchronized void write(DataOutputStream out, int opcode, byte[] payload, boolean compressed)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeInt(opcode);
        body.write(payload);
        byte[] data = bytes.toByteArray();
        if (compressed) {
            data = deflate(data);
        }
        byte[] packet = new byte[data.length + 2];
        packet[1] = (byte) (compressed ? 1 : 0);
        System.arraycopy(data, 0, packet, 2, data.length);
        byte key = key(++sendIndex);
        int sum = 0;
        for (int i = 1; i < packet.length; i++) {
            sum += packet[i];
            packet[i] = encode(packet[i], key);
        }
        packet[0] = encode((byte) sum, key);
        out.writeShort(packet.length);
        out.write(packet);
        out.flush();
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
