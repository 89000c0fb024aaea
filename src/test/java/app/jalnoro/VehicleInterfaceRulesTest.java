/*
 * Checks the rules the vehicle jobs rest on. They cover which keyrings loadAccessGrant accepts,
 * the keyholder search a grant can start, how onStatusChanged and onDeviceChanged map SDK codes to
 * the listener's device and connection states, and how commands fail without a connection or when
 * the mock refuses them. Mapping tests call the interface's SDK callbacks directly, so the results
 * can be checked at once. Refusals are set up through the mock controller. The class runs with a
 * plain Application in place of the manifest's.
 */
package app.jalnoro;

import static app.jalnoro.VehicleInterfaceJobsTest.LEASE_TOKEN_ID;
import static app.jalnoro.VehicleInterfaceJobsTest.SORC;
import static sorc.MockModeTest.await;
import static app.jalnoro.VehicleInterfaceJobsTest.keyring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.teldetec.sixsense.configupdate.model.ApplyBulk;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.service.CamConfigInterface;
import com.teldetec.sixsense.service.service.CamMaintenanceInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.telematics.TelematicsProvider;
import logging.SdkLog;
import sorc.BleEvents;
import sorc.BleMockController;

/**
 * The rules the vehicle jobs rest on: keyring parsing, the keyholder search, status mapping and
 * failed or refused commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VehicleInterfaceRulesTest implements VehicleInterface.Listener {

    /**
     * Synchronized because mock updates arrive on other threads. deviceStates is a plain list,
     * filled here by onStatusChanged calls made on the test thread.
     */
    final List<VehicleInterface.VehicleStatus> statuses = Collections.synchronizedList(new ArrayList<>());
    final List<VehicleInterface.DeviceState> deviceStates = new ArrayList<>();
    VehicleInterface vehicle;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Default timeouts and limits are kept; only mock mode is set.
        vehicle = new VehicleInterface.Builder(this, app).setMockMode(true).build();
    }

    @After
    public void tearDown() {
        vehicle.close();
        // Building the interface switches the SDK's logging off.
        SdkLog.setEnabled(true);
    }

    @Test
    public void keyringsAreAcceptedOnlyWhenGrantLeaseAndVehicleMatch() {
        // The keyring built for SORC holds one entry and one vehicle keyed by SORC's id. Each
        // later load changes one thing and must be refused.
        Keyring keyring = keyring(SORC.toString());
        assertEquals(1, keyring.entries.size());
        assertEquals(SORC.toString(), keyring.vehicles.get(0).keyId);
        assertTrue(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring));
        // The grant id must match the lease token id the keyring was built with.
        assertFalse(vehicle.loadAccessGrant("another grant", keyring));
        assertFalse(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring(UUID.randomUUID().toString())));
        // A keyholder id that is not a UUID is refused, while the next test shows a UUID keyholder
        // id being accepted.
        keyring.vehicles.get(0).keyholderId = "not a keyholder id";
        assertFalse(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring));
        // A null vehicle list makes the load return false.
        keyring.vehicles = null;
        assertFalse(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring));
    }

    @Test
    public void aKeyholderNamedInTheGrantIsSearchedForAndRead() {
        Keyring keyring = keyring(SORC.toString());
        // A keyholder named in the grant is searched for when the grant loads, and its reading
        // arrives as UNAVAILABLE.
        keyring.vehicles.get(0).keyholderId = UUID.randomUUID().toString();
        assertTrue(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring));
        // The reading is the only status update, as no connection was asked for.
        await(() -> !statuses.isEmpty());
        assertEquals(VehicleInterface.ConnectionState.UNAVAILABLE, statuses.get(0).getState());
    }

    @Test
    public void deviceAndConnectionStatesAreMappedForTheListener() {
        // Each call reports one device state synchronously, so the list is checked straight after.
        // UNAVAILABLE maps to not supported, and a performance warning maps to available.
        vehicle.onStatusChanged(BleEvents.ErrorCode.UNAVAILABLE, "");
        vehicle.onStatusChanged(BleEvents.ErrorCode.SG_QUEUE_LIMIT_REACHED, "");
        vehicle.onStatusChanged(BleEvents.ErrorCode.PERFORMACE_WARNING, "");
        vehicle.onStatusChanged(BleEvents.ErrorCode.PERMISSION_ERROR, "");
        vehicle.onStatusChanged(BleEvents.ErrorCode.DEVICE_DEACTIVATED, "");
        assertEquals(List.of(VehicleInterface.DeviceState.DEVICE_NOT_SUPPORTED,
                VehicleInterface.DeviceState.DEVICE_QUEUE_LIMIT_REACHED,
                VehicleInterface.DeviceState.DEVICE_AVAILABLE,
                VehicleInterface.DeviceState.DEVICE_PERMISSION_ERROR,
                VehicleInterface.DeviceState.DEVICE_DEACTIVATED), deviceStates);

        // The loaded grant makes SORC a known device. BLOB_TRANSFER then counts as CONNECTING, a
        // LEASE_EXPIRED error gives a state that isError flags, and REMOVED is not an error.
        assertTrue(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring(SORC.toString())));
        BleEvents.ConnectionInfo info = new BleEvents.ConnectionInfo(SORC);
        info.updateState(BleEvents.ConnectionState.BLOB_TRANSFER);
        vehicle.onDeviceChanged(info);
        assertEquals(VehicleInterface.ConnectionState.CONNECTING, statuses.get(0).getState());
        info.updateError(BleEvents.ConnectionError.LEASE_EXPIRED);
        vehicle.onDeviceChanged(info);
        assertEquals(VehicleInterface.ConnectionState.LEASE_EXPIRED, statuses.get(1).getState());
        assertTrue(statuses.get(1).getState().isError());
        assertFalse(VehicleInterface.ConnectionState.REMOVED.isError());
    }

    @Test
    public void aVehicleOutsideTheKeyringIsReportedWhileARawListenerIsSet() {
        // Builds VehicleInterfaceImpl from a hand-made config so that a raw SorcListener can be
        // set, which setUp's Builder does not do.
        InterfaceConfig config = new InterfaceConfig();
        config.context = RuntimeEnvironment.getApplication();
        config.listener = this;
        config.mockMode = true;
        config.sorcListener = new BleEvents.SorcListener() {
            @Override
            public void onDeviceChanged(BleEvents.ConnectionInfo device) {
            }

            @Override
            public void onStatusChanged(BleEvents.ErrorCode status, String message) {
            }

            @Override
            public void onGrantResult(UUID deviceId, short grantId, BleEvents.GrantResult result, String payload) {
            }
        };
        VehicleInterfaceImpl withRawListener = new VehicleInterfaceImpl(config);
        try {
            assertTrue(withRawListener.loadAccessGrant(LEASE_TOKEN_ID, keyring(SORC.toString())));
            // A device id outside the keyring still reaches the listener while the raw listener is
            // set, with "Unknown access grant" as its grant id.
            BleEvents.ConnectionInfo info = new BleEvents.ConnectionInfo(UUID.randomUUID());
            info.updateState(BleEvents.ConnectionState.SEARCHING);
            withRawListener.onDeviceChanged(info);
            assertEquals("Unknown access grant", statuses.get(statuses.size() - 1).getAccessGrantId());
            assertEquals(VehicleInterface.ConnectionState.SEARCHING, statuses.get(statuses.size() - 1).getState());
        } finally {
            // tearDown closes only setUp's interface, so this one is closed here.
            withRawListener.close();
        }
    }

    @Test
    public void commandsWithoutAConnectionFailAtOnce() {
        // A plain list is enough because, with no connection, each command reports on the calling
        // thread.
        List<Object> reports = new ArrayList<>();
        CamConfigInterface camConfig = new CamConfigInterface.Builder(vehicle, new CamConfigInterface.Callback() {
            @Override
            public void reportKeyActuationConfigStatus(CamConfigInterface.KeyActuationStatus status) {
                reports.add(status);
            }

            @Override
            public void reportConfigUpdateStatus(CamConfigInterface.CamConfigStatus status, String message) {
                reports.add(status);
            }
        }).build();
        // The maintenance callback has a single method, so reports::add serves as it.
        CamMaintenanceInterface maintenance = new CamMaintenanceInterface.Builder(vehicle, reports::add).build();
        // The grant is loaded but searchAndConnect is never called, so every command below finds
        // no connection.
        assertTrue(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring(SORC.toString())));

        vehicle.getAccessManager().requestData(TelematicsProvider.DataType.buildRequest(
                TelematicsProvider.DataType.ODOMETER));
        camConfig.getKeyActuationConfig();
        maintenance.enableMaintenanceMode();
        // An update with no config bulks and an empty apply bulk, which is enough to start the
        // process.
        HardwareDeviceConfigResponse config = new HardwareDeviceConfigResponse();
        config.configBulks = new ArrayList<>();
        config.applyBulk = new ApplyBulk();
        config.applyBulk.bulkId = UUID.randomUUID().toString();
        config.applyBulk.content = "";
        camConfig.startCamConfigUpdateProcess(config);

        // The telematics request reports through a vehicle status whose first reading is
        // ERROR_NOT_CONNECTED. The three other commands report their errors in call order.
        TelematicsProvider.TelematicsReading reading = statuses.get(0).getPermissions().iterator().next();
        assertEquals(TelematicsProvider.Status.ERROR_NOT_CONNECTED, reading.getStatus());
        assertEquals(List.of(CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_ERROR_CAM,
                CamMaintenanceInterface.MaintenanceModeStatus.ERROR_GENERIC,
                CamConfigInterface.CamConfigStatus.ERROR), reports);
    }

    @Test
    public void refusedCommandsShowInTheDoorAndEngineState() {
        BleMockController mock = vehicle.getBleStatus();
        // Set before connecting: from here on, the mock answers grant 5 with DENIED.
        mock.setMockGrantResult((short) 5, BleEvents.GrantResult.DENIED);
        assertTrue(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring(SORC.toString())));
        vehicle.searchAndConnect();
        await(() -> statuses.get(statuses.size() - 1).getState().isConnected());
        VehicleInterface.VehicleStatus status = statuses.get(statuses.size() - 1);
        // A refused command shows in the status's engine state as VEHICLE_START_NOT_PERMITTED.
        vehicle.getVehicleControl().setEngineStartEnabled(true);
        await(() -> status.getVehicleStartState() == JalnoRo.EngineStartState.VEHICLE_START_NOT_PERMITTED);
        // Switching the scenario after connecting makes the next command end with the door state
        // DOORS_INOPERABLE_KEY_DESTROYED.
        mock.setMockSettings(BleMockController.BleMockScenario.BLE_ERROR_KEY_DESTROYED);
        vehicle.getVehicleControl().lockDoors();
        await(() -> status.getDoorsState() == JalnoRo.DoorsState.DOORS_INOPERABLE_KEY_DESTROYED);
    }

    @Override
    public void updateDeviceStatus(VehicleInterface.DeviceState status, String text) {
        // Records device states in call order for the mapping test.
        deviceStates.add(status);
    }

    @Override
    public void updateVehicleStatus(VehicleInterface.VehicleStatus status) {
        statuses.add(status);
    }
}
