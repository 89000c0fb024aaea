/*
 * Gson model for the apply bulk of a configuration response: its content string, bulk id and
 * nested metadata carrying a signature.
 */
package com.teldetec.sixsense.configupdate.model;

import com.google.gson.annotations.SerializedName;

public class ApplyBulk {

    @SerializedName("applyBulkMetadata")
    public ApplyBulkMetadata applyBulkMetadata;

    @SerializedName("content")
    public String content;

    @SerializedName("bulkId")
    public String bulkId;


    public class ApplyBulkMetadata {
        @SerializedName("signature")
        public String signature;
    }
}
