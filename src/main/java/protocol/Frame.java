package protocol;

import ble2.BleUtils;

import java.util.Arrays;

/**
 * One transport frame: [control flags u8][sequence u8][message length u16 LE][payload]. Flags:
 * FIRST 0x01, LAST 0x02, ACK 0x08 (an ack frame is 0x0B); 0x04 asks the receiver for an ack.
 */
public class Frame {
    private static final int ACK_REQUIRED = 0x04;
    private int controlFlags;
    private int sequence;
    private int messageLength;
    private byte[] payload = new byte[0];

    public Frame() {
    }

    /** Parses a received frame; throws ArrayIndexOutOfBoundsException if it is too short. */
    public Frame(byte[] raw) {
        controlFlags = BleUtils.readUnsignedByte(raw, 0);
        sequence = BleUtils.readUnsignedByte(raw, 1);
        messageLength = BleUtils.readUInt16LE(raw, 2);
        payload = Arrays.copyOfRange(raw, 4, raw.length);
    }

    public int getControlFlags() {
        return controlFlags & ~ACK_REQUIRED;
    }

    public void setControlFlags(int controlFlags) {
        this.controlFlags = controlFlags;
    }

    public boolean isAckRequired() {
        return (controlFlags & ACK_REQUIRED) != 0;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setMessageLength(int messageLength) {
        this.messageLength = messageLength;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] toBytes() {
        byte[] out = new byte[4 + payload.length];
        BleUtils.writeByte(out, controlFlags, 0);
        BleUtils.writeByte(out, sequence, 1);
        BleUtils.writeUInt16LE(out, messageLength, 2);
        BleUtils.copyBytes(out, payload, 4);
        return out;
    }
}
