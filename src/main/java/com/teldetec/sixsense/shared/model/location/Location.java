/*
 * Pairs a Geometry with a LocationAddress and parcels both. Instances come from the public
 * constructor plus setters, or from CREATOR, which uses the private Parcel constructor.
 */
package com.teldetec.sixsense.shared.model.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Location object composed of a {@link Geometry} instance and an address with more details (such as
 * street names).
 */
public class Location implements Parcelable {
  private Geometry geometry;
  private LocationAddress address;

  /**
   * Reads geometry before address to match writeToParcel. The class loaders let the nested
   * Parcelable types be found when reading.
   */
  private Location(Parcel in) {
    geometry = in.readParcelable(Geometry.class.getClassLoader());
    address = in.readParcelable(LocationAddress.class.getClassLoader());
  }

  public static final Creator<Location> CREATOR = new Creator<Location>() {
    @Override
    public Location createFromParcel(Parcel in) {
      return new Location(in);
    }

    @Override
    public Location[] newArray(int size) {
      return new Location[size];
    }
  };

  public Location() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public LocationAddress getAddress() {
    return address;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void setAddress(LocationAddress address) {
    this.address = address;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Both nested objects are written with flags 0, so the caller's flags are not passed on.
    dest.writeParcelable(geometry, 0);
    dest.writeParcelable(address, 0);
  }
}
