/*
 * Loads the user's vehicles, records the selected one and logs the user out, reporting each
 * outcome to the attached view. Each network call runs on the io scheduler and delivers its result
 * on the Android main thread. Results are applied to storage and the view only while a view is
 * attached; otherwise they are dropped. One subscription field per operation lets a new vehicle
 * load or a selection cancel the pending one.
 */
package com.teldetec.sixsense.service.presenter;

import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class VehicleListPresenter extends BasePresenter<VehicleListPresenter.VehicleView> {

    /**
     * Both fields start as already-unsubscribed placeholders, so unsubscribe can be called before
     * any request has been made.
     */
    Subscription userLogoutSubscription = Subscriptions.unsubscribed();
    Subscription vehicleListSubscription = Subscriptions.unsubscribed();

    public interface VehicleView extends BaseView {
        void refreshVehicles();
        void showUserLoggedOut();
        void onLoginExpired();
        void showBookingLoadFailureMessage();
    }

    public VehicleListPresenter() {
        super();
    }

    /**
     * Cancels any pending vehicle load first, so a late list result cannot overwrite stored
     * vehicles or refresh the view after the selection is stored.
     */
    public void setSelectedVehicleInList(Vehicle vehicle) {
        vehicleListSubscription.unsubscribe();
        vehicleListSubscription = Subscriptions.unsubscribed();
        ServiceApp.getRepository().getStorageInterface().storeSelectedVehicle(vehicle);
    }

    public void getVehicles() {
        // Only one vehicle load is active at a time; starting a new one cancels the previous
        // subscription.
        vehicleListSubscription.unsubscribe();
        vehicleListSubscription = ServiceApp.getUserspaceRepository().getVehicles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Vehicle>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Messages are compared ignoring case. No internet shows the internet
                        // message and then the load failure; login expired calls onLoginExpired
                        // and returns without the failure message; any other error shows only the
                        // load failure.
                        if (isViewAttached()) {
                            if (StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString().equalsIgnoreCase(e.getMessage())) {
                                getAttachedView().showInternetDisabledMessage();
                            } else if (StatusErrorCodes.NetworkErrorType.LOGIN_EXPIRED.toString().equalsIgnoreCase(e.getMessage())) {
                                getAttachedView().onLoginExpired();
                                return;
                            }
                            getAttachedView().showBookingLoadFailureMessage();
                        }
                    }

                    @Override
                    public void onNext(ArrayList<Vehicle> vehicles) {
                        if (isViewAttached()) {
                            // Unsubscribes after the first list, so only one emission is applied;
                            // the list is stored before the view is told to refresh, so the view
                            // reads the new data.
                            vehicleListSubscription.unsubscribe();
                            ServiceApp.getRepository().getStorageInterface().setVehicles(vehicles);
                            getAttachedView().refreshVehicles();
                        }
                    }
                });
    }


    public void logOut() {
        // Logs the user off locally whether the backend call succeeds or fails, but only while a
        // view is attached.
        userLogoutSubscription = ServiceApp.getUserspaceRepository().logout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            ServiceApp.getRepository().getStorageInterface().logOffUser();
                            getAttachedView().showUserLoggedOut();
                        }
                    }

                    @Override
                    public void onNext(String responseCode) {
                        if (isViewAttached()) {
                            // On success the view is told first and storage is cleared afterwards,
                            // while the error path clears storage before telling the view.
                            userLogoutSubscription.unsubscribe();
                            getAttachedView().showUserLoggedOut();
                            ServiceApp.getRepository().getStorageInterface().logOffUser();
                        }
                    }
                });
    }


}
