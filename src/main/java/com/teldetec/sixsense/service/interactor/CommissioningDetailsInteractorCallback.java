package com.teldetec.sixsense.service.interactor;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.service.model.DeviceModel;

/**
 * Callback to return status of various steps in commissioning
 */
public interface CommissioningDetailsInteractorCallback {
    /**
     * All gathering of Commissioning is processed
     */
    void onGetCommissioningsSuccess(CommissioningData commissioningData);

    /**
     * Receives the fetch error; no success callback follows for that request.
     */
    void onGetCommissioningsError(Throwable e);

    /**
     * Save/update to server with Commissioning Status
     */
    void onUpdateCommissioningSuccess(DeviceModel deviceModel, String vehicleId);

    /**
     * Receives the create error; the device model is not handed back here.
     */
    void onUpdateCommissioningsError(Throwable e);
}
