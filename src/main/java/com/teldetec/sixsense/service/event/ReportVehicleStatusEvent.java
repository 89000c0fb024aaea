/*
 * Bundles four status values into one event: vehicle connection, key actuation, cam config and
 * maintenance mode. Values are fixed at construction and read back only through getters. toString
 * renders them as a short JSON-like fragment.
 */
package com.teldetec.sixsense.service.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teldetec.sixsense.service.service.CamConfigInterface;
import com.teldetec.sixsense.service.service.CamMaintenanceInterface;

import java.util.Locale;

import app.jalnoro.VehicleInterface;

public final class ReportVehicleStatusEvent {

    private static final String NULL_STRING = "null";

    private VehicleInterface.VehicleStatus vehicleStatus;

    private CamConfigInterface.KeyActuationStatus keyActuationStatus;

    /**
     * The IDLE default is always overwritten by the constructor, which assigns the passed value
     * even when it is null.
     */
    private CamConfigInterface.CamConfigStatus configStatus = CamConfigInterface.CamConfigStatus.IDLE;

    private CamMaintenanceInterface.MaintenanceModeStatus maintenanceModeStatus;

    public ReportVehicleStatusEvent(VehicleInterface.VehicleStatus vehicleStatus,
                                    CamConfigInterface.KeyActuationStatus keyActuationStatus,
                                    @NonNull CamConfigInterface.CamConfigStatus configStatus,
                                    @NonNull CamMaintenanceInterface.MaintenanceModeStatus maintenanceModeStatus) {
        super();

        this.vehicleStatus = vehicleStatus;
        this.keyActuationStatus = keyActuationStatus;
        this.configStatus = configStatus;
        this.maintenanceModeStatus = maintenanceModeStatus;
    }

    public CamConfigInterface.CamConfigStatus getConfigStatus() {
        return configStatus;
    }

    public CamConfigInterface.KeyActuationStatus getKeyActuationStatus() {
        return keyActuationStatus;
    }

    public CamMaintenanceInterface.MaintenanceModeStatus getMaintenanceModeStatus() {
        return maintenanceModeStatus;
    }

    public @Nullable VehicleInterface.VehicleStatus getVehicleStatus() { return vehicleStatus; }

    @Override
    public String toString() {
        // A null field prints as the text null, and vehicleStatus prints the name of its getState.
        // Example: with vehicle, key and maintenance status null and config IDLE, the result is
        // "Vehicle status": {"connection": "null", "key": "null", "mm": "null", "cfg": "IDLE"}.
        // Only %s is used, so the default locale changes nothing.
        return String.format(Locale.getDefault(),
                "\"Vehicle status\": {\"connection\": \"%s\", " +
                        "\"key\": \"%s\", " +
                        "\"mm\": \"%s\", " +
                        "\"cfg\": \"%s\"}",
                vehicleStatus == null ? NULL_STRING : vehicleStatus.getState().name(),
                keyActuationStatus == null ? NULL_STRING : keyActuationStatus.name(),
                maintenanceModeStatus == null ? NULL_STRING: maintenanceModeStatus.name(),
                configStatus == null ? NULL_STRING : configStatus.name()
                );

    }
}
