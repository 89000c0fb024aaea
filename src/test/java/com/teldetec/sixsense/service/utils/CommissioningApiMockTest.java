/*
 * Tests CommissioningApiMock, which reads its data as JSON from shared preferences: one vehicle is
 * seeded without any commissioning, a CAM is put on it, and the read-back returns the CAM under
 * the "cam" key. It checks the 204 status code and the exact body.
 */
package com.teldetec.sixsense.service.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The mock flavor's server side. */
@RunWith(RobolectricTestRunner.class)
public class CommissioningApiMockTest {

    @Test
    public void camIsStoredOnAVehicleWithoutCommissioning() {
        // commit writes synchronously, so the seeded data is in place before the mock is
        // constructed and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("apiMockCacheKey", Context.MODE_PRIVATE).edit()
                .putString("apiMockData", "{\"vehicleMap\":{\"v1\":{\"id\":\"v1\",\"hufVehicleTypeId\":\"t\"}}}").commit();
        CommissioningApiMock mock = new CommissioningApiMock(RuntimeEnvironment.getApplication());

        assertEquals(204, mock.putCamCommissioning("v1", "{\"deviceId\":\"c1\",\"state\":\"Installed\"}").code);
        // The body holds UTF-8 bytes, and only the CAM entry appears because no keyholder was
        // stored.
        assertEquals("{\"cam\":{\"deviceId\":\"c1\",\"state\":\"Installed\"}}",
                new String(mock.getCommissioningsForOneVehicle("v1").body, StandardCharsets.UTF_8));
    }
}
