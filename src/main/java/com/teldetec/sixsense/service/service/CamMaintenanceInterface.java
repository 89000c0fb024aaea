/*
 * Public contract for Car Access Module maintenance: four request methods whose outcomes arrive
 * asynchronously through Callback as a MaintenanceModeStatus. It also re-declares the Registry
 * hooks used to route service grant results. Builder constructs a CamMaintenanceAgent, which
 * registers itself with the vehicle's BLE controller.
 */
package com.teldetec.sixsense.service.service;

import androidx.annotation.NonNull;

import app.jalnoro.VehicleInterface;
import ble2.SorcScanner;
import sorc.BleEvents;
import sorc.Registry;

import java.util.Set;
import java.util.UUID;

@SuppressWarnings("unused")
public interface CamMaintenanceInterface extends Registry {
    /**
     * Successful results give the first three values, and FAILED, DENIED and lease-expiry results
     * give the error values. UNKNOWN is reported until a result sets something else.
     */
    enum MaintenanceModeStatus {
        MAINTENANCE_MODE_ENABLED,
        MAINTENANCE_MODE_DISABLED,
        KEY_REPLACED,
        LEASE_EXPIRED,
        NOT_PERMITTED,
        ERROR_GENERIC,
        ERROR_PRECONDITIONS,
        UNKNOWN
    }

    @SuppressWarnings("unused")
    interface Callback {
        /**
         * Called once for each consumed result, pending ones included, with the last known status.
         */
        void reportMaintenanceModeStatus(@NonNull MaintenanceModeStatus maintenanceModeStatus);
    }

    @SuppressWarnings("unused")
    class Builder {
        private VehicleInterface tacsInterface;
        private Callback callback;

        public Builder(@NonNull VehicleInterface vehicleInterface, Callback payloadCallback) {
            this.tacsInterface = vehicleInterface;
            this.callback = payloadCallback;
        }

        @NonNull
        public CamMaintenanceInterface build(){
            // Each call creates a new agent that registers itself with the BLE controller.
            return new CamMaintenanceAgent(tacsInterface, callback);
        }
    }

    /***********************************************
     * Query the current maintenance mode state
     **********************************************/
    void queryMaintenanceModeStatus();

    /***********************************************
     * Disable maintenance mode on the Car Access Module
     **********************************************/
    void disableMaintenanceMode();

    /***********************************************
     * Enable maintenance mode on the Car Access Module
     **********************************************/
    void enableMaintenanceMode();

    /***********************************************
     * Notifies the CAM that the key has been replaced
     **********************************************/
    void confirmKeyReplacement();

    @Override
    boolean consumeScanResult(SorcScanner.Result scanResult);

    @Override
    boolean consumeServiceGrantResult(short sgmCode, BleEvents.GrantResult result, String payload);

    @Override
    Set<UUID> getConsumedDeviceIds();

    @Override
    void handleDisconnect();

    @Override
    boolean isRequestingServiceGrant(short sgmCode);

    @Override
    boolean isReservedServiceGrant(short code);

    @Override
    String name();
}
