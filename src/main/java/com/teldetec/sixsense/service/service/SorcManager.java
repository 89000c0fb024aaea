/*
 * Bridges app commands to a vehicle BLE link. It listens on the default EventBus for
 * BLEConnectionEvent commands and turns them into calls on a VehicleInterface and on two CAM
 * interfaces built on top of that interface. Status callbacks update the cached vehicle, key
 * actuation, config and maintenance values, and each change reposts all of them together as one
 * ReportVehicleStatusEvent; device state is forwarded as ReportInterfaceStatusEvent.
 * initializeInterfaces rebuilds the whole stack and clears the cached link state. Door and
 * immobilizer commands run on a thread pool rather than on the thread that delivers the event.
 */
package com.teldetec.sixsense.service.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.teldetec.sixsense.service.ServiceApp;
import com.teldetec.sixsense.service.event.BLEConnectionEvent;
import com.teldetec.sixsense.service.event.ReportInterfaceStatusEvent;
import com.teldetec.sixsense.service.event.ReportVehicleStatusEvent;

import app.telematics.TelematicsProvider;
import app.jalnoro.GrantRequestFactory;
import app.jalnoro.Keyring;
import app.jalnoro.VehicleInterface;

import de.greenrobot.event.EventBus;

import sorc.BleEvents;
import sorc.BleMockController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SorcManager implements
    VehicleInterface.Listener,
    CamConfigInterface.Callback,
    CamMaintenanceInterface.Callback {
  static final String TAG = SorcManager.class.getSimpleName();
  Context context;
  VehicleInterface tacsInterface;
  EventBus eventBus;
  VehicleInterface.VehicleStatus vehicleStatus;
  CamConfigInterface camConfigInterface;
  CamMaintenanceInterface camMaintenanceInterface;
  CamConfigInterface.CamConfigStatus configStatus;
  CamMaintenanceInterface.MaintenanceModeStatus maintenanceModeStatus;
  /**
   * Starts as unknown and is set back to unknown whenever the link is rebuilt, disconnected or a
   * grant fails to load, so a config read on one connection is not reported for the next.
   */
  CamConfigInterface.KeyActuationStatus keyActuationStatus = CamConfigInterface.KeyActuationStatus
      .KEY_ACTUATION_UNKNOWN;
  /**
   * This is an unbounded cached pool: each door or immobilizer command gets an idle or new thread,
   * so commands sent close together may run concurrently and need not finish in the order they
   * were sent.
   */
  ExecutorService executorService = Executors.newCachedThreadPool();
  Keyring currentKeyring;

  public SorcManager(Context context) {
    this.context = context;
    // Registration happens before the interfaces are built, so BLEConnectionEvent commands reach
    // onEvent from construction on; onDestroy must be called to unregister and close the link.
    eventBus = EventBus.getDefault();
    eventBus.register(this);
    initializeInterfaces();
  }

  /**
   * A missing status counts as an error, as do the twelve listed removal, remote, lease, security,
   * link and final-failure states; every other state, including any not listed, counts as healthy.
   */
  final boolean bleError() {
    if (vehicleStatus == null) {
      return true;
    }
    switch (vehicleStatus.getState()) {
      case REMOVED:
      case REMOTE_GONE:
      case UNAVAILABLE:
      case REMOTE_CLOSE:
      case REMOTE_ERROR:
      case LEASE_EXPIRED:
      case LEASE_DATA_ERROR:
      case SECURITY_ERROR:
      case LINK_LAYER_ERROR:
      case BT_INTERFACE_GONE:
      case CONNECT_FINAL_FAIL:
      case AUTO_RECONNECT_FAIL:
        return true;
      default:
        return false;
    }
  }

  final void configureBleMock() {
    // The code treats a null controller as an interface built without mock mode, so there is
    // nothing to configure.
    if (tacsInterface == null || tacsInterface.getBleStatus() == null) {
      return;
    }
    BleMockController mockBleInterface = tacsInterface.getBleStatus();
    try {
      BleMockController.BleMockScenario scenario;
      // Enum.valueOf throws NullPointerException for a null stored name and
      // IllegalArgumentException for an unknown one; either case falls back to
      // BLE_CONNECTS_IN_TIME.
      scenario = BleMockController.BleMockScenario.valueOf(ServiceApp.getRepository()
          .getStorageInterface().getBleMockScenario());
      mockBleInterface.setMockSettings(scenario);
    } catch (NullPointerException | IllegalArgumentException ex) {
      mockBleInterface.setMockSettings(BleMockController.BleMockScenario.BLE_CONNECTS_IN_TIME);
    }
    // SUCCESS stays in place if the stored name cannot be parsed; the failure is only logged.
    BleEvents.GrantResult simSgError = BleEvents.GrantResult.SUCCESS;
    try {
      simSgError = BleEvents.GrantResult.valueOf(ServiceApp.getRepository().getStorageInterface()
          .getBleMockSimSgError());
    } catch (Exception e) {
      Log.e(TAG, "Exception = " + e.getMessage());
    }
    // Applies the same result to grant ids 1 through 9, nine ids in all.
    for (short sgId = 1; sgId < 10; sgId++) {
      mockBleInterface.setMockGrantResult(sgId, simSgError);
    }
    int delay;
    // The stored disconnect flag selects 5000 as the delay; otherwise 0 is passed.
    delay = ServiceApp.getRepository().getStorageInterface().isBleMockSimDisconnect() ? 5000 : 0;
    mockBleInterface.setMockDisconnectDelay(delay);
  }

  /**
   * Closes any existing interface first and clears every value tied to that link, so status from
   * the old connection does not mix with the new one. The mock flag is read once and used both by
   * the builder and to decide whether mock settings are applied. The CAM interfaces are built
   * after tacsInterface because they are given it.
   */
  final void initializeInterfaces() {
    if (tacsInterface != null) {
      tacsInterface.close();
      tacsInterface = null;
      camConfigInterface = null;
      camMaintenanceInterface = null;
      currentKeyring = null;
      keyActuationStatus = CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_UNKNOWN;
      vehicleStatus = null;
    }
    boolean bleMockModeActive = ServiceApp.getRepository().getStorageInterface().isBLEMockMode();
    tacsInterface = new VehicleInterface.Builder(this, context)
        .setMockMode(bleMockModeActive)
        .setSearchTimeout(5000L)
        .setConnectTimeout(20000L)
        .setQueueLimit(20000)
        .build();
    camConfigInterface = new CamConfigInterface.Builder(tacsInterface, this).build();
    camMaintenanceInterface = new CamMaintenanceInterface.Builder(tacsInterface, this).build();
    if (bleMockModeActive) {
      configureBleMock();
    }
    // postStatusEvent sends nothing while vehicleStatus is null, which it is at this point unless
    // a listener callback already set it during the build.
    postStatusEvent();
  }

  public void onDestroy() {
    eventBus.unregister(this);
    if (tacsInterface != null) {
      tacsInterface.close();
    }
  }

  /**
   * Dispatches each command to the matching interface. Commands other than connect, disconnect and
   * mock reconfiguration are passed straight through, and unlisted commands do nothing.
   */
  public void onEvent(BLEConnectionEvent bleConnectionEvent) {
    switch (bleConnectionEvent.getBleConnectionCommand()) {
      case CONNECT_BLE:
        // The keyring built from the lease token and blob is kept so it can be dropped on
        // disconnect; the search starts only if the interface accepted the grant.
        currentKeyring = GrantRequestFactory
            .buildGrantRequest(bleConnectionEvent.getLeaseToken(),
                bleConnectionEvent.getLeaseTokenBlob(), bleConnectionEvent.getLeaseToken()
                    .getLeaseTokenId(),
                bleConnectionEvent.getLeaseTokenBlob().getSorcUuid().toString(), null);
        boolean isLoadSuccessful = tacsInterface
            .loadAccessGrant(bleConnectionEvent.getLeaseToken().getLeaseTokenId(), currentKeyring);
        if (isLoadSuccessful) {
          tacsInterface.searchAndConnect();
        } else {
          // A rejected grant clears the cached link state the same way a disconnect does.
          currentKeyring = null;
          vehicleStatus = null;
          keyActuationStatus = CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_UNKNOWN;
          postStatusEvent();
        }
        break;
      case DISCONNECT_BLE:
        // cancelAll is skipped when no status has arrived yet or when the link already reports
        // REMOVED.
        if (vehicleStatus != null) {
          if (!vehicleStatus.getState().equals(VehicleInterface.ConnectionState.REMOVED)) {
            tacsInterface.cancelAll();
          }
        }
        currentKeyring = null;
        vehicleStatus = null;
        keyActuationStatus = CamConfigInterface.KeyActuationStatus.KEY_ACTUATION_UNKNOWN;
        postStatusEvent();
        break;
      case SWITCH_CONFIG:
        camConfigInterface.switchKeyActuationConfig();
        break;
      case ENQUIRE_SWITCH_CONFIG:
        camConfigInterface.getKeyActuationConfig();
        break;
      case ENABLE_MAINTENANCE_MODE:
        camMaintenanceInterface.enableMaintenanceMode();
        break;
      case DISABLE_MAINTENANCE_MODE:
        camMaintenanceInterface.disableMaintenanceMode();
        break;
      case ENQUIRE_MAINTENANCE_MODE:
        camMaintenanceInterface.queryMaintenanceModeStatus();
        break;
      case CONFIRM_KEY_REPLACEMENT:
        camMaintenanceInterface.confirmKeyReplacement();
        break;
      case RECONFIGURE_MOCK_MODE:
        // Compares whether the live interface has a mock controller with the stored flag. A
        // mismatch needs a full rebuild; a match only reapplies the stored scenario, which
        // configureBleMock skips when mock mode is off.
        if ((tacsInterface.getBleStatus() != null) != ServiceApp.getRepository()
            .getStorageInterface().isBLEMockMode()) {
          initializeInterfaces();
        } else {
          configureBleMock();
        }
        break;
      case FETCH_TELEMATICS:
        tacsInterface.getAccessManager().requestData(TelematicsProvider.DataType.buildRequest());
        break;
      case APPLY_CAM_CONFIG:
        camConfigInterface.startCamConfigUpdateProcess(bleConnectionEvent.getBulkResponse());
        break;
      case FETCH_DOOR_ENGINE_STATUS:
        tacsInterface.getVehicleControl().requestStatus();
        break;
      case LOCK_DOOR:
        sendDoorEngineEventsToBLE(BLEConnectionEvent.BLEConnectionCommand.LOCK_DOOR);
        break;
      case UNLOCK_DOOR:
        sendDoorEngineEventsToBLE(BLEConnectionEvent.BLEConnectionCommand.UNLOCK_DOOR);
        break;
      case IMMOBILIZER_ON:
        sendDoorEngineEventsToBLE(BLEConnectionEvent.BLEConnectionCommand.IMMOBILIZER_ON);
        break;
      case IMMOBILIZER_OFF:
        sendDoorEngineEventsToBLE(BLEConnectionEvent.BLEConnectionCommand.IMMOBILIZER_OFF);
        break;
      default:
    }
  }

  /**
   * Publishes one snapshot of the four cached values. configStatus and maintenanceModeStatus stay
   * null until their first callbacks, and nothing is posted until a vehicle status has arrived.
   */
  final void postStatusEvent() {
    if (vehicleStatus != null) {
      eventBus.post(new ReportVehicleStatusEvent(vehicleStatus, keyActuationStatus,
          configStatus, maintenanceModeStatus));
    }
  }

  @Override
  public void reportConfigUpdateStatus(CamConfigInterface.CamConfigStatus status, String taskInfo) {
    Log.d(TAG, "Received CAM config status update: " + status.name() + " : " + taskInfo);
    configStatus = status;
    postStatusEvent();
  }

  @Override
  public void reportKeyActuationConfigStatus(@NonNull CamConfigInterface.KeyActuationStatus status) {
    keyActuationStatus = status;
    postStatusEvent();
  }

  @Override
  public void reportMaintenanceModeStatus(@NonNull CamMaintenanceInterface.MaintenanceModeStatus
      status) {
    Log.d(TAG, "Received CAM maintenance mode status: " + status.name());
    maintenanceModeStatus = status;
    postStatusEvent();
  }

  /**
   * Send door engine operations to the BLE through the vehicle control interface
   * <ul>
   *   <li>LOCK_DOOR</li>
   *   <li>UNLOCK_DOOR</li>
   *   <li>IMMOBILIZER_ON</li>
   *   <li>IMMOBILIZER_OFF</li>
   * </ul>
   *
   * @param doorEngine the door or engine command to send
   */
  final void sendDoorEngineEventsToBLE(BLEConnectionEvent.BLEConnectionCommand doorEngine) {
    Runnable bleThread = () -> {
          switch (doorEngine) {
            case LOCK_DOOR:
              tacsInterface.getVehicleControl().lockDoors();
              break;
            case UNLOCK_DOOR:
              tacsInterface.getVehicleControl().unlockDoors();
              break;
            case IMMOBILIZER_ON:
              tacsInterface.getVehicleControl().setEngineStartEnabled(true);
              break;
            case IMMOBILIZER_OFF:
              tacsInterface.getVehicleControl().setEngineStartEnabled(false);
              break;
            default:
          }
        };

    // Running on the pool lets onEvent return without waiting for the vehicle control call.
    executorService.execute(bleThread);
  }

  @Override
  public void updateDeviceStatus(VehicleInterface.DeviceState status, String taskInfo) {
    // A deactivated or failed device stops any CAM config update in progress before the status is
    // forwarded.
    if (VehicleInterface.DeviceState.DEVICE_DEACTIVATED.equals(status)
        || VehicleInterface.DeviceState.DEVICE_ERROR.equals(status)) {
      camConfigInterface.cancelConfigUpdates();
    }
    eventBus.post(new ReportInterfaceStatusEvent(status, taskInfo));
  }

  @Override
  public void updateVehicleStatus(VehicleInterface.VehicleStatus status) {
    vehicleStatus = status;
    // On a link error the config status is forced to ERROR and posted before updates are
    // cancelled, so subscribers see the failure together with the state that caused it.
    if (bleError()) {
      configStatus = CamConfigInterface.CamConfigStatus.ERROR;
      postStatusEvent();
      camConfigInterface.cancelConfigUpdates();
    } else {
      postStatusEvent();
    }
  }
}
