/*
 * Holds the device record returned by verifyDevice and getDeviceStatus, made up of id, type,
 * state, serial number and a vehicle id. Gson reads the serial number under the key serial and the
 * other fields under their own names. The object can also be passed between Android components as
 * a Parcelable.
 */
package com.teldetec.sixsense.berti.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HardwareVerificationResponse implements Parcelable {
    private String id;
    private String type;
    private String state;

    @SerializedName("serial")
    private String serialNumber;

    private String vehicleId;

    /**
     * Lets Android rebuild the response from a Parcel through the private constructor.
     */
    public static final Creator<HardwareVerificationResponse> CREATOR = new Creator<HardwareVerificationResponse>() {
        @Override
        public HardwareVerificationResponse createFromParcel(Parcel in) {
            return new HardwareVerificationResponse(in);
        }

        @Override
        public HardwareVerificationResponse[] newArray(int size) {
            return new HardwareVerificationResponse[size];
        }
    };

    public HardwareVerificationResponse() {
    }

    /**
     * Parcel order is id, type, state, vehicleId, serialNumber. This matches writeToParcel but not
     * the order in which the fields are declared, so both sides must change together.
     */
    private HardwareVerificationResponse(Parcel in) {
        id = in.readString();
        type = in.readString();
        state = in.readString();
        vehicleId = in.readString();
        serialNumber = in.readString();
    }

    /**
     * Parameters come in the same order as the parcel fields, with vehicleId before serialNumber.
     */
    public HardwareVerificationResponse (String id, String type, String state, String vehicleId, String serialNumber) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.vehicleId = vehicleId;
        this.serialNumber = serialNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getHardwareId() {
        return id;
    }

    public String getHardwareState() {
        return state;
    }

    public String getHardwareType() {
        return type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setHardwareId(String id) {
        this.id = id;
    }

    public void setHardwareState(String state) {
        this.state = state;
    }

    public void setHardwareType(String type) {
        this.type = type;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(state);
        dest.writeString(vehicleId);
        dest.writeString(serialNumber);
    }
}
