/*
 * Runs the vehicle jobs end to end through a VehicleInterface built in mock mode, with
 * CamConfigInterface and CamMaintenanceInterface built on top of it. The test class is the
 * listener and both callbacks. Vehicle status updates go to statuses, and every key actuation,
 * config update and maintenance report goes to the one reports list, so a test can check the order
 * of answers across both interfaces. Each test loads an access grant built from a lease and
 * keyring, searches and connects, then waits with await for the asynchronous updates. setUp builds
 * a fresh interface for each test and tearDown closes it.
 */
package app.jalnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sorc.MockModeTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.HardwareDeviceData;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.model.ApplyBulk;
import com.teldetec.sixsense.configupdate.model.ConfigBulk;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.service.CamConfigInterface;
import com.teldetec.sixsense.service.service.CamMaintenanceInterface;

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

import app.telematics.TelematicsProvider;
import ble.Connection;
import logging.SdkLog;
import sorc.BleEvents;

/**
 * The vehicle jobs, run through the interfaces built as SorcManager builds them, with the SDK's
 * mock mode standing in for the vehicle's device.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleInterfaceJobsTest implements VehicleInterface.Listener,
        CamConfigInterface.Callback, CamMaintenanceInterface.Callback {

    /**
     * Device id used in the lease token and, as text, as the keyring's validator id. A keyring
     * built with this id is accepted by loadAccessGrant, while the other strings tried in these
     * tests are refused.
     */
    static final UUID SORC = UUID.fromString("aa73d8a6-b08a-4272-8a4c-e8e39348d648");
    /**
     * Serves both as the lease token's id and as the grant id passed to loadAccessGrant. After
     * connecting, the status reports it back through getAccessGrantId.
     */
    static final String LEASE_TOKEN_ID = "528edef9-8d57-4bd8-f66b-cfd4c6656853";

    /**
     * Synchronized because the SDK calls the listener from its own threads while the test thread
     * polls. last() also locks it, so that reading the size and the element happen together.
     */
    final List<VehicleInterface.VehicleStatus> statuses = Collections.synchronizedList(new ArrayList<>());
    /**
     * One list for the reports of both callbacks, so the assertions can check their order across
     * interfaces. It holds enum values of three different types.
     */
    final List<Object> reports = Collections.synchronizedList(new ArrayList<>());
    VehicleInterface vehicle;
    CamConfigInterface camConfig;
    CamMaintenanceInterface maintenance;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth LE is declared present and the adapter is switched on before the interface is
        // built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Timeouts are in ms: a 5000 search and a 20000 connect, with a queue limit of 20000. Mock
        // mode lets the SDK's mock scanner and session answer the commands.
        vehicle = new VehicleInterface.Builder(this, app)
                .setMockMode(true)
                .setSearchTimeout(5000L)
                .setConnectTimeout(20000L)
                .setQueueLimit(20000)
                .build();
        // Both interfaces wrap the same vehicle interface, so their commands share its connection.
        camConfig = new CamConfigInterface.Builder(vehicle, this).build();
        maintenance = new CamMaintenanceInterface.Builder(vehicle, this).build();
    }

    @After
    public void tearDown() {
        // Closes the interface so that no connection or callback outlives the test.
        vehicle.close();
        // Building the interface switches the SDK's logging off.
        SdkLog.setEnabled(true);
    }

    /**
     * Builds a keyring through GrantRequestFactory for a lease on SORC, with LEASE_TOKEN_ID as the
     * grant id. validatorSorcId goes into the lease blob, and the tests show loadAccessGrant
     * accepting the keyring only when this is SORC's id.
     */
    static Keyring keyring(String validatorSorcId) {
        LeaseToken lease = new LeaseToken(UUID.fromString(LEASE_TOKEN_ID), "key", SORC);
        LeaseTokenBlob blob = new LeaseTokenBlob(validatorSorcId, "AAAA", "1");
        return GrantRequestFactory.buildGrantRequest(lease, blob, LEASE_TOKEN_ID, SORC.toString(), null);
    }

    /**
     * Precondition for most tests. It asserts that the grant is accepted, starts the search and
     * blocks until the newest status reports connected, so afterwards last() is the connected
     * status.
     */
    void connect() {
        assertTrue(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring(SORC.toString())));
        vehicle.searchAndConnect();
        await(() -> last() != null && last().getState().isConnected());
    }

    /**
     * Returns the newest status, or null before any update.
     */
    VehicleInterface.VehicleStatus last() {
        synchronized (statuses) {
            return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
        }
    }

    @Test
    public void connectsWithLeaseAndKeyringThenDisconnects() {
        connect();
        assertEquals(LEASE_TOKEN_ID, last().getAccessGrantId());
        // cancelAll ends the connection, and the test then waits until the newest status reports
        // REMOVED.
        vehicle.cancelAll();
        await(() -> last().getState() == VehicleInterface.ConnectionState.REMOVED);
    }

    @Test
    public void grantThatFailsToLoadGivesNoConnection() throws InterruptedException {
        // A keyring validated for another id is refused. The search started afterwards therefore
        // produces no status within the 1.5 s wait.
        assertFalse(vehicle.loadAccessGrant(LEASE_TOKEN_ID, keyring("not a sorc id")));
        vehicle.searchAndConnect();
        Thread.sleep(1500);
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void locksAndUnlocksDoorsAndReadsDoorAndEngineStatus() {
        connect();
        JalnoRo control = vehicle.getVehicleControl();
        // The awaits below read this same object, so its door and engine states change in place.
        VehicleInterface.VehicleStatus status = last();
        control.requestStatus();
        // requestStatus fills in the mock's starting state: doors locked and start impossible.
        await(() -> status.getDoorsState() == JalnoRo.DoorsState.DOORS_LOCKED
                && status.getVehicleStartState() == JalnoRo.EngineStartState.VEHICLE_START_IMPOSSIBLE);
        // The unlock answer carries no state, so the controller asks for the doors status.
        control.unlockDoors();
        await(() -> status.getDoorsState() == JalnoRo.DoorsState.DOORS_UNLOCKED);
        control.setEngineStartEnabled(false);
        await(() -> status.getVehicleStartState() == JalnoRo.EngineStartState.VEHICLE_START_POSSIBLE);
        control.lockDoors();
        await(() -> status.getDoorsState() == JalnoRo.DoorsState.DOORS_LOCKED);
        control.setEngineStartEnabled(true);
        await(() -> status.getVehicleStartState() == JalnoRo.EngineStartState.VEHICLE_START_IMPOSSIBLE);
    }

    @Test
    public void fetchesTelematicsReadings() {
        connect();
        // The no-argument request is answered with three readings, carried in the permissions of
        // the newest status.
        vehicle.getAccessManager().requestData(TelematicsProvider.DataType.buildRequest());
        await(() -> last().getPermissions().size() == 3);
        for (TelematicsProvider.TelematicsReading reading : last().getPermissions()) {
            assertEquals(TelematicsProvider.Status.SUCCESS, reading.getStatus());
            if (reading.getDataType() == TelematicsProvider.DataType.ODOMETER) {
                assertEquals("12345.6", reading.getValue());
                assertEquals("meter", reading.getUnit());
            }
        }
    }

    @Test
    public void asksAndSwitchesTheKeyActuationConfig() {
        connect();
        // Each command adds exactly one report, so awaiting the count keeps the calls in order.
        // The switch turns DEFAULT into INVERTED, which the third call reads back.
        camConfig.getKeyActuationConfig();
        await(() -> reports.size() == 1);
        camConfig.switchKeyActuationConfig();
        await(() -> reports.size() == 2);
        camConfig.getKeyActuationConfig();
        await(() -> reports.size() == 3);
        assertEquals(CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_DEFAULT, reports.get(0));
        assertEquals(CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INVERTED, reports.get(2));
    }

    @Test
    public void enablesQueriesAndDisablesMaintenanceModeAndConfirmsKeyReplacement() {
        connect();
        // Four commands give four reports. A query while the mode is on reports it as still
        // enabled, and disabling ends the sequence.
        maintenance.enableMaintenanceMode();
        await(() -> reports.size() == 1);
        maintenance.queryMaintenanceModeStatus();
        await(() -> reports.size() == 2);
        maintenance.confirmKeyReplacement();
        await(() -> reports.size() == 3);
        maintenance.disableMaintenanceMode();
        await(() -> reports.size() == 4);
        assertEquals(List.of(CamMaintenanceInterface.MaintenanceModeStatus.MAINTENANCE_MODE_ENABLED,
                CamMaintenanceInterface.MaintenanceModeStatus.MAINTENANCE_MODE_ENABLED,
                CamMaintenanceInterface.MaintenanceModeStatus.KEY_REPLACED,
                CamMaintenanceInterface.MaintenanceModeStatus.MAINTENANCE_MODE_DISABLED), reports);
    }

    @Test
    public void aPendingAnswerIsFollowedByTheFinalOne() {
        connect();
        // From here on, the mock answers grant 0x000B with PENDING, and that pending answer
        // produces the first report.
        vehicle.getBleStatus().setMockGrantResult((short) 0x000B, BleEvents.GrantResult.PENDING);
        maintenance.enableMaintenanceMode();
        await(() -> reports.size() == 1);
        // the vehicle's final answer to the same request
        ((Connection.Listener) vehicle.getBleController()).onDeviceEvent((short) 0x000B, BleEvents.GrantResult.SUCCESS, "ENABLED");
        // onDeviceEvent runs on the test thread, so the final report is already in the list with
        // no await.
        assertEquals(CamMaintenanceInterface.MaintenanceModeStatus.MAINTENANCE_MODE_ENABLED, reports.get(reports.size() - 1));

        // Same pattern for grant 0x0008. The final event's payload "inverted" is mapped to
        // KEY_ACTUATION_INVERTED and becomes the fourth report.
        vehicle.getBleStatus().setMockGrantResult((short) 0x0008, BleEvents.GrantResult.PENDING);
        camConfig.getKeyActuationConfig();
        await(() -> reports.size() == 3);
        ((Connection.Listener) vehicle.getBleController()).onDeviceEvent((short) 0x0008, BleEvents.GrantResult.SUCCESS, "inverted");
        assertEquals(CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INVERTED, reports.get(reports.size() - 1));
    }

    @Test
    public void appliesACamConfigurationThroughTheBulkFlow() {
        // Stores the vehicle whose CAM the bulk reports are sent for, before connecting.
        selectVehicleWithCam();
        connect();
        // A fresh random revision means the CAM has not seen it yet. The flow reports
        // TRANSMIT_BULKS and then SUCCESS, and nothing else.
        camConfig.startCamConfigUpdateProcess(config(configBulk(UUID.randomUUID().toString()), applyBulk()));
        await(() -> reports.contains(CamConfigInterface.CamConfigStatus.SUCCESS));
        assertEquals(List.of(CamConfigInterface.CamConfigStatus.TRANSMIT_BULKS,
                CamConfigInterface.CamConfigStatus.SUCCESS), reports);
    }

    @Test
    public void anUpdateWithoutApplyBulkEndsWithItsError() {
        selectVehicleWithCam();
        connect();
        String revision = UUID.randomUUID().toString();
        // The first update installs this revision, so the second update with the same revision is
        // refused.
        camConfig.startCamConfigUpdateProcess(config(configBulk(revision), applyBulk()));
        await(() -> reports.contains(CamConfigInterface.CamConfigStatus.SUCCESS));
        // Drops the first update's reports, so that the checks below see only the second update.
        reports.clear();
        // the CAM holds this revision already, so it answers the config bulk with OLD_REVISION
        camConfig.startCamConfigUpdateProcess(config(configBulk(revision), null));
        // ERROR is in the list before the vehicle has answered, because the update without an
        // apply bulk fails when it is started.
        assertEquals(List.of(CamConfigInterface.CamConfigStatus.ERROR), reports);
        // the vehicle answers in order, so the bulk's report has come once this one has
        camConfig.getKeyActuationConfig();
        // By the time the key actuation answer arrives, the bulk's answer has been handled. The
        // exact list therefore shows that the bulk's answer added no further report.
        await(() -> reports.size() > 1);
        assertEquals(List.of(CamConfigInterface.CamConfigStatus.ERROR,
                CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_DEFAULT), reports);
    }

    @Test
    public void aCancelledUpdateEndsWithItsCancel() {
        selectVehicleWithCam();
        connect();
        camConfig.startCamConfigUpdateProcess(config(configBulk(UUID.randomUUID().toString()), applyBulk()));
        // The cancel comes right after the start, while the bulks are in transit. The update then
        // reports IDLE after TRANSMIT_BULKS, with no SUCCESS.
        camConfig.cancelConfigUpdates();
        // Its answer follows the cancelled bulk's answer, so waiting for it makes the list
        // complete.
        camConfig.getKeyActuationConfig();
        await(() -> reports.contains(CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_DEFAULT));
        assertEquals(List.of(CamConfigInterface.CamConfigStatus.TRANSMIT_BULKS,
                CamConfigInterface.CamConfigStatus.IDLE,
                CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_DEFAULT), reports);
    }

    /** The bulk reports go to the server for the selected vehicle's CAM. */
    static void selectVehicleWithCam() {
        // Stored through ServiceApp's repository: a vehicle whose commissioning names CAM "cam-1"
        // as INSTALLED.
        Vehicle selected = new Vehicle();
        CommissioningData commissioning = new CommissioningData();
        commissioning.setCamDetails(new HardwareDeviceData("cam-1", "INSTALLED", null));
        selected.setCommissioning(commissioning);
        ServiceApp.getRepository().getStorageInterface().storeSelectedVehicle(selected);
    }

    /**
     * Builds a config bulk with a random id, the anchor "Doors", the given revision and three
     * Base64-encoded bytes as content. Reusing a revision makes the CAM treat the second update as
     * old.
     */
    static ConfigBulk configBulk(String revision) {
        ConfigBulk bulk = new ConfigBulk();
        bulk.bulkId = UUID.randomUUID().toString();
        bulk.configBulkMetadata = bulk.new ConfigBulkMetadata();
        bulk.configBulkMetadata.anchor = "Doors";
        bulk.configBulkMetadata.revision = revision;
        bulk.content = Base64.encodeToString(new byte[]{4, 5, 6}, Base64.DEFAULT);
        return bulk;
    }

    /**
     * Builds an apply bulk with a random id and three Base64-encoded bytes. Passing null in its
     * place to config() gives an update without an apply bulk.
     */
    static ApplyBulk applyBulk() {
        ApplyBulk apply = new ApplyBulk();
        apply.bulkId = UUID.randomUUID().toString();
        apply.content = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT);
        return apply;
    }

    /**
     * Wraps one config bulk and the optional apply bulk into the response that
     * startCamConfigUpdateProcess takes.
     */
    static HardwareDeviceConfigResponse config(ConfigBulk bulk, ApplyBulk apply) {
        HardwareDeviceConfigResponse config = new HardwareDeviceConfigResponse();
        config.configBulks = List.of(bulk);
        config.applyBulk = apply;
        return config;
    }

    /**
     * Device state changes are ignored here; the rules test records them.
     */
    @Override
    public void updateDeviceStatus(VehicleInterface.DeviceState status, String text) {
    }

    @Override
    public void updateVehicleStatus(VehicleInterface.VehicleStatus status) {
        // Called from SDK threads, and the list is synchronized against the polling test thread.
        statuses.add(status);
    }

    @Override
    public void reportKeyActuationConfigStatus(CamConfigInterface.KeyActuationStatus status) {
        reports.add(status);
    }

    @Override
    public void reportConfigUpdateStatus(CamConfigInterface.CamConfigStatus status, String message) {
        reports.add(status);
    }

    @Override
    public void reportMaintenanceModeStatus(CamMaintenanceInterface.MaintenanceModeStatus status) {
        reports.add(status);
    }
}
