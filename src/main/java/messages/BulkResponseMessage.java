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
    private byte[] label;
    private int revision;
    private byte[] signature;
    private byte[] version;

    /** Builds the answer the SORC would send, as the mock session does. */
    public static BulkMetadataRecord create(String bulkId, String anchor, String revision, int statusCode) {
        byte[] anchorBytes = anchor.getBytes(Charset.forName("US-ASCII"));
        byte[] revisionBytes = revision.getBytes(Charset.forName("US-ASCII"));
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
        label = Codec.read(in, 1, 16);
        revision = BleUtils.readUInt16LE(in, 17);
        signature = Codec.readLengthPrefixed(in, 19);
        version = Codec.readLengthPrefixed(in, 23 + signature.length);
    }

    @Override
    public byte[] getLabel() {
        return label;
    }

    @Override
    public byte[] getSignature() {
        return signature;
    }

    @Override
    public byte[] getVersion() {
        return version;
    }

    @Override
    public int getRevision() {
        return revision;
    }
}
