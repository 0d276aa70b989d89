/*
 * Loads UI forms from plain or encoded streams, stacks them on the active form, and turns widget
 * action strings into traffic on a shared network connection. apply splits each action on colons
 * and uses the first token's leading letter to choose one of these: send a packet on the current
 * connection, log in, run a command, or reconnect to another address. Login records the device id
 * and, when a bind is pending, saves the credentials through GameResources before it opens the
 * socket. The static connection is replaced on every login or reconnect, so every later send goes
 * to the newest one.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import unnamed.Card;
import unnamed.GameCanvas2;
import unnamed.ItemCallback;
import unnamed.NetworkClient;
import unnamed.Painter;
import unnamed.TileMap;
import unnamed.UiWidget;
import unnamed.Widget;

/**
 * Main game screen that manages network connection and UI.
 * Implements ItemCallback, Painter, and Runnable interfaces.
 */
public final class GameScreen extends GameCanvas2 implements ItemCallback, Painter, Runnable {

    public static int charWidth;
    public static int lineHeight;

    // Instance fields
    private TileMap bgmPlayer;

    // ==========================================
    // NetworkClient
    // ==========================================

    public static NetworkClient connection;

    // ==========================================
    // UI / Widget
    // ==========================================

    public static GameScreen instance;

    public static String loginName;

    public static int counter;

    public static String serverUrl = "http://203.0.113.1:80";
    public static String registerUrl = passportUrl + "register";
    public static String passwordUrl = passportUrl + "password";
    private static String primaryKeyName;
    private static String oldKey;
    public boolean guestMode;
    public static String deviceId;
    private int animationTick = 0;

    /**
     * Holds two entries, the joined "ip:port:device:tokens" string and the tokens alone, filled
     * only while bindPending is set.
     */
    private static String[] credentials;

    private static boolean hasAccountSuffix;
    /**
     * When true, the next handleLogin saves the credentials and then clears this flag, so only
     * that first login writes them.
     */
    private static boolean bindPending;

    public static boolean autoStart;

    /**
     * The request of type 7 is handed to MessageQueue rather than being sent here.
     */
    private static void openBindPage() {
        NetRequest netSystem;
        (netSystem = new NetRequest((byte) 7)).bindState = 0;
        netSystem.setUrl(serverUrl + "/passport/ui?ui=bind.xml");
        MessageQueue.enqueue(netSystem);
    }

    /**
     * A null stream is ignored, so no empty form gets attached.
     */
    public final void loadForm(InputStream uiStream) {
        if (uiStream == null) {
            return;
        }
        showForm(uiStream);
    }

    /**
     * openEncodedResource returns null on an IOException, and that null goes straight on to
     * showForm.
     */
    public final void loadResource(String uiResourceName) {
        showForm(openEncodedResource(uiResourceName));
    }

