/*
 * Carries the scanned QR code, device type and serial number posted to verifyDevice, and can
 * travel between Android components as a Parcelable. Gson maps the fields to the JSON keys
 * qr_code, deviceType and serial, so renaming a field does not change the request body.
 */
package com.teldetec.sixsense.berti.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HardwareVerificationRequest implements Parcelable {
    @SerializedName("qr_code")
    private String qrCode;

    @SerializedName("deviceType")
    private String type;

    @SerializedName("serial")
    private String serialNumber;

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<HardwareVerificationRequest> CREATOR = new Creator<HardwareVerificationRequest>() {
        @Override
        public HardwareVerificationRequest createFromParcel(Parcel in) {
            return new HardwareVerificationRequest(in);
        }

        @Override
        public HardwareVerificationRequest[] newArray(int size) {
            return new HardwareVerificationRequest[size];
        }
    };

    public HardwareVerificationRequest() {
    }

    /**
     * Reads the three strings in the order writeToParcel writes them: qrCode, type, serialNumber.
     * Changing one side without the other shifts every value into the wrong field.
     */
    private HardwareVerificationRequest(Parcel in) {
        qrCode = in.readString();
        type = in.readString();
        serialNumber = in.readString();
    }

    public HardwareVerificationRequest(String qrCode, String type, String serialNumber) {
        this.qrCode = qrCode;
        this.type = type;
        this.serialNumber = serialNumber;
    }

    @Override
    public int describeContents() {
        // Zero because the object holds no file descriptors.
        return 0;
    }

    public String getHardwareType() {
        return type;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setHardwareType(String type) {
        this.type = type;
    }

    public void setQRCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(qrCode);
        dest.writeString(type);
        dest.writeString(serialNumber);
    }
}
