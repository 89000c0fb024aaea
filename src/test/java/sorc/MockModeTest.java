/*
 * Builds the BleEvents SDK in BLE_TEST_SORC mode under Robolectric, with Bluetooth LE reported
 * present and on, and records each connection state and status the listener receives. Tests switch
 * the adapter off and on by broadcast, register Registry interceptors, and wait on the recorded
 * lists with await. await pumps the main looper so that posted callbacks run. setUp builds a fresh
 * SDK for each test and tearDown closes it.
 */
package sorc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.beacon.BeaconScanner;
import ble2.SyncLock;
import ble2.SorcScanner;
import sorc.BleEvents.ConnectionState;
import sorc.BleEvents.ErrorCode;
import sorc.BleEvents.GrantResult;

/** The SDK in mock mode, built as the app builds it, with Bluetooth LE present and on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MockModeTest {
    /**
     * One fixed id, so the search, the lease blob and the interceptor all name the same device.
     */
    private static final UUID SORC = UUID.fromString("aa73d8a6-b08a-4c6e-9d5e-2f6a1b0c3d4e");

    /**
     * Thread-safe lists, so SDK callbacks can append while await reads them without locking.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final BleEvents.SorcListener listener = new BleEvents.SorcListener() {
        @Override
        public void onDeviceChanged(BleEvents.ConnectionInfo device) {
            // Enum names are stored, so tests compare against strings such as "CONNECTED".
            states.add(device.getState().name());
        }

        @Override
        public void onStatusChanged(ErrorCode status, String message) {
            statuses.add(status.name());
        }

        @Override
        public void onGrantResult(UUID deviceId, short grantId, GrantResult result, String payload) {
        }
    };
    private Application app;
    private BluetoothAdapter adapter;
    private BleEvents sdk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before build() so that the SDK is created with Bluetooth LE present and the adapter
        // already on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        sdk = new BleEvents.Builder().setListener(listener)
                .setContext(app).setQueueLimit(20000).setSearchTimeout(5000L).setConnectTimeout(20000L)
                .setTraceEnabled(false).setRetryLimit(0).setMode(BleEvents.SorcMode.BLE_TEST_SORC).build();
    }

    @After
    public void tearDown() {
        // Closing after each test keeps scanning from one test from reaching the next.
        sdk.close();
    }

    private void connect() {
        // Uses the demo lease and a blob that names the same SORC id as the search.
        sdk.searchAndConnect(SORC, LeaseToken.getDemoLeaseToken(), new LeaseTokenBlob(SORC.toString(), "", "1"));
        // states is never cleared here, so an earlier CONNECTED would satisfy this wait; a second
        // connect needs states.clear() first, as bluetoothOffAndOn does.
        await(() -> states.contains("CONNECTED"));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Otherwise each round runs all queued main-looper work, then sleeps 20 ms so other
        // threads can post more. assertTrue fails with "timed out" once 10 s of wall time have
        // passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private void switchBluetooth(int state) {
        // The shadow state is set first so that adapter queries agree with the broadcast. Idling
        // afterwards delivers the broadcast to the SDK's receivers before this returns, so the
        // caller can assert on the result right away.
        shadowOf(adapter).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An interceptor that consumes the scan results for SORC and records their states. */
    private static Registry interceptor(List<ConnectionState> seen) {
        // Claims only SORC, consumes every scan result and records its state, and declines every
        // service grant call by returning false.
        return new Registry() {
            @Override
            public String name() {
                return "test";
            }

            @Override
            public Set<UUID> getConsumedDeviceIds() {
                return Set.of(SORC);
            }

            @Override
            public void handleDisconnect() {
            }

            @Override
            public boolean isReservedServiceGrant(short grantId) {
                return false;
            }

            @Override
            public boolean isRequestingServiceGrant(short grantId) {
                return false;
            }

            @Override
            public boolean consumeServiceGrantResult(short grantId, GrantResult result, String payload) {
                return false;
            }

            @Override
            public boolean consumeScanResult(SorcScanner.Result result) {
                seen.add(result.getState());
                return true;
            }
        };
    }

    /**
     * Dropping the last id must wait for SyncLock.LOCK. While the test holds the lock, join(500)
     * times out and the result for SORC is still there. Once the lock is released, the drop
     * finishes and the result is gone.
     */
    @Test
    public void droppingEveryScannerIdWaitsForTheScannerLock() throws InterruptedException {
        BeaconScanner scanner = new BeaconScanner(null, new BleConfig());
        scanner.setDeviceIds(Set.of(SORC));
        Thread drop = new Thread(() -> scanner.setDeviceIds(Set.of()));
        // Held as the poll thread holds it while it walks the scanner's devices.
        synchronized (SyncLock.LOCK) {
            drop.start();
            drop.join(500);
            assertNotNull(scanner.getResult(SORC));
        }
        drop.join();
        assertNull(scanner.getResult(SORC));
    }

    @Test
    public void bluetoothOffAndOn() {
        connect();
        switchBluetooth(BluetoothAdapter.STATE_OFF);
        // The state changes as soon as the broadcast has been handled, but REMOVED only arrives
        // after more looper work, so it is awaited.
        assertEquals(ErrorCode.DEVICE_DEACTIVATED, sdk.getState());
        assertTrue(statuses.contains("DEVICE_DEACTIVATED"));
        await(() -> states.contains("REMOVED"));

        switchBluetooth(BluetoothAdapter.STATE_ON);
        // Turning Bluetooth back on reports BLUETOOTH_TURNED_ON and then NO_ERROR as the two
        // latest statuses.
        assertEquals(List.of("BLUETOOTH_TURNED_ON", "NO_ERROR"), statuses.subList(statuses.size() - 2, statuses.size()));
        // Cleared so that the next connect waits for a new CONNECTED, not the one from before the
        // switch.
        states.clear();
        connect();
    }

    @Test
    public void discoveryAskedForWhileBluetoothIsOffStartsWhenItIsOn() {
        // startDiscovery is only on BleEventsImpl, hence the cast. Asked for while off, it must
        // start on its own once Bluetooth is on again.
        switchBluetooth(BluetoothAdapter.STATE_OFF);
        ((BleEventsImpl) sdk).startDiscovery(List.of(SORC));
        switchBluetooth(BluetoothAdapter.STATE_ON);
        await(() -> states.contains("AVAILABLE"));
    }

    @Test
    public void discoveryOfInterceptedDevicesWaitsWhileBluetoothIsOff() {
        // With an interceptor holding SORC, discovery asked for while off leaves the SDK reporting
        // DEVICE_DEACTIVATED.
        sdk.updateInterceptor(interceptor(new CopyOnWriteArrayList<>()), Registry.InterceptorAction.REGISTER);
        switchBluetooth(BluetoothAdapter.STATE_OFF);
        ((BleEventsImpl) sdk).startDiscovery(List.of(SORC));
        assertEquals(ErrorCode.DEVICE_DEACTIVATED, sdk.getState());
    }

    @Test
    public void closeStopsTheScanner() throws InterruptedException {
        List<ConnectionState> seen = new CopyOnWriteArrayList<>();
        Registry registry = interceptor(seen);
        sdk.updateInterceptor(registry, Registry.InterceptorAction.REGISTER);
        // Registered and then updated, so close must stop a scan started for an interceptor. seen
        // is cleared after close so that only results delivered later count; the 1 s wait is four
        // times the mock's find delay.
        sdk.updateInterceptor(registry, Registry.InterceptorAction.UPDATE);
        sdk.close();
        seen.clear();
        // The mock finds the device after 250 ms, if it is still scanning.
        Thread.sleep(1000);
        assertEquals(List.of(), seen);
    }

    @Test
    public void mockSearchAndConnectWithoutLease() {
        // In mock mode, a null lease and blob still lead to CONNECTED.
        sdk.searchAndConnect(SORC, null, null);
        await(() -> states.contains("CONNECTED"));
    }

    @Test
    public void searchThatNeverFindsTheDevice() {
        // With BLE_NEVER_FOUND, the search must pass through SEARCHING_OVERDUE and end UNAVAILABLE
        // with that as its previous state, never reporting AVAILABLE.
        sdk.getMockController().setMockSettings(BleMockController.BleMockScenario.BLE_NEVER_FOUND);
        sdk.searchAndConnect(SORC, LeaseToken.getDemoLeaseToken(), new LeaseTokenBlob(SORC.toString(), "", "1"));
        await(() -> states.contains("SEARCHING_OVERDUE") && ConnectionState.UNAVAILABLE == sdk.getCurrentDevice().getState());
        assertEquals(ConnectionState.SEARCHING_OVERDUE, sdk.getCurrentDevice().getPreviousState());
        assertTrue(!states.contains("AVAILABLE"));
    }
}
