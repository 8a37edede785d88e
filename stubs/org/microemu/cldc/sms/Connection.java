/*
 * Stand-in for the phone's SMS service: MicroEmulator's Connector opens "sms://" addresses
 * through this class. A send prints one line with the number and the text to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
    {
        number = name.substring(name.indexOf("://") + 3);
        return this;
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message message) throws IOException
    {
        // a phone's send fails when the address holds no number
        if(!number.matches("[0-9]+")) throw new IOException("no number in the address");
        System.out.println("SMS to " + number + ": " + ((Text) message).text);
    }

    public void close()
    {
    }

    private static final class Text implements TextMessage
    {
        String text;

        public void setPayloadText(String text)
        {
            this.text = text;
        }
    }
}
