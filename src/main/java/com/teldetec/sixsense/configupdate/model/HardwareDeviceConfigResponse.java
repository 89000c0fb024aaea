/*
 * Gson response of both configuration GET calls: a list of config bulks plus one apply bulk.
 */
package com.teldetec.sixsense.configupdate.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HardwareDeviceConfigResponse {

    @SerializedName("configBulks")
    public List<ConfigBulk> configBulks;

    @SerializedName("applyBulk")
    public ApplyBulk applyBulk;

}
