package message;

/** A message the phone sends in the encrypted session. */
public abstract class DataMessage extends Message {

    protected DataMessage(int messageId) {
        super(messageId);
    }

    /** The whole message, type byte included. */
    public abstract byte[] encode();
}
