/* Stand-in for the phone's Wireless Messaging API (JSR 120): only what the game calls. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    public Message newMessage(String type);
    public void send(Message message) throws IOException;
}
