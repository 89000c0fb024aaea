package com.teldetec.sixsense.service.model;

import com.google.gson.annotations.SerializedName;
import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.service.CamConfigInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used for persisting data across app sessions
 */
public class SessionCacheData {

    @SerializedName("loginToken")
    public String loginToken = null;

    /**
     * Defaults to an empty string, not null.
     */
    @SerializedName("filterPattern")
    public String filterPattern = "";


    /**
     * Selected vehicle by user
     */
    @SerializedName("currentVehicle")
    public Vehicle currentVehicle = null;

    /**
     * Store the serial number for CAM
     */
    @SerializedName("camSerialNumberMap")
    public Map<String, String> camSerialNumberMap = new HashMap<>();

    /**
     * Store the serial number for KeyHolder
     */
    @SerializedName("keyHolderSerialNumberMap")
    public Map<String, String> keyHolderSerialNumberMap = new HashMap<>();

    /**
     * Starts null, unlike the maps, until a list is stored.
     */
    @SerializedName("vehicles")
    public List<Vehicle> vehicles = null;

    /**
     * Keeps track of maintenance mode transition status
     */
    @SerializedName("mmTransitionStatusMap")
    public Map<String, AppConstants.MaintenanceModeTransitionStatus> mmTransitionStatusMap = new HashMap<>();

    /**
     * CAM Key actuation configuration
     */
    @SerializedName("keyActuationStatus")
    public CamConfigInterface.KeyActuationStatus keyActuationStatus;

    /**
     * The JSON key differs from the field name. Renaming the field keeps stored data, but changing
     * the key loses it.
     */
    @SerializedName("leaseData")
    public LeaseForVehicle leaseForVehicle;
}
