package app.jalnoro;

import java.util.UUID;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.Validator2;

/**
 * Immutable holder tying one device id to its lease token and lease token blob; no argument is
 * checked for null.
 */
class DeviceSession {

    private UUID deviceId;
    private LeaseToken leaseToken;
    private Validator2 leaseTokenBlob;

    DeviceSession(UUID deviceId, LeaseToken leaseToken, Validator2 leaseTokenBlob) {
        this.deviceId = deviceId;
        this.leaseToken = leaseToken;
        this.leaseTokenBlob = leaseTokenBlob;
    }

    Validator2 getLeaseTokenBlob() {
        return leaseTokenBlob;
    }

    UUID getDeviceId() {
        return deviceId;
    }

    LeaseToken getLeaseToken() {
        return leaseToken;
    }
}
