/*
 * Runs one key actuation config switch as a state machine driven by callbacks. startAction starts
 * the commissioning interactor; its stateChange reports and the BLE events passed to
 * updateBleStatus both lead into updateConfigSwitchState, which requests a connection over the
 * EventBus and, once connected, steps startBleCommandSequence. That sequence reads the current
 * config, pauses at AWAIT_CONFIRMATION until continueAction sends the switch, then reads it again
 * and succeeds only if it flipped between DEFAULT and INVERTED. Outcomes go to the
 * ServiceActionCallback, with errors classified in resetAfterError; on success the new config is
 * stored, the link disconnected and the fields reset.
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
import com.teldetec.sixsense.service.service.CamConfigInterface;

import app.jalnoro.VehicleInterface;

import de.greenrobot.event.EventBus;

import logging.SdkLog;

public class ConfigSwitch implements ServiceAction, CommissioningApiInteractorCallback {
  /**
   * Extra enquiries allowed in PREPARE when the reported config is neither DEFAULT nor INVERTED:
   * the counter goes 0 to 1, 1 to 2, 2 to 3, and the fourth such report fails the switch.
   */
  private static final int MAX_RETRY_COUNT = 3;
  /**
   * Nanoseconds per second, used to compare System.nanoTime differences against the 10 second wait
   * in POST_EXECUTE.
   */
  private static final long NANO_TIME_IN_SECS = 1_000_000_000;

  private static final String TAG = ConfigSwitch.class.getSimpleName();
  /**
   * Set by continueAction; marks the start of the 10 second window in which the flipped config
   * must appear.
   */
  long featureStartTime;
  ServiceActionCallback callback;
  CommissioningApiInteractor commissioningApiInteractor;
  LeaseForVehicle leaseData;
  ActionStatus actionStatus;
  /**
   * Config read before and after the switch; both start at KEY_ACTUATION_INITIAL, which the
   * sequence treats as not yet known.
   */
  CamConfigInterface.KeyActuationStatus keyConfigPre;
  CamConfigInterface.KeyActuationStatus keyConfigPost;
  int featureAttemptCount;
  VehicleInterface.VehicleStatus vehicleStatus;
  CommissioningApiInteractorCallback.InteractorState interactorState;
  Context context;
  EventBus eventBus;
  VehicleInterface.DeviceState deviceStatus;
  /**
   * Stops startAction from starting a second run; cleared only by resetFeature.
   */
  boolean isConfigSwitchInProgress;

  public ConfigSwitch(Context context, ServiceActionCallback callback) {
    this.actionStatus = ActionStatus.RUNNING_INTERACTOR;
    this.keyConfigPre = CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INITIAL;
    this.keyConfigPost = CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INITIAL;
    this.interactorState = CommissioningApiInteractorCallback.InteractorState.INITIAL;
    this.deviceStatus = VehicleInterface.DeviceState.DEVICE_AVAILABLE;
    this.featureStartTime = 0;
    this.featureAttemptCount = 0;
    this.isConfigSwitchInProgress = false;
    this.context = context;
    this.callback = callback;
    eventBus = EventBus.getDefault();
    commissioningApiInteractor = new CommissioningApiInteractor(context, this);
  }

  /**
   * Uses the lease data loaded in stateChange; updateConfigSwitchState checks that it is non-null
   * before calling this.
   */
  final void connectToSorc() {
    eventBus.post(BLEConnectionEvent.connectBLE(leaseData.getLeaseTokenBlob().getSorcId(),
        leaseData.getLeaseToken(), leaseData.getLeaseTokenBlob()));
  }

  /**
   * Called after AWAIT_CONFIRMATION. The timer starts before the switch command is posted, and the
   * move to EXECUTE makes startBleCommandSequence go to POST_EXECUTE and enquire the config right
   * after the switch request.
   */
  @Override
  public void continueAction() {
    featureStartTime = System.nanoTime();
    actionStatus = ActionStatus.EXECUTE;
    eventBus.post(BLEConnectionEvent.switchConfig());
    startBleCommandSequence();
  }

  final void disconnectBle() {
    eventBus.post(BLEConnectionEvent.disconnectBLE());
  }

  final void evaluateVehicleStatus(ReportVehicleStatusEvent event) {
    VehicleInterface.VehicleStatus status = event.getVehicleStatus();
    // A missing status, a missing state or an error state ends the attempt without caching the
    // status.
    if (status == null || status.getState() == null || status.getState().isError()) {
      resetAfterError();
      return;
    }
    vehicleStatus = status;
    // The reported config is stored as the pre value or the post value depending on the phase;
    // reports in other phases are not stored.
    if (ActionStatus.PREPARE.equals(actionStatus)) {
      keyConfigPre = event.getKeyActuationStatus();
    } else if (ActionStatus.POST_EXECUTE.equals(actionStatus)) {
      keyConfigPost = event.getKeyActuationStatus();
    }
    updateConfigSwitchState();
  }

  /**
   * True only when the link was searching (SEARCHING or SEARCHING_OVERDUE) and is now REMOVED or
   * UNAVAILABLE; a missing status counts as aborted.
   */
  final boolean hasAbortedSearch() {
    if (vehicleStatus == null) {
      return true;
    }

    boolean abortedSearch;
    abortedSearch = vehicleStatus.getPreviousState().equals(VehicleInterface.ConnectionState
        .SEARCHING);
    abortedSearch = abortedSearch || vehicleStatus.getPreviousState()
        .equals(VehicleInterface.ConnectionState.SEARCHING_OVERDUE);
    abortedSearch = abortedSearch && (vehicleStatus.getState()
        .equals(VehicleInterface.ConnectionState.REMOVED) || vehicleStatus
        .getState().equals(VehicleInterface.ConnectionState.UNAVAILABLE));
    return abortedSearch;
  }

  /**
   * Maps the current state to a status for the callback without clearing any fields. Device
   * problems come first: a deactivated device is reported as ERROR_BLE_OTHER with BT_ERROR, and
   * any other non-available device as RUNNING_INTERACTOR. Interactor states that are errors or
   * INITIAL also report RUNNING_INTERACTOR.
   */
  final void resetAfterError() {
    if (VehicleInterface.DeviceState.DEVICE_DEACTIVATED.equals(deviceStatus)) {
      callback.updateStatus(
          ActionType
              .SWITCH_CONFIG, ActionStatus.ERROR_BLE_OTHER, CommissioningApiInteractorCallback
              .InteractorState.BT_ERROR);
    } else if (!VehicleInterface.DeviceState.DEVICE_AVAILABLE.equals(deviceStatus)) {
      callback.updateStatus(ActionType.SWITCH_CONFIG, ActionStatus.RUNNING_INTERACTOR,
          interactorState);
    } else {
      switch (interactorState) {
        case PERMISSION_ERROR:
        case BT_ERROR:
        case DATA_ERROR:
        case NO_INTERNET:
        case INITIAL:
          callback.updateStatus(ActionType.SWITCH_CONFIG, ActionStatus.RUNNING_INTERACTOR,
              interactorState);
          break;
        default:
          // Once the interactor is past those states, a missing vehicle status or lease is
          // reported as a connect failure.
          if (vehicleStatus == null || leaseData == null) {
            callback.updateStatus(ActionType.SWITCH_CONFIG, ActionStatus.ERROR_CONNECT_FAIL,
                interactorState);
          } else {
            switch (vehicleStatus.getState()) {
              case CONNECTED:
                // On a connected link, failure after DONE is reported as a CAM failure and failure
                // before DONE as a generic BLE error.
                if (actionStatus.equals(ActionStatus.DONE)) {
                  callback.updateStatus(ActionType.SWITCH_CONFIG,
                      ActionStatus.ERROR_CAM_FAILED, interactorState);
                } else {
                  callback.updateStatus(ActionType.SWITCH_CONFIG,
                      ActionStatus.ERROR_BLE_OTHER, interactorState);
                }
                break;
              case UNAVAILABLE:
              case REMOVED:
                callback.updateStatus(ActionType.SWITCH_CONFIG,
                    ActionStatus.ERROR_BLE_OUT_OF_RANGE, interactorState);
                break;
              default:
                callback.updateStatus(ActionType.SWITCH_CONFIG,
                    ActionStatus.ERROR_BLE_OTHER, interactorState);
            }
          }
          break;
      }
    }
  }

  /**
   * Returns every state field except featureStartTime to its constructor value, so a new
   * startAction can run.
   */
  final void resetFeature() {
    isConfigSwitchInProgress = false;
    deviceStatus = VehicleInterface.DeviceState.DEVICE_AVAILABLE;
    interactorState = CommissioningApiInteractorCallback.InteractorState.INITIAL;
    vehicleStatus = null;
    leaseData = null;
    featureAttemptCount = 0;
    keyConfigPre = CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INITIAL;
    keyConfigPost = CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INITIAL;
    actionStatus = ActionStatus.RUNNING_INTERACTOR;
  }

  @Override
  public void startAction() {
    if (isConfigSwitchInProgress) {
      return;
    }
    isConfigSwitchInProgress = true;
    commissioningApiInteractor.startBleConnectionSetup(true);
  }

  /**
   * Advances one step per call. Cases that break go on to enquire the current key actuation
   * config, and cases that return do not. When the reply reaches updateBleStatus, this method is
   * called again through updateConfigSwitchState.
   */
  final void startBleCommandSequence() {
    switch (actionStatus) {
      case PREPARE:
        // A known pre-switch config stops here to wait for continueAction; an unknown one is
        // enquired again up to MAX_RETRY_COUNT times.
        if (CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_DEFAULT.equals(keyConfigPre)
            || CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INVERTED.equals(keyConfigPre)) {
          actionStatus = ActionStatus.AWAIT_CONFIRMATION;
          callback.updateStatus(ActionType.SWITCH_CONFIG, actionStatus, interactorState);
          return;
        } else {
          if (featureAttemptCount < MAX_RETRY_COUNT) {
            featureAttemptCount++;
          } else {
            resetAfterError();
            return;
          }
        }
        break;
      case EXECUTE:
        actionStatus = ActionStatus.POST_EXECUTE;
        break;
      case POST_EXECUTE:
        // Success needs the post value to be the opposite of the pre value. Example: pre is
        // DEFAULT and post is still DEFAULT 3 s after continueAction, so the break leaves the
        // switch and enquires again; the same answer at 11 s fails through resetAfterError.
        if (CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_DEFAULT.equals(keyConfigPre)) {
          if (CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INVERTED.equals(keyConfigPost)) {
            actionStatus = ActionStatus.DONE;
            ServiceApp.getRepository().getStorageInterface().storeCamConfigStatus(keyConfigPost);
            callback.updateStatus(ActionType.SWITCH_CONFIG, actionStatus,
                interactorState);
            disconnectBle();
            resetFeature();
          } else {
            if ((System.nanoTime() - featureStartTime) < (10 * NANO_TIME_IN_SECS)) {
              break;
            }
            resetAfterError();
          }
        } else if (CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_INVERTED
            .equals(keyConfigPre)) {
          if (CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_DEFAULT.equals(keyConfigPost)) {
            actionStatus = ActionStatus.DONE;
            ServiceApp.getRepository().getStorageInterface().storeCamConfigStatus(keyConfigPost);
            callback.updateStatus(ActionType.SWITCH_CONFIG, actionStatus,
                interactorState);
            disconnectBle();
            resetFeature();
          } else {
            if ((System.nanoTime() - featureStartTime) < (10 * NANO_TIME_IN_SECS)) {
              break;
            }
            resetAfterError();
          }
        } else {
          resetAfterError();
        }
        // Every POST_EXECUTE path that does not break ends here without another enquiry.
        return;
      case RUNNING_INTERACTOR:
        actionStatus = ActionStatus.PREPARE;
        callback.updateStatus(ActionType.SWITCH_CONFIG, actionStatus, interactorState);
        break;
      // Waits for continueAction; further status reports do not resend anything.
      case AWAIT_CONFIRMATION:
        return;
      default:
        SdkLog.error(TAG, "Illegal state!");
        return;
    }
    eventBus.post(BLEConnectionEvent.enquireLockUnlockConfig());
  }

  @Override
  public void stateChange(CommissioningApiInteractorCallback.InteractorState state,
                          Throwable error) {
    // The lease is read again from storage on every interactor update rather than kept from the
    // first one.
    interactorState = state;
    leaseData = ServiceApp.getRepository().getStorageInterface().getLeaseData();
    updateConfigSwitchState();
  }

  @Override
  public void stopAction() {
    // Disconnects only a connected link; resetFeature then clears state in either case.
    if (vehicleStatus != null && vehicleStatus.getState().isConnected()) {
      disconnectBle();
    }
    resetFeature();
  }

  @Override
  public void updateBleStatus(ReportInterfaceStatusEvent interfaceStatus,
                              ReportVehicleStatusEvent vehicleStatus) {

    if (interfaceStatus != null) {
      // Any device state other than DEVICE_AVAILABLE is kept so that resetAfterError can classify
      // it; the vehicle event is still evaluated afterwards.
      if (VehicleInterface.DeviceState.DEVICE_AVAILABLE != interfaceStatus.getDeviceStatus()) {
        deviceStatus = interfaceStatus.getDeviceStatus();
        resetAfterError();
      }
    }
    if (vehicleStatus != null) {
      evaluateVehicleStatus(vehicleStatus);
    }
  }

  final void updateConfigSwitchState() {
    // While the interactor is still working, only progress is reported. With COMPLETED and lease
    // data: no status yet posts a connect request, a connected link advances the sequence, an
    // error or aborted search goes to resetAfterError, and any other state keeps reporting
    // CONNECTING. Other interactor states and a missing lease also end in resetAfterError.
    switch (interactorState) {
      case INITIAL:
      case ENABLING_BT:
      case FETCHING_DATA:
        callback.updateStatus(ActionType.SWITCH_CONFIG, ActionStatus.RUNNING_INTERACTOR,
            interactorState);
        return;
      case COMPLETED:
        if (leaseData == null) {
          break;
        }
        if (vehicleStatus == null) {
          callback.updateStatus(ActionType.SWITCH_CONFIG, ActionStatus.CONNECTING,
              interactorState);
          connectToSorc();
          return;
        } else if (vehicleStatus.getState().isConnected()) {
          // Connected - continue with the key actuation config sequence
          startBleCommandSequence();
          return;
        } else if (vehicleStatus.getState().isError() || hasAbortedSearch()) {
          // Connection failure - fall through to the error handling
          break;
        } else {
          callback.updateStatus(ActionType.SWITCH_CONFIG, ActionStatus.CONNECTING,
              interactorState);
          return;
        }
      default:
    }
    resetAfterError();
  }
}
