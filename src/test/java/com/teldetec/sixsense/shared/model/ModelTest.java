package com.teldetec.sixsense.shared.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.shared.model.location.Geometry;
import com.teldetec.sixsense.shared.model.location.LocationAddress;
import com.teldetec.sixsense.shared.model.metrics.MetricsReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void vehicleWithoutAdditionalDetailsHasNoDetail() {
        Vehicle vehicle = new Gson().fromJson("{\"id\":\"v1\",\"name\":\"Van 1\"}", Vehicle.class);
        assertNull(vehicle.getAdditionalDetail("name"));
    }

    @Test
    public void metricsReportWithoutSorcIdIsParcelled() {
        MetricsReport report = new MetricsReport();
        report.getEventData().setRssi("-60");
        assertEquals("-60", parcelled(report, MetricsReport.CREATOR).getEventData().getRssi());
    }

    @Test
    public void geometryKeepsItsAddressThroughAParcel() {
        Geometry geometry = new Geometry();
        geometry.setAddress(new LocationAddress());
        assertNotNull(parcelled(geometry, Geometry.CREATOR).getAddress());
    }
}
