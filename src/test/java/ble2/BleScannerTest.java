/*
 * Checks that a BLE scanner built while Bluetooth is off falls back to the adapter's legacy LE
 * scan, and that stop unregisters that scan.
 */
package ble2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.UUID;

import sorc.BleConfig;

/** The real scanner on Robolectric's Bluetooth adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleScannerTest {

    @Test
    public void stopEndsTheLegacyScan() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Built while Bluetooth is off, the scanner has no LE scanner and starts the legacy scan.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        BleScanner scanner = new BleScanner(results -> { }, adapter, new BleConfig());
        // Bluetooth is enabled only after construction, so the scanner keeps the legacy path it
        // chose while Bluetooth was off, yet start can scan.
        shadowOf(adapter).setEnabled(true);
        scanner.setDeviceIds(Set.of(UUID.randomUUID()));
        scanner.start();
        // The only LE scan callback registered with the adapter is the scanner itself.
        assertEquals(Set.of(scanner), shadowOf(adapter).getLeScanCallbacks());
        scanner.stop();
        // After stop, no legacy callback stays registered.
        assertEquals(Set.of(), shadowOf(adapter).getLeScanCallbacks());
    }
}
