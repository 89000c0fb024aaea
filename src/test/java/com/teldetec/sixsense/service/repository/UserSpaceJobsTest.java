/*
 * Integration tests that run the app's repository, interactors and presenter against a
 * UserSpaceServer, which is started on a local port from a seed JSON file. setUp swaps the RxJava
 * IO scheduler for the immediate scheduler, so requests run on the test thread, and then
 * configures the customer the same way a scanned customer code does. Each test logs in first.
 * Callbacks posted to the main looper are flushed with idle() before the asserts. tearDown stops
 * the server and resets the RxJava hooks so that later test classes get the normal schedulers
 * again.
 */
package com.teldetec.sixsense.service.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.HardwareVerificationRequest;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractorCallback.InteractorState;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractorCallback;
import com.teldetec.sixsense.service.model.DeviceModel;
import com.teldetec.sixsense.service.model.ModelFactory;
import com.teldetec.sixsense.service.presenter.VehicleListPresenter;
import com.teldetec.sixsense.service.utils.ApiVersion;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.shared.model.account.LoginCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import userspace.UserSpaceServer;

/**
 * The user-space jobs, run through the app's own classes against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSpaceJobsTest {

    private UserSpaceServer server;
    private Storage storage;
    private ApiRepository api;

    @Before
    public void setUp() throws IOException {
        // Work scheduled on Schedulers.io() now runs synchronously on the caller's thread, so each
        // request has finished by the time the next line runs.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        storage = ServiceApp.getRepository().getStorageInterface();
        api = ServiceApp.getUserspaceRepository();
        // The server is built from the seed file plus two version strings, which are passed
        // through as given.
        server = new UserSpaceServer(Paths.get("stubs/userspace/seed.json"), "2.1.0", "1.0.0");
        // The code's ';'-separated fields are "server", a customer name, the address returned by
        // server.start(0) and API_VERSION=1.1; ApiVersionTest shows that the version is read from
        // the fourth field.
        configureCustomer("server;Stand-in;" + server.start(0) + ";API_VERSION=1.1");
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this reset the immediate IO scheduler would remain in effect for every test that
        // runs later in the same JVM.
        RxJavaHooks.reset();
    }

    @Test
    public void commissioningIsCreatedReadWithSerialAndDeleted() {
        login();
        String vehicleId = firstVehicle().getId();
        // The device id used from here on is the hardware id returned by verification, not the
        // serial "CAM-1".
        String deviceId = verifyCam("CAM-1");
        DetailsCallback callback = new DetailsCallback();
        CommissioningDetailsInteractor interactor = new CommissioningDetailsInteractor(callback);

        // The CAM is written as Installed with a sub-state that carries the
        // ENTERING_MAINTENANCE_MODE transition status.
        interactor.updateCommissioningStatus(ModelFactory.buildDeviceModel("Installed", deviceId,
                DeviceUtils.buildCommissioningSubState(AppConstants.MaintenanceModeTransitionStatus.ENTERING_MAINTENANCE_MODE), "cam"), vehicleId);
        // Success callbacks arrive through the main looper, so the looper is flushed before
        // updated is read.
        idle();
        assertEquals(deviceId, callback.updated.getDeviceId());

        interactor.getCommissioningsForVehicle(vehicleId, true);
        idle();
        assertEquals("Installed", callback.read.getCamDetails().getState());
        assertEquals("ENTERING_MAINTENANCE_MODE", callback.read.getCamDetails().getSubState().get(0).getStateTransitionWarningFlag());
        // Only a CAM was commissioned, so the keyholder details are absent.
        assertNull(callback.read.getKeyHolderDetails());
        // the serial number comes back through the device status call
        assertEquals("CAM-1", storage.getCAMSerialNumber(vehicleId));

        // The delete goes straight through the repository and blocks; the read that follows should
        // then show no CAM.
        single(api.deleteCommissioning(vehicleId, "cam"));
        interactor.getCommissioningsForVehicle(vehicleId, false);
        idle();
        assertNull(callback.read.getCamDetails());
    }

    @Test
    public void configurationIsFetchedAndStored() {
        login();
        Vehicle vehicle = firstVehicle();
        // The vehicle is stored as the selected one before the fetch, and the configuration is
        // later read back under that vehicle's type id.
        storage.storeSelectedVehicle(vehicle);
        List<InteractorState> states = new ArrayList<>();

        // The callback keeps every state the interactor reports; the test checks only that the
        // last one is COMPLETED.
        new CommissioningApiInteractor(RuntimeEnvironment.getApplication(), (state, error) -> states.add(state))
                .fetchDeviceConfiguration(false);
        idle();

        assertEquals(InteractorState.COMPLETED, states.get(states.size() - 1));
        HardwareDeviceConfigResponse config = storage.getVehicleConfiguration(vehicle.getHufVehicleTypeId());
        // The server returns a single config bulk for this vehicle type, and the apply bulk has an
        // id.
        assertEquals(1, config.configBulks.size());
        assertNotNull(config.applyBulk.bulkId);
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() {
        login();
        List<String> calls = new ArrayList<>();
        VehicleListPresenter presenter = new VehicleListPresenter();
        // The view is a recording proxy, so the test can check by method name which view callbacks
        // the presenter made.
        presenter.setView(view(VehicleListPresenter.VehicleView.class, calls));

        presenter.logOut();
        idle();
        assertTrue(calls.contains("showUserLoggedOut"));
        assertFalse(storage.isUserLoggedIn());

        // A vehicle request after logout reports onLoginExpired, which shows that the server
        // session has ended and not just the local flag.
        presenter.getVehicles();
        idle();
        assertTrue(calls.contains("onLoginExpired"));
    }

    /** The steps QRCodeScanActivity and MainActivity take for a scanned customer code. */
    private void configureCustomer(String qrCode) {
        // The code's format is checked first, so a badly built code fails here and not later
        // during configuration.
        assertTrue(DeviceUtils.isValidQrCodeContent(qrCode));
        storage.configureForCustomer(DeviceUtils.getServerLink(qrCode), DeviceUtils.getCustomerName(qrCode), new ApiVersion(qrCode));
        // The API clients are rebuilt after configuration so that they point at the server link
        // just stored.
        api.rebuildApiClients();
    }

    private void login() {
        single(api.login(credential("installer@example.com", "installer")));
    }

    private Vehicle firstVehicle() {
        return single(api.getVehicles()).get(0);
    }

    private String verifyCam(String serial) {
        return single(api.verifyDevice(new HardwareVerificationRequest(null, "cam", serial))).getHardwareId();
    }

    private static LoginCredential credential(String email, String password) {
        LoginCredential credential = new LoginCredential();
        credential.setEmail(email);
        credential.setPassword(password);
        return credential;
    }

    /**
     * single() blocks until the observable completes; it throws if the observable errors or emits
     * anything other than exactly one item, so a failed request fails the test.
     */
    private static <T> T single(Observable<T> observable) {
        return observable.toBlocking().single();
    }

    /** A view that records each call as name[arguments]. */
    @SuppressWarnings("unchecked")
    private static <V> V view(Class<V> type, List<String> calls) {
        return (V) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // A call with no arguments records just its name, such as "showUserLoggedOut", because
            // args is null. Returning null suits only void or reference return types, since a
            // primitive result could not be unboxed.
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        });
    }

    private static void idle() {
        // Runs every task queued on the main looper, including the interactor and presenter
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the latest commissioning read and the latest update; either error callback throws an
     * AssertionError so that a failed call fails the test.
     */
    private static class DetailsCallback implements CommissioningDetailsInteractorCallback {
        CommissioningData read;
        DeviceModel updated;

        @Override
        public void onGetCommissioningsSuccess(CommissioningData commissioningData) {
            read = commissioningData;
        }

        @Override
        public void onGetCommissioningsError(Throwable e) {
            throw new AssertionError(e);
        }

        @Override
        public void onUpdateCommissioningSuccess(DeviceModel deviceModel, String vehicleId) {
            updated = deviceModel;
        }

        @Override
        public void onUpdateCommissioningsError(Throwable e) {
            throw new AssertionError(e);
        }
    }
}
