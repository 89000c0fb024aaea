/*
 * Pairs a vehicle interface device state with a message for reporting; once built, the message is
 * never null.
 */
package com.teldetec.sixsense.service.event;

import androidx.annotation.NonNull;

import app.jalnoro.VehicleInterface;

public class ReportInterfaceStatusEvent {

    private VehicleInterface.DeviceState deviceStatus;

    private String message;

    public ReportInterfaceStatusEvent(@NonNull VehicleInterface.DeviceState deviceState, String message) {
        this.deviceStatus = deviceState;
        // A null message becomes an empty string, so getMessage keeps its @NonNull promise.
        this.message = message == null ? "" : message;
    }

    @NonNull
    public VehicleInterface.DeviceState getDeviceStatus() {
        return deviceStatus;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
