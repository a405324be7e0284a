/*
 * A background thread polls every 100 ms for a request flag; on a request it sends one text
 * message to SERVICE_NUMBER over the Wireless Messaging API, sets loaded and ends, or on failure
 * goes on polling for a later request.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// ResourceLoader.java - sends the activation text messages of the purchase screens, one for each
// press that MainCanvas requests
public class ResourceLoader
    extends Thread
{
    static final String SERVICE_NUMBER = "10000000";
    static final String MESSAGE_TEXT = "00000000";
    static final int POLL_MILLIS = 100;

    static boolean loadRequested = false;
    static boolean loaded = false;

    public void run() {
        while(true) {
            boolean requested;
            // Read and cleared under the class lock so each request is taken once.
            synchronized(ResourceLoader.class) {
                requested = loadRequested;
                loadRequested = false;
            }
            if(requested) {
                try {
                    send();
                    loaded = true;
                    return;
                } catch(IOException e) {
                    // not sent: loaded stays false until a later press sends one
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch(InterruptedException e) {}
        }
    }

    private void send() throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("sms://" + SERVICE_NUMBER);
        try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(MESSAGE_TEXT);
            connection.send(message);
        } finally {
            // Closed even when building or sending fails; the exception still reaches run.
            connection.close();
        }
    }
}
