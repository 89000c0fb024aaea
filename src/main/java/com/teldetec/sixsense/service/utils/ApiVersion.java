/*
 * Reads an API version from semicolon-separated QR content, defaulting to 1.0, and compares
 * versions numerically.
 */
package com.teldetec.sixsense.service.utils;

import android.util.Log;

public class ApiVersion {
    private static final String TAG = "ApiVersion";
    public static final String API_VERSION_1_1 = "1.1";
    private static final String API_VERSION_1_0 = "1.0";
    private String apiVersionNumber;

    public ApiVersion(String qrCodeContent) {
        this.apiVersionNumber = API_VERSION_1_0;
        try {
            var qrCodeFields = qrCodeContent.split(";");
            // Example: "a;b;c;v=1.1" gives the fourth field "v=1.1" and so "1.1"; fewer fields or
            // no "=" throws, is logged, and leaves "1.0".
            String[] versionEntry = qrCodeFields[3].split("=");
            this.apiVersionNumber = versionEntry[1];
        } catch (Exception e) {
            Log.e(TAG, "Error = " + e.getMessage());
        }
    }

    public String getVersion() {
        return apiVersionNumber;
    }

    public boolean isAtLeast(String apiVersionNumber) {
        // Compared as doubles, so "1.1" is at least "1.0"; non-numeric text throws
        // NumberFormatException.
        var current = Double.valueOf(this.apiVersionNumber);
        return current.compareTo(Double.valueOf(apiVersionNumber)) >= 0;
    }
}
