package command;

import message.Message;

/** Type 9, the SORC has stored the BLOB; no body. */
public class BlobAck extends Message {
}
