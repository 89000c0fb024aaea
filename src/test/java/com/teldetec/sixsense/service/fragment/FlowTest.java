/*
 * Follows a new user through the app from its first screen, against the user-space server that
 * ScreenTest starts. Each test begins with Bluetooth enabled and MainActivity on the company-code
 * screen. scan() feeds a QR text through a real QRCodeScanActivity and returns its result,
 * logInOnScreen fills and submits the login form, and openFirstVehicle opens "Van 1" once the list
 * holds three vehicles. Two tests change the server mid-flow, one by deleting the session token
 * and one by restarting it with other versions, then force a list reload by visiting About and
 * coming back. One test checks how the app registers its update and logout receivers.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.activity.QRCodeScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import userspace.UserSpaceServer;

/**
 * The app's jobs joined, as a new user takes them through the screens from the app's start, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowTest extends ScreenTest {

    @Before
    public void setUp() {
        // Permissions, the Bluetooth LE feature and the adapter are set before start(), so
        // MainActivity sees them at launch.
        enableBluetooth();
        start();
    }

    @Test
    public void customerLoginVehicleListAndVehicleTabs() {
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
        assertTrue(screen() instanceof LoginFragment);
        logInOnScreen();
        openFirstVehicle();
        assertEquals("Transit Custom", activity.getTitle().toString());
        // The CAM status arrives from the server asynchronously, so the test polls rather than
        // asserting at once.
        await(() -> shows(R.id.cam_status, R.string.status_uninstalled));
        assertEquals("WF0 XXXTTG XK Y00101", text(R.id.vin));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        await(() -> shows(R.id.vehicle_control_progress_title, R.string.vehicleControl_noHardware_title));
    }

    @Test
    public void camIsPairedByQrCodeInstalledAndRemoved() {
        // a customer whose API predates the configuration over Bluetooth
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.0");
        logInOnScreen();
        openFirstVehicle();
        await(() -> shows(R.id.cam_status, R.string.status_uninstalled));
        click(R.id.cam_container);
        // Scanning a CAM text pairs the CAM, and the flow continues on its installation screen.
        scan(R.id.scan_device, "cam;CAM-7;x");
        click(R.id.install);
        press(YES);
        await(() -> activity.findViewById(R.id.remove) != null);
        // The state is read back from the server through commissionings(), not from the screen.
        assertEquals("Installed", commissionings().getCamDetails().getState());

        click(R.id.remove);
        await(() -> screen() instanceof DeviceRemovalFragment);
        click(R.id.confirm);
        press(YES);
        await(() -> screen() instanceof VehicleTabFragment);
        // After removal, the vehicle's commissioning data has no CAM details left.
        assertNull(commissionings().getCamDetails());
    }

    @Test
    public void camInstalledBySerialIsSearchedOverBluetoothAndNotFound() {
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
        logInOnScreen();
        openFirstVehicle();
        await(() -> shows(R.id.cam_status, R.string.status_uninstalled));
        click(R.id.cam_container);
        assertEquals(string(R.string.pairing_cam_title), text(R.id.verification_title));
        click(R.id.enter_code_manually);
        assertEquals(string(R.string.serial_number_alert_message_cam), dialogMessage());
        // Confirming with an empty field sets the layout's error and keeps the dialog open, so
        // dialog() still returns this dialog below.
        assertTrue(dialog().findViewById(R.id.confirm).performClick());
        assertEquals(string(R.string.serial_number_invalid),
                ((TextInputLayout) dialog().findViewById(R.id.serial_number_input_layout)).getError().toString());
        ((TextView) dialog().findViewById(R.id.serial_number_text_input)).setText("CAM-7");
        dialog().findViewById(R.id.confirm).performClick();
        await(() -> activity.findViewById(R.id.installation_title) != null);
        assertEquals(string(R.string.cam_verified), toast());
        assertEquals(string(R.string.cam_install_message, "Transit Custom"), text(R.id.installation_message));
        click(R.id.install);
        press(YES);
        await(() -> screen() instanceof VehicleControlFragment);
        assertEquals("Installed", commissionings().getCamDetails().getState());
        // VehicleControlFragment receives its connection mode in the "bundle_id" argument.
        assertEquals(AppConstants.BleConnectionMode.CAM_INSTALLATION, screen().getArguments().getSerializable("bundle_id"));
        // with BLE configuration the installed CAM is reached over the real Bluetooth path: nothing in range
        await(() -> shows(R.id.vehicle_control_progress_title, R.string.vehicle_control_vehicle_not_found_title), 30000);
        assertEquals("The vehicle was not found. Move closer to the vehicle and try again.", text(R.id.vehicle_out_of_range_message));
    }

    @Test
    public void sessionExpiredOnTheServerForcesLogout() throws IOException {
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
        logInOnScreen();
        expireSessionAndReloadTheList();
        // Answering YES on the force-logout dialog must return the app to the login screen.
        press(YES);
        await(() -> screen() instanceof LoginFragment);
        // the next session expires too
        logInOnScreen();
        expireSessionAndReloadTheList();
        press(YES);
        await(() -> screen() instanceof LoginFragment);
    }

    private void expireSessionAndReloadTheList() throws IOException {
        // Deletes the token on the server's auth endpoint using the stored bearer token, so the
        // server ends the session while the app still holds it.
        new OkHttpClient().newCall(new Request.Builder().url(baseUrl + "service/auth/token").delete()
                .header("Authorization", "Bearer " + storage.getUserLoginToken()).build()).execute().close();
        // back on the vehicle list, its reload meets the expired session
        shadowOf(activity).clickMenuItem(R.id.about);
        idle();
        activity.onBackPressed();
        // Waits for an AlertDialog that is showing with the force-logout text, not for just any
        // dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing()
                && string(R.string.dialog_force_logout).equals(dialogMessage()));
    }

    @Test
    public void serverUpdatedToAnotherApiVersionAsksForAnAppUpdate() throws IOException {
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
        logInOnScreen();
        // The new server listens on the same port, so the customer's stored base URL stays valid.
        // It is built with other version strings than the server ScreenTest starts, so the app's
        // next call meets a different API version.
        server.stop();
        server = new UserSpaceServer(Paths.get("stubs/userspace/seed.json"), "3.0.0", "1.0.0");
        server.start(URI.create(baseUrl).getPort());
        // back on the vehicle list, its reload meets the updated server
        shadowOf(activity).clickMenuItem(R.id.about);
        idle();
        activity.onBackPressed();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && string(R.string.compatibilityVersion_updateRequired_message).equals(dialogMessage()));
    }

    @Test
    public void updateAndLogoutBroadcastsAreTakenFromThisAppAlone() {
        int receivers = 0;
        // Counts only receivers whose filter has one of the two actions, and each of them must
        // carry RECEIVER_NOT_EXPORTED in its flags.
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("api_mismatch_action") || receiver.intentFilter.hasAction("expired_token_action")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                receivers++;
            }
        }
        // Exactly two registrations must match. A single receiver holding both actions would count
        // once and fail this check.
        assertEquals(2, receivers);
    }

    /** Taps the scan button and hands the scanner the QR text, as its camera would. */
    private void scan(int button, String qrText) {
        click(button);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner runs for real on the intent the app started, so its handling of the text and
        // its storage writes are exercised too.
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, scan.intent).setup().get();
        scanner.handleResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE));
        // Hands the scanner's own result code and data to MainActivity, as if the started activity
        // had returned.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    private void logInOnScreen() {
        ((TextView) activity.findViewById(R.id.user)).setText("installer@example.com");
        ((TextView) activity.findViewById(R.id.password)).setText("installer");
        // performClick toggles each consent box. LoginScreenTest shows that login is refused
        // unless both are checked.
        activity.findViewById(R.id.terms_accept_toggle).performClick();
        activity.findViewById(R.id.privacy_accept_toggle).performClick();
        click(R.id.login);
        await(() -> screen() instanceof VehicleListFragment);
    }

    private void openFirstVehicle() {
        VehicleListFragment list = (VehicleListFragment) screen();
        // The seeded server holds three vehicles. Waiting for that count keeps openVehicle from
        // searching a list that is only partly filled.
        await(() -> list.adapter.getCount() == 3);
        openVehicle("Van 1");
    }

    private boolean shows(int view, int string) {
        // The null check comes first, so a view not yet shown yields false and await keeps polling
        // instead of failing on a null view.
        return activity.findViewById(view) != null && string(string).equals(text(view));
    }

    private CommissioningData commissionings() {
        // Reads the current vehicle's commissionings synchronously. single() blocks until the
        // repository's Observable emits its one value.
        return ServiceApp.getUserspaceRepository().getCommissioningsForOneVehicle(storage.getCurrentVehicle().getId()).toBlocking().single();
    }
}
