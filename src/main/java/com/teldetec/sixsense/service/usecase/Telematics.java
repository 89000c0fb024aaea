/*
 * Runs one telematics refresh. startAction asks the commissioning interactor to set up BLE.
 * Interactor progress comes back through stateChange, and BLE device and vehicle reports come back
 * through updateBleStatus. Each input updates the shared fields (interactorState, leaseData,
 * vehicleStatus, deviceStatus) and then re-runs updateTelematicsState or resetAfterError, which
 * report to the ServiceActionCallback under TELEMATICS_REFRESH. After the interactor completes
 * with lease data, the run posts a connect event on the default EventBus, requests telematics up
 * to three times until permissions arrive, hands them on with EXECUTE and posts a disconnect.
 * stopAction disconnects if connected and restores every field, so a new run can start.
 */
package com.teldetec.sixsense.service.usecase;

import android.content.Context;

import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.event.BLEConnectionEvent;
import com.teldetec.sixsense.service.event.ReportInterfaceStatusEvent;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractorCallback;

import de.greenrobot.event.EventBus;

import app.jalnoro.VehicleInterface;

public class Telematics implements ServiceAction, CommissioningApiInteractorCallback {
    /**
     * Upper bound on fetchTelematics posts while the vehicle is connected but reports no
     * permissions; featureAttemptCount counts them.
     */
    private static final int MAX_RETRY_COUNT = 3;
    Context context;
    ServiceActionCallback callback;
    CommissioningApiInteractor commissioningApiInteractor;
    InteractorState interactorState = InteractorState.INITIAL;
    /**
     * Leaves DEVICE_AVAILABLE only when a report says so, and returns to it only in resetFeature.
     */
    VehicleInterface.DeviceState deviceStatus = VehicleInterface.DeviceState.DEVICE_AVAILABLE;
    EventBus eventBus;
    /**
     * Set to DONE once permissions have been delivered, so resetAfterError can report
     * ERROR_CAM_FAILED rather than ERROR_BLE_OTHER for a connected vehicle.
     */
    ActionStatus actionStatus = ActionStatus.RUNNING_INTERACTOR;
    /**
     * Null means no usable vehicle report since the last reset, which updateTelematicsState treats
     * as not yet connected.
     */
    VehicleInterface.VehicleStatus vehicleStatus;
    LeaseForVehicle leaseData;
    boolean isTelematicsRefreshInProgress = false;
    int featureAttemptCount = 0;

    public Telematics(Context context, ServiceActionCallback callback) {
        this.context = context;
        this.callback = callback;
        // The interactor gets this object as its callback, which is how its state changes reach
        // stateChange.
        this.commissioningApiInteractor = new CommissioningApiInteractor(context, this);
        eventBus = EventBus.getDefault();
    }

    @Override
    public void startAction() {
        // A second start during an active run does nothing; only resetFeature, reached through
        // stopAction, clears the flag.
        if (isTelematicsRefreshInProgress) return;
        isTelematicsRefreshInProgress = true;
        commissioningApiInteractor.startBleConnectionSetup(true);
    }

    @Override
    public void updateBleStatus(ReportInterfaceStatusEvent interfaceStatus,
                                ReportVehicleStatusEvent vehicleStatus) {
        if (interfaceStatus != null) {
            // Only a non-available device state is stored, so once set it survives later available
            // reports until resetFeature.
            if (!(VehicleInterface.DeviceState.DEVICE_AVAILABLE == (interfaceStatus.getDeviceStatus()))) {
                this.deviceStatus = interfaceStatus.getDeviceStatus();
                // With deviceStatus no longer available, resetAfterError reports
                // DEVICE_DEACTIVATED as ERROR_BLE_OTHER with BT_ERROR and any other such state as
                // RUNNING_INTERACTOR.
                resetAfterError();
            }
        }
        if (vehicleStatus != null) {
            evaluateVehicleStatus(vehicleStatus);
        }


    }

    final void evaluateVehicleStatus(ReportVehicleStatusEvent vehicleStatusEvent) {
        var status = vehicleStatusEvent.getVehicleStatus();
        // A missing status, a missing state or an error state goes to error handling and keeps the
        // previously stored vehicleStatus.
        if (status == null || status.getState() == null || status.getState().isError()) {
            resetAfterError();
            return;
        }
        this.vehicleStatus = status;
        updateTelematicsState();
    }

    @Override
    public void stateChange(InteractorState state, Throwable error) {
        interactorState = state;
        // Lease data is re-read from storage on every state change, so at COMPLETED it holds
        // whatever the interactor stored, and null there leads to the error path.
        leaseData = ServiceApp.getRepository().getStorageInterface().getLeaseData();
        updateTelematicsState();
    }

    final void disconnectBle() {
        eventBus.post(BLEConnectionEvent.disconnectBLE());
    }

    final void connectToSorc() {
        // Needs leaseData with a non-null token blob; the COMPLETED branch only gets here after
        // its null check.
        eventBus.post(BLEConnectionEvent.connectBLE(leaseData.getLeaseTokenBlob().getSorcId(), leaseData.getLeaseToken(), leaseData.getLeaseTokenBlob()));
    }

