package message;

/**
 * A SORC protocol message. Its bytes start with the one-byte message type, which is also its id;
 * the body follows. Type ids: 1 initial challenge, 2 challenge response, 3 BLOB version, 4 CRAM
 * response, 8 BLOB, 9 BLOB ack, 10 BLOB request, 12 service grant request, 13 device event,
 * 14 disconnect, 47 bulk request, 48 bulk response, 97 heartbeat. Multi-byte numbers are little
 * endian; byte strings carry a 4-byte length before them.
 */
public abstract class Message {
    private int messageId;

    protected Message(int messageId) {
        this.messageId = messageId;
    }

    protected Message() {
    }

    public int getMessageId() {
        return messageId;
    }

    /** Reads a whole message, type byte included. */
    public void decode(byte[] in) {
        messageId = in[0] & 0xFF;
    }
}
