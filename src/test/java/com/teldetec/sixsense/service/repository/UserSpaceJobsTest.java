package com.teldetec.sixsense.service.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.HardwareVerificationRequest;
import com.teldetec.sixsense.berti.model.HardwareVerificationResponse;
import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.model.ConfigStatusReport;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractorCallback.InteractorState;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractorCallback;
import com.teldetec.sixsense.service.model.DeviceModel;
import com.teldetec.sixsense.service.model.ModelFactory;
import com.teldetec.sixsense.service.presenter.LoginPresenter;
import com.teldetec.sixsense.service.presenter.VehicleListPresenter;
import com.teldetec.sixsense.service.utils.ApiVersion;
import com.teldetec.sixsense.service.utils.DeviceUtils;
import com.teldetec.sixsense.shared.model.account.LoginCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.adapter.rxjava.HttpException;
import rx.Observable;
import rx.observers.TestSubscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import userspace.UserSpaceServer;

/**
 * The user-space jobs, run through the app's own classes against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSpaceJobsTest {

    private final List<UserSpaceServer> servers = new ArrayList<>();
    private Storage storage;
    private ApiRepository api;
    private String baseUrl;

    @Before
    public void setUp() throws IOException {
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        storage = ServiceApp.getRepository().getStorageInterface();
        api = ServiceApp.getUserspaceRepository();
        baseUrl = startServer("2.1.0");
        configureCustomer("server;Stand-in;" + baseUrl + ";API_VERSION=1.1");
    }

    @After
    public void tearDown() {
        servers.forEach(UserSpaceServer::stop);
        RxJavaHooks.reset();
    }

    @Test
    public void customerIsConfiguredFromServerQrCodeOnly() {
        assertEquals(baseUrl, storage.getUserSpaceApi());
        assertEquals("Stand-in", storage.getCustomerName());
        assertTrue(DeviceUtils.supportFeatureBleConfig());
        assertFalse(DeviceUtils.isValidQrCodeContent("cam;CAM-1;" + baseUrl));
    }

    @Test
    public void loginStoresTokenAndRefusesBadCredentials() {
        List<String> calls = new ArrayList<>();
        LoginPresenter presenter = new LoginPresenter();
        presenter.setView(view(LoginPresenter.LoginView.class, calls));

        assertTrue(presenter.validateEmptyCredentials("installer@example.com", ""));
        assertTrue(calls.contains("showInvalidPasswordMessage[true]"));
        presenter.processLoginRequest("installer@example.com", "guess");
        idle();
        assertTrue(calls.contains("showLoginFailedMessage[401, " + StatusErrorCodes.BERTI_CLE_001 + "]"));
        assertFalse(storage.isUserLoggedIn());

        presenter.processLoginRequest(" installer@example.com ", "installer");
        idle();
        assertTrue(calls.contains("onUserLoggedInSuccess"));
        assertTrue(storage.isUserLoggedIn());
        assertTrue(storage.getEmailIds().contains("installer@example.com"));
    }

    @Test
    public void vehicleListIsLoadedAndStored() {
        login();
        List<String> calls = new ArrayList<>();
        VehicleListPresenter presenter = new VehicleListPresenter();
        presenter.setView(view(VehicleListPresenter.VehicleView.class, calls));

        presenter.getVehicles();
        idle();

        assertTrue(calls.contains("refreshVehicles"));
        List<Vehicle> vehicles = storage.getVehicles();
        assertEquals(3, vehicles.size());
        assertEquals("Van 1", vehicles.get(0).getAdditionalDetail("name"));
        assertEquals("5e1c7a40-2b6d-4f3e-9a81-0c4d2e6f7a19", vehicles.get(0).getHufVehicleTypeId());
    }

    @Test
    public void deviceIsVerifiedByQrCodeOrSerialForOneTypeOnly() {
        login();
        HardwareVerificationResponse byQr = single(api.verifyDevice(new HardwareVerificationRequest("cam;CAM-7;x", "cam", null)));
        HardwareVerificationResponse bySerial = single(api.verifyDevice(new HardwareVerificationRequest(null, "cam", "CAM-7")));
        assertEquals(byQr.getHardwareId(), bySerial.getHardwareId());
        assertEquals("CAM-7", byQr.getSerialNumber());
        assertEquals("Not installed", byQr.getHardwareState());
        assertEquals(400, StatusErrorCodes.getHttpErrorCode(
                errorOf(api.verifyDevice(new HardwareVerificationRequest(null, "keyholder", "CAM-7")))));
    }

    @Test
    public void commissioningIsCreatedReadWithSerialAndDeleted() {
        login();
        String vehicleId = firstVehicle().getId();
        String deviceId = verifyCam("CAM-1");
        DetailsCallback callback = new DetailsCallback();
        CommissioningDetailsInteractor interactor = new CommissioningDetailsInteractor(callback);

        interactor.updateCommissioningStatus(ModelFactory.buildDeviceModel("Installed", deviceId,
                DeviceUtils.buildCommissioningSubState(AppConstants.MaintenanceModeTransitionStatus.ENTERING_MAINTENANCE_MODE), "cam"), vehicleId);
        idle();
        assertEquals(deviceId, callback.updated.getDeviceId());

        interactor.getCommissioningsForVehicle(vehicleId, true);
        idle();
        assertEquals("Installed", callback.read.getCamDetails().getState());
        assertEquals("ENTERING_MAINTENANCE_MODE", callback.read.getCamDetails().getSubState().get(0).getStateTransitionWarningFlag());
        assertNull(callback.read.getKeyHolderDetails());
        // the serial number comes back through the device status call
        assertEquals("CAM-1", storage.getCAMSerialNumber(vehicleId));

        single(api.deleteCommissioning(vehicleId, "cam"));
        interactor.getCommissioningsForVehicle(vehicleId, false);
        idle();
        assertNull(callback.read.getCamDetails());
    }

    @Test
    public void leaseTokenIsFetchedForTheSelectedVehicle() {
        login();
        Vehicle vehicle = firstVehicle();
        storage.storeSelectedVehicle(vehicle);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<InteractorState> states = new ArrayList<>();

        new CommissioningApiInteractor(activity, (state, error) -> states.add(state)).startBleConnectionSetup(false);
        idle();

        assertEquals(InteractorState.COMPLETED, states.get(states.size() - 1));
        LeaseForVehicle lease = storage.getLeaseData();
        assertEquals("installer@example.com", lease.getLeaseToken().getUserId());
        assertEquals(lease.getLeaseToken().getSorcId(), lease.getLeaseTokenBlob().getSorcUuid().toString());
        assertEquals(32, lease.getLeaseToken().getSorcAccessKey().length());
        assertTrue(lease.getLeaseTokenBlob().getBlobBytes().length > 0);
    }

    @Test
    public void configurationIsFetchedAndItsStatusReported() {
        login();
        Vehicle vehicle = firstVehicle();
        storage.storeSelectedVehicle(vehicle);
        List<InteractorState> states = new ArrayList<>();

        new CommissioningApiInteractor(RuntimeEnvironment.getApplication(), (state, error) -> states.add(state))
                .fetchDeviceConfiguration(false);
        idle();

        assertEquals(InteractorState.COMPLETED, states.get(states.size() - 1));
        HardwareDeviceConfigResponse config = storage.getVehicleConfiguration(vehicle.getHufVehicleTypeId());
        assertEquals(1, config.configBulks.size());
        assertNotNull(config.applyBulk.bulkId);

        ConfigStatusReport report = new ConfigStatusReport();
        report.bulkId = config.configBulks.get(0).bulkId;
        single(api.updateConfigStatus(verifyCam("CAM-2"), report));
        assertEquals(404, StatusErrorCodes.getHttpErrorCode(errorOf(api.updateConfigStatus("unknown", report))));
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() {
        login();
        List<String> calls = new ArrayList<>();
        VehicleListPresenter presenter = new VehicleListPresenter();
        presenter.setView(view(VehicleListPresenter.VehicleView.class, calls));

        presenter.logOut();
        idle();
        assertTrue(calls.contains("showUserLoggedOut"));
        assertFalse(storage.isUserLoggedIn());

        presenter.getVehicles();
        idle();
        assertTrue(calls.contains("onLoginExpired"));
    }

    @Test
    public void revokedTokenRaisesSessionExpiredBroadcast() throws IOException {
        login();
        new OkHttpClient().newCall(new Request.Builder().url(baseUrl + "service/auth/token").delete()
                .header("Authorization", "Bearer " + storage.getUserLoginToken()).build()).execute().close();

        errorOf(api.getVehicles());

        assertTrue(broadcasts().contains(AppConstants.EXPIRED_TOKEN_ACTION));
    }

    @Test
    public void serverOfAnotherApiVersionRaisesMismatchNotice() throws IOException {
        login();
        configureCustomer("server;Stand-in;" + startServer("3.0.0") + ";API_VERSION=1.1");

        assertEquals(406, StatusErrorCodes.getHttpErrorCode(errorOf(api.getVehicles())));

        assertTrue(broadcasts().contains(AppConstants.API_MISMATCH_ACTION));
    }

    private String startServer(String serviceApiVersion) throws IOException {
        UserSpaceServer server = new UserSpaceServer(Paths.get("stubs/userspace/seed.json"), serviceApiVersion, "1.0.0");
        servers.add(server);
        return server.start(0);
    }

    /** The steps QRCodeScanActivity and MainActivity take for a scanned customer code. */
    private void configureCustomer(String qrCode) {
        assertTrue(DeviceUtils.isValidQrCodeContent(qrCode));
        storage.configureForCustomer(DeviceUtils.getServerLink(qrCode), DeviceUtils.getCustomerName(qrCode), new ApiVersion(qrCode));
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

    private static <T> T single(Observable<T> observable) {
        return observable.toBlocking().single();
    }

    private static Throwable errorOf(Observable<?> observable) {
        TestSubscriber<Object> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        return subscriber.getOnErrorEvents().get(0);
    }

    /** A view that records each call as name[arguments]. */
    @SuppressWarnings("unchecked")
    private static <V> V view(Class<V> type, List<String> calls) {
        return (V) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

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
