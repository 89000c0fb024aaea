/*
 * Contract for a multi-step service action: startAction begins it, continueAction resumes it,
 * stopAction cancels and resets it, and updateBleStatus feeds it BLE interface and vehicle events,
 * with progress reported through ServiceActionCallback.
 */
package com.teldetec.sixsense.service.usecase;

import com.teldetec.sixsense.service.event.ReportInterfaceStatusEvent;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;
import com.teldetec.sixsense.service.interactor.CommissioningApiInteractorCallback;

public interface ServiceAction {
  void startAction();

  void continueAction();

  void stopAction();

  void updateBleStatus(ReportInterfaceStatusEvent interfaceStatus, ReportVehicleStatusEvent
      vehicleStatus);

  enum ActionStatus {
    DONE,
    RUNNING_INTERACTOR,
    CONNECTING,
    PREPARE,
    AWAIT_CONFIRMATION,
    EXECUTE,
    POST_EXECUTE,
    ERROR_CONNECT_FAIL,
    ERROR_CAM_FAILED,
    ERROR_BLE_OUT_OF_RANGE,
    ERROR_BLE_OTHER,
  }

  enum ActionType {
    SWITCH_CONFIG,
    TELEMATICS_REFRESH,
    VEHICLE_REFRESH,
    NONE,
  }

  interface ServiceActionCallback {
    /**
     * data carries optional extra values for a status; ConfigSwitch passes none.
     */
    void updateStatus(ActionType task, ActionStatus status,
                      CommissioningApiInteractorCallback.InteractorState interactorState,
                      Object... data);
  }
}
