/*
 * Carries the device id, state and sub-state list sent as the body of a commissioning PUT, and can
 * also be passed between Android components as a Parcelable. Gson writes hardwareId under deviceId
 * and the other fields under their own names. writeToParcel and the Parcel constructor must handle
 * the three fields in the same order.
 */
package com.teldetec.sixsense.berti.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CommissioningRequest implements Parcelable {
    @SerializedName("deviceId")
    private String hardwareId;

    private String state;
    private List<CommissioningSubState> subState;

    public static final Creator<CommissioningRequest> CREATOR = new Creator<CommissioningRequest>() {
        @Override
        public CommissioningRequest createFromParcel(Parcel in) {
            return new CommissioningRequest(in);
        }

        @Override
        public CommissioningRequest[] newArray(int size) {
            return new CommissioningRequest[size];
        }
    };

    public CommissioningRequest() {
    }

    /**
     * Used only by CREATOR; the list is read into a fresh ArrayList, and the class loader of
     * CommissioningSubState is used to rebuild its elements.
     */
    private CommissioningRequest(Parcel in) {
        hardwareId = in.readString();
        state = in.readString();
        subState = new ArrayList<>();
        in.readList(subState, CommissioningSubState.class.getClassLoader());
    }

    /**
     * Keeps the given list by reference, so later changes to that list show up in the request.
     */
    public CommissioningRequest(String hardwareId, String state, List<CommissioningSubState> subState) {
        this.hardwareId = hardwareId;
        this.state = state;
        this.subState = subState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getHardwareState() {
        return state;
    }

    public List<CommissioningSubState> getSubState() {
        return subState;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setHardwareState(String state) {
        this.state = state;
    }

    public void setSubState(List<CommissioningSubState> subState) {
        this.subState = subState;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hardwareId);
        dest.writeString(state);
        dest.writeList(subState);
    }
}
