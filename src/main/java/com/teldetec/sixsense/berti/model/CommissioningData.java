/*
 * Holds the commissioning state of one vehicle as two HardwareDeviceData entries that Gson reads
 * from the JSON keys cam and keyholder.
 */
package com.teldetec.sixsense.berti.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class CommissioningData {

    @SerializedName("cam")
    private HardwareDeviceData cam;

    @SerializedName("keyholder")
    private HardwareDeviceData keyholder;

    /**
     * Null when the cam key is absent from the JSON or was set to null.
     */
    @Nullable
    public HardwareDeviceData getCamDetails() {
        return cam;
    }

    @Nullable
    public HardwareDeviceData getKeyHolderDetails() {
        return keyholder;
    }

    public void setCamDetails(HardwareDeviceData cam) {
        this.cam = cam;
    }

    public void setKeyholderDetails(HardwareDeviceData keyholder) {
        this.keyholder = keyholder;
    }
}
