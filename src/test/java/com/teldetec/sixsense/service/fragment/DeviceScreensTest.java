package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.activity.QRCodeScanActivity;
import com.teldetec.sixsense.service.constants.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends ScreenTest {

    @Test
    public void camIsPairedBySerialNumberAndInstalled() {
        openDevice("Car 3", R.id.cam_container);
        assertEquals(string(R.string.pairing_cam_title), text(R.id.verification_title));
        assertEquals(string(R.string.scan_cam_qr_code), text(R.id.scan_device));

        click(R.id.enter_code_manually);
        assertEquals(string(R.string.serial_number_alert_message_cam), dialogMessage());
        assertTrue(dialog().findViewById(R.id.confirm).performClick());
        assertEquals(string(R.string.serial_number_invalid),
                ((TextInputLayout) dialog().findViewById(R.id.serial_number_input_layout)).getError().toString());
        ((TextView) dialog().findViewById(R.id.serial_number_text_input)).setText("CAM-9");
        assertTrue(dialog().findViewById(R.id.confirm).performClick());
        await(() -> activity.findViewById(R.id.installation_title) != null);
        assertEquals(string(R.string.cam_verified), toast());
        assertEquals(string(R.string.cam_installation_to_vehicle), text(R.id.installation_title));
        assertEquals(string(R.string.cam_install_message, "Zoe R135"), text(R.id.installation_message));

        click(R.id.install);
        press(YES);
        await(() -> screen() instanceof VehicleControlFragment);
        assertEquals("Installed", storage.getCamStatusForCurrentVehicle());
        assertEquals(AppConstants.BleConnectionMode.CAM_INSTALLATION, screen().getArguments().getSerializable("bundle_id"));
    }

    @Test
    public void keyHolderIsPairedByQrCodeInstalledAndRemoved() {
        openDevice("Car 3", R.id.key_holder_container);
        assertEquals(string(R.string.pairing_kh_title), text(R.id.verification_title));
        click(R.id.scan_device);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("scan_type_key_holder", scan.intent.getStringExtra("scan_type"));
        shadowOf(activity).receiveResult(scan.intent, 3, new Intent().putExtra("key_holder_scanned_data", "keyholder;KH-9;x"));
        await(() -> activity.findViewById(R.id.installation_title) != null);
        assertEquals(string(R.string.key_holder_verified), toast());

        click(R.id.install);
        press(YES);
        await(() -> activity.findViewById(R.id.kh_check) != null);
        assertEquals(string(R.string.kh_installed), toast());
        assertEquals("Installed", storage.getKeyHolderStatusForCurrentVehicle());

        click(R.id.remove);
        assertTrue(screen() instanceof DeviceRemovalFragment);
        assertEquals(string(R.string.key_holder_removal_title), activity.getTitle().toString());
        assertEquals(string(R.string.kh_removal_message, string(R.string.key_holder), "Zoe R135"), text(R.id.removal_message));
        click(R.id.confirm);
        assertEquals(string(R.string.uninstall_dialog_message, "KH-9", "Zoe R135"), dialogMessage());
        press(YES);
        await(() -> screen() instanceof VehicleTabFragment);
        assertEquals(string(R.string.kh_removed), toast());
        assertEquals("Not installed", storage.getKeyHolderStatusForCurrentVehicle());
    }

    private void openDevice(String vehicle, int container) {
        logIn();
        start();
        await(() -> storage.getVehicles() != null);
        openVehicle(vehicle);
        VehicleDetailFragment details = ((VehicleTabFragment) screen()).vehicleDetailFragment;
        await(() -> details.getView() != null && !details.camStatusLoading);
        assertTrue(details.getView().findViewById(container).performClick());
        idle();
        assertTrue(screen() instanceof DeviceDetailFragment);
    }
}
