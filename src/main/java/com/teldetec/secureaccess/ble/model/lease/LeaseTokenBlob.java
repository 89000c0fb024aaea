/*
 * Holds one lease token as Gson reads it from JSON: the SORC id, the Base64 BLOB and its message
 * counter, all kept as strings. It is Parcelable so it can pass between Android components. The
 * parcel carries the three strings in field order, and CREATOR rebuilds the object through the
 * protected Parcel constructor. Accessors reshape the raw strings on each read, giving the id as
 * compact upper-case hex or as a UUID, and the BLOB as decoded bytes.
 */
package com.teldetec.secureaccess.ble.model.lease;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.UUID;

import org.spongycastle.util.encoders.Base64;

public class LeaseTokenBlob implements Parcelable {
    /**
     * Android looks up this public static field by name when unparceling, so it must stay with
     * exactly this name and type.
     */
    public static final Parcelable.Creator<LeaseTokenBlob> CREATOR = new Parcelable.Creator<LeaseTokenBlob>() {
        @Override
        public LeaseTokenBlob createFromParcel(Parcel in) {
            return new LeaseTokenBlob(in);
        }

        @Override
        public LeaseTokenBlob[] newArray(int size) {
            return new LeaseTokenBlob[size];
        }
    };
    @SerializedName("sorcId")
    private String sorcId;
    @SerializedName("blob")
    private String blob;
    @SerializedName("blobMessageCounter")
    private String blobMessageCounter;

    /**
     * No-argument constructor that Gson can use before filling the fields from JSON.
     */
    public LeaseTokenBlob() {
    }

    /**
     * Same order as writeToParcel: sorcId, blob, counter.
     */
    protected LeaseTokenBlob(Parcel in) {
        sorcId = in.readString();
        blob = in.readString();
        blobMessageCounter = in.readString();
    }

    public LeaseTokenBlob(String sorcId, String blob, String blobMessageCounter) {
        this.sorcId = sorcId;
        this.blob = blob;
        this.blobMessageCounter = blobMessageCounter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getBlobBytes() {
        // blob holds Base64 text and is decoded again on every call.
        return Base64.decode(blob);
    }

    public String getBlobMessageCounter() {
        return blobMessageCounter;
    }

    public String getSorcId() {
        // Drops hyphens and upper-cases with a fixed locale, e.g. "aa73d8a6-b08a-…" becomes
        // "AA73D8A6B08A…".
        return sorcId.replaceAll("-","").toUpperCase(Locale.US);
    }

    public UUID getSorcUuid() {
        try {
            // Unparseable or null sorcId yields null instead of an exception.
            return UUID.fromString(this.sorcId);
        } catch (Exception ex) {
            return null;
        }
    }

    public void setBlobMessageCounter(String blobMessageCounter) {
        this.blobMessageCounter = blobMessageCounter;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor, or the fields come back
        // swapped.
        dest.writeString(sorcId);
        dest.writeString(blob);
        dest.writeString(blobMessageCounter);
    }
}
