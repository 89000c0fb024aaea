package com.teldetec.sixsense.service.event;

import androidx.annotation.NonNull;

import app.jalnoro.VehicleInterface;

public class ReportInterfaceStatusEvent {

    private VehicleInterface.DeviceState2 deviceStatus;

    private String message;

    public ReportInterfaceStatusEvent(@NonNull VehicleInterface.DeviceState2 deviceState2, String message) {
        this.deviceStatus = deviceState2;
        // A null message is stored as an empty string, so getMessage can keep its @NonNull
        // promise.
        this.message = message == null ? "" : message;
    }

    @NonNull
    public VehicleInterface.DeviceState2 getDeviceStatus() {
        return deviceStatus;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
