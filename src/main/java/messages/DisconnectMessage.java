package messages;

import message.Codec;
import message.DataMessage;

/** Type 14, asks the other side to end the session; no body. */
public class DisconnectMessage extends DataMessage {

    public DisconnectMessage() {
        super(14);
    }

    @Override
    public byte[] encode() {
        return Codec.allocate(14, 0);
    }
}