    /**
     * Opens an encoded resource by reading and decrypting its data. Resources
     * are stored
     * with inverted bit values for simple obfuscation. The first 4 bytes
     * indicate the data length,
     * followed by the encoded byte data.
     * 
     * @param resourceName the name of the resource to open
     * @return an InputStream of the decoded resource data
     */
    public static InputStream openEncodedResource(String resourceName) {
        try {
            InputStream inputStream = "".getClass().getResourceAsStream(resourceName);
            // Read 4-byte length header (big-endian)
            int dataLength = ((inputStream.read() & 0xff) << 24)
                    | ((inputStream.read() & 0xff) << 16)
                    | ((inputStream.read() & 0xff) << 8)
                    | (inputStream.read() & 0xff);
            // Header bytes 00 00 01 00 give dataLength 256, so 256 encoded bytes are read after
            // them.
            byte[] decodedBuffer = new byte[dataLength];
            // Decode bytes by inverting bits (XOR with 0xFF)
            for (int index = 0; index < dataLength; index++) {
                // read returns an int, and the cast after the XOR keeps only its low 8 bits.
                decodedBuffer[index] = (byte) (inputStream.read() ^ 0xff);
            }
            inputStream.close();
            // The whole payload sits in memory and the source is already closed, so the returned
            // stream does not depend on the resource.
            return new ByteArrayInputStream(decodedBuffer);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * The screen is passed to Card twice, and any exception from load, not only an IOException,
     * gives a null result.
     */
    public final Card parseForm(InputStream uiStream) {
        Card uiForm = new Card(this, this);
        try {
            uiForm.load(uiStream, "form");
        } catch (Exception exception) {
            exception.printStackTrace();
            uiForm = null;
        }
        return uiForm;
    }

    private void showForm(InputStream uiStream) {
        Card uiForm;
        if ((uiForm = parseForm(uiStream)) == null) {
            return;
        }
        // A painter is set only when grow returns true.
        if (uiForm.grow()) {
            uiForm.setPainter(this);
        }
        // The new form nests inside the active form if there is one, and is attached to the screen
        // directly otherwise.
        if (getActiveForm() != null) {
            getActiveForm().attach(uiForm);
        } else {
            this.attach(uiForm);
        }
        setPausedAll(true);
    }

    public final void apply(Widget uiWidget, String actionKey) {
        StringBuffer actionBuffer = new StringBuffer(actionKey);
        // Example: "r:sm:1A:data" reads type "r", then "sm", then action 0x1A = 26, pauses
        // everything, and sends 26 with "data". "r:1A:data" also sends 26 but unpauses.
        String actionType = UiWidget.readToken(actionBuffer, ':');
        if (actionType.startsWith("r")) {
            StringBuffer actionBuff = actionBuffer;
            GameCanvas2 screen = this;
            int action;
            if ((actionType = UiWidget.readToken(actionBuff, ':')).equals("sm")) {
                action = Integer.parseInt(UiWidget.readToken(actionBuff, ':'), 16);
                screen.setPausedAll(true);
            } else {
                action = Integer.parseInt(actionType, 16);
                screen.setPausedAll(false);
            }
            connection.sendPacket(action, actionBuff.toString());
            return;
        }
        // "u" actions always pause, and their second token is parsed as hex.
        if (actionType.startsWith("u")) {
            StringBuffer actionBuffx = actionBuffer;
            GameCanvas2 screenx = this;
            int actionID = Integer.parseInt(actionType = UiWidget.readToken(actionBuffx, ':'), 16);
            screenx.setPausedAll(true);
            connection.sendPacket(actionID, actionBuffx.toString());
            return;
        }
        // Only the first letter of the type is tested, and the r and u checks run before n, g and
        // c.
        if (actionType.startsWith("n")) {
            handleLogin(actionBuffer);
        } else if (actionType.startsWith("g")) {
            handleCommand(actionBuffer);
        } else if (actionType.startsWith("c")) {
            StringBuffer actionBuffer2 = actionBuffer;
            GameScreen screen = this;
            this.setPausedAll(false);
            actionType = UiWidget.readToken(actionBuffer2, ':');
            String serverAddress = UiWidget.readToken(actionBuffer2, ':');
            if (!actionBuffer2.toString().equals("")) {
                actionType = actionType + ":" + actionBuffer2.toString();
            }
            // The previous connection is closed before it is replaced, so at most one stays open
            // in this branch.
            if (connection != null) {
                connection.close2();
            }
            connection = new NetworkClient("socket://" + serverAddress);
            int command = Integer.parseInt(actionType, 16);
            connection.sendPacket(command, actionType);
            screen.animationTick = 0;
        }
    }

    /**
     * Reads four tokens in order: server IP, port, device id and account tokens.
     */
    private void handleLogin(StringBuffer actionBuffer) {
        this.setPausedAll(false);
        String serverIp = UiWidget.readToken(actionBuffer, ':');
        String serverPort = UiWidget.readToken(actionBuffer, ':');
        String deviceIdement = UiWidget.readToken(actionBuffer, ':');
        String accTokens = UiWidget.readToken(actionBuffer, ':');

        deviceId = deviceIdement;

        if (bindPending) {

            if (credentials == null) {
                credentials = new String[2];
            }

            credentials[0] = serverIp + ":" + serverPort + ":" + deviceIdement + ":" + accTokens;
            credentials[1] = accTokens;

            // The device id is stored under primaryKeyName and the credential pair under oldKey.
            GameResources.saveStrings(new String[] { deviceId }, primaryKeyName);
            GameResources.saveStrings(new String[] { credentials[0], credentials[1] }, oldKey);

            bindPending = false;
        }
        // The two packets are always sent in this order, the first carrying the device id and the
        // second a null payload.
        connection = new NetworkClient("socket://" + serverIp + ":" + serverPort);
        connection.sendPacket(0x1000011, deviceId);
        connection.sendPacket(0x1000000, null);

        // With autoStart, three more packets follow and the screen moves to state 3.
        if (autoStart) {
            connection.sendPacket(0x12000002, null);
            connection.sendPacket(0x3000004, null);
            connection.sendPacket(0x3000007, null);
            setState((byte) 3);
        }
        guestMode = false;
        animationTick = 0;

        hasAccountSuffix = true;

    }

}
