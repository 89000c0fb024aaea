/*
 * Runs the key holder through pairing, installation and removal on the device screens, against the
 * user-space server. It also checks that the removal screen, opened with no arguments, shows an
 * empty title. openDevice logs in through the repository before MainActivity starts, opens the
 * named vehicle, and taps a device row once the vehicle details have loaded. Each test that uses
 * it therefore begins on DeviceDetailFragment.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.activity.QRCodeScanActivity;
import com.teldetec.sixsense.service.utils.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends ScreenTest {

    @Test
    public void keyHolderIsPairedByQrCodeInstalledAndRemoved() {
        openDevice("Car 3", R.id.key_holder_container);
        assertEquals(string(R.string.pairing_kh_title), text(R.id.verification_title));
        click(R.id.scan_device);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("scan_type_key_holder", scan.intent.getStringExtra("scan_type"));
        // The scanner is not run here. Its result is delivered directly with code 3 and the
        // scanned text in the key_holder_scanned_data extra.
        shadowOf(activity).receiveResult(scan.intent, 3, new Intent().putExtra("key_holder_scanned_data", "keyholder;KH-9;x"));
        // Verification goes to the server, so the test polls until the installation view appears.
        await(() -> activity.findViewById(R.id.installation_title) != null);
        assertEquals(string(R.string.key_holder_verified), toast());

        click(R.id.install);
        press(YES);
        await(() -> activity.findViewById(R.id.kh_check) != null);
        assertEquals(string(R.string.kh_installed), toast());
        // The installation must update the key holder status that storage keeps for the current
        // vehicle.
        assertEquals("Installed", storage.getKeyHolderStatusForCurrentVehicle());

        click(R.id.remove);
        assertTrue(screen() instanceof DeviceRemovalFragment);
        assertEquals(string(R.string.key_holder_removal_title), activity.getTitle().toString());
        // The message names the key holder and the vehicle's text as the server's seed data gives
        // it.
        assertEquals(string(R.string.kh_removal_message, string(R.string.key_holder), "Zoe R135"), text(R.id.removal_message));
        click(R.id.confirm);
        // Confirming asks once more, naming the serial KH-9 that was scanned above.
        assertEquals(string(R.string.uninstall_dialog_message, "KH-9", "Zoe R135"), dialogMessage());
        press(YES);
        await(() -> screen() instanceof VehicleTabFragment);
        assertEquals(string(R.string.kh_removed), toast());
        assertEquals("Not installed", storage.getKeyHolderStatusForCurrentVehicle());
    }

    @Test
    public void removalScreenOpenedWithoutADeviceTypeKeepsItsLayoutTexts() {
        logIn();
        start();
        openVehicle("Car 3");
        // Null arguments open the removal screen with no device type at all.
        ViewUtils.performFragmentTransition(activity.getSupportFragmentManager(),
                DeviceRemovalFragment.class.getName(), R.id.container, false, null, false);
        idle();
        assertTrue(screen() instanceof DeviceRemovalFragment);
        // With no type, the title keeps the layout's own text, which is empty.
        assertEquals("", text(R.id.removal_title));
    }

    private void openDevice(String vehicle, int container) {
        logIn();
        start();
        openVehicle(vehicle);
        VehicleDetailFragment details = ((VehicleTabFragment) screen()).vehicleDetailFragment;
        // Waits until the details view exists and the CAM status load has ended, so the row click
        // reaches a loaded screen.
        await(() -> details.getView() != null && !details.camStatusLoading);
        assertTrue(details.getView().findViewById(container).performClick());
        idle();
        assertTrue(screen() instanceof DeviceDetailFragment);
    }
}
