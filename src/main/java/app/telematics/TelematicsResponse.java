/*
 * Holds the JSON reply to a telematics grant, with Gson filling each field from its annotated key;
 * a key missing from the reply leaves its field null.
 */
package app.telematics;

import com.google.gson.annotations.SerializedName;

class TelematicsResponse {
    @SerializedName("timestamp")
    String timestamp;

    @SerializedName("flag_fuel_level")
    Integer flagFuelLevel;

    @SerializedName("fuel_level_percentage")
    Double fuelLevelPercentage = null;

    @SerializedName("fuel_level_absolute")
    Double fuelLevelAbsolute = null;

    @SerializedName("vehicle_can_odometer")
    Double vehicleCanOdometer = null;
}
