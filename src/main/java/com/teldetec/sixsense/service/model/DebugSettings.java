/*
 * Gson-mapped debug settings; fields absent from the stored JSON keep the defaults below.
 */
package com.teldetec.sixsense.service.model;

import com.google.gson.annotations.SerializedName;

import sorc.BleEvents;

public class DebugSettings {
    @SerializedName("bleMockMode")
    public boolean bleMockMode = false;

    @SerializedName("apiMockMode")
    public boolean apiMockMode = false;

    @SerializedName("bleMockScenario")
    public String bleMockScenario = null;

    @SerializedName("bleMockSimDisconnect")
    public boolean bleMockSimDisconnect = false;

    /**
     * Held as the enum constant's name string; the default is the name of
     * BleEvents.GrantResult.SUCCESS.
     */
    @SerializedName("bleMockSgErrorCode")
    public String bleMockSgErrorCode = BleEvents.GrantResult.SUCCESS.name();
}
