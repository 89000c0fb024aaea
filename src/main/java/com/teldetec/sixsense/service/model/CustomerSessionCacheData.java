/*
 * Gson-mapped holder for per-customer settings. Fields missing from the stored JSON keep these
 * initial values when Gson can use the default constructor.
 */
package com.teldetec.sixsense.service.model;

import com.google.gson.annotations.SerializedName;
import com.teldetec.sixsense.service.utils.ApiVersion;

import java.util.HashSet;
import java.util.Set;

/**
 * Persisting customer specific configuration data
 */
public class CustomerSessionCacheData {
    @SerializedName("userspaceApi")
    public String userspaceApi = null;

    /**
     * Defaults to a single space, not null.
     */
    @SerializedName("customerName")
    public String customerName = " ";

    @SerializedName("apiVersion")
    public ApiVersion apiVersion = null;

    @SerializedName("emailIds")
    public Set<String> emailIds = new HashSet<>();

    @SerializedName("preferredLocale")
    public int preferredLocale = 0;
}
