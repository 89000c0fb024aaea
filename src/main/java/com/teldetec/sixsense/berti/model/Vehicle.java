/*
 * Models one vehicle from the list returned by getVehicles, and Gson fills it from the JSON key
 * named on each field. equals and hashCode look only at id, so the other fields play no part in
 * equality. The images list is split into one thumbnail URL and a list of the remaining URLs.
 */
package com.teldetec.sixsense.berti.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.teldetec.sixsense.shared.model.booking.vehicle.VehicleImage;
import com.teldetec.sixsense.shared.model.utils.Required;
import com.teldetec.sixsense.shared.model.utils.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Vehicle {
    @SerializedName("brand")
    private String brand;

    @SerializedName("model")
    private String model;

    @SerializedName("modelYear")
    private String modelYear;

    @SerializedName("name")
    private String name;

    @SerializedName("licensePlate")
    private String licensePlate;

    @SerializedName("images")
    private List<VehicleImage> images;

    @SerializedName("additionalDetails")
    private Map<String, String> additionalDetails;

    @SerializedName("hufVehicleTypeId") @Required
    private String hufVehicleTypeId;

    @SerializedName("customerOrganizationUnit")
    private String customerOrganizationUnit;

    @SerializedName("id") @Required
    private String id;

    @SerializedName("vin")
    private String vin;

    /**
     * Commissioning data can arrive embedded in the vehicle JSON and can later be replaced through
     * setCommissioning.
     */
    @SerializedName("commissionings")
    private CommissioningData commissionings;


    @Override
    public boolean equals(Object obj) {
        // A null argument makes the field access throw and a non-Vehicle argument makes the cast
        // throw; both are caught and give false.
        try {
            return Validator.bothNullOrEqual(id, ((Vehicle) obj).id);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the key is absent from additionalDetails, or when there are none.
     */
    @Nullable
    public String getAdditionalDetail(String key) {
        // A key that is present but mapped to null also yields null, so callers cannot tell it
        // apart from a missing key.
        String detail = null;
        if (additionalDetails != null && additionalDetails.containsKey(key))
            detail = additionalDetails.get(key);
        return detail;
    }

    @Nullable
    public String getBrand() {
        return brand;
    }

    @Nullable
    public CommissioningData getCommissioning() {
        return commissionings;
    }

    @Nullable
    public String getCustomerOrganizationUnit() {
        return customerOrganizationUnit;
    }

    @Nullable
    public String getHufVehicleTypeId() {
        return hufVehicleTypeId;
    }

    @Nullable
    public String getId() {
        return id;
    }

    /**
     * Returns the URL of the first image marked as thumbnail, or null if there is none.
     */
    @Nullable
    public String getImageThumbnail() {
        // With two thumbnails, only the earlier one in list order is returned; a missing images
        // list also gives null.
        if (images == null)
            return null;
        for (VehicleImage image : images) {
            if (image.isThumbnail())
                return image.getImageUrl();
        }
        return null;
    }

    /**
     * Returns the URLs of all images that are not marked as thumbnail.
     */
    @NonNull
    public List<String> getImages() {
        // Builds a new list on each call, so callers may change it without touching the vehicle;
        // the list is empty when the JSON had no images.
        ArrayList<String> images = new ArrayList<>();
        if (this.images != null) {
            for (VehicleImage image : this.images) {
                if (!image.isThumbnail())
                    images.add(image.getImageUrl());
            }
        }
        return images;
    }

    @Nullable
    public String getLicencePlate() {
        return licensePlate;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    @Nullable
    public String getModelYear() {
        return modelYear;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getVin() {
        return vin;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null id, so every vehicle without an id lands in the same hash bucket.
        return id != null ? this.id.hashCode() : 0;
    }

    public void setCommissioning(@Nullable CommissioningData commission) {
        this.commissionings = commission;
    }
}
