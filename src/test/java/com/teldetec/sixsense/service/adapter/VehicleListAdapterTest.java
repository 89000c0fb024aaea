/*
 * Checks how VehicleListAdapter turns camera and key holder commissioning states into row texts,
 * and how its filter pattern matches those texts. Storage gets a customer, a token and five
 * vehicles parsed by Gson. Each row is then inflated and one view id is read per column.
 */
package com.teldetec.sixsense.service.adapter;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.repository.Storage;
import com.teldetec.sixsense.service.utils.ApiVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VehicleListAdapterTest {

    @Test
    public void rowsShowDeviceStatesAndStatesAreSearchable() {
        Storage storage = ServiceApp.getRepository().getStorageInterface();
        storage.configureForCustomer("http://127.0.0.1:1/api/", "C", new ApiVersion("server;C;http://127.0.0.1:1/api/;API_VERSION=1.1"));
        storage.storeLoginToken("token");
        // Vehicle 1 has no commissionings and vehicle 2 has both devices Installed. Vehicles 3 and
        // 4 have only a camera, and vehicle 5 has a Resetted camera with a Not installed key
        // holder.
        storage.setVehicles(new Gson().fromJson("["
                + vehicle("1", "") + ","
                + vehicle("2", "\"cam\":{\"deviceId\":\"c2\",\"state\":\"Installed\"},\"keyholder\":{\"deviceId\":\"k2\",\"state\":\"Installed\"}") + ","
                + vehicle("3", "\"cam\":{\"deviceId\":\"c3\",\"state\":\"Configured\"}") + ","
                + vehicle("4", "\"cam\":{\"deviceId\":\"c4\",\"state\":\"Completed\"}") + ","
                + vehicle("5", "\"cam\":{\"deviceId\":\"c5\",\"state\":\"Resetted\"},\"keyholder\":{\"deviceId\":\"k5\",\"state\":\"Not installed\"}") + "]",
                new TypeToken<ArrayList<Vehicle>>() { }.getType()));
        VehicleListAdapter adapter = new VehicleListAdapter(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        // Rows come from this filter run; with no pattern set, all five vehicles appear.
        adapter.runFilter();

        // Installed, Configured and Resetted cameras show Maintenance mode, Completed shows
        // Production mode, and a missing camera shows Not installed.
        assertEquals(List.of("Not installed", "Installed - Maintenance mode", "Configured - Maintenance mode",
                "Completed - Production mode", "Reset - Maintenance mode"), column(adapter, R.id.cam_status));
        // An Installed key holder shows as Completed; missing or Not installed key holders show
        // Not installed.
        assertEquals(List.of("Not installed", "Completed", "Not installed", "Not installed", "Not installed"),
                column(adapter, R.id.key_holder_status));

        // Neither the upper case nor the doubled space stops the match against the status texts.
        adapter.applyNewFilterPattern("maintenance  MODE");
        assertEquals(List.of("Name 2", "Name 3", "Name 5"), column(adapter, R.id.vehicle_name));
        adapter.applyNewFilterPattern("completed");
        // Vehicle 2 matches through its key holder text Completed even though its stored state is
        // Installed, so the search runs on display text.
        assertEquals(List.of("Name 2", "Name 4"), column(adapter, R.id.vehicle_name));
    }

    /**
     * Builds one vehicle's JSON with id vN, plate P N and name Name N around the given
     * commissionings body.
     */
    private static String vehicle(String n, String commissionings) {
        return "{\"id\":\"v" + n + "\",\"hufVehicleTypeId\":\"t\",\"licensePlate\":\"P " + n + "\","
                + "\"additionalDetails\":{\"name\":\"Name " + n + "\"},\"commissionings\":{" + commissionings + "}}";
    }

    private static List<String> column(VehicleListAdapter adapter, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh with no view to reuse.
            View row = adapter.getView(i, null, new FrameLayout(RuntimeEnvironment.getApplication()));
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
