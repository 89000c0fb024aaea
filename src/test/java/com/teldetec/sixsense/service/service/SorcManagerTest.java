/*
 * Tests SorcManager on its Bluetooth path, with BLE declared and the adapter enabled in
 * Robolectric but no vehicle advertising. The test class registers itself on the default EventBus
 * and records the connection state of each ReportVehicleStatusEvent. Connect and disconnect are
 * sent as BLEConnectionEvent posts, and the manager's fields are then checked. tearDown
 * unregisters the test, destroys the manager and switches SdkLog back on, so none of this carries
 * into other tests.
 */
package com.teldetec.sixsense.service.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.sixsense.service.event.BLEConnectionEvent;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.jalnoro.VehicleInterface;
import de.greenrobot.event.EventBus;
import logging.SdkLog;

/**
 * SorcManager on the real Bluetooth path, as the app starts it, with no vehicle in range.
 */
@RunWith(RobolectricTestRunner.class)
public class SorcManagerTest {

    /**
     * A synchronized list, so that states posted from other threads can be added while the test
     * reads it.
     */
    final List<VehicleInterface.ConnectionState> posted = Collections.synchronizedList(new ArrayList<>());
    SorcManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // BLE support and an enabled adapter are set up before the manager is constructed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new SorcManager(app);
        // The greenrobot EventBus of this package finds subscriber methods named onEvent, which is
        // how the method below receives status events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        manager.onDestroy();
        SdkLog.setEnabled(true);
    }

    public void onEvent(ReportVehicleStatusEvent event) {
        posted.add(event.getVehicleStatus().getState());
    }

    @Test
    public void connectSearchesAndDisconnectClearsIt() {
        UUID sorc = UUID.randomUUID();
        LeaseToken lease = new LeaseToken(UUID.randomUUID(), "key", sorc);
        LeaseTokenBlob blob = new LeaseTokenBlob(sorc.toString(), "AAAA", "1");
        EventBus.getDefault().post(BLEConnectionEvent.connectBLE(sorc.toString(), lease, blob));
        // EventBus delivers onEvent on the posting thread, so the SEARCHING state can be read
        // right after post; with nothing in range, searching is the last state reported.
        assertEquals(VehicleInterface.ConnectionState.SEARCHING, posted.get(posted.size() - 1));

        EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());
        assertNull(manager.vehicleStatus);
        // After disconnect the manager has no vehicle status and the BLE controller has no current
        // device.
        assertNull(manager.tacsInterface.getBleController().getCurrentDevice());
    }
}
