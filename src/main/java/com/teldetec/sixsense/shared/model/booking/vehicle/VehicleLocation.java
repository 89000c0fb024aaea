/*
 * Holds a vehicle's geometry, imei, time string and address, and moves them between components as
 * a Parcel. The two nested objects are written and read through their own Parcelable code, and the
 * strings directly.
 */
package com.teldetec.sixsense.shared.model.booking.vehicle;

import android.os.Parcel;
import android.os.Parcelable;

import com.teldetec.sixsense.shared.model.location.Geometry;
import com.teldetec.sixsense.shared.model.location.LocationAddress;

/**
 * Location of a vehicle.
 */
public class VehicleLocation implements Parcelable {
  private Geometry geometry;
  private String imei;
  /**
   * Has no accessor here, so a value only survives a round trip through writeToParcel and the
   * Parcel constructor.
   */
  private String time;
  private LocationAddress address;

  public VehicleLocation() {
  }

  /**
   * Read order must match writeToParcel(): geometry, imei, time, address.
   */
  private VehicleLocation(Parcel in) {
    geometry = in.readParcelable(Geometry.class.getClassLoader());
    imei = in.readString();
    time = in.readString();
    address = in.readParcelable(LocationAddress.class.getClassLoader());
  }

  public static final Creator<VehicleLocation> CREATOR = new Creator<VehicleLocation>() {
    @Override
    public VehicleLocation createFromParcel(Parcel in) {
      return new VehicleLocation(in);
    }

    @Override
    public VehicleLocation[] newArray(int size) {
      return new VehicleLocation[size];
    }
  };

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

  public String getImei() {
    return imei;
  }

  public void setAddress(LocationAddress address) {
    this.address = address;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  public void setImei(String imei) {
    this.imei = imei;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Geometry writes only its type, latitude, longitude, radius and address. Its coordinates
    // array is rebuilt on read, in the order that Geometry's GeoJSON switch selects at that time.
    dest.writeParcelable(geometry, 0);
    dest.writeString(imei);
    dest.writeString(time);
    dest.writeParcelable(address, flags);
  }
}
