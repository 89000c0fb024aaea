/*
 * Encodes a type-12 request carrying one 16-bit grant id. The message is always 3 bytes, so id 5
 * becomes 0C 05 00.
 */
package messages;

import ble2.BleUtils;
import message.Codec;
import message.DataMessage;

/** Type 12, a service grant request: [grant id u16]. */
public class CommandMessage extends DataMessage {
    private final short commandId;

    public CommandMessage(short commandId) {
        super(12);
        this.commandId = commandId;
    }

    public short getCommandId() {
        return commandId;
    }

    @Override
    public byte[] encode() {
        byte[] out = Codec.allocate(12, 2);
        BleUtils.writeUInt16LE(out, commandId, 1);
        return out;
    }
}
