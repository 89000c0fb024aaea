package com.teldetec.sixsense.shared.model.location;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * Geolocation data which is part of objects like a vehicle location.
 * <p>
 * <em>Note: The order of the values in {@link #coordinates} depends on whether the GeoJSON
 * protocol is used.</em>
 */
public class Geometry implements Parcelable {

  public static final String TYPE_POINT = "Point";
  public static final String TYPE_CIRCLE = "Circle";

  /**
   * Indicates whether the coordinates that will be exported should follow
   * the GeoJSON protocol ([long, lat] order) or normal standard ([lat, long])
   */
  private static boolean useGeoJson = true;

  /**
   * A new instance is a Point at 0.0/0.0 with no coordinates array.
   */
  private String type = TYPE_POINT;
  private double latitude = 0.0;
  private double longitude = 0.0;
  private int radius;
  private float[] coordinates;
  private LocationAddress address;

  /**
   * Coordinates are not in the parcel; the sync rebuilds them from the fields, in the order set by
   * the current GeoJSON flag.
   */
  private Geometry(Parcel in) {
    type = in.readString();
    latitude = in.readDouble();
    longitude = in.readDouble();
    radius = in.readInt();
    address = in.readParcelable(LocationAddress.class.getClassLoader());
    syncFieldsAndCoordinates();
  }

  public static final Creator<Geometry> CREATOR = new Creator<Geometry>() {
    @Override
    public Geometry createFromParcel(Parcel in) {
      return new Geometry(in);
    }

    @Override
    public Geometry[] newArray(int size) {
      return new Geometry[size];
    }
  };

  public Geometry() {

  }

  public static String getTypeCircle() {
    return TYPE_CIRCLE;
  }

  public static String getTypePoint() {
    return TYPE_POINT;
  }

  public static boolean isUseGeoJson() {
    return useGeoJson;
  }

  /**
   * Process-wide setting; it changes the order of coordinates built afterwards but does not
   * reorder arrays that already exist.
   */
  public static void setUseGeoJson(boolean useGeoJson) {
    Geometry.useGeoJson = useGeoJson;
  }

  /**
   * Normalize fields and coordinates as either of them might be missing.
   * <p>
   * The order in the {@link #coordinates} array depends on {@link #isUseGeoJson()}.
   */
  private void syncFieldsAndCoordinates() {

    // if coordinates are missed, should be automatically filled
    if (this.coordinates == null) {
      // Example: latitude 48.1, longitude 11.5 gives [11.5, 48.1] with GeoJSON and [48.1, 11.5]
      // without; the float cast keeps about 7 significant digits.
      if (Geometry.isUseGeoJson())
        this.coordinates = new float[]{(float) this.longitude, (float) this.latitude};
      else
        this.coordinates = new float[]{(float) this.latitude, (float) this.longitude};

    } else { // coordinates are available, fields maybe not -> sync them

      if (Geometry.isUseGeoJson()) {

        // 0.0 counts as missing, so a real zero latitude or longitude is replaced by the array
        // value. The array must hold at least two entries.
        if (this.longitude == 0.0)
          this.longitude = this.coordinates[0];

        if (this.latitude == 0.0)
          this.latitude = this.coordinates[1];

        // Zero array entries are filled back from the fields, so after this step fields and array
        // agree wherever either one was non-zero.
        if (this.coordinates[0] == 0.0)
          this.coordinates[0] = (float) this.longitude;

        if (this.coordinates[1] == 0.0)
          this.coordinates[1] = (float) this.latitude;
      } else {

        // Without GeoJSON the indices swap: [0] is latitude, [1] is longitude.
        if (this.longitude == 0.0)
          this.longitude = this.coordinates[1];

        if (this.latitude == 0.0)
          this.latitude = this.coordinates[0];

        if (this.coordinates[1] == 0.0)
          this.coordinates[1] = (float) this.longitude;

        if (this.coordinates[0] == 0.0)
          this.coordinates[0] = (float) this.latitude;
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public LocationAddress getAddress() {
    return address;
  }

  /**
   * No sync here: this returns the stored array itself, which stays null until a getter,
   * writeToParcel() or setCoordinates() fills it.
   */
  public float[] getCoordinates() {
    return coordinates;
  }

  /**
   * The sync pulls in a latitude that so far exists only in the coordinates array.
   */
  public double getLatitude() {
    syncFieldsAndCoordinates();
    return latitude;
  }

  public double getLongitude() {
    syncFieldsAndCoordinates();
    return longitude;
  }

  @NonNull
  public LatLng getPosition() {
    syncFieldsAndCoordinates();
    return new LatLng(latitude, longitude);
  }

  public int getRadius() {
    return radius;
  }

  public String getType() {
    return type;
  }

  public void setAddress(LocationAddress address) {
    this.address = address;
  }

  /**
   * The coordinates array is left untouched; a later sync only fills its zero entries.
   */
  public void setCircle(double latitude, double longitude, int radius) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
    this.type = TYPE_CIRCLE;
  }

  public void setCoordinates(float[] coordinates) {
    this.coordinates = coordinates;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setPoint(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = 0;
    this.type = TYPE_POINT;
  }

  public void setRadius(int radius) {
    this.radius = radius;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The sync runs first so values present only in the coordinates array reach the parcelled
    // fields.
    syncFieldsAndCoordinates();

    // fields
    dest.writeString(type);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeInt(radius);
    dest.writeParcelable(address, flags);

    // coordinates will be regenerated on demand, no need to store them
  }
}
