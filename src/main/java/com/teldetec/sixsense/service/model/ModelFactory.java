/*
 * Static factory for model objects; the private constructor prevents instances.
 */
package com.teldetec.sixsense.service.model;

import com.teldetec.sixsense.berti.model.CommissioningSubState;

import java.util.List;

/**
 * Utility class used to create model objects
 */
public final class ModelFactory {

    static final String TAG = "ModelFactory";

    private ModelFactory() {
    }

    /**
     * Passes each argument to its setter on a new DeviceModel without checks. Note that state
     * comes first in the parameter list, before deviceId.
     */
    public static DeviceModel buildDeviceModel(String state, String deviceId,
                                               List<CommissioningSubState> subStateList, String deviceType) {
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.setDeviceId(deviceId);
        deviceModel.setState(state);
        deviceModel.setSubState(subStateList);
        deviceModel.setDeviceType(deviceType);

        return deviceModel;
    }
}
