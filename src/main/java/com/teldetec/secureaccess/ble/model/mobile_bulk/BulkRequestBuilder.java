package com.teldetec.secureaccess.ble.model.mobile_bulk;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;

import ble2.BleUtils;
import messages.BulkMessage;

public final class BulkRequestBuilder {
    private byte[] anchor;
    private int revision;
    private byte[] typeName;
    private byte[] contents;

    /**
     * anchor must be a UUID string that BleUtils can convert. typeName is encoded as US-ASCII, so
     * unmappable characters become replacement bytes. contents is stored by reference.
     */
    public BulkRequestBuilder(@NonNull String anchor, int revision, @NonNull String typeName, @NonNull byte[] contents) {
        this.anchor = BleUtils.uuidToBytes(anchor);
        this.revision = revision;
        this.typeName = typeName.getBytes(Charset.forName("US-ASCII"));
        this.contents = contents;
    }

    public BulkMessage toPayload() {
        return new BulkMessage(anchor, revision, typeName, contents);
    }
}
