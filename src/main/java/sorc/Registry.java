package sorc;

import ble2.SorcScanner;

import java.util.Set;
import java.util.UUID;

/**
 * An interceptor registered on the SDK: it sees scan results and service grant results before
 * the app's listener, and may reserve service grant ids.
 */
public interface Registry {

    enum InterceptorAction {
        REGISTER, UNREGISTER, UPDATE
    }

    String name();

    Set<UUID> getConsumedDeviceIds();

    void handleDisconnect();

    boolean isReservedServiceGrant(short grantId);

    boolean isRequestingServiceGrant(short grantId);

    boolean consumeServiceGrantResult(short grantId, BleEvents.GrantResult result, String payload);

    boolean consumeScanResult(SorcScanner.Result result);
}
