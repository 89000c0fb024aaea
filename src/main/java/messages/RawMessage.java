package messages;

import message.Message;

/** A message of a type the parser does not know. */
public class RawMessage extends Message {
}
