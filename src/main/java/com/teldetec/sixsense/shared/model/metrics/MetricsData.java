/*
 * Holds one metrics entry as strings plus a UUID and moves it across Android Parcels. The private
 * Parcel constructor and writeToParcel must use the same field order, because a Parcel is read by
 * position, not by name. Android rebuilds instances through the CREATOR field, which hands each
 * Parcel to that constructor.
 */
package com.teldetec.sixsense.shared.model.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class MetricsData implements Parcelable {


    /**
     * Android finds this static field by name when unparceling; newArray only sizes an array,
     * whose slots stay null.
     */
    public static final Creator<MetricsData> CREATOR = new Creator<MetricsData>() {
        @Override
        public MetricsData createFromParcel(Parcel in) {
            return new MetricsData(in);
        }

        @Override
        public MetricsData[] newArray(int size) {
            return new MetricsData[size];
        }
    };

    private String blobTime;
    private UUID sorcId;
    private String network;
    private String rssi;
    private String duration;
    private String size;
    private String retries;
    private String reason;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public MetricsData(){}

    private MetricsData(Parcel in){
        String id = in.readString();
        // The UUID travels as its string form, and a null string means no id was set. A non-null
        // string that is not a UUID makes UUID.fromString throw IllegalArgumentException.
        sorcId = id == null ? null : UUID.fromString(id);
        // Reads follow the write order (id, rssi, retries, blobTime, network, duration, reason,
        // size); changing one side alone shifts every later value into the wrong field.
        rssi = in.readString();
        retries = in.readString();
        blobTime = in.readString();
        network = in.readString();
        duration = in.readString();
        reason = in.readString();
        size = in.readString();

    }

    /**
     * No file descriptors are carried, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getBlobTime() {
        return blobTime;
    }

    public String getDuration() {
        return duration;
    }

    public String getNetwork() {
        return network;
    }

    public String getReason() {
        return reason;
    }

    public String getRetries() {
        return retries;
    }

    public String getRssi() {
        return rssi;
    }

    public String getSize() {
        return size;
    }

    public UUID getSorcId() {
        return sorcId;
    }

    public void setBlobTime(String blobTime) {
        this.blobTime = blobTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRetries(String retries) {
        this.retries = retries;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSorcId(UUID sorcId) {
        this.sorcId = sorcId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads; null strings are written too so the order holds
        dest.writeString(sorcId == null ? null : sorcId.toString());
        dest.writeString(rssi);
        dest.writeString(retries);
        dest.writeString(blobTime);
        dest.writeString(network);
        dest.writeString(duration);
        dest.writeString(reason);
        dest.writeString(size);

    }
}
