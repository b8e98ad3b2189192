// Stand-in for the SMS billing service: the purchase message the game sends through XConnection.

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public final class XMessage implements TextMessage {
    private String address;
    private String text;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    // An outgoing message has no timestamp.
    public Date getTimestamp() {
        return null;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
