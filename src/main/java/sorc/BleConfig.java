package sorc;

import app.beacon.ScanConfig;
import logging.Logger.LogLevel;

/**
 * Settings of the SDK, filled by {@link BleEvents.Builder}. The mock state is one
 * {@link ScanConfig}, shared by the mock scanner and every mock session.
 */
public class BleConfig {
    int queueLimit = 10000;
    long searchTimeout = 5000;
    long connectTimeout = 30000;
    boolean traceEnabled = false;
    int retryLimit = 0;
    BleEvents.SorcMode mode = BleEvents.SorcMode.BLE;
    private final ScanConfig scanConfig = new ScanConfig();

    public LogLevel getLogLevel() {
        return traceEnabled ? LogLevel.VERBOSE : LogLevel.INFO;
    }

    public boolean isMockMode() {
        return mode == BleEvents.SorcMode.BLE_TEST_SORC;
    }

    public int getMaxConnectAttempts() {
        return retryLimit;
    }

    public ScanConfig getScanConfig() {
        return scanConfig;
    }

    public long getHeartbeatIntervalMs() {
        return 5000;
    }

    public long getHeartbeatTimeoutMs() {
        return 15000;
    }

    public int getMaxQueueSize() {
        return queueLimit;
    }

    public boolean isGracefulShutdownEnabled() {
        return true;
    }

    public String getSecurityOptions() {
        return "";
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public boolean isRssiEnabled() {
        return true;
    }

    public boolean isMockRssiEnabled() {
        return true;
    }

    public int getLoopDelay() {
        return 0;
    }

    public int getRequestedMtu() {
        return 155;
    }

    public int getMtu() {
        return getRequestedMtu();
    }

    /** An available device that is not seen for this long is searched for again. */
    public long getLostMillis() {
        return searchTimeout;
    }

    /** A search becomes overdue after the search timeout. */
    public long getOverdueMillis() {
        return searchTimeout;
    }

    /** A search that stays overdue as long again fails (UNAVAILABLE): the device is not in range. */
    public long getFailMillis() {
        return 2 * searchTimeout;
    }

    public long getMinTimeout() {
        return scanConfig.minTimeout;
    }

    public long getMaxTimeout() {
        return scanConfig.maxTimeout;
    }
}
