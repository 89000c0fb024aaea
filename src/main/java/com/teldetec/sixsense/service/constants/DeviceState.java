package com.teldetec.sixsense.service.constants;

/**
 * Each constant carries the label that incoming state strings are matched against.
 */
public enum DeviceState {
    UNKNOWN("Unknown"),
    NOT_INSTALLED("Not installed"),
    INSTALLED("Installed"),
    CONFIGURED("Configured"),
    COMPLETED("Completed"),
    RESETTED("Resetted");

    private String state;
    DeviceState(String state) {
        this.state = state;
    }

    /**
     * Matches the label, not the constant name, and ignores case. "not installed" gives
     * NOT_INSTALLED, but "NOT_INSTALLED" gives UNKNOWN. Null also gives UNKNOWN.
     */
    public static DeviceState fromString(String deviceStateEntry) {
        for (DeviceState deviceState: DeviceState.values()) {
            if (deviceState.equalsDeviceState(deviceStateEntry)) {
                return deviceState;
            }
        }
        // default returned state to not cause null pointer exceptions
        // i.e. unknown if the state parsed does not exist in the enumeration
        return UNKNOWN;
    }

    public boolean equalsDeviceState(String deviceStateEntry) {
        return this.getDeviceState().equalsIgnoreCase(deviceStateEntry);
    }
    public String getDeviceState() {
        return this.state;
    }
}
