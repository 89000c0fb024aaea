package app.jalnoro;

import android.content.Context;

import sorc.BleEvents;

/**
 * Class for holding configuration options for the interface.
 * The configuration is filled by {@link VehicleInterface.Builder} and
 * then handed to the interface constructor.
 */
class InterfaceConfig {

    Context context = null;
    VehicleInterface.Listener listener = null;
    /**
     * Optional; when null, onDeviceChanged drops events from SORCs without a status entry.
     */
    BleEvents.SorcListener sorcListener = null;
    /**
     * When mockMode is true, the SORC controller runs in test SORC mode.
     */
    boolean mockMode = false;
    /**
     * Enables tracing in the SORC controller.
     */
    boolean traceEnabled = false;
    /**
     * The timeout for the search.
     */
    long searchTimeout = 5 * 1000;

    /**
     * This changes the timeout for the connect phase.
     */
    long connectTimeout = 30 * 1000;

    /**
     * The retry limit of the SORC controller.
     */
    int retryLimit = 0;

    /**
     * This limits the size of the command queue.
     */
    int queueLimit = 10000;

    /**
     * The following requirements must be met:
     * - set a context
     * - set a listener
     *
     * @return True if all of the above are set.
     */
    boolean isValid() {
        // Only context and listener are checked; all other fields keep their defaults when unset.
        return (context != null) &&
                (listener != null);
    }
}
