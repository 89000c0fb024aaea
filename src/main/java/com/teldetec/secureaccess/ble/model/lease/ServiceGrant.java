/*
 * Describes one service grant inside a lease token: a short id plus a start and end time window,
 * filled by Gson and sent through Parcels. writeToParcel and each Parcel constructor must keep the
 * same field order. The window is nested as its own parcelable.
 */
package com.teldetec.secureaccess.ble.model.lease;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ServiceGrant implements Parcelable {
    public static final Creator<ServiceGrant> CREATOR = new Creator<ServiceGrant>() {
        @Override
        public ServiceGrant createFromParcel(Parcel in) {
            return new ServiceGrant(in);
        }

        @Override
        public ServiceGrant[] newArray(int size) {
            return new ServiceGrant[size];
        }
    };
    @SerializedName("serviceGrantId")
    private short serviceGrantId;
    @SerializedName("validators")
    private TimeWindow validators;

    public ServiceGrant() {
    }

    protected ServiceGrant(Parcel in) {
        // writeInt widens the id to int and this cast narrows it back, so any short value, such as
        // -5, round-trips unchanged.
        serviceGrantId = (short) in.readInt();
        // Uses TimeWindow's class loader to find its CREATOR, and a window written as null comes
        // back null.
        validators = in.readParcelable(TimeWindow.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public short getServiceGrantId() {
        return serviceGrantId;
    }

    public TimeWindow getValidators() {
        return validators;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceGrantId);
        dest.writeParcelable(validators, 0);
    }

    /**
     * Holds the grant's start and end times as text; no parsing is done here.
     */
    public static class TimeWindow implements Parcelable {
        public static final Creator<TimeWindow> CREATOR = new Creator<TimeWindow>() {
            @Override
            public TimeWindow createFromParcel(Parcel in) {
                return new TimeWindow(in);
            }

            @Override
            public TimeWindow[] newArray(int size) {
                return new TimeWindow[size];
            }
        };
        @SerializedName("startTime")
        private String startTime;
        @SerializedName("endTime")
        private String endTime;

        public TimeWindow() {
        }

        protected TimeWindow(Parcel in) {
            // Reads in the same order as writeToParcel below: start time first, then end time.
            startTime = in.readString();
            endTime = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(startTime);
            dest.writeString(endTime);
        }
    }
}
