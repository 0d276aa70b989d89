/*
 * Keeps one socket session to a game server. The first sendPacket call runs run() on a new thread
 * to open the connection, and run() then starts a ReaderThread and a WriterThread. Outgoing
 * packets wait in sendQueue until flushOutgoing, called by the writer, frames, checksums and
 * scrambles them. readIncoming, called by the reader, unscrambles, verifies and optionally
 * decompresses each frame into received_packets, which dispatchReceived later drains on the
 * caller's thread, routing each payload by the top byte of its request id. Each direction derives
 * its keys from its own packet counter, which has to advance in step with the peer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import main.CacheItem;
import main.ChatPanel;
import main.Decompressor;
import main.GameProtocol;
import main.GameScreen;

public final class NetworkClient implements Runnable
{
    /**
     * Lifecycle: NONE until the first send, CONNECTING while run() opens the socket, CONNECTED
     * once both worker threads exist, and CLOSED after close(). Only NONE lets sendPacket start a
     * connection, so a closed client keeps queueing without reconnecting.
     */
    private final static int    STATE_NONE              = 0;
    private final static int    STATE_CONNECTING        = 1;
    private final static int    STATE_CONNECTED         = 2;
    private final static int    STATE_CLOSED            = 3;
    private String              address;
    private SocketConnection    socket;
    private ReaderThread        reader;
    /**
     * Decoded, decompressed payloads (a 4-byte request id, then the body), appended by the reader
     * thread and taken from the front by dispatchReceived.
     */
    private Vector              received_packets        = new Vector();
    private WriterThread        writer;
    /**
     * Plain, unscrambled outgoing packets; they are encoded only when flushOutgoing writes them.
     */
    private Vector              sendQueue               = new Vector();
    private DataInputStream     input;
    private DataOutputStream    output;
    private byte                state                   = STATE_NONE;
    /**
     * Static, so one instance serves every client; in the shown code only readIncoming uses it.
     */
    private static Decompressor sm_decompressor         = new Decompressor();
    /**
     * Key counters for each direction; both are incremented before use, so the first packet of a
     * connection uses the start value plus one, and run() resets them on every connect.
     */
    private int                 mu_nSendPacketIndex     = 16364413;
    private int                 mu_nReceivePacketIndex  = 16364413;


    public NetworkClient( String pAddress )
    {
        state = STATE_NONE;
        address = pAddress;
    }


    /**
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run()
    {
        try
        {
            // The streams are opened before the workers start, and state becomes CONNECTED last,
            // because both worker loops do nothing with the streams until they see CONNECTED.
            state = STATE_CONNECTING;
            mu_nSendPacketIndex = 16364413;
            mu_nReceivePacketIndex = 16364413;
            socket = (SocketConnection) Connector.open( address );
            input = ( (InputConnection) socket ).openDataInputStream();
            output = ( (OutputConnection) socket ).openDataOutputStream();
            reader = new ReaderThread( this );
            writer = new WriterThread( this );
            state = STATE_CONNECTED;
        }
        catch( IOException pException )
        {
            System.out.println( "connection failed" ); //$NON-NLS-1$
            // On failure, close() stops whichever workers were already created and leaves the
            // client CLOSED.
            close();
            pException.printStackTrace();
        }
    }


    public final boolean isClosed()
    {
        return ( state == STATE_CLOSED ) ? true : false;
    }


    /**
     * Stops the workers by clearing their thread fields, so each loop exits at its next check,
     * then closes the streams and the socket, ignoring errors. Each step checks for null, so the
     * reader, the writer and run() can all call it, even more than once.
     */
    public final void close()
    {
        if( writer != null )
        {
            writer.stop();
            writer = null;
        }
        if( reader != null )
        {
            reader.stop();
            reader = null;
        }
        if( input != null )
        {
            try
            {
                input.close();
            }
            catch( IOException ioe )
            {
            }
            input = null;
        }
        if( output != null )
        {
            try
            {
                output.close();
            }
            catch( IOException ioe )
            {
            }
            output = null;
        }
        if( socket != null )
        {
            try
            {
                socket.close();
            }
            catch( IOException ioe )
            {
            }
            socket = null;
        }
        state = STATE_CLOSED;
    }


    /**
     * Handles queued payloads in arrival order on the caller's thread. Each one is removed only
     * after its handler returns, so an IOException from a handler leaves it at the head, to be
     * handled again on the next call.
     */
    public final void dispatchReceived() throws IOException
    {
        while( received_packets.size() > 0 )
        {
            // Get the packet
            // Packet = |SENDER_ID 4Byte |DATA
            byte[] packet = (byte[]) received_packets.elementAt( 0 );
            ByteArrayInputStream data_stream = new ByteArrayInputStream( packet );
            DataInputStream data_input = new DataInputStream( data_stream );
            // A payload shorter than 4 bytes makes readInt throw EOFException. The top byte of the
            // id picks the group: for an id of 0x02000005, id >> 24 is 0x02, which goes to
            // MessageCodec. Ids with the sign bit set give a negative group and fall to default.
            int SENDER_ID = data_input.readInt();
            int DATA_LEN = packet.length - 4;
            byte[] DATA = new byte[DATA_LEN];
            for( int i = 0; i < DATA.length; i++ )
            {
                DATA[i] = data_input.readByte();
            }
            data_input.close();
            data_stream.close();
            // branch data by request group id
            switch( SENDER_ID >> 24 )
            {
                case 0x01:
                    ( (GameCanvas2) GameScreen.instance ).setAllActive( true );
                    GameProtocol.handleMessage( SENDER_ID, DATA );
                    break;
                case 0x02:
                    MessageCodec.handleMessage( SENDER_ID, DATA );
                    break;
                case 0x03:
                case 0x04:
                case 49:
                case 10:
                case 0x25:
                case 0x26:
                case 0x28:
                case 0x07:
                case 0x05:
                case 12:
                case 0xf:
                case 0x17:
                case 21:
                case 32:
                    PacketHandler.applyPacket( SENDER_ID, DATA );
                    break;
                case 0x06:
                case 0x09:
                case 11:
                case 13:
                case 17:
                {
                    ( (GameCanvas2) GameScreen.instance ).setAllActive( true );
                    // these groups are handled by their full request id
                    ByteArrayInputStream state_stream = new ByteArrayInputStream( DATA );
                    DataInputStream state_input = new DataInputStream( state_stream );
                    // These groups are not forwarded; the few full ids listed are decoded here,
                    // and any other id in these groups is dropped.
                    switch( SENDER_ID )
                    {
                        case 100667397:
                        {
                            // The body is an 8-byte entity id, then a 1-byte state; when no entity
                            // matches, the state byte is never read.
                            GameObject gameObject = (GameObject) EntityManager.findById( state_input.readLong() );
                            if( gameObject != null )
                            {
                                gameObject.state = state_input.readByte();
                                if( gameObject.kind == 5 )
                                {
                                    ActionBar.getInstance().snapTilesToPosition();
                                }
                            }
                            break;
                        }
                        case 100667398:
                            // Java evaluates the arguments left to right, so the byte is read
                            // before the boolean, which matches the body layout.
                            ActionBar.getInstance().applyCooldown( state_input.readByte(), state_input.readBoolean() );
                            break;
                        case 100667401:
                            ActionBar.getInstance().refreshPending = true;
                            break;
                        case 218107904:
                            GameScreen.instance.badgeCount = state_input.readByte();
                            break;
                        default:
                            break;
                    }
                    state_input.close();
                    state_stream.close();
                    break;
                }
                case 18:
                    ChatPanel.handleMessage( SENDER_ID, DATA );
                    break;
                default:
                    break;
            }
            received_packets.removeElementAt( 0 );
        }
    }


    /**
     * Synchronized against other senders. It builds the plain packet: a 4-byte id, then either
     * CacheItem.buildMessage(id) when pMsg is null or a writeUTF string with its 2-byte length. It
     * queues the packet and starts the connection thread on first use. Packets queued before the
     * connection is up wait until state reaches CONNECTED.
     */
    public final synchronized void sendPacket( int pRequestId, String pMsg )
    {
        if( state == STATE_NONE )
        {
            state = STATE_CONNECTING;
            sendQueue.removeAllElements();
            received_packets.removeAllElements();
            Thread t = new Thread( this );
            t.start();
        }
        // An IOException while building is swallowed, and the packet is then not queued.
        try
        {
            // Packet = |SENDER_ID 4Byte |DATA
            ByteArrayOutputStream data_stream = new ByteArrayOutputStream();
            DataOutputStream data_output = new DataOutputStream( data_stream );
            data_output.writeInt( pRequestId );
            if( pMsg == null )
            {
                data_output.write( CacheItem.buildMessage( pRequestId ) );
            }
            else
            {
                data_output.writeUTF( pMsg );
            }
            sendQueue.addElement( data_stream.toByteArray() );
            data_output.close();
            data_stream.close();
        }
        catch( IOException e )
        {
        }
    }


    /**
     * Writes the string's bytes in the platform default encoding straight to the socket, without
     * the queue, length prefix, checksum or scrambling. It needs a connected client, since output
     * is set only between run() and close().
     */
    public final void sendRaw( String message ) throws IOException
    {
        output.write( message.getBytes() );
        output.flush();
    }


    // Scrambles one outgoing byte with the per-packet key
    private static byte encodeByte( byte pPacket, byte pXorKey )
    {
        // Adds the key modulo 256, inverts the bits, then XORs with the key shifted left once. For
        // example, byte 0x10 with key 0x02: 0x10+0x02=0x12, ~0x12=0xED, 0xED^0x04=0xE9.
        byte b1 = (byte) ( ( pPacket & 0xFF ) + pXorKey );
        byte b2 = (byte) ( ( b1 % 256 ) & 0xFF );
        b2 = (byte) ~b2;
        int b3 = pXorKey << 1;
        return (byte) ( b2 ^ b3 );
    }


    // Reverses encodeByte for one incoming byte
    private static byte decodeByte( byte pPacket, byte pXorKey )
    {
        // (d3) xor (xor key << 1)
        byte b1 = (byte) ( pPacket ^ ( pXorKey << 1 ) );
        // (d2) ~ (d3)
        byte b2 = (byte) ~b1;
        // (d1) d2 - (xor key)
        int b3 = ( ( b2 & 0xFF ) + 256 - pXorKey ) % 256;
        // With the same example, 0xE9^0x04=0xED, ~0xED=0x12 and (0x12+256-0x02)%256=0x10, giving
        // back the input. Adding 256 keeps the sum non-negative for any key from -128 to 127.
        return (byte) b3;
    }


    /**
     * Shared by all clients: the number of queued packets flushed and the number of readIncoming
     * calls made while connected.
     */
    private static int sent = 0;
    private static int read = 0;



    /**
     * Called repeatedly by WriterThread and does nothing until CONNECTED. It writes each queued
     * packet as a 2-byte length, an encoded checksum byte and the encoded body. A packet is
     * removed from the queue only after its bytes are written, so a failed write leaves it queued.
     */
    static void flushOutgoing( NetworkClient pClient ) throws IOException
    {
        if( pClient.state == STATE_CONNECTED )
        {
            while( pClient.sendQueue.size() > 0 )
            {
                ++sent;
                byte[] packet = (byte[]) pClient.sendQueue.elementAt( 0 );
                if( packet == null )
                {
                    packet = null;
                }
                else
                {
                    pClient.mu_nSendPacketIndex++;
                    // The counter wraps back to its start value rather than overflowing; the
                    // receive counter follows the same rule.
                    if( pClient.mu_nSendPacketIndex == Integer.MAX_VALUE )
                    {
                        pClient.mu_nSendPacketIndex = 16364413;
                    }
                    // The counter stays positive, so % 256 gives 0..255, and the key is its
                    // bitwise complement. For example, counter 258 gives 2 and key ~2 = 0xFD.
                    byte xorKey = (byte) ~( pClient.mu_nSendPacketIndex % 256 );
                    int checkSum = 0;
                    for( int i = 0, iE = packet.length; i < iE; i++ )
                    {
                        // The checksum sums the plain bytes as signed values before each is
                        // encoded. For example, bytes 100 and 100 sum to 200, and the byte cast
                        // below turns that into -56.
                        checkSum += packet[i];
                        packet[i] = encodeByte( packet[i], xorKey );
                    }
                    checkSum = (byte) ( checkSum % 256 );
                    // encoded checksum goes in front of the encoded data
                    byte[] encodedPacket = new byte[packet.length + 1];
                    System.arraycopy( packet, 0, encodedPacket, 1, packet.length );
                    encodedPacket[0] = encodeByte( (byte) checkSum, xorKey );
                    packet = encodedPacket;
                }
                GameScreen.flowBytes += packet.length;
                // The length counts the checksum byte as well as the body.
                pClient.output.writeShort( packet.length );
                pClient.output.write( packet );
                pClient.sendQueue.removeElementAt( 0 );
                pClient.output.flush();
            }
        }
    }


    /**
     * Called in a loop by ReaderThread. readShort blocks until a frame header arrives, then the
     * empty-bodied for loop keeps calling read until the whole frame is buffered. Frames with a
     * non-positive length are skipped.
     */
    static void readIncoming( NetworkClient pClient ) throws IOException
    {
        if( pClient.state == STATE_CONNECTED )
        {
            ++read;
            short packetLen = pClient.input.readShort();
            if( packetLen > 0 )
            {
                GameScreen.flowBytes += packetLen;
                byte[] packet = new byte[packetLen];
                for( int offset = 0; ( packet.length - offset ) != 0; offset += pClient.input.read( packet, offset, packet.length
                        - offset ) )
                {
                }
                if( packet == null )
                {
                    packet = null;
                }
                else
                {
                    pClient.mu_nReceivePacketIndex++;
                    if( pClient.mu_nReceivePacketIndex == Integer.MAX_VALUE )
                    {
                        pClient.mu_nReceivePacketIndex = 16364413;
                    }
                    // Like flushOutgoing, the counter advances once per frame, so a lost or extra
                    // frame shifts every later key.
                    byte xorKey = (byte) ~( pClient.mu_nReceivePacketIndex % 256 );
                    int checkSum = 0;
                    // Body bytes start at index 1, and the sum uses their decoded values, matching
                    // how the sender summed the plain bytes.
                    for( int i = 1, iE = packet.length; i < iE; i++ )
                    {
                        packet[i] = decodeByte( packet[i], xorKey );
                        checkSum += packet[i];
                    }
                    packet[0] = decodeByte( packet[0], xorKey );
                    checkSum = (byte) ( checkSum % 256 );
                    // A mismatch discards the frame and closes the whole connection.
                    if( packet[0] != checkSum )
                    {
                        pClient.close();
                        return;
                    }
                    byte[] decodedPacket = new byte[packet.length - 1];
                    System.arraycopy( packet, 1, decodedPacket, 0, packet.length - 1 );
                    packet = decodedPacket;
                }
                // The first decoded byte is a compression flag: 0x01 sends the rest through the
                // decompressor, and any other value leaves it as is.
                boolean compressed = ( packet[0] == 0x01 ) ? true : false;
                byte[] data = new byte[packet.length - 1];
                System.arraycopy( packet, 1, data, 0, data.length );
                if( compressed )
                {
                    data = sm_decompressor.decompress( data );
                }
                pClient.received_packets.addElement( data );
            }
        }
    }
}
