/*
 * Billing stand-in for the sms: protocol, which MicroEmulator lacks (its Connector looks up
 * org.microemu.cldc.<scheme>.Connection). It answers unpaid: send always throws, as on a phone
 * whose premium message was refused, so no purchase is ever granted by the game's own code.
 * Only test code sets paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Set by tests alone; the game never changes it. */
    public static boolean paid;

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        final String[] fields = {address, null};
        return new TextMessage() {
            public void setAddress(String value) {
                fields[0] = value;
            }

            public String getAddress() {
                return fields[0];
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }

            public String getPayloadText() {
                return fields[1];
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("message refused: " + message.getAddress());
        }
    }

    public void close() {
    }
}
