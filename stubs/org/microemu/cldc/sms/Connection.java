/*
 * Stand-in for the phone's SMS: MicroEmulator's Connector opens "sms://<number>" with the class
 * org.microemu.cldc.sms.Connection from the emulator's class path. Each message sent on it is
 * printed where the emulator runs ("SMS to <number>: <text>") and kept in sent; nothing is
 * delivered anywhere.
 */
package org.microemu.cldc.sms;

import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** The messages sent, as printed. */
    public static final List<String> sent = new Vector<>();

    private String number;

    public javax.microedition.io.Connection open(String name) {
        Connection connection = new Connection();
        connection.number = name.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        String line = "SMS to " + number + ": " + ((Text) message).text;
        System.out.println(line);
        sent.add(line);
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
