/*
 * Checks that ApiVersion reads the API_VERSION entry from the fourth ';'-separated field of a
 * customer code and falls back to 1.0 when that field is missing. A plain Application is
 * configured, so these tests do not start the app's own application class.
 */
package com.teldetec.sixsense.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiVersionTest {

    @Test
    public void versionIsTheFourthFieldOfTheCustomerCode() {
        ApiVersion version = new ApiVersion("server;Fleet;http://127.0.0.1:8080/api/;API_VERSION=1.2");
        assertEquals("1.2", version.getVersion());
        // 1.2 counts as at least 1.1, while the 1.0 fallback in the next test does not.
        assertTrue(version.isAtLeast(ApiVersion.API_VERSION_1_1));
    }

    @Test
    public void codeWithoutVersionFallsBackToOneZero() {
        ApiVersion version = new ApiVersion("server;Fleet;http://127.0.0.1:8080/api/");
        assertEquals("1.0", version.getVersion());
        assertFalse(version.isAtLeast(ApiVersion.API_VERSION_1_1));
    }
}
