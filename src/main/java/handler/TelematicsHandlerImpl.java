package handler;

import androidx.annotation.Nullable;

import app.telematics.TelematicsProvider;
import sorc.BleEvents;
import vehicleinfo.VehicleInfo.VehicleDetails;

/**
 * Collects the status values of the connected vehicle into its details and hands them on.
 */
public class TelematicsHandlerImpl implements TelematicsHandler {

    private final TelematicsProvider.Callback listener;
    private final VehicleDetails details = new VehicleDetails();

    public TelematicsHandlerImpl(TelematicsProvider.Callback listener, BleEvents serviceGrant) {
        this.listener = listener;
    }

    @Override
    public void onStatus(@Nullable String key, @Nullable String value) {
        if (key != null) {
            details.values.put(key, value);
            listener.setHandler(details);
        }
    }
}
