/*
 * Copies a BulkMetadata's bulk id, anchor, revision and response code into a ConfigStatusReport
 * and posts it for the current vehicle's CAM device. The call is fire-and-forget: neither a result
 * nor a failure reaches any caller.
 */
package com.teldetec.sixsense.service.interactor;

import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;
import com.teldetec.sixsense.configupdate.model.ConfigStatusReport;
import com.teldetec.sixsense.service.ServiceApp;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Reports the config update status for the current vehicle's CAM to the server.
 */
public class ConfigStatusReportApiInteractor {
    Subscription updateConfigStatusSubscription = Subscriptions.unsubscribed();

    /**
     * @param bulkMetadata status data sent to server
     */
    public void updateConfigStatusForDevice(BulkMetadata bulkMetadata) {
        ConfigStatusReport configStatusReport = new ConfigStatusReport();
        configStatusReport.bulkId = bulkMetadata.getBulkId();
        configStatusReport.anchor = bulkMetadata.getAnchor();
        configStatusReport.revision = bulkMetadata.getRevision();
        // The response code is sent in the report's message field.
        configStatusReport.message = bulkMetadata.getResponseCode();

        // Every link in this chain must be non-null. A vehicle without commissioning or CAM
        // details throws NullPointerException here, before any request is made.
        String deviceId = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getCommissioning()
                .getCamDetails().getDeviceId();

        updateConfigStatusSubscription = ServiceApp.getUserspaceRepository().updateConfigStatus(deviceId, configStatusReport)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    // Errors end here with no callback, and success only unsubscribes.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        updateConfigStatusSubscription.unsubscribe();
                    }
                });
    }
}
