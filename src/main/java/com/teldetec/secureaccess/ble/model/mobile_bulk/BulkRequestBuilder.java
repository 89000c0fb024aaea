package com.teldetec.secureaccess.ble.model.mobile_bulk;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;

import ble2.BleUtils;
import messages.BulkMessage;

public final class BulkRequestBuilder {
    private byte[] bulkId;
    private int typeId;
    private byte[] metadata;
    private byte[] contents;

    /**
     * bulkId must be a UUID string that BleUtils can convert. metadata is encoded as US-ASCII, so
     * unmappable characters become replacement bytes. contents is stored by reference.
     */
    public BulkRequestBuilder(@NonNull String bulkId, int typeId, @NonNull String metadata, @NonNull byte[] contents) {
        this.bulkId = BleUtils.uuidToBytes(bulkId);
        this.typeId = typeId;
        this.metadata = metadata.getBytes(Charset.forName("US-ASCII"));
        this.contents = contents;
    }

    public BulkMessage toMessage() {
        return new BulkMessage(bulkId, typeId, metadata, contents);
    }
}
