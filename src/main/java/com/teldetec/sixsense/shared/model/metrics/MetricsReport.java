/*
 * Wraps one MetricsData event with a name, timestamp, phone, version and app version, for Gson
 * JSON and Android Parcels. The Parcel constructor and writeToParcel must keep the same order,
 * with the nested event written and read in second place.
 */
package com.teldetec.sixsense.shared.model.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MetricsReport implements Parcelable {

    public static final Creator<MetricsReport> CREATOR = new Creator<MetricsReport>() {
        @Override
        public MetricsReport createFromParcel(Parcel in) {
            return new MetricsReport(in);
        }

        @Override
        public MetricsReport[] newArray(int size) {
            return new MetricsReport[size];
        }
    };

    /**
     * Pins the JSON key to eventName whatever naming policy Gson is given; the other fields get
     * whatever name the configured policy derives.
     */
    @SerializedName("eventName")
    private String eventName;
    private MetricsData eventData;
    private String timestamp;
    private String phone;
    private String version;
    private String appVersion;

    /**
     * Starts with an empty MetricsData, so getEventData is non-null until setEventData(null) is
     * called.
     */
    public MetricsReport() {
        this.eventData = new MetricsData();
    }

    private MetricsReport(Parcel in) {
        eventName = in.readString();
        // Uses MetricsData's class loader so the nested class named in the Parcel can be found; an
        // eventData that was written as null comes back null.
        eventData = in.readParcelable(MetricsData.class.getClassLoader());
        timestamp = in.readString();
        phone = in.readString();
        version = in.readString();
        appVersion = in.readString();
    }

    public String getAppVersion() {
        return appVersion;
    }

    public MetricsData getEventData() {
        return eventData;
    }

    public String getEventName() {
        return eventName;
    }

    public String getPhone() {
        return phone;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setEventData(MetricsData eventData) {
        this.eventData = eventData;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventName);
        // Passes the outer flags through to the nested event unchanged.
        dest.writeParcelable(eventData, flags);
        dest.writeString(timestamp);
        dest.writeString(phone);
        dest.writeString(version);
        dest.writeString(appVersion);

    }
}
