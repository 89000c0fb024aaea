/*
 * Carries one vehicle image's path, read by Gson from the "path" key, and whether the "thumbnail"
 * key marked it as a thumbnail.
 */
package com.teldetec.sixsense.shared.model.booking.vehicle;

import com.google.gson.annotations.SerializedName;
import com.teldetec.sixsense.shared.model.utils.Required;

/**
 * Image of a vehicle, optionally marked as a thumbnail.
 */
public class VehicleImage {

  @SerializedName("path")
  @Required
  private String path;

  @SerializedName("thumbnail")
  @Required
  private boolean thumbnail;

  public String getImageUrl() {
    return path;
  }

  public boolean isThumbnail() {
    return thumbnail;
  }
}
