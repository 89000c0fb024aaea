/*
 * Maps the integer response codes in bulk transfer replies to named constants and back; fromInt
 * turns a received code into a constant and falls back to UNKNOWN_BULK_RESPONSE_CODE for any code
 * not listed.
 */
package com.teldetec.secureaccess.ble.model.mobile_bulk;

public enum BulkResponseCode {
    /**
     * Returned by fromInt for unlisted codes; a received -1 also matches this constant directly.
     */
    UNKNOWN_BULK_RESPONSE_CODE(-1),
    CONFIG_UPDATE_NO_MATCHING_ANCHOR(100),
    CONFIG_UPDATE_SIGNATURE_MISMATCH(101),
    CONFIG_UPDATE_FIRMWARE_MISMATCH(102),
    CONFIG_UPDATE_OLD_REVISION(103),
    BULK_METADATA_ERROR(104),

    APPLY_UPDATE_OLD_REVISION(105),
    APPLY_UPDATE_NO_MATCHING_ANCHOR(106),
    APPLY_UPDATE_UNKNOWN_STRATEGY(107),
    APPLY_UPDATE_SIGNATURE_MISMATCH(108),

    CONFIG_UPDATE_CONTENTS_INVALID(109),
    APPLY_UPDATE_CONTENTS_INVALID(110),

    CONFIG_UPDATE_DOWNLOADED(120),
    APPLY_UPDATE_SUCCESS(121),
    APPLY_UPDATE_FAILURE(122),

    CONFIG_UPDATE_DISCARDED(125),
    APPLY_UPDATE_DISCARDED(126),

    CONFIG_UPDATE_COLLECTED(127),
    APPLY_UPDATE_COLLECTING_CONFIGS(130),
    APPLY_UPDATE_WAITING_FOR_APPLICATION(131),
    APPLY_UPDATE_APPLICATION_SUCCESS(132),
    APPLY_UPDATE_APPLICATION_FAILURE(134),

    APPLY_UPDATE_REGISTRY_UPDATE_SUCCESS(135),
    APPLY_UPDATE_REGISTRY_UPDATE_FAILURE(136),

    CONFIG_UPDATE_BLE_TRANSFER_ERROR(137),
    CONFIG_UPDATE_BLE_VERSION_MISMATCH(138),
    CONFIG_UPDATE_ALREADY_IN_STORAGE(139),
    APPLY_UPDATE_ALREADY_IN_STORAGE(140);

    private final int code;

    BulkResponseCode(int code) {
        this.code = code;
    }

    /**
     * Scans values() in declaration order, and since every code is distinct at most one constant
     * matches. Example: fromInt(121) gives APPLY_UPDATE_SUCCESS, while fromInt(133) gives
     * UNKNOWN_BULK_RESPONSE_CODE because 133 is not listed.
     */
    public static BulkResponseCode fromInt(int code) {
        for (BulkResponseCode response : BulkResponseCode.values()) {
            if (response.getCode() == code)
                return response;
        }

        return UNKNOWN_BULK_RESPONSE_CODE;
    }

    public int getCode() {
        return code;
    }
}
