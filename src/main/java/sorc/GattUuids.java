package sorc;

import java.util.UUID;

/**
 * GATT service and characteristics of the SORC. The repository does not name the SORC's own
 * UUIDs; DEFAULT holds placeholder values in the vendor-specific 16-bit range.
 */
public final class GattUuids {
    public static final UUID CLIENT_CONFIG_DESCRIPTOR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final GattUuids DEFAULT = new GattUuids(
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));

    private final UUID service;
    private final UUID write;
    private final UUID notify;

    private GattUuids(UUID service, UUID write, UUID notify) {
        this.service = service;
        this.write = write;
        this.notify = notify;
    }

    public UUID getServiceUuid() {
        return service;
    }

    public UUID getWriteCharacteristicUuid() {
        return write;
    }

    public UUID getNotifyCharacteristicUuid() {
        return notify;
    }
}
