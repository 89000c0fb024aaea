/*
 * Holds a lease token as mapped from JSON through Gson field names, and lets it cross Android
 * component boundaries as a Parcelable. writeToParcel and the Parcel constructor must keep the
 * same field order. Grants travel as a list of ServiceGrant parcelables that are read back with
 * that class's loader. The getters turn UUID fields into strings, and printLeaseToken builds a
 * multi-line dump that reaches the grant ids through printSgList.
 */
package com.teldetec.secureaccess.ble.model.lease;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class LeaseToken implements Parcelable {
    /**
     * Lets Android rebuild tokens from a Parcel by delegating to the Parcel constructor.
     */
    public static final Creator<LeaseToken> CREATOR = new Creator<LeaseToken>() {
        @Override
        public LeaseToken createFromParcel(Parcel in) {
            return new LeaseToken(in);
        }

        @Override
        public LeaseToken[] newArray(int size) {
            return new LeaseToken[size];
        }
    };
    @SerializedName("leaseTokenDocumentVersion")
    private String leaseTokenDocumentVersion;
    @SerializedName("leaseTokenId")
    private UUID leaseTokenId;
    @SerializedName("leaseId")
    private UUID leaseId;
    @SerializedName("userId")
    private String userId;
    @SerializedName("sorcId")
    private UUID sorcId;
    @SerializedName("sorcAccessKey")
    private String sorcAccessKey;
    @SerializedName("startTime")
    private String startTime;
    @SerializedName("endTime")
    private String endTime;
    @SerializedName("serviceGrantList")
    private List<ServiceGrant> serviceGrantList;

    /**
     * Leaves every field null; getDemoLeaseToken fills some of them in afterwards.
     */
    public LeaseToken() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. UUID.fromString throws if a
     * UUID slot holds no valid text; only the lease id slot may be null.
     */
    protected LeaseToken(Parcel in) {
        leaseTokenDocumentVersion = in.readString();
        leaseTokenId = UUID.fromString(in.readString());
        String leaseIdText = in.readString();
        leaseId = leaseIdText == null ? null : UUID.fromString(leaseIdText);
        userId = in.readString();
        sorcId = UUID.fromString(in.readString());
        sorcAccessKey = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        // readList appends into the list it is given, so the list must exist before the call.
        serviceGrantList = new ArrayList<>();
        in.readList(serviceGrantList, ServiceGrant.class.getClassLoader());
    }

    /**
     * leaseId, userId, the times and the grant list stay null. getLeaseId then returns null, and
     * writeToParcel writes a null lease id.
     */
    public LeaseToken(UUID leaseTokenId, String sorcAccessKey, UUID sorcId) {
        this.leaseTokenId = leaseTokenId;
        this.sorcAccessKey = sorcAccessKey;
        this.sorcId = sorcId;
    }

    /**
     * Sets only the version, the three ids and the access key. userId, the times and the grant
     * list stay null, and printLeaseToken prints them as null.
     */
    public static LeaseToken getDemoLeaseToken() {
        LeaseToken lt = new LeaseToken();
        lt.leaseTokenDocumentVersion = "1";
        lt.leaseTokenId = UUID.fromString("528edef9-8d57-4bd8-f66b-cfd4c6656853");
        lt.leaseId = UUID.fromString("aae8662f-3a51-4a56-4f89-ace010195a67");
        lt.sorcId = UUID.fromString("aa73d8a6-b08a-4272-8a4c-e8e39348d648");
        lt.sorcAccessKey = "SORC_ACCESS_KEY_PLACEHOLDER";
        return lt;
    }

    /**
     * The caller must ensure the list is non-null, which printLeaseToken checks. For two grants
     * with ids 3 and 7 it yields "2 service grants:" followed by the lines "  - 3" and "  - 7".
     */
    private String printSgList() {
        // Locale.US keeps the count in ASCII digits whatever the device locale.
        String sgList = String.format(Locale.US, "%d service grants:", serviceGrantList.size());
        for (ServiceGrant sg : serviceGrantList) {
            sgList += "\n  - " + sg.getServiceGrantId();
        }
        return sgList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Returns null when no lease id is set, as with tokens built by the three-argument
     * constructor.
     */
    public String getLeaseId() {
        return leaseId == null ? null : leaseId.toString();
    }

    /**
     * Parses the stored version text on each call. "1" gives 1, while text such as "1.0", or a
     * null version, makes parseInt throw; that is logged and turned into 0.
     */
    public int getLeaseTokenDocumentVersion() {
        try {
            return Integer.parseInt(leaseTokenDocumentVersion);
        } catch (NumberFormatException nfex) {
            Log.e("LeaseToken", "Error = " + nfex.getMessage());
            return 0;
        }
    }

    public String getLeaseTokenId() {
        return leaseTokenId.toString();
    }

    public List<ServiceGrant> getServiceGrantList() {
        return serviceGrantList;
    }

    public String getSorcAccessKey() {
        return sorcAccessKey;
    }

    public String getSorcId() {
        return sorcId.toString();
    }

    public String getStartTime() {
        return startTime;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Calls getLeaseTokenId and getSorcId, so both ids must be set. A missing grant list prints as
     * "serviceGrantList = null" instead of calling printSgList.
     */
    public String printLeaseToken() {
        String s = "========== lease token ==========";
        s += "\nleaseTokenDocumentVersion = " + leaseTokenDocumentVersion;
        s += "\nleaseTokenId = " + getLeaseTokenId();
        s += "\nleaseId = " + getLeaseId();
        s += "\nuserId = " + getUserId();
        s += "\nsorcId = " + getSorcId();
        s += "\nsorcAccessKey = " + sorcAccessKey;
        s += "\nstartTime = " + startTime;
        s += "\nendTime = " + endTime;
        s += "\n" + (serviceGrantList == null ? "serviceGrantList = null" : printSgList());
        s += "\n=========== end token ===========";
        return s;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(leaseTokenDocumentVersion);
        // leaseTokenId and sorcId must be non-null here, or toString throws.
        dest.writeString(leaseTokenId.toString());
        // A null lease id is written as a null string, which the Parcel constructor reads back as
        // null.
        dest.writeString(leaseId == null ? null : leaseId.toString());
        dest.writeString(userId);
        dest.writeString(sorcId.toString());
        dest.writeString(sorcAccessKey);
        dest.writeString(startTime);
        dest.writeString(endTime);
        // Each grant goes through ServiceGrant.writeToParcel, and the Parcel constructor reads
        // them back with readList.
        dest.writeList(serviceGrantList);
    }
}
