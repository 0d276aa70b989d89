/*
 * Stand-in for the device's SMS sending. The Wireless Messaging API (javax.wireless.messaging) is
 * not on this build's class path (microemu-midp 2.0.4), so nothing is sent: sendSms tells the
 * player that the message could not be sent. limit (the charge amount given with the "send1"
 * command) and smsNumber (the service number from the billing reply) are kept for the callers.
 */
package main;

public final class SmsSender {

    public static int limit;
    public static String smsNumber;

    // count messages with this text to that number
    public static void sendSms(int count, String text, String number) {
        GameScreen.instance.showMessage("SMS could not be sent: this device has no SMS service.");
    }
}
