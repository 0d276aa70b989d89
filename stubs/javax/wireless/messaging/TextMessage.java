/*
 * Stand-in for the phone's SMS: a text message of the Wireless Messaging API (JSR 120), with the
 * one member main.SmsSender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
