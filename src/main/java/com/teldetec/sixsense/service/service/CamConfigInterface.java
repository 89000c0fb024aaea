/*
 * Public contract for CAM configuration: querying and switching key actuation through service
 * grants, and transferring config updates as bulks, with outcomes delivered asynchronously through
 * Callback. It extends Registry and re-declares its hooks. Builder is the only way to get an
 * instance from outside the package, since CamConfigAgent is package-private, and building one
 * registers it with the BLE controller.
 */
package com.teldetec.sixsense.service.service;

import androidx.annotation.NonNull;

import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;

import app.jalnoro.VehicleInterface;
import ble2.SorcScanner;
import sorc.BleEvents;
import sorc.Registry;

import java.util.Set;
import java.util.UUID;

@SuppressWarnings("unused")
public interface CamConfigInterface extends Registry {

    /**
     * Outcomes of a key actuation grant: DEFAULT and INVERTED come from success payloads, while
     * the ERROR values come from timeout payloads, failed, lease-expired or denied results.
     */
    enum KeyActuationStatus {
        KEY_ACTUATION_INITIAL,
        KEY_ACTUATION_DEFAULT,
        KEY_ACTUATION_INVERTED,
        KEY_ACTUATION_UNKNOWN,
        KEY_ACTUATION_ERROR_TIMEOUT,
        KEY_ACTUATION_ERROR_CAM,
        KEY_ACTUATION_ERROR_LEASE_EXPIRED,
        KEY_ACTUATION_ERROR_DENIED
    }

    /**
     * An update moves from IDLE to TRANSMIT_BULKS, ends in SUCCESS or ERROR, and returns to IDLE.
     */
    enum CamConfigStatus {
        IDLE, TRANSMIT_BULKS, SUCCESS, ERROR
    }

    interface Callback {
        /**
         * Called once for each consumed grant result, including pending ones reported as unknown.
         */
        void reportKeyActuationConfigStatus(@NonNull KeyActuationStatus configStatus);
        void reportConfigUpdateStatus(CamConfigStatus camConfigStatus, String message);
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
        public CamConfigInterface build(){
            // Each call creates a new agent that registers itself with the BLE controller.
            return new CamConfigAgent(tacsInterface, callback);
        }
    }

    /***********************************************
     * Manually cancel any CAM config updates that may be running
     **********************************************/
    void cancelConfigUpdates();

    @Override
    boolean consumeScanResult(SorcScanner.Result scanResult);

    @Override
    boolean consumeServiceGrantResult(short sgmCode, BleEvents.GrantResult result, String payload);

    @Override
    Set<UUID> getConsumedDeviceIds();

    /***********************************************
     * Query the current key actuation setting of the CAM
     **********************************************/
    void getKeyActuationConfig();

    @Override
    void handleDisconnect();

    @Override
    boolean isRequestingServiceGrant(short sgmCode);

    @Override
    boolean isReservedServiceGrant(short code);

    @Override
    String name();

    /***********************************************
     * Transfer the config and apply bulks of the response to the Car Access Module
     * @param hardwareDeviceConfigResponse response holding the config bulks and the apply bulk
     **********************************************/
    void startCamConfigUpdateProcess(HardwareDeviceConfigResponse hardwareDeviceConfigResponse);

    /***********************************************
     * Switch the key actuation setting of the CAM
     **********************************************/
    void switchKeyActuationConfig();
}
