/*
 * Base class for the screen tests. Before each test it makes RxJava's IO work run on the calling
 * thread, pauses frame callbacks, zeroes animator durations, starts a UserSpaceServer from the
 * seed file on a free port, and grants the camera permission. After each test it undoes these
 * steps and clears BluetoothUtils' static dialog flags. Subclasses set up state through the
 * repository, launch MainActivity with start(), and drive it with click, press and the text
 * readers. idle and await let the main looper and the server replies run.
 */
package com.teldetec.sixsense.service.fragment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.teldetec.sixsense.berti.model.CommissioningRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationRequest;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.activity.MainActivity;
import com.teldetec.sixsense.service.repository.ApiRepository;
import com.teldetec.sixsense.service.repository.Storage;
import com.teldetec.sixsense.service.utils.ApiVersion;
import com.teldetec.sixsense.service.utils.BluetoothUtils;
import com.teldetec.sixsense.shared.model.account.LoginCredential;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import userspace.UserSpaceServer;

/**
 * Runs the app's screens in MainActivity against the stand-in user-space server.
 */
public abstract class ScreenTest {

    UserSpaceServer server;
    String baseUrl;
    Storage storage;
    MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // Work subscribed on the IO scheduler now runs at once on the subscribing thread instead
        // of on a background thread.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // Spinners and jumping dots animate without end: frames run only as idle() moves the clock,
        // and at scale 0 each animation ends at once.
        ShadowChoreographer.setPaused(true);
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        storage = ServiceApp.getRepository().getStorageInterface();
        // Port 0 lets the server take a free port, and start returns the base URL that every
        // helper and QR text uses.
        server = new UserSpaceServer(Paths.get("stubs/userspace/seed.json"), "2.1.0", "1.0.0");
        baseUrl = server.start(0);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
        // reset removes the immediate IO scheduler, so it does not carry over into the next test.
        RxJavaHooks.reset();
        ShadowChoreographer.setPaused(false);
        // the screens' permission dialogs stay open when a test ends; their flags are static
        for (String flag : new String[]{"bluetoothDialogSettingOpened", "bluetoothDialogOpened", "systemDialogActive"}) {
            ReflectionHelpers.setStaticField(BluetoothUtils.class, flag, false);
        }
        // Restores duration scale 1, so later tests in the same JVM animate at normal speed.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 1f));
    }

    /** The customer that the company QR code names. */
    void configureCustomer() {
        String qrCode = "server;Stand-in;" + baseUrl + ";API_VERSION=1.1";
        // Stores what the company QR code would: the base URL, the customer name and an ApiVersion
        // built from the QR text.
        storage.configureForCustomer(baseUrl, "Stand-in", new ApiVersion(qrCode));
    }

    void logIn() {
        configureCustomer();
        // Rebuilds the repository's clients after the customer is configured, so the login below
        // goes to this test's server.
        ServiceApp.getUserspaceRepository().rebuildApiClients();
        LoginCredential credential = new LoginCredential();
        credential.setEmail("installer@example.com");
        credential.setPassword("installer");
        // The blocking login stores the session before any screen starts.
        ServiceApp.getUserspaceRepository().login(credential).toBlocking().single();
    }

    /** Verifies a device of the given type and serial and commissions it to the named vehicle. */
    void commission(String vehicleName, String type, String serial, String state) {
        ApiRepository api = ServiceApp.getUserspaceRepository();
        // The device is verified first, because the commissioning request names the server's
        // hardware id, not the serial.
        String deviceId = api.verifyDevice(new HardwareVerificationRequest(null, type, serial)).toBlocking().single().getHardwareId();
        CommissioningRequest request = new CommissioningRequest();
        request.setHardwareId(deviceId);
        request.setHardwareState(state);
        request.setSubState(new ArrayList<>());
        // Each vehicle whose "name" detail matches gets the commissioning. If no name matches,
        // nothing is commissioned and no error is raised.
        for (Vehicle vehicle : api.getVehicles().toBlocking().single()) {
            if (vehicleName.equals(vehicle.getAdditionalDetail("name"))) {
                api.createCommissioning(request, vehicle.getId(), type).toBlocking().subscribe();
            }
        }
    }

    /** Bluetooth LE on, with the permissions its search asks for. */
    static void enableBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the pending main-looper work, such as fragment transactions, before the activity is
        // returned.
        idle();
        return activity;
    }

    /** Taps the vehicle list's row of the named vehicle. */
    void openVehicle(String name) {
        // The list rows come from the vehicles that storage holds once they have loaded, so the
        // test waits for them before reading the adapter.
        await(() -> storage.getVehicles() != null);
        VehicleListFragment list = (VehicleListFragment) screen();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            if (name.equals(list.adapter.getItem(i).getAdditionalDetail("name"))) {
                // Uses row index i as both the position and the id. No row view is passed.
                list.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no adapter row has the name, so a wrong name fails the test here.
        fail("no row " + name);
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void idle() {
        // Each call moves the paused main looper forward 20 ms and runs the tasks that are due.
        // With the choreographer paused, this is also the only way frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void await(BooleanSupplier condition) {
        await(condition, 5000);
    }

    static void await(BooleanSupplier condition, long millis) {
        // The deadline is measured in wall-clock time. Each loop step only advances the looper by
        // 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
        }
        // Re-checks the condition after a timeout, so the test fails here if it never became true.
        assertTrue(condition.getAsBoolean());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    void click(int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // tap on an inert view.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        // Takes the most recently created dialog in the app and expects it to be an androidx
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * press() takes the dialog button constants YES and NO.
     */
    static final int YES = DialogInterface.BUTTON_POSITIVE;
    static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
