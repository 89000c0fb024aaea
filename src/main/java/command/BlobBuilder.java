/*
 * Encodes a lease BLOB as a type-8 message, and setBlobBytes must precede build. A 100-byte blob
 * gives 105 bytes.
 */
package command;

import ble2.BleUtils;
import message.Codec;

/** Type 8, the lease BLOB: [blob, length-prefixed]. */
public class BlobBuilder {
    private byte[] blob;

    public void setBlobBytes(byte[] blob) {
        this.blob = blob;
    }

    public byte[] build() {
        byte[] out = Codec.allocate(8, 4 + blob.length);
        BleUtils.writeLengthPrefixed(out, blob, 1);
        return out;
    }
}
