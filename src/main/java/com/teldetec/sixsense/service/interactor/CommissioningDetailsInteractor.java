/*
 * Sends commissioning reads and writes for one vehicle to the userspace repository and relays each
 * outcome to a CommissioningDetailsInteractorCallback. getCommissioningsForVehicle loads the
 * vehicle's commissioning data and can first start a serial-number refresh.
 * updateCommissioningStatus posts a DeviceModel's state as a new commissioning. Both calls run on
 * the io scheduler, deliver on the Android main thread and keep their subscription in a field that
 * is unsubscribed after the first result.
 */
package com.teldetec.sixsense.service.interactor;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.CommissioningRequest;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.model.DeviceModel;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Helper class to keep track of various steps required to commision a vehicle.
 * <p>
 * Each step would notify its progress or any failures back to the caller via CommissioningDetailsInteractorCallback.
 * <p>
 */
public class CommissioningDetailsInteractor {

    CommissioningDetailsInteractorCallback commissioningDetailsInteractorCallback;

    /**
     * @param commissioningDetailsInteractorCallback callback as defined in {@link CommissioningDetailsInteractorCallback}
     */
    public CommissioningDetailsInteractor(CommissioningDetailsInteractorCallback commissioningDetailsInteractorCallback) {
        this.commissioningDetailsInteractorCallback = commissioningDetailsInteractorCallback;
    }

    /**
     * Both fields start in the unsubscribed state, so they are never null before the first call.
     * Each call overwrites its field with the new subscription.
     */
    Subscription commissioningDetailSubscription = Subscriptions.unsubscribed();
    Subscription createCommissioningSubscription = Subscriptions.unsubscribed();

    /**
     * Step to get the vehicle commissioning details
     * <p>
     *
     * @param vehicleId vehicle whom commissioning details needs to be fetced
     */
    public void getCommissioningsForVehicle(final String vehicleId, boolean isFirstTime) {
        commissioningDetailSubscription = ServiceApp.getUserspaceRepository().getCommissioningsForOneVehicle(vehicleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommissioningData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        commissioningDetailsInteractorCallback.onGetCommissioningsError(e);
                    }

                    @Override
                    public void onNext(CommissioningData commissioningData) {
                        // Only the first CommissioningData is handled; unsubscribing drops any
                        // later emission.
                        commissioningDetailSubscription.unsubscribe();
                        // Background refresh for updated serial number
                        if (isFirstTime) {
                            // This runs only when isFirstTime is set, and before the success
                            // callback. Nothing from the refresh is checked here, so the caller
                            // hears of success whatever the refresh does.
                            ServiceApp.getUserspaceRepository().attemptRefreshSerialNumberForCommissioning(commissioningData, vehicleId);
                        }
                        commissioningDetailsInteractorCallback.onGetCommissioningsSuccess(commissioningData);
                    }
                });
    }

    /**
     * Step to update the vehicle commissioning details
     * <p>
     *
     * @param deviceModel All important data
     */
    public void updateCommissioningStatus(final DeviceModel deviceModel, final String vehicleId) {

        // The request carries the device id as the hardware id, the state as the hardware state,
        // and the sub-state list. The device type goes to createCommissioning as a separate
        // argument.
        CommissioningRequest commissioningRequest = new CommissioningRequest();
        commissioningRequest.setHardwareId(deviceModel.getDeviceId());
        commissioningRequest.setHardwareState(deviceModel.getState());
        commissioningRequest.setSubState(deviceModel.getSubState());

        createCommissioningSubscription = ServiceApp.getUserspaceRepository().createCommissioning(commissioningRequest, vehicleId, deviceModel.getDeviceType())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        commissioningDetailsInteractorCallback.onUpdateCommissioningsError(e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // Success is reported only when the Void stream emits an item; a stream
                        // that just completes reaches the empty onCompleted and no callback fires.
                        // The same deviceModel and vehicleId are handed back so the receiver knows
                        // which update succeeded.
                        createCommissioningSubscription.unsubscribe();
                        commissioningDetailsInteractorCallback.onUpdateCommissioningSuccess(deviceModel, vehicleId);
                    }
                });
    }


}
