package session;

import message.DataMessage;
import message.Message;

/** Encryption of the session that follows the CRAM handshake. */
public interface CramSession {
    /** Starts the session with the 16 bytes both sides derived in the handshake. */
    void init(byte[] iv);

    byte[] encrypt(DataMessage message);

    /** Decrypts and parses one message; throws SecurityException if it cannot. */
    Message decrypt(byte[] data);
}
