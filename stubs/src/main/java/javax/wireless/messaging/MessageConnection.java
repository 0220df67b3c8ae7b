// Stand-in for JSR 120 javax.wireless.messaging.MessageConnection (only the members the app calls).
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/** A connection that creates and sends messages. */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
