/*
 * Gson body posted by ConfigUpdateApi.updateConfigStatus: anchor, bulk id and revision as strings,
 * with message serialized as a number.
 */
package com.teldetec.sixsense.configupdate.model;

import com.google.gson.annotations.SerializedName;

public class ConfigStatusReport {

    @SerializedName("anchor")
    public String anchor;

    @SerializedName("bulkId")
    public String bulkId;

    @SerializedName("message")
    public long message;

    @SerializedName("revision")
    public String revision;
}
