/*
 * Names the two bulk kinds and their numeric type ids, 10 and 20.
 */
package com.teldetec.secureaccess.ble.model.mobile_bulk;

public enum BulkType {
    CONFIG_BULK(10),
    APPLY_BULK(20);

    final int typeId;

    BulkType (int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }
}
