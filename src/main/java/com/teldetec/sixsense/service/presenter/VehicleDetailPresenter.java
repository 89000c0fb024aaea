/*
 * Drives the vehicle detail screen by turning telematics readings and backend commissioning data
 * into calls on the attached view. Telematics readings are filtered to successful fuel and
 * odometer values and pushed to the view in one call. Commissioning data arrives asynchronously:
 * refreshCommissioningInfo asks the interactor, which reports back through the callback methods,
 * and a success updates the stored status of the CAM and then the key holder for the current
 * vehicle before telling the view about each device.
 */
package com.teldetec.sixsense.service.presenter;

import androidx.annotation.Nullable;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractorCallback;
import com.teldetec.sixsense.service.model.DeviceModel;
import com.teldetec.sixsense.service.utils.DeviceUtils;

import app.telematics.TelematicsProvider;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Acts as both presenter and interactor callback, so commissioning results for this screen come
 * back to this same instance.
 */
public final class VehicleDetailPresenter extends BasePresenter<VehicleDetailPresenter.VehicleDetailView>
        implements CommissioningDetailsInteractorCallback {

    static final String TAG = "VehicleDetailPresenter";
    static final String PERCENT = "percent";
    /**
     * Created in the constructor and cleared in onDestroy, so refreshCommissioningInfo is only
     * usable between those two points.
     */
    CommissioningDetailsInteractor commissioningDetailsInteractor;

    public VehicleDetailPresenter() {
        // Passing this registers the presenter as the callback that receives
        // onGetCommissioningsSuccess and onGetCommissioningsError.
        this.commissioningDetailsInteractor = new CommissioningDetailsInteractor(this);
    }

    public interface VehicleDetailView extends BaseView {
        void showTelematicsData(String absoluteFuel, String percentFuel, String odometer);

        void updateCommissioningStatus(String status, String deviceType, String deviceId);
        void showGetCommissioningsError(StatusErrorCodes.NetworkErrorType networkErrorType);
    }

    /**
     * Every value starts as null and stays null unless a matching reading has SUCCESS status, so a
     * null array still reaches the view with three nulls. If several readings share a type, the
     * last successful one wins. Types other than the three handled are ignored, since the switch
     * has no default.
     */
    public void evaluateTelematicsData(@Nullable TelematicsProvider.TelematicsReading[] readings) {
        String absoluteFuel = null, percentFuel = null, odometer = null;
        if (readings != null) {
            for (TelematicsProvider.TelematicsReading reading : readings) {
                switch (reading.getDataType()) {
                    case FUEL_LEVEL_ABSOLUTE: {
                        if (TelematicsProvider.Status.SUCCESS.equals(reading.getStatus())) {
                            absoluteFuel = reading.getValue();
                        }
                        break;
                    }
                    case FUEL_LEVEL_PERCENTAGE: {
                        if (TelematicsProvider.Status.SUCCESS.equals(reading.getStatus())) {
                            // The unit must equal "percent" exactly, case included; a successful
                            // percentage reading in any other unit leaves percentFuel null.
                            if (reading.getUnit().equals(PERCENT)) {
                                percentFuel = reading.getValue();
                            }
                        }
                        break;
                    }
                    case ODOMETER: {
                        if (TelematicsProvider.Status.SUCCESS.equals(reading.getStatus())) {
                            odometer = reading.getValue();
                        }
                        break;
                    }
                }
            }
        }
        getAttachedView().showTelematicsData(absoluteFuel, percentFuel, odometer);
    }

    /**
     * A missing CAM record, or a null or empty state, falls back to NOT_INSTALLED. Example: a CAM
     * state "" with device id "X1" stores and shows NOT_INSTALLED with device id "X1".
     */
    private void setCommissioningStatusForCAM(CommissioningData commissioningData) {
        String status = DeviceState.NOT_INSTALLED.getDeviceState();
        Vehicle selectedVehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
        if (commissioningData != null && commissioningData.getCamDetails() != null) {
            if (commissioningData.getCamDetails().getState() != null && !commissioningData.getCamDetails().getState().isEmpty()) {
                status = commissioningData.getCamDetails().getState();
            }
            // The status is stored under the id of the vehicle read before the status write.
            ServiceApp.getRepository().getStorageInterface().storeCamStatus(selectedVehicle.getId(), status);
            // The vehicle is read again after the status write and null-checked before the
            // commissioning data is attached and saved back; the key holder path does not save the
            // vehicle.
            selectedVehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
            if (selectedVehicle != null) {
                selectedVehicle.setCommissioning(commissioningData);
                ServiceApp.getRepository().getStorageInterface().storeSelectedVehicle(selectedVehicle);
            }
            String deviceId = null;
            // An empty device id is passed to the view as null, the same as a missing one.
            if (commissioningData.getCamDetails().getDeviceId() != null && !commissioningData.getCamDetails().getDeviceId().isEmpty()) {
                deviceId = commissioningData.getCamDetails().getDeviceId();
            }
            getAttachedView().updateCommissioningStatus(status, AppConstants.DEVICE_TYPE_CAM, deviceId);
        } else {
            ServiceApp.getRepository().getStorageInterface().storeCamStatus(selectedVehicle.getId(), DeviceState.NOT_INSTALLED.getDeviceState());
            getAttachedView().updateCommissioningStatus(DeviceState.NOT_INSTALLED.getDeviceState(), AppConstants.DEVICE_TYPE_CAM, null);
        }
    }

    /**
     * Same fallback rules as the CAM path: a missing key holder record or an empty state gives
     * NOT_INSTALLED, and an empty device id becomes null.
     */
    private void setCommissioningStatusForKeyHolder(CommissioningData commissioningData) {
        String status = DeviceState.NOT_INSTALLED.getDeviceState();
        Vehicle selectedVehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
        if (commissioningData != null && commissioningData.getKeyHolderDetails() != null) {
            if (commissioningData.getKeyHolderDetails().getState() != null && !commissioningData.getKeyHolderDetails().getState().isEmpty()) {
                status = commissioningData.getKeyHolderDetails().getState();
            }
            ServiceApp.getRepository().getStorageInterface().storeKeyHolderStatus(selectedVehicle.getId(), status);
            String deviceId = null;
            if (commissioningData.getKeyHolderDetails().getDeviceId() != null && !commissioningData.getKeyHolderDetails().getDeviceId().isEmpty()) {
                deviceId = commissioningData.getKeyHolderDetails().getDeviceId();
            }
            getAttachedView().updateCommissioningStatus(status, AppConstants.DEVICE_TYPE_KEY_HOLDER, deviceId);
        } else {
            ServiceApp.getRepository().getStorageInterface().storeKeyHolderStatus(selectedVehicle.getId(), DeviceState.NOT_INSTALLED.getDeviceState());
            getAttachedView().updateCommissioningStatus(DeviceState.NOT_INSTALLED.getDeviceState(), AppConstants.DEVICE_TYPE_KEY_HOLDER, null);
        }
    }

    /**
     * Needs a current vehicle in storage; the result comes back asynchronously through the
     * callback methods below.
     */
    public void refreshCommissioningInfo() {
        Vehicle vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
        commissioningDetailsInteractor.getCommissioningsForVehicle(vehicle.getId(), true);
    }

    @Override
    public void onGetCommissioningsError(Throwable e) {
        getAttachedView().showGetCommissioningsError(StatusErrorCodes.NetworkErrorType.GET_COMMISSIONING_GENERAL_ERROR);
        if (StatusErrorCodes.NetworkErrorType.NO_INTERNET_CONNECTION.toString().equalsIgnoreCase(e.getMessage())
                || !(e instanceof HttpException)) {
            getAttachedView().showInternetDisabledMessage();
        } else if (StatusErrorCodes.HTTP_CODE_BAD_REQUEST == ((HttpException) e).code()) {
            getAttachedView().showGetCommissioningsError(StatusErrorCodes.NetworkErrorType.GET_COMMISSIONING_INPUT_INVALID);
        }
    }

    @Override
    public void onGetCommissioningsSuccess(CommissioningData commissioningData) {
        // Both devices are updated from the same response, CAM first, so a null response marks
        // both as not installed.
        setCommissioningStatusForCAM(commissioningData);
        setCommissioningStatusForKeyHolder(commissioningData);
    }

    @Override
    public void onUpdateCommissioningsError(Throwable e) {

    }

    @Override
    public void onUpdateCommissioningSuccess(DeviceModel deviceModel,String vehicleId) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commissioningDetailsInteractor=null;
    }

    /**
     * Returns true whenever the BLE config feature is off. When it is on, it needs a current
     * vehicle with a non-empty Huf vehicle type id.
     */
    public boolean isConfigIdValid() {
        if (DeviceUtils.supportFeatureBleConfig()) {
            Vehicle vehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
            if (vehicle == null || vehicle.getHufVehicleTypeId() == null
                    || vehicle.getHufVehicleTypeId().isEmpty()) {
                return false;
            }
        }
        return true;
    }

}
