/*
 * Gson model for one configuration bulk in a HardwareDeviceConfigResponse list: a content string
 * and bulk id, plus nested metadata naming the target device, anchor, revision, signature and
 * firmware version.
 */
package com.teldetec.sixsense.configupdate.model;

import com.google.gson.annotations.SerializedName;

public class ConfigBulk {

    @SerializedName("configBulkMetadata")
    public ConfigBulkMetadata configBulkMetadata;

    @SerializedName("content")
    public String content;

    @SerializedName("bulkId")
    public String bulkId;

    public class ConfigBulkMetadata {
        @SerializedName("deviceId")
        public String deviceId;

        @SerializedName("anchor")
        public String anchor;

        @SerializedName("revision")
        public String revision;

        @SerializedName("signature")
        public String signature;

        @SerializedName("firmwareVersion")
        public String firmwareVersion;
    }

}
