package app.jalnoro;

import java.util.UUID;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.Validator2;

/**
 * Immutable holder tying one device id to its lease and lease kind; no argument is checked for
 * null.
 */
class DeviceSession {

    private UUID deviceId;
    private LeaseToken leaseKind;
    private Validator2 lease;

    DeviceSession(UUID deviceId, LeaseToken leaseKind, Validator2 lease) {
        this.deviceId = deviceId;
        this.leaseKind = leaseKind;
        this.lease = lease;
    }

    Validator2 getLease() {
        return lease;
    }

    UUID getDeviceId() {
        return deviceId;
    }

    LeaseToken getLeaseKind() {
        return leaseKind;
    }
}
