/*
 * Runs the Bluetooth commissioning checks for the current vehicle and reports each step as an
 * InteractorState through one callback. startBleConnectionSetup checks permissions,
 * ensureBluetoothEnabled turns the adapter on if needed, getLeaseToken checks connectivity, and
 * fetchLeaseData downloads and stores the lease. fetchDeviceConfiguration is a separate entry
 * point that fetches and stores the hardware configuration for the current vehicle's type. Both
 * network calls run on the io scheduler, deliver their results on the Android main thread and end
 * in COMPLETED or DATA_ERROR, so the receiver cannot tell the two flows apart by state alone.
 */
package com.teldetec.sixsense.service.interactor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.CountDownTimer;

import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.utils.BluetoothUtils;
import com.teldetec.sixsense.service.utils.DeviceUtils;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Helper class to keep track of various steps required to complete commissioning flow.
 * <p>
 * Each step would notify its progress or any failures back to the caller via CommissioningApiInteractorCallback.
 * Successful completion of a step would result in moving onto the next step.
 * <p>
 */
public class CommissioningApiInteractor {

    static final String TAG = "CommissioningApiInteractor";

    Context context;
    CommissioningApiInteractorCallback callback;

    /**
     * Both start in the unsubscribed state, so the fields are never null before a fetch. Each
     * fetch overwrites its field, and onNext unsubscribes after the first result.
     */
    Subscription fetchLeaseSubscription = Subscriptions.unsubscribed();
    Subscription fetchDeviceConfigSubscription = Subscriptions.unsubscribed();

    /**
     * @param context  context
     * @param callback callback as defined in {@link CommissioningApiInteractorCallback}
     */
    public CommissioningApiInteractor(final Context context, final CommissioningApiInteractorCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * With no adapter (getDefaultAdapter returned null) or one that is already on, this goes
     * straight to getLeaseToken. Otherwise it asks the adapter to enable and judges the result
     * only after a fixed wait.
     */
    private void ensureBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();

            //          Check for confirmation of BT enabling
            new CountDownTimer(3000L, 1000) {
                public void onTick(long millisUntilFinished) {
                    callback.stateChange(CommissioningApiInteractorCallback.InteractorState.ENABLING_BT, null);
                }

                // Runs once after 3000 ms, while onTick repeats ENABLING_BT about every second.
                // The adapter state at that moment decides the outcome, so an adapter that comes
                // on at 3.5 s still yields BT_ERROR.
                public void onFinish() {
                    if (bluetoothAdapter.isEnabled()) {
                        getLeaseToken();
                    } else {
                        callback.stateChange(CommissioningApiInteractorCallback.InteractorState.BT_ERROR, null);
                    }
                }
            }.start();

        } else {
            getLeaseToken();
        }
    }

    /**
     * FETCHING_DATA is sent before the vehicle lookup, so a missing vehicle gives FETCHING_DATA
     * and then DATA_ERROR with no error object and no request.
     */
    private void fetchLeaseData() {
        callback.stateChange(CommissioningApiInteractorCallback.InteractorState.FETCHING_DATA, null);

        final Vehicle vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
        if (vehicle == null) {
            callback.stateChange(CommissioningApiInteractorCallback.InteractorState.DATA_ERROR, null);
            return;
        }

        // Subscribe to userspace API to fetch lease data
        fetchLeaseSubscription = ServiceApp.getUserspaceRepository().getLeaseForVehicle(vehicle.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LeaseForVehicle>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.stateChange(CommissioningApiInteractorCallback.InteractorState.DATA_ERROR, e);
                    }

                    @Override
                    public void onNext(LeaseForVehicle leaseForVehicle) {
                        // Later emissions are dropped. The lease is stored before COMPLETED is
                        // sent, so storage already holds it when the callback runs.
                        fetchLeaseSubscription.unsubscribe();
                        ServiceApp.getRepository().getStorageInterface().storeLeaseData(leaseForVehicle);
                        callback.stateChange(CommissioningApiInteractorCallback.InteractorState.COMPLETED, null);
                    }
                });
    }

    /**
     * Needs no permission or Bluetooth step, and pushStartedEvent is passed unchanged to
     * getDeviceConfiguration. A null context counts as no internet.
     */
    public void fetchDeviceConfiguration(boolean pushStartedEvent) {
        if (context == null || !DeviceUtils.isInternetOn(context)) {
            callback.stateChange(CommissioningApiInteractorCallback.InteractorState.NO_INTERNET, null);
            return;
        }

        String hufVehicleTypeId;

        // Any exception here, including the NullPointerException from a missing current vehicle,
        // becomes DATA_ERROR with a null error and stops before FETCHING_DATA is sent.
        try {
            hufVehicleTypeId = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getHufVehicleTypeId();
        } catch (Exception ex) {
            callback.stateChange(CommissioningApiInteractorCallback.InteractorState.DATA_ERROR, null);
            return;
        }

        callback.stateChange(CommissioningApiInteractorCallback.InteractorState.FETCHING_DATA, null);

        // Subscribe to userspace API to fetch Hardware Device Config
        fetchDeviceConfigSubscription = ServiceApp.getUserspaceRepository().getDeviceConfiguration(hufVehicleTypeId, pushStartedEvent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HardwareDeviceConfigResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.stateChange(CommissioningApiInteractorCallback.InteractorState.DATA_ERROR, e);
                    }

                    @Override
                    public void onNext(HardwareDeviceConfigResponse hardwareDeviceConfigResponse) {
                        fetchDeviceConfigSubscription.unsubscribe();
                        // The configuration is stored under the type id captured before the
                        // request, not one re-read from the current vehicle.
                        ServiceApp.getRepository().getStorageInterface()
                                .storeVehicleConfiguration(hufVehicleTypeId, hardwareDeviceConfigResponse);
                        callback.stateChange(CommissioningApiInteractorCallback.InteractorState.COMPLETED, null);
                    }
                });
    }

    /**
     * This is the gate between the Bluetooth step and the lease request: a null context or no
     * connectivity ends the flow at NO_INTERNET.
     */
    final void getLeaseToken() {
        if (context == null || !DeviceUtils.isInternetOn(context)) {
            callback.stateChange(CommissioningApiInteractorCallback.InteractorState.NO_INTERNET, null);
            return;
        }
        fetchLeaseData();
    }

    /**
     * Step to start the commissioning flow
     * <p>
     * It would perform the following for commissioning
     * - Ensure required permissions
     * - Ensure BT adapter is On
     * - Fetch lease data for the current vehicle
     *
     * @param forceRequestLocation flag to ask for location permission
     */
    public void startBleConnectionSetup(boolean forceRequestLocation) {
        // Failing the permission check ends the flow at PERMISSION_ERROR before INITIAL is ever
        // sent. forceRequestLocation is only forwarded to the check.
        if (BluetoothUtils.checkPermissions(context, forceRequestLocation)) {
            callback.stateChange(CommissioningApiInteractorCallback.InteractorState.INITIAL, null);
            ensureBluetoothEnabled();
        } else {
            callback.stateChange(CommissioningApiInteractorCallback.InteractorState.PERMISSION_ERROR, null);
        }
    }
}
