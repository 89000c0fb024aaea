/*
 * Wraps the lease token and its blob returned by getLeaseForVehicle, and passes both between
 * Android components as one Parcelable.
 */
package com.teldetec.sixsense.berti.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;

public class LeaseForVehicle implements Parcelable {

    private LeaseToken leaseToken;
    private LeaseTokenBlob leaseTokenBlob;

    public static final Creator<LeaseForVehicle> CREATOR = new Creator<LeaseForVehicle>() {
        @Override
        public LeaseForVehicle createFromParcel(Parcel in) {
            return new LeaseForVehicle(in);
        }

        @Override
        public LeaseForVehicle[] newArray(int size) {
            return new LeaseForVehicle[size];
        }
    };

    /**
     * Called through CREATOR. Each readParcelable needs the class loader of the expected type to
     * instantiate it. The token must be read before the blob because writeToParcel writes them in
     * that order.
     */
    protected LeaseForVehicle(Parcel in) {
        leaseToken = in.readParcelable(LeaseToken.class.getClassLoader());
        leaseTokenBlob = in.readParcelable(LeaseTokenBlob.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LeaseToken getLeaseToken() {
        return leaseToken;
    }

    public LeaseTokenBlob getLeaseTokenBlob() {
        return leaseTokenBlob;
    }

    /**
     * Replaces the stored token with the given object, kept by reference.
     */
    public void setLeaseToken(LeaseToken leaseTokenWrapper) {
        this.leaseToken = leaseTokenWrapper;
    }

    public void setLeaseTokenBlob(LeaseTokenBlob blob) {
        this.leaseTokenBlob = blob;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Passes the caller's flags on to the nested Parcelables.
        dest.writeParcelable(leaseToken, flags);
        dest.writeParcelable(leaseTokenBlob, flags);
    }
}
