package app.jalnoro;

import java.util.UUID;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;

/**
 * Immutable holder tying one device id to its lease token and lease token blob; no argument is
 * checked for null.
 */
class DeviceSession {

    private UUID deviceId;
    private LeaseToken leaseToken;
    private LeaseTokenBlob leaseTokenBlob;

    DeviceSession(UUID deviceId, LeaseToken leaseToken, LeaseTokenBlob leaseTokenBlob) {
        this.deviceId = deviceId;
        this.leaseToken = leaseToken;
        this.leaseTokenBlob = leaseTokenBlob;
    }

    LeaseTokenBlob getLeaseTokenBlob() {
        return leaseTokenBlob;
    }

    UUID getDeviceId() {
        return deviceId;
    }

    LeaseToken getLeaseToken() {
        return leaseToken;
    }
}
