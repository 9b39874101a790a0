/*
 * Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator lacks: the message
 * members the game calls.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}
