package handler;

import androidx.annotation.Nullable;

/**
 * Takes the vehicle status messages that reach the telematics service.
 */
public interface TelematicsHandler {

    void onStatus(@Nullable String key, @Nullable String value);
}
