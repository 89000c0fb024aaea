/*
 * Deletes one device's commissioning for a vehicle through the userspace repository and reports
 * the outcome to the attached view. removeHardware runs the delete on the io scheduler and
 * delivers results on the main thread. A success updates the stored status for a CAM or key
 * holder, and an error goes through a message check and then processDeviceRemovalError. The
 * subscription field starts unsubscribed and holds the latest request. Each view call is guarded
 * by isViewAttached, so results that arrive after the view is detached are not shown.
 */
package com.teldetec.sixsense.service.presenter;

import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * The Class DeviceRemovalPresenter(Presenter for device removal)
 */
public class DeviceRemovalPresenter extends BasePresenter<DeviceRemovalPresenter.DeviceRemovalView> {

    /** The device removal subscription. */
    Subscription deviceRemovalSubscription= Subscriptions.unsubscribed();

    /**
     * Process device removal error.
     *
     * @param throwableError the throwable error
     */
    final void processDeviceRemovalError(Throwable throwableError) {
        if (isViewAttached()) {
            if (throwableError instanceof HttpException) {
                int errorCode = ((HttpException) throwableError).code();
                // Bad request, not found and unprocessable entity responses count as the server
                // rejecting this removal; any other HTTP code gets the general API message.
                if (errorCode == StatusErrorCodes.HTTP_CODE_BAD_REQUEST ||
                        errorCode==StatusErrorCodes.HTTP_CODE_NOT_FOUND||
                        errorCode==StatusErrorCodes.HTTP_CODE_UNPROCESSABLE_ENTITY) {
                    getAttachedView().showErrorInRemovingDevice();
                }else{
                    getAttachedView().showAPIGeneralErrorMessage();
                }
            } else {
                // Any throwable that is not an HttpException is reported as no internet
                // connection.
                getAttachedView().showInternetDisabledMessage();
            }
        }
    }

    /**
     * Remove hardware.
     *
     * @param vehicleId the vehicle id
     * @param deviceType the device type
     * @param deviceId the id of the device to be removed
     */
    public void removeHardware(final String vehicleId, final String deviceType, final String deviceId) {
        // The captured vehicleId, deviceType and deviceId are used again in onNext to update local
        // storage.
        deviceRemovalSubscription =ServiceApp.getUserspaceRepository().deleteCommissioning(vehicleId, deviceType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            // Only an error whose message equals the NO_INTERNET_CONNECTION name,
                            // ignoring case, gets the internet message here.
                            if (StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString()
                                    .equalsIgnoreCase(e.getMessage())) {
                                getAttachedView().showInternetDisabledMessage();
                            } else {
                                processDeviceRemovalError(e);
                            }
                        }
                    }

                    @Override
                    public void onNext(Void voidObject) {
                        if(isViewAttached()) {
                            // Unsubscribes as soon as the single Void result arrives.
                            deviceRemovalSubscription.unsubscribe();
                            // Device type is compared ignoring case; a CAM removal also clears the
                            // transition status stored under deviceId before marking the CAM
                            // NOT_INSTALLED.
                            if (AppConstants.DEVICE_TYPE_CAM.equalsIgnoreCase(deviceType)) {
                                ServiceApp.getRepository().getStorageInterface().setDeviceStateTransitionStatus(
                                        deviceId, null);
                                ServiceApp.getRepository().getStorageInterface().storeCamStatus(vehicleId,
                                        DeviceState.NOT_INSTALLED.getDeviceState());
                            } else if (AppConstants.DEVICE_TYPE_KEY_HOLDER.equalsIgnoreCase(deviceType)) {
                                ServiceApp.getRepository().getStorageInterface().storeKeyHolderStatus
                                        (vehicleId, DeviceState.NOT_INSTALLED.getDeviceState());
                            }
                            // Shown for any device type, including one that matched neither branch
                            // and changed no storage.
                            getAttachedView().showDeviceRemovedSuccessfully();
                        }
                    }
                });
    }

    /**
     * The Interface DeviceRemovalView(View).
     */
    public interface DeviceRemovalView extends BasePresenter.BaseView{
        /**
         * Called by processDeviceRemovalError for bad request, not found or unprocessable entity
         * responses.
         */
        void showErrorInRemovingDevice();
        void showDeviceRemovedSuccessfully();
    }

}
