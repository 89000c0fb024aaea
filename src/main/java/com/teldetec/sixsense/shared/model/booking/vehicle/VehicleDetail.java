/*
 * Holds a vehicle's class, seat count and classification, filled from JSON by Gson or rebuilt from
 * a Parcel.
 */
package com.teldetec.sixsense.shared.model.booking.vehicle;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Vehicle details object.
 */
public class VehicleDetail implements Parcelable {

  /**
   * Gson reads the JSON key "class" into this field, since class cannot be a Java field name.
   */
  @SerializedName("class")
  private String type;

  private int seats;

  private String classification;

  public VehicleDetail() {
  }

  /**
   * Reads in the same order writeToParcel writes: type, seats, classification. Changing one side
   * alone shifts every later value.
   */
  private VehicleDetail(Parcel in) {
    type = in.readString();
    seats = in.readInt();
    classification = in.readString();
  }

  public static final Creator<VehicleDetail> CREATOR = new Creator<VehicleDetail>() {
    @Override
    public VehicleDetail createFromParcel(Parcel in) {
      return new VehicleDetail(in);
    }

    @Override
    public VehicleDetail[] newArray(int size) {
      return new VehicleDetail[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  public String getClassification() {
    return classification;
  }

  public int getSeats() {
    return seats;
  }

  public String getType() {
    return type;
  }

  /**
   * Compares ignoring case, so "Motorcycle" and "MOTORCYCLE" both give true. A null classification
   * gives false instead of throwing.
   */
  public boolean isMotorCycle() {
    return classification != null && classification.equalsIgnoreCase("motorcycle");
  }

  public void setClassification(String classification) {
    this.classification = classification;
  }

  public void setSeats(int seats) {
    this.seats = seats;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(type);
    dest.writeInt(seats);
    dest.writeString(classification);
  }
}
