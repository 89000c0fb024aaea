/*
 * Encodes a type-47 bulk request from four values fixed at construction. The id fills offsets 1 to
 * 16, and the type byte sits at 17. The metadata's length prefix starts at 18, and the content's
 * prefix follows the metadata at 22 + payload length.
 */
package messages;

import ble2.BleUtils;
import message.Codec;
import message.DataMessage;

/**
 * Type 47, a bulk request: [bulk id 16][bulk type u8][metadata JSON, length-prefixed]
 * [content, length-prefixed].
 */
public class BulkMessage extends DataMessage {
    private final byte[] bulkId;
    private final int typeId;
    private final byte[] payload;
    private final byte[] data;

    public BulkMessage(byte[] bulkId, int typeId, byte[] payload, byte[] data) {
        super(47);
        this.bulkId = bulkId;
        this.typeId = typeId;
        this.payload = payload;
        this.data = data;
    }

    public byte[] getBulkId() {
        return bulkId;
    }

    public int getTypeId() {
        return typeId;
    }

    /** The metadata JSON. */
    public byte[] getPayload() {
        return payload;
    }

    /** The content. */
    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] encode() {
        // For example, 10-byte metadata and 5-byte content give 1 + 17 + 8 + 10 + 5 = 41 bytes,
        // with the content prefix at offset 32.
        byte[] out = Codec.allocate(47, 17 + 8 + payload.length + data.length);
        BleUtils.copyBytes(out, bulkId, 1);
        BleUtils.writeByte(out, typeId, 17);
        BleUtils.writeLengthPrefixed(out, payload, 18);
        BleUtils.writeLengthPrefixed(out, data, 22 + payload.length);
        return out;
    }
}
