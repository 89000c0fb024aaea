package vehicleinfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Information about a vehicle reported over its connection.
 */
public final class VehicleInfo {

    /**
     * Status values of a vehicle, by key.
     */
    public static class VehicleDetails {
        public final Map<String, String> values = new HashMap<>();
    }
}
