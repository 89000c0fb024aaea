/*
 * Requests maintenance mode service grants from the BLE controller and turns their results into a
 * MaintenanceModeStatus for the callback. The four request types are enable, disable, status query
 * and key replacement confirmation. Each request sets callInProgress, and
 * consumeServiceGrantResult accepts results only for its own codes while that flag is set. It then
 * updates the last known status and reports it. The status persists between results, so a result
 * that leaves it unchanged reports the previous value again. handleDisconnect clears an
 * outstanding request.
 */
package com.teldetec.sixsense.service.service;

import android.util.Log;

import androidx.annotation.NonNull;

import com.teldetec.sixsense.service.utils.GlobalMutexProvider;

import app.jalnoro.VehicleInterface;
import ble2.SorcScanner;
import sorc.BleEvents;
import sorc.Registry;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class CamMaintenanceAgent implements CamMaintenanceInterface {

    static final String TAG = CamMaintenanceAgent.class.getSimpleName();
    private VehicleInterface tacsInterface;

    /***********************************************
     * Service Grant Passcodes
     **********************************************/
    private static final short SERVICE_GRANT_ID_CONFIRM_KEY_REPLACEMENT = 0x000F;

    /**
     * isReservedServiceGrant claims all four codes; each request method sends exactly one of them.
     */
    private static final short SERVICE_GRANT_ID_MAINTENANCE_MODE_ENABLE = 0x000B;

    private static final short SERVICE_GRANT_ID_MAINTENANCE_MODE_DISABLE = 0x000C;

    private static final short SERVICE_GRANT_ID_MAINTENANCE_MODE_STATUS = 0x000D;

    /***********************************************
     * Service Payload flags -these will be sent as a payload of the service grant from CAM
     **********************************************/

    private static final String MAINTENANCE_MODE_ENABLED_FLAG = "ENABLED";

    /**
     * ENABLED and DISABLED are matched exactly, with case, on SUCCESS; PRECONDITIONS_FAILED is
     * matched ignoring case on FAILED.
     */
    private static final String MAINTENANCE_MODE_DISABLED_FLAG = "DISABLED";

    private static final String MAINTENANCE_MODE_PRECONDITIONS_FLAG = "PRECONDITIONS_FAILED";


    /**
     * True from a request until a non-pending result or a disconnect.
     */
    private boolean callInProgress = false;

    Callback callback;

    /**
     * Starts as UNKNOWN and keeps its last value across results.
     */
    @SuppressWarnings("CanBeFinal")
    MaintenanceModeStatus maintenanceModeStatus = MaintenanceModeStatus.UNKNOWN;

    CamMaintenanceAgent(@NonNull VehicleInterface intf, @NonNull Callback callback){
        this.tacsInterface = intf;
        this.callback = callback;

        tacsInterface.getBleController().updateInterceptor(this, Registry.InterceptorAction.REGISTER);
    }

    /**
     * Changes the stored status only for a recognised outcome. SUCCESS on the key replacement code
     * gives KEY_REPLACED whatever the payload. SUCCESS with payload "enabled" leaves the status
     * unchanged because the match is case-sensitive, and PENDING also leaves it unchanged.
     */
    private MaintenanceModeStatus updateMaintenanceModeStatus(short sgmCode, BleEvents.GrantResult result, String payload) {

        switch (result) {
            case SUCCESS:
                if (SERVICE_GRANT_ID_CONFIRM_KEY_REPLACEMENT == sgmCode) {
                    maintenanceModeStatus = MaintenanceModeStatus.KEY_REPLACED;
                } else {
                    if (MAINTENANCE_MODE_ENABLED_FLAG.equals(payload)) {
                        maintenanceModeStatus = MaintenanceModeStatus.MAINTENANCE_MODE_ENABLED;
                    } else if (MAINTENANCE_MODE_DISABLED_FLAG.equals(payload)) {
                        maintenanceModeStatus = MaintenanceModeStatus.MAINTENANCE_MODE_DISABLED;
                    }
                }
                break;
            case FAILED:
                if (MAINTENANCE_MODE_PRECONDITIONS_FLAG.equalsIgnoreCase(payload)) {
                    maintenanceModeStatus = MaintenanceModeStatus.ERROR_PRECONDITIONS;
                } else {
                    maintenanceModeStatus = MaintenanceModeStatus.ERROR_GENERIC;
                }
                break;
            case DENIED:
                maintenanceModeStatus = MaintenanceModeStatus.NOT_PERMITTED;
                break;
            case INVALID_TIME_FRAME:
                maintenanceModeStatus = MaintenanceModeStatus.LEASE_EXPIRED;
                break;
            case PENDING:
                break;
            default:
                Log.e(TAG, "Unknown service grant result code: " + result.name());
                break;
        }

        return maintenanceModeStatus;
    }

    @Override
    public void confirmKeyReplacement() {
        // The flag is set before the request, so a result that arrives right away is accepted.
        callInProgress = true;
        tacsInterface.getBleController().requestServiceGrant(SERVICE_GRANT_ID_CONFIRM_KEY_REPLACEMENT);
    }

    @Override
    public boolean consumeScanResult(SorcScanner.Result scanResult) {
        return false;
    }

    /**
     * All SGM status updates are handled through this method
     *
     * @return true if this handler was responsible for this service grant ID and will consume the result
     */
    @Override
    public boolean consumeServiceGrantResult(short sgmCode, BleEvents.GrantResult result, String payload) {
        // The code check runs outside the lock, so results for other agents' grants return false
        // without taking the mutex.
        if (!isReservedServiceGrant(sgmCode)) {
            return false;
        }

        MaintenanceModeStatus status;
        // The flag is checked and cleared under the mutex, so a result is consumed only once. A
        // pending result keeps it set for the final one. The callback runs outside the lock.
        synchronized (GlobalMutexProvider.MUTEX) {
            if (!callInProgress) {
                return false;
            }
            callInProgress = result == BleEvents.GrantResult.PENDING;
            status = updateMaintenanceModeStatus(sgmCode, result, payload);
        }
        callback.reportMaintenanceModeStatus(status);
        return true;
    }

    @Override
    public void disableMaintenanceMode() {
        callInProgress = true;
        tacsInterface.getBleController().requestServiceGrant(SERVICE_GRANT_ID_MAINTENANCE_MODE_DISABLE);
    }

    @Override
    public void enableMaintenanceMode() {
        callInProgress = true;
        tacsInterface.getBleController().requestServiceGrant(SERVICE_GRANT_ID_MAINTENANCE_MODE_ENABLE);
    }

    @Override
    public Set<UUID> getConsumedDeviceIds() {
        // A new empty set on each call: the agent claims no devices.
        return new HashSet<>();
    }

    @Override
    public void handleDisconnect() {
        // Clearing the flag makes consumeServiceGrantResult turn down results that arrive after a
        // disconnect.
        callInProgress = false;
    }

    @Override
    public boolean isRequestingServiceGrant(short sgmCode) {
        // True only for this agent's four codes, and only while a request is outstanding.
        return isReservedServiceGrant(sgmCode) && callInProgress;
    }

    @Override
    public boolean isReservedServiceGrant(short code) {
        return (code == SERVICE_GRANT_ID_MAINTENANCE_MODE_ENABLE ||
                code == SERVICE_GRANT_ID_MAINTENANCE_MODE_DISABLE ||
                code == SERVICE_GRANT_ID_MAINTENANCE_MODE_STATUS ||
                code == SERVICE_GRANT_ID_CONFIRM_KEY_REPLACEMENT);
    }

    @Override
    public String name() {
        return CamMaintenanceAgent.class.getCanonicalName();
    }

    @Override
    public void queryMaintenanceModeStatus() {
        callInProgress = true;
        tacsInterface.getBleController().requestServiceGrant(SERVICE_GRANT_ID_MAINTENANCE_MODE_STATUS);
    }
}
