/*
 * Stand-in for the phone's SMS: the connection Connector.open("sms://<number>") gives in the
 * Wireless Messaging API (JSR 120), with the members main.SmsSender calls. The emulator's
 * org.microemu.cldc.sms.Connection implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
