package messages;

import message.Codec;
import message.DataMessage;

/** Type 97, keeps the session alive; no body. */
public class HeartbeatMessage extends DataMessage {

    public HeartbeatMessage() {
        super(97);
    }

    @Override
    public byte[] encode() {
        return Codec.allocate(97, 0);
    }
}
