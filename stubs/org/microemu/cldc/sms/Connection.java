// Stand-in for the operator's SMS centre and its paid-message service, which is not rebuilt.
// MicroEmulator's Connector opens "sms://<number>" through this class. It answers unpaid: send
// fails unless a test's own call sets paid. It keeps the address and text of each message it
// accepted, so a test can read them.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    public static boolean paid = false;

    /** each accepted message as {address, text} */
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("message not sent: the service is not paid");
        }
        sent.addElement(new String[] {address, ((Text) message).text});
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
