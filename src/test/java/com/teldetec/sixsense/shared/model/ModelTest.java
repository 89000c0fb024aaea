/*
 * Model serialization checks: Gson parsing of a Vehicle with no additional details, Parcel
 * round-trips of MetricsReport, Geometry and LeaseToken, and the printout of a LeaseToken with no
 * grant list. The parcelled helper writes a value and then reads it back through its CREATOR.
 */
package com.teldetec.sixsense.shared.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.shared.model.location.Geometry;
import com.teldetec.sixsense.shared.model.location.LocationAddress;
import com.teldetec.sixsense.shared.model.metrics.MetricsReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed, because otherwise createFromParcel would start
        // reading at the end of what was written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void vehicleWithoutAdditionalDetailsHasNoDetail() {
        Vehicle vehicle = new Gson().fromJson("{\"id\":\"v1\",\"name\":\"Van 1\"}", Vehicle.class);
        // When the JSON has no additional details, getAdditionalDetail returns null rather than
        // throwing.
        assertNull(vehicle.getAdditionalDetail("name"));
    }

    @Test
    public void metricsReportWithoutSorcIdIsParcelled() {
        MetricsReport report = new MetricsReport();
        // Only rssi is set and no sorc id, so this round-trip covers writing a report with that id
        // missing.
        report.getEventData().setRssi("-60");
        assertEquals("-60", parcelled(report, MetricsReport.CREATOR).getEventData().getRssi());
    }

    @Test
    public void geometryKeepsItsAddressThroughAParcel() {
        Geometry geometry = new Geometry();
        geometry.setAddress(new LocationAddress());
        assertNotNull(parcelled(geometry, Geometry.CREATOR).getAddress());
    }

    @Test
    public void leaseTokenWithoutGrantListIsPrinted() {
        // The demo token is printed without a grant list, and its lease id still appears on a line
        // of its own.
        assertTrue(LeaseToken.getDemoLeaseToken().printLeaseToken()
                .contains("\nleaseId = aae8662f-3a51-4a56-4f89-ace010195a67\n"));
    }

    @Test
    public void leaseTokenBuiltFromIdsAndKeyIsParcelled() {
        UUID sorc = UUID.fromString("aa73d8a6-b08a-4272-8a4c-e8e39348d648");
        LeaseToken copy = parcelled(new LeaseToken(UUID.fromString("528edef9-8d57-4bd8-f66b-cfd4c6656853"), "key", sorc),
                LeaseToken.CREATOR);
        // The lease id, sorc id and access key given to the constructor all survive the parcel
        // unchanged.
        assertEquals("528edef9-8d57-4bd8-f66b-cfd4c6656853", copy.getLeaseTokenId());
        assertEquals(sorc.toString(), copy.getSorcId());
        assertEquals("key", copy.getSorcAccessKey());
    }
}
