/*
 * Sends the charge pages' SMS (the "send" and "sms" commands) through the Wireless Messaging API on
 * its own thread, so the paint and key threads do not wait: count text messages to sms://number on
 * one connection, which is then closed, and the player is told whether they went. limit (the charge
 * amount given with the "send1" command) and smsNumber (the service number from the billing reply)
 * are kept for the callers.
 */
package main;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread {

    public static int limit;
    public static String smsNumber;

    private int count;
    private String text;
    private String number;

    private SmsSender(int count, String text, String number) {
        this.count = count;
        this.text = text;
        this.number = number;
    }

    // count messages with this text to that number
    public static void sendSms(int count, String text, String number) {
        new SmsSender(count, text, number).start();
    }

    public void run() {
        String outcome = "SMS sent.";
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            for (int i = 0; i < count; i++) {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
            }
        } catch (Exception e) {
            // no SMS service, no connection, or a message refused
            e.printStackTrace();
            outcome = "SMS could not be sent.";
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GameScreen.instance.showMessage(outcome);
    }
}
