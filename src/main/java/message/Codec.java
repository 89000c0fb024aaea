package message;

import ble2.BleUtils;

import java.util.Arrays;

/** Helpers to read and write message bodies after the type byte. */
public final class Codec {
    private Codec() {
    }

    /** Allocates a message of the given type with room for the body. */
    public static byte[] allocate(int type, int bodyLength) {
        byte[] out = new byte[1 + bodyLength];
        BleUtils.writeByte(out, type, 0);
        return out;
    }

    public static byte[] read(byte[] in, int index, int length) {
        return Arrays.copyOfRange(in, index, index + length);
    }

    /** Reads a byte string written by BleUtils.writeLengthPrefixed. */
    public static byte[] readLengthPrefixed(byte[] in, int index) {
        return read(in, index + 4, BleUtils.readInt32LE(in, index));
    }
}
