package com.teldetec.sixsense.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.fragment.DeviceRemovalFragment;
import com.teldetec.sixsense.service.fragment.LoginFragment;
import com.teldetec.sixsense.service.fragment.VehicleListFragment;
import com.teldetec.sixsense.service.fragment.VehicleTabFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import userspace.UserSpaceServer;

/**
 * The app's jobs joined, as a new user takes them through the screens, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    private UserSpaceServer server;
    private String baseUrl;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // progress spinners animate endlessly: frames (and the view traversals that hold back
        // other tasks) run only as the clock moves
        ShadowChoreographer.setPaused(true);
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        server = new UserSpaceServer(Paths.get("stubs/userspace/seed.json"), "2.1.0", "1.0.0");
        baseUrl = server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
        RxJavaHooks.reset();
    }

    @Test
    public void customerLoginVehicleListAndVehicleTabs() {
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
        assertTrue(screen() instanceof LoginFragment);
        logIn();
        assertTrue(screen() instanceof VehicleListFragment);
        openFirstVehicle();
        assertEquals("Transit Custom", activity.getTitle().toString());
        waitFor(() -> "Not installed".equals(text(R.id.cam_status)));
        assertEquals("WF0 XXXTTG XK Y00101", text(R.id.vin));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        waitFor(() -> "No CAM installed".equals(text(R.id.vehicle_control_progress_title)));
    }

    @Test
    public void camIsPairedInstalledAndRemoved() {
        // a customer whose API predates the configuration over Bluetooth
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.0");
        logIn();
        openFirstVehicle();
        waitFor(() -> "Not installed".equals(text(R.id.cam_status)));
        activity.findViewById(R.id.cam_container).performClick();
        idle();
        scan(R.id.scan_device, "cam;CAM-7;x");
        activity.findViewById(R.id.install).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Installed", commissionings().getCamDetails().getState());
        waitFor(() -> activity.findViewById(R.id.remove) != null);

        activity.findViewById(R.id.remove).performClick();
        waitFor(() -> screen() instanceof DeviceRemovalFragment);
        activity.findViewById(R.id.confirm).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen() instanceof VehicleTabFragment);
        assertNull(commissionings().getCamDetails());
    }

    @Test
    public void camInstalledBySerialIsSearchedOverBluetoothAndNotFound() {
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
        logIn();
        openFirstVehicle();
        waitFor(() -> "Not installed".equals(text(R.id.cam_status)));
        activity.findViewById(R.id.cam_container).performClick();
        idle();
        activity.findViewById(R.id.enter_code_manually).performClick();
        AlertDialog serial = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) serial.findViewById(R.id.serial_number_text_input)).setText("CAM-7");
        serial.findViewById(R.id.confirm).performClick();
        idle();
        activity.findViewById(R.id.install).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Installed", commissionings().getCamDetails().getState());
        // with BLE configuration the installed CAM is reached over the real Bluetooth path: nothing in range
        waitFor(() -> "Vehicle not found".equals(text(R.id.vehicle_control_progress_title)));
        assertEquals("The vehicle was not found. Move closer to the vehicle and try again.", text(R.id.vehicle_out_of_range_message));
    }

    @Test
    public void sessionExpiredOnTheServerForcesLogout() throws IOException {
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
        logIn();
        new OkHttpClient().newCall(new Request.Builder().url(baseUrl + "service/auth/token").delete()
                .header("Authorization", "Bearer " + ServiceApp.getRepository().getStorageInterface().getUserLoginToken())
                .build()).execute().close();
        // back on the vehicle list, its reload meets the expired session
        shadowOf(activity).clickMenuItem(R.id.about);
        idle();
        activity.onBackPressed();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Your session has expired. Please log in again."
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen() instanceof LoginFragment);
    }

    @Test
    public void serverUpdatedToAnotherApiVersionAsksForAnAppUpdate() throws IOException {
        scan(R.id.scan_customer, "server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
        logIn();
        server.stop();
        server = new UserSpaceServer(Paths.get("stubs/userspace/seed.json"), "3.0.0", "1.0.0");
        server.start(URI.create(baseUrl).getPort());
        shadowOf(activity).clickMenuItem(R.id.about);
        idle();
        activity.onBackPressed();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Update required"
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString()));
    }

    /** Taps the scan button and hands the scanner the QR text, as its camera would. */
    private void scan(int button, String qrText) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, scan.intent).setup().get();
        scanner.handleResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE));
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
    }

    private void logIn() {
        ((TextView) activity.findViewById(R.id.user)).setText("installer@example.com");
        ((TextView) activity.findViewById(R.id.password)).setText("installer");
        activity.findViewById(R.id.terms_accept_toggle).performClick();
        activity.findViewById(R.id.privacy_accept_toggle).performClick();
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> screen() instanceof VehicleListFragment);
    }

    private void openFirstVehicle() {
        ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private CommissioningData commissionings() {
        String vehicleId = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getId();
        return ServiceApp.getUserspaceRepository().getCommissioningsForOneVehicle(vehicleId).toBlocking().single();
    }

    private Object screen() {
        return StartTest.screen(activity);
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Runs the main looper until the condition holds (the list filter and the Bluetooth search run on their own threads). */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
