/*
 * Describes one device in a vehicle's commissioning and is used for both the cam and the keyholder
 * entries of CommissioningData. Gson fills deviceId, state and the subState list from keys of the
 * same names.
 */
package com.teldetec.sixsense.berti.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.teldetec.sixsense.shared.model.utils.Required;

import java.util.List;

public class HardwareDeviceData {

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("state") @Required
    private String state;

    @SerializedName("subState") @Required
    private List<CommissioningSubState> subState;

    /**
     * Accepts null for every field, so a partly known device can be built; the list is stored by
     * reference.
     */
    public HardwareDeviceData(@Nullable String deviceId,
                              @Nullable String state,
                              @Nullable List<CommissioningSubState> subState) {
        this.deviceId = deviceId;
        this.state = state;
        this.subState = subState;
    }

    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    @Nullable
    public String getState() {
        return state;
    }

    /**
     * Null when the JSON has no subState key.
     */
    @Nullable
    public List<CommissioningSubState> getSubState() {
        return subState;
    }

    public void setDeviceId(@Nullable String deviceId) {
        this.deviceId = deviceId;
    }

    public void setState(@Nullable String state) {
        this.state = state;
    }

    public void setSubState(@Nullable List<CommissioningSubState> subState) {
        this.subState = subState;
    }
}
