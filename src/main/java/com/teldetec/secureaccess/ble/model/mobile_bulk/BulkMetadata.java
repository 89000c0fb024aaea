package com.teldetec.secureaccess.ble.model.mobile_bulk;

import java.nio.charset.Charset;

import ble2.BleUtils;
import bulk.BulkMetadataRecord;

public final class BulkMetadata {
    private String anchor;
    private String bulkId;
    private String revision;
    private int responseCode;

    /**
     * The bulk id bytes are turned back into a UUID string. Anchor and revision are decoded as
     * US-ASCII, so any byte above 0x7F becomes the replacement character.
     */
    public static BulkMetadata parse(BulkMetadataRecord record) {
        BulkMetadata metadata = new BulkMetadata();
        metadata.bulkId = BleUtils.bytesToUuid(record.getBulkId());
        metadata.anchor = new String(record.getAnchor(), Charset.forName("US-ASCII"));
        metadata.revision = new String(record.getRevision(), Charset.forName("US-ASCII"));
        metadata.responseCode = record.getResponseCode();

        return metadata;
    }

    public String getAnchor() {
        return anchor;
    }

    public String getBulkId() {
        return bulkId;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getRevision() {
        return revision;
    }
}
