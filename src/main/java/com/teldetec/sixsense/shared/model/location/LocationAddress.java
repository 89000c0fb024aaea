package com.teldetec.sixsense.shared.model.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Address part of a location. It carries no fields of its own yet, so its parcel is empty.
 */
public class LocationAddress implements Parcelable {

  public static final Creator<LocationAddress> CREATOR = new Creator<LocationAddress>() {
    @Override
    public LocationAddress createFromParcel(Parcel in) {
      return new LocationAddress();
    }

    @Override
    public LocationAddress[] newArray(int size) {
      return new LocationAddress[size];
    }
  };

  public LocationAddress() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }
}
