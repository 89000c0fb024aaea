/*
 * Reads a type-48 answer into the values that BulkMetadataRecord exposes. create writes such bytes
 * from strings and parses them back with the same decode, so both directions share one layout.
 * decode must run before any getter, or the getters return null or 0.
 */
package messages;

import ble2.BleUtils;
import bulk.BulkMetadataRecord;
import message.Codec;
import message.Message;

import java.nio.charset.Charset;

/**
 * Type 48, the answer to a bulk request: [bulk id 16][response code u16][anchor,
 * length-prefixed ASCII][revision, length-prefixed ASCII].
 */
public class BulkResponseMessage extends Message implements BulkMetadataRecord {
    private byte[] bulkId;
    private int responseCode;
    private byte[] anchor;
    private byte[] revision;

    /** Builds the answer the SORC would send, as the mock session does. */
    public static BulkMetadataRecord create(String bulkId, String anchor, String revision, int statusCode) {
        byte[] anchorBytes = anchor.getBytes(Charset.forName("US-ASCII"));
        byte[] revisionBytes = revision.getBytes(Charset.forName("US-ASCII"));
        // For example, anchor "a1" and revision "7" give 1 + 18 + 8 + 2 + 1 = 30 bytes, with the
        // revision's prefix at 23 + 2 = 25.
        byte[] out = Codec.allocate(48, 18 + 8 + anchorBytes.length + revisionBytes.length);
        BleUtils.copyBytes(out, BleUtils.uuidToBytes(bulkId), 1);
        BleUtils.writeUInt16LE(out, statusCode, 17);
        BleUtils.writeLengthPrefixed(out, anchorBytes, 19);
        BleUtils.writeLengthPrefixed(out, revisionBytes, 23 + anchorBytes.length);
        BulkResponseMessage message = new BulkResponseMessage();
        message.decode(out);
        return message;
    }

    @Override
    public void decode(byte[] in) {
        super.decode(in);
        bulkId = Codec.read(in, 1, 16);
        responseCode = BleUtils.readUInt16LE(in, 17);
        anchor = Codec.readLengthPrefixed(in, 19);
        // The revision's offset depends on the decoded anchor length, so the anchor must be read
        // first.
        revision = Codec.readLengthPrefixed(in, 23 + anchor.length);
    }

    @Override
    public byte[] getBulkId() {
        return bulkId;
    }

    @Override
    public byte[] getAnchor() {
        return anchor;
    }

    @Override
    public byte[] getRevision() {
        return revision;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }
}
