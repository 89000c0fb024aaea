package com.teldetec.secureaccess.ble.model.mobile_bulk;

import java.nio.charset.Charset;

import ble2.BleUtils;
import bulk.BulkMetadataRecord;

public final class BulkMetadata {
    private String signature;
    private String label;
    private String version;
    private int revision;

    /**
     * The label bytes are turned back into a UUID string. Signature and version are decoded as
     * US-ASCII, so any byte above 0x7F becomes the replacement character.
     */
    public static BulkMetadata parse(BulkMetadataRecord record) {
        BulkMetadata metadata = new BulkMetadata();
        metadata.label = BleUtils.bytesToUuid(record.getLabel());
        metadata.signature = new String(record.getSignature(), Charset.forName("US-ASCII"));
        metadata.version = new String(record.getVersion(), Charset.forName("US-ASCII"));
        metadata.revision = record.getRevision();

        return metadata;
    }

    public String getSignature() {
        return signature;
    }

    public String getLabel() {
        return label;
    }

    public int getRevision() {
        return revision;
    }

    public String getVersion() {
        return version;
    }
}
