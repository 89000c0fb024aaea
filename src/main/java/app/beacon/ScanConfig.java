/*
 * Holds mutable mock scan settings as public fields; the defaults make a beacon be found in time
 * and make every listed lifecycle grant succeed.
 */
package app.beacon;

import sorc.BleEvents;
import sorc.BleMockController;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration options for mock scanner.
 */
public final class ScanConfig {
    public BleMockController.BleMockScenario discoveryMode = BleMockController.BleMockScenario.BLE_CONNECTS_IN_TIME;
    public int timeoutMillis = 250;
    public int offset = 0;
    public int minTimeout = 150;
    public int maxTimeout = 250;
    public int disconnectDelay = 0;

    public Map<Short, BleEvents.GrantResult> resultOverrides = new HashMap<>();

    public ScanConfig() {
        // Add all lifecycle types and default them to success
        for (Short lifecycleType = 0; lifecycleType <= 30; lifecycleType++) {
            this.resultOverrides.put(lifecycleType, BleEvents.GrantResult.SUCCESS);
        }
    }
}
