/*
 * Stand-in for the phone's SMS: a message of the Wireless Messaging API (JSR 120), which no package
 * for MicroEmulator serves. main.SmsSender only makes text messages (TextMessage).
 */
package javax.wireless.messaging;

public interface Message {
}
