package com.teldetec.sixsense.service.model;

import com.teldetec.sixsense.berti.model.HardwareDeviceData;

/**
 * One device commissioning as the app handles it: the device data plus the device type ("cam" or
 * "keyholder") that names the commissioning to create.
 */
public class DeviceModel extends HardwareDeviceData {

    private String deviceType;

    public DeviceModel() {
        super(null, null, null);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
