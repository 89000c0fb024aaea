/*
 * Drives a vehicle-control screen as a single state machine. Tab focus, button taps, permission
 * results, Bluetooth adapter events, interactor callbacks and SORC status events are each mapped
 * to a VehicleControlState, and every change reaches the view through changeLocalState. The usual
 * path runs from the commission check through permission, Bluetooth and key setup in the token
 * interactor, then a BLE connect with the stored lease, then mode-specific work once connected.
 * The mode set by setConfigUpdateMode picks that work: a door and engine query, maintenance-mode
 * entry with key replacement and a CAM config upload, or maintenance-mode exit. Each CAM state
 * change is reported to the API through the commissioning details interactor before the next step
 * runs. BLE commands go out as EventBus events, some through the view and some posted directly.
 */
package com.teldetec.sixsense.service.presenter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.teldetec.sixsense.berti.model.CommissioningData;
import com.teldetec.sixsense.berti.model.LeaseForVehicle;
import com.teldetec.sixsense.berti.model.Vehicle;
import com.teldetec.sixsense.configupdate.model.HardwareDeviceConfigResponse;
import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.constants.AppConstants;
import com.teldetec.sixsense.service.constants.DeviceState;
import com.teldetec.sixsense.service.constants.StatusErrorCodes;
import com.teldetec.sixsense.service.event.BLEConnectionEvent;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractorCallback;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractor;
import com.teldetec.sixsense.service.interactor.CommissioningDetailsInteractorCallback;
import com.teldetec.sixsense.service.model.DeviceModel;
import com.teldetec.sixsense.service.model.ModelFactory;
import com.teldetec.sixsense.service.service.CamConfigInterface;
import com.teldetec.sixsense.service.service.CamMaintenanceInterface;
import com.teldetec.sixsense.service.utils.DeviceUtils;

import de.greenrobot.event.EventBus;

import app.jalnoro.VehicleInterface;
import app.jalnoro.JalnoRo;

/**
 * Implements both interactor callback interfaces, so the token interactor and the commissioning
 * details interactor report back into the same state machine; the two commissioning fetch
 * callbacks are left empty.
 */
public final class VehicleControlPresenter implements CommissioningApiInteractorCallback, CommissioningDetailsInteractorCallback {

    static final String TAG = VehicleControlPresenter.class.getSimpleName();

    /**
     * Renders each state and posts BLE events; it is set once in the constructor.
     */
    private VehicleControlView vehicleControlView;
    /**
     * Used only for the permission checks in permissionChanged.
     */
    private Context context;
    /**
     * Runs the permission, Bluetooth and key setup (startBleConnectionSetup) and the device
     * configuration fetch; its progress comes back through stateChange.
     */
    private CommissioningApiInteractor tokenInteractor;

    //The next interactor is used to update the CAM commissioning status
    private CommissioningDetailsInteractor commissioningDetailsInteractor;
    /**
     * Starts at CHECK_COMMISSION and is assigned only inside changeLocalState, so the view is told
     * of every change.
     */
    private VehicleControlState controlState = VehicleControlState.CHECK_COMMISSION;
    // Hold information about current VehicleID & decide whether `setTabActive` is triggered for the same vehicle or not
    private String currentVehicleId = "";
    // Hold information about whether commissioning status is changed for the current vehicle
    private String currentCommissionState = "";
    /**
     * Tracks the reboot the CAM performs after a config upload. It starts as unexpected, so an
     * ERROR config status counts as a real connection loss until an upload is confirmed.
     */
    private CamRebootState camRebootState = CamRebootState.CAM_REBOOT_UNEXPECTED;
    /**
     * Decides which CAM states count as commissioned and what happens once connected; it stays
     * plain vehicle control until setConfigUpdateMode changes it.
     */
    private AppConstants.BleConnectionMode connectionMode = AppConstants.BleConnectionMode.VEHICLE_CONTROL;
    // latest and previous connection status coming from SORC
    VehicleInterface.ConnectionState newConnectionStatus = null;
    /**
     * Starts as UNAVAILABLE and is only updated at the end of updateSorcStatus, so events that
     * return early do not change it. The CONNECTING-to-CONNECTED check compares against this
     * value.
     */
    private VehicleInterface.ConnectionState previousConnectionStatus = VehicleInterface.ConnectionState.UNAVAILABLE;

    /**
     * Waits 3000 ms in total before reconnecting after an expected CAM reboot. Ticks come every
     * 1000 ms but do nothing, so only the total matters.
     */
    private static final int WAIT_TIME_BEFORE_RECONNECT_MILLIS = 3000;
    private static final int WAIT_TICK_TIME_BEFORE_RECONNECT_MILLIS = 1000;

    /**
     * Both interactors get this presenter as their callback, so their results arrive in
     * stateChange and in the onUpdateCommissioning methods.
     */
    public VehicleControlPresenter(VehicleControlView vehicleControlView, Context context) {
        this.vehicleControlView = vehicleControlView;
        this.context = context;
        tokenInteractor = new CommissioningApiInteractor(context, this);
        commissioningDetailsInteractor = new CommissioningDetailsInteractor(this);
    }

