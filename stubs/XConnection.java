// Stand-in for the SMS billing service: the game buys through it, and it always answers unpaid.

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class XConnection implements MessageConnection {
    /** Only test code sets this; with it false, send() reports the payment as not made. */
    public static boolean paid = false;

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        XMessage m = new XMessage();
        m.setAddress(address);
        return m;
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the billing service sends no messages");
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("payment not made");
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