    final void updateTelematicsState() {
        switch (interactorState) {
            case INITIAL:
                callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.RUNNING_INTERACTOR, interactorState);
                // The retry counter restarts whenever the interactor reports INITIAL.
                featureAttemptCount = 0;
                break;
            // Running Processing-State
            case ENABLING_BT:
            case FETCHING_DATA:
                callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.RUNNING_INTERACTOR, interactorState);
                break;
            case COMPLETED:
                if (leaseData != null) {
                    // If BLE is currently not connected, start a new connection
                    if (vehicleStatus == null) {
                        callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.CONNECTING, interactorState);
                        connectToSorc();
                        return;
                    }
                    if (vehicleStatus.getState().isConnected()) {
                        if (vehicleStatus.getPermissions() != null && !vehicleStatus.getPermissions().isEmpty()) {
                            // DONE is set before the disconnect so that any later error report
                            // knows the permissions were already passed on.
                            callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.EXECUTE, interactorState, vehicleStatus.getPermissions().toArray());
                            this.actionStatus = ActionStatus.DONE;
                            disconnectBle();
                            return;
                        }
                        // Example: with the count at 0, 1 and 2, three fetches are posted and the
                        // count reaches 3; the next connected report without permissions falls
                        // through to resetAfterError.
                        if (featureAttemptCount < MAX_RETRY_COUNT) {
                            featureAttemptCount++;
                            eventBus.post(BLEConnectionEvent.fetchTelematics());
                            return;
                        }
                    } else if (!vehicleStatus.getState().isError() && !hasAbortedSearch()) {
                        // Not connected and not in error still counts as connecting, unless the
                        // search was aborted.
                        callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.CONNECTING, interactorState);
                        return;
                    }
                }
                // fall through to error handling

            default:
                // Reached when COMPLETED has no lease data, after the retries run out, after an
                // aborted search, and for every interactor state not listed above.
                resetAfterError();
                break;
        }
    }

    @Override
    public void continueAction() {
        // Currently not in use.
    }

    @Override
    public void stopAction() {
        // A disconnect is posted only when the last stored report was connected.
        if (vehicleStatus != null && vehicleStatus.getState().isConnected()) {
            disconnectBle();
        }
        resetFeature();
    }


    final boolean hasAbortedSearch() {
        // No report at all counts as an aborted search.
        if (vehicleStatus == null) return true;
        var wasSearching = vehicleStatus.getPreviousState().equals(VehicleInterface.ConnectionState.SEARCHING);
        var wasSearchingOverdue = vehicleStatus.getPreviousState().equals(VehicleInterface.ConnectionState.SEARCHING_OVERDUE);
        var isRemoved = vehicleStatus.getState().equals(VehicleInterface.ConnectionState.REMOVED);
        var isUnavailable = vehicleStatus.getState().equals(VehicleInterface.ConnectionState.UNAVAILABLE);

        // Example: previous SEARCHING and current UNAVAILABLE gives true; previous CONNECTED and
        // current REMOVED gives false.
        return (wasSearching || wasSearchingOverdue) && (isRemoved || isUnavailable);
    }

    final void resetAfterError() {
        // Device checks take priority over the interactor state.
        if (VehicleInterface.DeviceState.DEVICE_DEACTIVATED.equals(deviceStatus)) {
            callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.ERROR_BLE_OTHER, InteractorState.BT_ERROR);
            return;
        }
        if (!VehicleInterface.DeviceState.DEVICE_AVAILABLE.equals(deviceStatus)) {
            callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.RUNNING_INTERACTOR, interactorState);
            return;
        }

        switch (interactorState) {
            case INITIAL:
            case PERMISSION_ERROR:
            case BT_ERROR:
            case DATA_ERROR:
            case NO_INTERNET:
                // INITIAL and the interactor error states are passed on with RUNNING_INTERACTOR,
                // and the state itself carries the error.
                callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.RUNNING_INTERACTOR, interactorState);
                break;
            default:
                if (vehicleStatus == null || leaseData == null) {
                    // Example: COMPLETED with no stored lease ends here as ERROR_CONNECT_FAIL.
                    callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.ERROR_CONNECT_FAIL, interactorState);
                } else {
                    switch (vehicleStatus.getState()) {
                        case CONNECTED:
                            if (actionStatus.equals(ActionStatus.DONE))
                                callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.ERROR_CAM_FAILED, interactorState);
                            else
                                callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.ERROR_BLE_OTHER, interactorState);
                            break;
                        case UNAVAILABLE:
                        case REMOVED:
                            callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.ERROR_BLE_OUT_OF_RANGE, interactorState);
                            break;
                        default:
                            callback.updateStatus(ActionType.TELEMATICS_REFRESH, ActionStatus.ERROR_BLE_OTHER, interactorState);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Leaves the callback alone and restores every mutable field to its initial value, which lets
     * startAction run again.
     */
    final void resetFeature() {
        isTelematicsRefreshInProgress = false;
        deviceStatus = VehicleInterface.DeviceState.DEVICE_AVAILABLE;
        interactorState = InteractorState.INITIAL;
        vehicleStatus = null;
        leaseData = null;
        featureAttemptCount = 0;
        actionStatus = ActionStatus.RUNNING_INTERACTOR;
    }
}