    /**
     * Returns whether the state really changed. Asking for the current state again neither touches
     * the view nor returns true, and updateSorcStatus relies on this to reconnect only when
     * SEARCHING is first entered.
     */
    private boolean changeLocalState(VehicleControlState newState) {
        if (!(newState == controlState)) {
            controlState = newState;
            vehicleControlView.setViewState(newState);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the stored CAM status and decides whether the CAM counts as commissioned for the
     * current mode. It then either disconnects and shows COMMISSION_MISSING or starts the BLE
     * setup.
     */
    private void checkCommissioning() {
        String newCamStatus = ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle();
        if (currentCommissionState.equals(newCamStatus)) {
            // this function will be triggered couple times like: every tab focus update / reloading of the activity,
            // thus we have to eliminate the reload statement if the current commissioning state has not changed
            return;
        }
        // The status is stored before it is evaluated, so a later call with the same status
        // returns early whatever the outcome was; setTabActive clears it on deactivation to force
        // a fresh check.
        currentCommissionState = newCamStatus;
        boolean isCommissioned = false;
        // In vehicle-control mode the accepted states depend on BLE config support: with it,
        // configured or completed; without it, only installed. Example: an installed CAM on a
        // device with BLE config support is treated as not commissioned.
        if (AppConstants.BleConnectionMode.VEHICLE_CONTROL.equals(connectionMode)) {
            if (DeviceUtils.supportFeatureBleConfig()) {
                if (DeviceState.CONFIGURED.equalsDeviceState(newCamStatus) || DeviceState.COMPLETED.equalsDeviceState(newCamStatus)) {
                    isCommissioned = true;
                }
            } else {
                if (DeviceState.INSTALLED.equalsDeviceState(newCamStatus)) {
                    isCommissioned = true;
                }
            }
        } else {
            // Other modes accept an installed, configured or completed CAM
            if (DeviceState.INSTALLED.equalsDeviceState(newCamStatus) ||
                    DeviceState.CONFIGURED.equalsDeviceState(newCamStatus) ||
                    DeviceState.COMPLETED.equalsDeviceState(newCamStatus)) {
                isCommissioned = true;
            }
        }
        // The BLE link is dropped before the missing state is shown, so no connection from an
        // earlier check stays up.
        if (!isCommissioned) {
            vehicleControlView.postEventBusMessage(BLEConnectionEvent.disconnectBLE());
            changeLocalState(VehicleControlState.COMMISSION_MISSING);
        } else {
            // The interactor's progress then arrives in stateChange, which moves on to ENABLE_BT,
            // FETCH_KEY and finally SEARCHING with a connect.
            changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
            tokenInteractor.startBleConnectionSetup(false);
        }
    }

    /**
     * Reads the result of a config upload while in CONFIG_UPDATE_APPLY. Statuses other than
     * SUCCESS or ERROR leave the state alone, so the next event is checked again.
     */
    private void evaluateConfigUpdateResult(@NonNull ReportVehicleStatusEvent vehicleStatusEvent) {
        CamConfigInterface.CamConfigStatus configStatus = vehicleStatusEvent.getConfigStatus();
        if (configStatus != null) {
            switch (configStatus) {
                case SUCCESS: {
                    // The state is set before the API call because onUpdateCommissioningSuccess
                    // switches on controlState; under CONFIG_UPDATE_SEND_TO_API it stores the new
                    // status and shows CONFIG_UPDATE_SUCCESS.
                    changeLocalState(VehicleControlState.CONFIG_UPDATE_SEND_TO_API);
                    try {
                        // Installation marks the CAM as configured. Any other mode, removal
                        // included, marks it as resetted.
                        String newState = connectionMode.equals(AppConstants.BleConnectionMode.CAM_INSTALLATION) ?
                                DeviceState.CONFIGURED.getDeviceState() : DeviceState.RESETTED.getDeviceState();
                        String vehicleId = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getId();
                        DeviceModel device = ModelFactory.buildDeviceModel(newState,
                                ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getCommissioning().getCamDetails().getDeviceId(),
                                DeviceUtils.buildCommissioningSubState(null), AppConstants.DEVICE_TYPE_CAM);
                        commissioningDetailsInteractor.updateCommissioningStatus(device, vehicleId);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error = " + ex.getMessage());
                    }
                    // The BLE link is dropped whether or not the API update could be started.
                    EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());
                }
                break;
                case ERROR: {
                    // An expected CAM reboot drops the BLE connection and is reported as `Error`:
                    // re-establish the connection with the CAM and restart the `Config Upload` procedure
                    if (CamRebootState.CAM_REBOOT_EXPECTED.equals(camRebootState)) {
                        Log.d(TAG, "Expected CAM reboot just happened, trying to re-connect");
                        // Moving to PERFORMED here makes the next CONNECTED event in
                        // updateSorcStatus restart the upload instead of querying maintenance
                        // mode.
                        camRebootState = CamRebootState.CAM_REBOOT_PERFORMED;
                        changeLocalState(VehicleControlState.SEARCHING);
                        EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());
                        // The re-connect is executed after a short wait
                        waitBeforeReconnect();
                    } else {
                        // Any ERROR without an announced reboot counts as a lost connection and
                        // ends in CONFIG_UPDATE_ERROR_BLE, from which the action button restarts
                        // setup.
                        Log.e(TAG, "Unexpected BLE connection loss, reporting as error ...");
                        changeLocalState(VehicleControlState.CONFIG_UPDATE_ERROR_BLE);
                        EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());
                    }
                }
                break;
                default:
                    //Keep waiting until the result will change.
            }
        } else {
            // An event with no config status is treated like a BLE failure.
            changeLocalState(VehicleControlState.CONFIG_UPDATE_ERROR_BLE);
            EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());
        }
    }

    /**
     * Maps token interactor progress onto the config-update states. Interactor states not listed
     * here, such as ENABLING_BT, PERMISSION_ERROR or BT_ERROR, return without changing the state.
     */
    private void fetchConfigDataStateChange(CommissioningApiInteractorCallback.InteractorState interactorState, Throwable throwable) {
        VehicleControlState newState;
        switch (interactorState) {
            case FETCHING_DATA:
                newState = VehicleControlState.CONFIG_UPDATE_FETCH_BULKS;
                break;
            case DATA_ERROR:
                // A 404 error is reported as an invalid HUF vehicle type id
                if (StatusErrorCodes.getHttpErrorCode(throwable) == StatusErrorCodes.HTTP_CODE_NOT_FOUND) {
                    newState = VehicleControlState.CONFIG_UPDATE_ERROR_INVALID_HUF_VEHICLE_TYPE_ID;
                } else {
                    newState = VehicleControlState.CONFIG_UPDATE_ERROR_API;
                }
                break;
            case NO_INTERNET:
                newState = VehicleControlState.ERROR_NO_INTERNET;
                break;
            case COMPLETED:
                // The configuration is ready, so the user is asked to confirm. actionButtonClicked
                // then announces the reboot and starts the upload.
                newState = VehicleControlState.CONFIG_UPDATE_CONFIRM;
                break;
            default:
                return;
        }
        changeLocalState(newState);
    }

    /**
     * CONFIG_UPDATE_FETCH_BULKS is entered first so that stateChange routes the interactor's
     * callbacks to fetchConfigDataStateChange. The boolean tells the interactor whether the CAM is
     * being removed.
     */
    private void fetchDeviceConfiguration() {
        changeLocalState(VehicleControlState.CONFIG_UPDATE_FETCH_BULKS);
        tokenInteractor.fetchDeviceConfiguration(AppConstants.BleConnectionMode.CAM_REMOVAL.equals(connectionMode));
    }

    /**
     * Handles a maintenance-mode status from the CAM. It reads the current vehicle's commissioning
     * and CAM details before the switch, so these must be present whenever a maintenance state is
     * active.
     */
    private void handleMaintenanceModeStatus(@NonNull CamMaintenanceInterface.MaintenanceModeStatus status) {
        Vehicle currentVehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
        String deviceId = currentVehicle.getCommissioning().getCamDetails().getDeviceId();
        DeviceModel deviceModel;
        switch (status) {
            // Generic, not-permitted and lease-expired results all end in the same generic error
            // and drop the connection.
            case ERROR_GENERIC:
            case NOT_PERMITTED:
            case LEASE_EXPIRED: {
                changeLocalState(VehicleControlState.MAINTENANCE_MODE_BLE_ERROR_GENERIC);
                EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());
            }
            break;
            case ERROR_PRECONDITIONS: {
                changeLocalState(VehicleControlState.MAINTENANCE_MODE_BLE_ERROR_PRECONDITIONS);
                EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());
            }
            break;
            // After the key has been replaced, the configuration for the vehicle type is fetched
            // next.
            case KEY_REPLACED: {
                fetchDeviceConfiguration();
            }
            break;
            // The CAM is now in maintenance mode, and this is reported to the API. The next step
            // runs in onUpdateCommissioningSuccess under MAINTENANCE_MODE_ENABLED_CAM.
            case MAINTENANCE_MODE_ENABLED: {
                String camStatus = ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle();
                String newStatus;
                // Example: in removal mode a completed CAM is reported as configured; in every
                // other case the stored status is sent unchanged.
                if (AppConstants.BleConnectionMode.CAM_REMOVAL.equals(connectionMode) &&
                        DeviceState.COMPLETED.equalsDeviceState(camStatus)) {
                    newStatus = DeviceState.CONFIGURED.getDeviceState();
                } else {
                    newStatus = camStatus;
                }
                deviceModel = ModelFactory.buildDeviceModel(newStatus,
                        deviceId,
                        DeviceUtils.buildCommissioningSubState(null), AppConstants.DEVICE_TYPE_CAM);
                changeLocalState(VehicleControlState.MAINTENANCE_MODE_ENABLED_CAM);
                commissioningDetailsInteractor.updateCommissioningStatus(deviceModel, currentVehicle.getId());
            }
            break;
            case MAINTENANCE_MODE_DISABLED: {
                // A disabled status means different things by mode. In disable mode the exit has
                // succeeded and the CAM is reported as completed. In installation or removal it is
                // the starting point, so the API first records the entering-maintenance sub-state
                // and the enable command follows in onUpdateCommissioningSuccess. In
                // vehicle-control mode nothing happens.
                if (AppConstants.BleConnectionMode.CAM_DISABLE_MAINTENANCE_MODE_STATE.equals(connectionMode)) {
                    changeLocalState(VehicleControlState.MAINTENANCE_MODE_DISABLING);
                    deviceModel = ModelFactory.buildDeviceModel(DeviceState.COMPLETED.getDeviceState(),
                            deviceId, DeviceUtils.buildCommissioningSubState(null),
                            AppConstants.DEVICE_TYPE_CAM);
                    commissioningDetailsInteractor.updateCommissioningStatus(deviceModel, currentVehicle.getId());
                    EventBus.getDefault().post(BLEConnectionEvent.disconnectBLE());
                } else if (AppConstants.BleConnectionMode.CAM_INSTALLATION.equals(connectionMode) || AppConstants.BleConnectionMode.CAM_REMOVAL.equals(connectionMode)) {
                    changeLocalState(VehicleControlState.MAINTENANCE_MODE_ENABLING);
                    deviceModel = ModelFactory.buildDeviceModel(ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle(),
                            deviceId,
                            DeviceUtils.buildCommissioningSubState(AppConstants.MaintenanceModeTransitionStatus.ENTERING_MAINTENANCE_MODE),
                            AppConstants.DEVICE_TYPE_CAM);
                    commissioningDetailsInteractor.updateCommissioningStatus(deviceModel, currentVehicle.getId());
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * True when the doors, the engine start or the key actuation reports an expired lease. All
     * three checks apply only when the vehicle status and its doors state are both present.
     */
    private boolean hasExpiredServiceGrant(ReportVehicleStatusEvent statusEvent) {
        return statusEvent.getVehicleStatus() != null && statusEvent.getVehicleStatus().getDoorsState() != null &&
                (JalnoRo.DoorsState.DOORS_LEASE_EXPIRED.equals(statusEvent.getVehicleStatus().getDoorsState()) ||
                        JalnoRo.EngineStartState.VEHICLE_START_LEASE_EXPIRED.equals(statusEvent.getVehicleStatus().getVehicleStartState()) ||
                        CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_ERROR_LEASE_EXPIRED.equals(statusEvent.getKeyActuationStatus()));
    }

    /**
     * True when the doors or the engine start state reports a destroyed key; a null vehicle status
     * gives false.
     */
    private boolean hasKeyBeenDestroyed(ReportVehicleStatusEvent statusEvent) {
        return statusEvent.getVehicleStatus() != null &&
                (JalnoRo.DoorsState.DOORS_INOPERABLE_KEY_DESTROYED.equals(statusEvent.getVehicleStatus().getDoorsState()) ||
                        JalnoRo.EngineStartState.VEHICLE_START_IMPOSSIBLE_KEY_DESTROYED.equals(statusEvent.getVehicleStatus().getVehicleStartState()));
    }

    // A tab change is ignored when the CAM already reached the target state of the current connection mode.
    private boolean isTabChangeEventIgnorable(DeviceState camState) {
        // Example: in CAM_REMOVAL mode with a CAM state of RESETTED this returns true; in
        // VEHICLE_CONTROL mode it is always false.
        return (AppConstants.BleConnectionMode.CAM_REMOVAL.equals(connectionMode) && DeviceState.RESETTED.equals(camState)) ||
                (AppConstants.BleConnectionMode.CAM_INSTALLATION.equals(connectionMode) && DeviceState.CONFIGURED.equals(camState)) ||
                (AppConstants.BleConnectionMode.CAM_DISABLE_MAINTENANCE_MODE_STATE.equals(connectionMode) && DeviceState.COMPLETED.equals(camState));
    }

    /**
     * CONFIG_UPDATE_APPLY is entered before posting so that result events in updateSorcStatus are
     * routed to evaluateConfigUpdateResult. The configuration sent is the one stored for the
     * vehicle's HUF vehicle type id.
     */
    private void startConfigUpdateUploadToCam() {
        changeLocalState(VehicleControlState.CONFIG_UPDATE_APPLY);
        String vehicleTypeId = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getHufVehicleTypeId();
        HardwareDeviceConfigResponse camConfig = ServiceApp.getRepository().getStorageInterface().getVehicleConfiguration(vehicleTypeId);
        EventBus.getDefault().post(BLEConnectionEvent.applyCamConfiguration(camConfig));
    }

    /**
     * Gives the rebooting CAM three seconds before onFinish calls connectToVehicle. The timer
     * instance is not stored anywhere.
     */
    private void waitBeforeReconnect() {
        new CountDownTimer(WAIT_TIME_BEFORE_RECONNECT_MILLIS, WAIT_TICK_TIME_BEFORE_RECONNECT_MILLIS) {
            @Override
            public void onFinish() {
                connectToVehicle();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                //Nothing happens here ...
            }
        }.start();
    }

    /**
     * Performs what the current state offers. Most error states restart setup from
     * CHECK_PERMISSIONS, while out-of-range and connection errors retry the connect directly.
     * States that are in progress ignore the tap.
     */
    public void actionButtonClicked() {
        switch (controlState) {
            case CHECK_COMMISSION:
                break;
            // With no commissioned CAM the tap hands over to the installation flow.
            case COMMISSION_MISSING:
                vehicleControlView.onStartInstallationSelected();
                break;
            case CHECK_PERMISSIONS:
                break;
            case PERMISSION_ERROR:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case PERMISSION_ERROR_PERMANENT:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case ENABLE_BT:
                break;
            case BT_ERROR:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case FETCH_KEY:
                break;
            case ERROR_NO_INTERNET:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case ERROR_GENERIC:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case SEARCHING:
                break;
            case OUT_OF_RANGE:
                // Out of range and CONNECTION_ERROR retry with the same stored lease and skip the
                // permission and key steps; CONNECTION_ERROR_FINAL offers no retry here.
                connectToVehicle();
                break;
            case CONNECTING:
                break;
            case KEY_DESTROYED_NOTICE:
                break;
            case CONNECTION_ERROR:
                connectToVehicle();
                break;
            case CONNECTION_ERROR_FINAL:
                break;
            case CONNECTED:
                // a configured CAM can continue with the installation
                if (DeviceState.CONFIGURED.equalsDeviceState(ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle())) {
                    vehicleControlView.onStartInstallationSelected();
                }
                break;
            case MAINTENANCE_MODE_DISABLING:
                break;
            case MAINTENANCE_MODE_DISABLED:
                // Maintenance mode has been left, so the flow ends by returning to the vehicle
                // list.
                vehicleControlView.openVehicleListScreen();
                break;
            case MAINTENANCE_MODE_BLE_ERROR_GENERIC:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case MAINTENANCE_MODE_BLE_ERROR_PRECONDITIONS:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case MAINTENANCE_MODE_API_ERROR:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case CONFIG_UPDATE_SEND_TO_API:
            case CONFIG_UPDATE_APPLY:
                break;
            case CONFIG_UPDATE_ERROR_API:
            case CONFIG_UPDATE_ERROR_BLE:
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
                break;
            case CONFIG_UPDATE_CONFIRM:
                // Set before the upload starts, so the ERROR status caused by the CAM's reboot is
                // taken as that reboot and not as a failure.
                camRebootState = CamRebootState.CAM_REBOOT_EXPECTED;
                startConfigUpdateUploadToCam();
                break;
        }
    }

    /**
     * Maps Bluetooth adapter events. Deactivated or unsupported shows BT_ERROR, permission or
     * device errors rerun setup, and other device states are ignored.
     */
    public void bleInterfaceEvent(VehicleInterface.DeviceState deviceState) {
        if (deviceState.equals(VehicleInterface.DeviceState.DEVICE_DEACTIVATED) ||
                deviceState.equals(VehicleInterface.DeviceState.DEVICE_NOT_SUPPORTED)) {
            changeLocalState(VehicleControlState.BT_ERROR);
        } else if (deviceState.equals(VehicleInterface.DeviceState.DEVICE_PERMISSION_ERROR) ||
                deviceState.equals(VehicleInterface.DeviceState.DEVICE_ERROR)) {
            changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
            tokenInteractor.startBleConnectionSetup(false);
        }
    }

    void connectToVehicle() {
        // The lease token supplies the SORC id as well as itself and its blob. Without a lease the
        // screen shows ERROR_GENERIC, from which the button restarts setup.
        LeaseForVehicle data = ServiceApp.getRepository().getStorageInterface().getLeaseData();
        if (data != null) {
            vehicleControlView.postEventBusMessage(BLEConnectionEvent.connectBLE(
                    data.getLeaseToken().getSorcId(),
                    data.getLeaseToken(),
                    data.getLeaseTokenBlob()));
        } else {
            changeLocalState(VehicleControlState.ERROR_GENERIC);
        }
    }

    // Following two callbacks are not used here
    @Override
    public void onGetCommissioningsSuccess(CommissioningData commissioningData) {

    }

    @Override
    public void onGetCommissioningsError(Throwable throwable) {

    }

    @Override
    public void onUpdateCommissioningSuccess(DeviceModel deviceModel, String vehicleId) {
        // Continues whichever flow sent the API update, chosen by controlState when the answer
        // arrives. In states not listed the answer is ignored.
        switch (controlState) {
            case MAINTENANCE_MODE_ENABLING:
                // The API now holds the entering sub-state, so the CAM is told to enable
                // maintenance mode. Its answer returns as MAINTENANCE_MODE_ENABLED through
                // handleMaintenanceModeStatus.
                EventBus.getDefault().post(BLEConnectionEvent.enableMaintenanceMode());
                break;
            case MAINTENANCE_MODE_ENABLED_CAM:
                // Keep the locally stored CAM status in sync, it is read by `checkCommissioning()`
                ServiceApp.getRepository().getStorageInterface().storeCamStatus(vehicleId, deviceModel.getState());
                // Installation continues with key replacement, which later reports KEY_REPLACED
                // and leads to the config fetch. Removal goes straight to the config fetch.
                if (AppConstants.BleConnectionMode.CAM_INSTALLATION.equals(connectionMode)) {
                    changeLocalState(VehicleControlState.REPLACING_KEY);
                    EventBus.getDefault().post(BLEConnectionEvent.confirmKeyReplacement());
                } else if (AppConstants.BleConnectionMode.CAM_REMOVAL.equals(connectionMode)) {
                    changeLocalState(VehicleControlState.MAINTENANCE_MODE_ENABLED_API);
                    fetchDeviceConfiguration();
                }
                break;
            case MAINTENANCE_MODE_DISABLING: {
                ServiceApp.getRepository().getStorageInterface().storeCamStatus(vehicleId, deviceModel.getState());
                // Resets the stored transition status of this device to null once the exit has
                // been recorded.
                ServiceApp.getRepository().getStorageInterface().setDeviceStateTransitionStatus(deviceModel.getDeviceId(), null);
                changeLocalState(VehicleControlState.MAINTENANCE_MODE_DISABLED);
            }
            break;
            case CONFIG_UPDATE_SEND_TO_API:
                ServiceApp.getRepository().getStorageInterface().storeCamStatus(vehicleId, deviceModel.getState());
                // A successful status update ends the upload flow.
                changeLocalState(VehicleControlState.CONFIG_UPDATE_SUCCESS);
                break;
            default:
                //Nothing to be done ...
        }
    }

    @Override
    public void onUpdateCommissioningsError(Throwable throwable) {
        // Maps an API failure to the error state of the flow in progress; in any other state the
        // failure is ignored.
        switch (controlState) {
            case MAINTENANCE_MODE_ENABLING:
            case MAINTENANCE_MODE_ENABLED_CAM:
            case MAINTENANCE_MODE_ENABLED_API:
            case MAINTENANCE_MODE_DISABLING:
                changeLocalState(VehicleControlState.MAINTENANCE_MODE_API_ERROR);
                break;
            case CONFIG_UPDATE_SEND_TO_API:
                changeLocalState(VehicleControlState.CONFIG_UPDATE_ERROR_API);
                break;
        }
    }

    //Call this function when BLE permission is granted/denied by user.
    public void permissionChanged() {
        // From Android 12 (API level 31) BLE needs BLUETOOTH_CONNECT; older versions check fine
        // location instead. A refusal becomes PERMISSION_ERROR_PERMANENT when the view reports the
        // dialog suppressed, otherwise PERMISSION_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
            } else {
                if (vehicleControlView.permissionDialogSuppressed()) {
                    changeLocalState(VehicleControlState.PERMISSION_ERROR_PERMANENT);
                } else {
                    changeLocalState(VehicleControlState.PERMISSION_ERROR);
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                changeLocalState(VehicleControlState.CHECK_PERMISSIONS);
                tokenInteractor.startBleConnectionSetup(false);
            } else {
                if (vehicleControlView.permissionDialogSuppressed()) {
                    changeLocalState(VehicleControlState.PERMISSION_ERROR_PERMANENT);
                } else {
                    changeLocalState(VehicleControlState.PERMISSION_ERROR);
                }
            }
        }
    }

    public void setConfigUpdateMode(AppConstants.BleConnectionMode mode) {
        // Should be set before the tab is activated, because checkCommissioning and the CONNECTED
        // handling read it. Changing it does not reset the current state.
        connectionMode = mode;
    }

    /**
     * Activation checks whether the selected vehicle changed and reruns the commission check.
     * Deactivation disconnects and clears the cached id and status, so the next activation starts
     * over.
     */
    public void setTabActive(boolean active) {
        if (active) {
            final Vehicle currentVehicle = ServiceApp.getRepository().getStorageInterface().getCurrentVehicle();
            // skip when the CAM already reached the target state of the current connection mode
            if (isTabChangeEventIgnorable(currentVehicle != null && currentVehicle.getCommissioning() != null && currentVehicle.getCommissioning().getCamDetails() != null && currentVehicle.getCommissioning().getCamDetails().getState() != null ?
                    DeviceState.fromString(ServiceApp.getRepository().getStorageInterface().getCurrentVehicle().getCommissioning().getCamDetails().getState()) : DeviceState.UNKNOWN)) {
                return;
            }
            // reset when another vehicle has been selected
            if (currentVehicle == null || !currentVehicleId.equals(currentVehicle.getId())) {
                vehicleControlView.postEventBusMessage(BLEConnectionEvent.disconnectBLE());
                // A null vehicle stores an empty id.
                currentVehicleId = currentVehicle != null ? currentVehicle.getId() : "";
                changeLocalState(VehicleControlState.CHECK_COMMISSION);
            }
            checkCommissioning();
        } else {
            vehicleControlView.postEventBusMessage(BLEConnectionEvent.disconnectBLE());
            //clear all held information about vehicleID and state, so in case the user re-visits the tab in Vehicle Control, those information would be re-set
            currentVehicleId = "";
            currentCommissionState = "";
            changeLocalState(VehicleControlState.CHECK_COMMISSION);
        }
    }

    /**
     * Starts setup without changing the state, unlike the other callers, which set
     * CHECK_PERMISSIONS first.
     */
    public void startPreConditionCheck() {
        if (tokenInteractor != null) {
            tokenInteractor.startBleConnectionSetup(false);
        }
    }

    @Override
    public void stateChange(CommissioningApiInteractorCallback.InteractorState interactorState, Throwable throwable) {
        // While a config-update state is active, interactor progress belongs to the config fetch
        // and goes to fetchConfigDataStateChange; otherwise it drives the connection setup.
        switch (controlState) {
            case CONFIG_UPDATE_FETCH_BULKS:
            case CONFIG_UPDATE_ERROR_INVALID_HUF_VEHICLE_TYPE_ID:
            case CONFIG_UPDATE_ERROR_API:
            case CONFIG_UPDATE_CONFIRM:
            case CONFIG_UPDATE_APPLY:
            case CONFIG_UPDATE_ERROR_BLE:
            case CONFIG_UPDATE_SEND_TO_API:
            case CONFIG_UPDATE_SUCCESS:
                fetchConfigDataStateChange(interactorState, throwable);
                break;
            default:
                switch (interactorState) {
                    case ENABLING_BT:
                        changeLocalState(VehicleControlState.ENABLE_BT);
                        break;
                    case FETCHING_DATA:
                        changeLocalState(VehicleControlState.FETCH_KEY);
                        break;
                    case PERMISSION_ERROR:
                        if (vehicleControlView.permissionDialogSuppressed()) {
                            changeLocalState(VehicleControlState.PERMISSION_ERROR_PERMANENT);
                        } else {
                            changeLocalState(VehicleControlState.PERMISSION_ERROR);
                        }
                        break;
                    case COMPLETED:
                        // Setup is done: show SEARCHING and connect with the stored lease.
                        changeLocalState(VehicleControlState.SEARCHING);
                        connectToVehicle();
                        break;
                    case BT_ERROR:
                        changeLocalState(VehicleControlState.BT_ERROR);
                        break;
                    case NO_INTERNET:
                        changeLocalState(VehicleControlState.ERROR_NO_INTERNET);
                        break;
                    case DATA_ERROR:
                        changeLocalState(VehicleControlState.ERROR_GENERIC);
                        break;
                }
        }
    }

    //Status arrives from sorc manager. Do whatever is necessary for a new status.
    public void updateSorcStatus(ReportVehicleStatusEvent statusEvent) {
        // Status updates are ignored while fetching the key or on Bluetooth errors
        if (controlState.equals(VehicleControlState.FETCH_KEY) || controlState.equals(VehicleControlState.BT_ERROR)) {
            return;
        }
        // An expired lease while connected disconnects and reruns setup for a new key. The state
        // stays at FETCH_KEY, so status events during the fetch are ignored.
        if (controlState.equals(VehicleControlState.CONNECTED) && hasExpiredServiceGrant(statusEvent)) {
            changeLocalState(VehicleControlState.FETCH_KEY);
            vehicleControlView.postEventBusMessage(BLEConnectionEvent.disconnectBLE());
            tokenInteractor.startBleConnectionSetup(false);
            return;
        } else if (VehicleControlState.CONNECTED.equals(controlState) && hasKeyBeenDestroyed(statusEvent)) {
            // A destroyed key leaves the user on a notice and disconnects; no automatic retry
            // follows.
            changeLocalState(VehicleControlState.KEY_DESTROYED_NOTICE);
            vehicleControlView.postEventBusMessage(BLEConnectionEvent.disconnectBLE());
            return;
        }
        // Maintenance statuses are acted on only while the vehicle status reports a connected
        // state; otherwise the event falls through to the connection mapping.
        if (controlState.isInMaintenanceState() && statusEvent != null && statusEvent.getMaintenanceModeStatus() != null
                && statusEvent.getVehicleStatus() != null && statusEvent.getVehicleStatus().getState() != null && statusEvent.getVehicleStatus().getState().isConnected()) {
            handleMaintenanceModeStatus(statusEvent.getMaintenanceModeStatus());
            return;
        } else if (controlState.isInConfigState() && statusEvent != null
                && controlState.equals(VehicleControlState.CONFIG_UPDATE_APPLY)) {
            evaluateConfigUpdateResult(statusEvent);
            return;
        }
        VehicleInterface.ConnectionState incomingStatus;
        // A null event or a null vehicle status is treated as REMOVED.
        if (statusEvent != null && statusEvent.getVehicleStatus() != null) {
            incomingStatus = statusEvent.getVehicleStatus().getState();
        } else {
            incomingStatus = VehicleInterface.ConnectionState.REMOVED;
        }
        newConnectionStatus = incomingStatus;
        switch (incomingStatus) {
            case REMOVED:
                //Only change the state if it was previously connected.
                if (statusEvent != null && statusEvent.getVehicleStatus() != null) {
                    if (statusEvent.getVehicleStatus().getPreviousState() == VehicleInterface.ConnectionState.CONNECTED) {
                        changeLocalState(VehicleControlState.SEARCHING);
                    }
                }
                break;
            case UNAVAILABLE:
                if (statusEvent != null && statusEvent.getVehicleStatus() != null) {
                    // UNAVAILABLE right after searching means the vehicle was not found in range.
                    if (statusEvent.getVehicleStatus().getPreviousState() == VehicleInterface.ConnectionState.SEARCHING ||
                            statusEvent.getVehicleStatus().getPreviousState() == VehicleInterface.ConnectionState.SEARCHING_OVERDUE) {
                        changeLocalState(VehicleControlState.OUT_OF_RANGE);
                    }
                }
                break;
            case SEARCHING_OVERDUE:
            case SEARCHING:
                // A final connection failure stays in place: later searching events do not leave
                // it, and previousConnectionStatus is not updated.
                if (controlState == VehicleControlState.CONNECTION_ERROR_FINAL) {
                    return;
                }
                // The reconnect happens only on the first SEARCHING event that follows an error
                // state in the event. changeLocalState returns false once the state is already
                // SEARCHING, so a second such event does not reconnect.
                if (changeLocalState(VehicleControlState.SEARCHING) && statusEvent.getVehicleStatus().getPreviousState().isError()) {
                    connectToVehicle();
                }
                break;
            case CONNECT_FINAL_FAIL:
                changeLocalState(VehicleControlState.CONNECTION_ERROR_FINAL);
                break;
            case CONNECTING:
                changeLocalState(VehicleControlState.CONNECTING);
                break;
            case CONNECTED:
                changeLocalState(VehicleControlState.CONNECTED);
                // Mode-specific work starts only on the CONNECTING-to-CONNECTED step seen by this
                // presenter, so repeated CONNECTED events do not trigger it again.
                if (newConnectionStatus.equals(VehicleInterface.ConnectionState.CONNECTED) && previousConnectionStatus.equals(VehicleInterface.ConnectionState.CONNECTING)) {
                    if (AppConstants.BleConnectionMode.VEHICLE_CONTROL.equals(connectionMode)) {
                        EventBus.getDefault().post(BLEConnectionEvent.queryDoorEngineStatus());
                    } else if (AppConstants.BleConnectionMode.CAM_INSTALLATION.equals(connectionMode) || AppConstants.BleConnectionMode.CAM_REMOVAL.equals(connectionMode)) {
                        // After an expected CAM reboot the reconnect restarts the config upload
                        // directly. Otherwise installation and removal start by asking the CAM for
                        // its maintenance-mode status.
                        if (CamRebootState.CAM_REBOOT_PERFORMED.equals(camRebootState)) {
                            Log.d(TAG, "Re-connected after expected CAM reboot, now starting config upload AGAIN!");
                            camRebootState = CamRebootState.CAM_REBOOT_UNEXPECTED;
                            startConfigUpdateUploadToCam();
                        } else {
                            changeLocalState(VehicleControlState.MAINTENANCE_MODE_CHECK);
                            EventBus.getDefault().post(BLEConnectionEvent.queryMaintenanceModeStatus());
                        }
                    } else if (AppConstants.BleConnectionMode.CAM_DISABLE_MAINTENANCE_MODE_STATE.equals(connectionMode)) {
                        changeLocalState(VehicleControlState.MAINTENANCE_MODE_DISABLING);
                        EventBus.getDefault().post(BLEConnectionEvent.disableMaintenanceMode());
                    }
                } else if (newConnectionStatus.equals(VehicleInterface.ConnectionState.CONNECTED) && previousConnectionStatus.equals(VehicleInterface.ConnectionState.CONNECTED)) {
                    // CAM removal of a `configured` CAM: ask for confirmation of the config update
                    if (AppConstants.BleConnectionMode.CAM_REMOVAL.equals(connectionMode) &&
                            DeviceState.CONFIGURED.equalsDeviceState(ServiceApp.getRepository().getStorageInterface().getCamStatusForCurrentVehicle())) {
                        changeLocalState(VehicleControlState.CONFIG_UPDATE_CONFIRM);
                    }
                }
                break;
            case SECURITY_ERROR:
                // The state is not changed here and stays CONNECTED while setup runs; before a
                // connection exists, the same error shows ERROR_GENERIC.
                if (controlState.equals(VehicleControlState.CONNECTED)) {
                    // refresh the access data
                    tokenInteractor.startBleConnectionSetup(false);
                } else {
                    changeLocalState(VehicleControlState.ERROR_GENERIC);
                }
                break;
            default:
                // Other error states show CONNECTION_ERROR, which the button retries; non-error
                // states not listed are ignored.
                if (incomingStatus.isError()) {
                    changeLocalState(VehicleControlState.CONNECTION_ERROR);
                }
                break;
        }
        // Recorded after the switch so the next event can be compared with this one.
        previousConnectionStatus = newConnectionStatus;
    }

    /**
     * Each value is one screen state. The view renders it and actionButtonClicked decides per
     * state what the button does.
     */
    public enum VehicleControlState {
        CHECK_COMMISSION, COMMISSION_MISSING, CHECK_PERMISSIONS, PERMISSION_ERROR, PERMISSION_ERROR_PERMANENT, ENABLE_BT, BT_ERROR, FETCH_KEY,
        ERROR_NO_INTERNET, ERROR_GENERIC, SEARCHING, OUT_OF_RANGE, CONNECTING, KEY_DESTROYED_NOTICE, CONNECTION_ERROR, CONNECTION_ERROR_FINAL,
        CONNECTED, MAINTENANCE_MODE_CHECK, MAINTENANCE_MODE_DISABLING,
        MAINTENANCE_MODE_DISABLED, MAINTENANCE_MODE_ENABLING, MAINTENANCE_MODE_ENABLED_CAM,
        MAINTENANCE_MODE_ENABLED_API, MAINTENANCE_MODE_BLE_ERROR_GENERIC,
        MAINTENANCE_MODE_BLE_ERROR_PRECONDITIONS, MAINTENANCE_MODE_API_ERROR,
        REPLACING_KEY, CONFIG_UPDATE_FETCH_BULKS,  CONFIG_UPDATE_ERROR_INVALID_HUF_VEHICLE_TYPE_ID, CONFIG_UPDATE_ERROR_API,
        CONFIG_UPDATE_CONFIRM, CONFIG_UPDATE_APPLY, CONFIG_UPDATE_ERROR_BLE, CONFIG_UPDATE_SEND_TO_API, CONFIG_UPDATE_SUCCESS;

        /**
         * States in which maintenance-mode statuses from the CAM are handled, REPLACING_KEY
         * included.
         */
        boolean isInMaintenanceState() {
            switch (this) {
                case MAINTENANCE_MODE_CHECK:
                case MAINTENANCE_MODE_DISABLING:
                case MAINTENANCE_MODE_DISABLED:
                case MAINTENANCE_MODE_ENABLING:
                case MAINTENANCE_MODE_ENABLED_CAM:
                case MAINTENANCE_MODE_ENABLED_API:
                case MAINTENANCE_MODE_BLE_ERROR_GENERIC:
                case MAINTENANCE_MODE_BLE_ERROR_PRECONDITIONS:
                case MAINTENANCE_MODE_API_ERROR:
                case REPLACING_KEY:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * CONFIG_UPDATE_ERROR_INVALID_HUF_VEHICLE_TYPE_ID is not among these, though stateChange
         * still routes it to the config mapping.
         */
        boolean isInConfigState() {
            switch (this) {
                case CONFIG_UPDATE_FETCH_BULKS:
                case CONFIG_UPDATE_ERROR_API:
                case CONFIG_UPDATE_CONFIRM:
                case CONFIG_UPDATE_APPLY:
                case CONFIG_UPDATE_ERROR_BLE:
                case CONFIG_UPDATE_SEND_TO_API:
                case CONFIG_UPDATE_SUCCESS:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * True for the searching, connected, maintenance and config states. False for the
         * commission, permission, Bluetooth and key-fetch states, and for ERROR_NO_INTERNET,
         * ERROR_GENERIC, CONNECTION_ERROR_FINAL, MAINTENANCE_MODE_ENABLED_API and
         * CONFIG_UPDATE_ERROR_INVALID_HUF_VEHICLE_TYPE_ID.
         */
        public boolean isSorcManagerActive() {
            switch (this) {
                case SEARCHING:
                case CONNECTING:
                case OUT_OF_RANGE:
                case CONNECTION_ERROR:
                case KEY_DESTROYED_NOTICE:
                case CONNECTED:
                case MAINTENANCE_MODE_CHECK:
                case MAINTENANCE_MODE_DISABLING:
                case MAINTENANCE_MODE_DISABLED:
                case MAINTENANCE_MODE_ENABLING:
                case MAINTENANCE_MODE_ENABLED_CAM:
                case MAINTENANCE_MODE_BLE_ERROR_GENERIC:
                case MAINTENANCE_MODE_BLE_ERROR_PRECONDITIONS:
                case MAINTENANCE_MODE_API_ERROR:
                case REPLACING_KEY:
                    // Maintenance mode and CAM Configuration (CONFIG UPDATE) states also keep the SORC manager active
                case CONFIG_UPDATE_FETCH_BULKS:
                case CONFIG_UPDATE_ERROR_API:
                case CONFIG_UPDATE_CONFIRM:
                case CONFIG_UPDATE_APPLY:
                case CONFIG_UPDATE_ERROR_BLE:
                case CONFIG_UPDATE_SEND_TO_API:
                case CONFIG_UPDATE_SUCCESS:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * EXPECTED is set on upload confirmation, PERFORMED after the reboot error, and UNEXPECTED
     * again when the upload restarts after the reboot.
     */
    enum CamRebootState {
        CAM_REBOOT_EXPECTED, CAM_REBOOT_PERFORMED, CAM_REBOOT_UNEXPECTED;
    }

    /**
     * Implemented by the screen. It renders states, posts BLE events and opens follow-up screens.
     * It also reports whether the permission dialog is suppressed, which selects
     * PERMISSION_ERROR_PERMANENT.
     */
    public interface VehicleControlView {
        void setViewState(VehicleControlState state);
        void postEventBusMessage(BLEConnectionEvent bleConnectionEvent);
        void onStartInstallationSelected();
        void openVehicleListScreen();
        boolean permissionDialogSuppressed();
    }
}
