/*
 * Sends door and engine start service requests over a BleEvents connection and turns the replies
 * into the door and engine start states handed to the StateListener. Each command marks its
 * service id as pending in a map before requesting it. The connection then calls
 * consumeServiceGrantResult, which accepts a reply only while its id is still pending, updates the
 * matching state, publishes a log event and notifies the listener. When a command reply leaves its
 * state unresolved, a status request is sent as a fallback and the listener waits for that answer.
 * A disconnect drops all pending marks and resets both states to unknown.
 */
package app.jalnoro;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ble2.SorcScanner;
import ble2.SyncLock;
import logging.SdkLog;
import logging.Logger.LogLevel;
import logging.LogEntry;
import logging.LogEventType;
import logging.LogField;
import events.DetailKeys;
import events.EventBase;
import events.StatusMessageKeys;
import sorc.BleEvents;
import sorc.BleEvents.GrantResult;
import sorc.Registry;

/**
 * Sends door and engine start commands over the connection and folds the vehicle's answers into
 * two cached states that are reported to the listener. Result handling, status requests, the
 * commands' pending marks and disconnects run under SyncLock.LOCK.
 */
public class JalnoRoController extends EventBase implements JalnoRo {

    /**
     * Simple class name, used as the tag for the direct SdkLog info and error calls.
     */
    private static final String LOG_TAG = JalnoRoController.class.getSimpleName();

    // Tracks if a service request is currently waiting for a response (value = true) or already
    // responded (false). Keys: 1 unlock doors, 2 lock doors, 3 doors status, 4 enable engine start,
    // 5 disable engine start, 6 engine start status.
    private Map<Short, Boolean> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Supplies the current device and its connection state, and carries every service grant
     * request this controller sends.
     */
    private BleEvents connection;
    /**
     * Receives both cached states together, only from consumeServiceGrantResult and outside
     * SyncLock.LOCK.
     */
    private StateListener listener;
    /**
     * Starts as DOORS_UNKNOWN and is reset to it on disconnect; otherwise only updateDoorsState
     * changes it.
     */
    private DoorsState doorStatus = DoorsState.DOORS_UNKNOWN;
    /**
     * Starts as VEHICLE_START_UNKNOWN and is reset to it on disconnect; otherwise only
     * updateEngineStartState changes it.
     */
    private EngineStartState engineStartStatus = EngineStartState.VEHICLE_START_UNKNOWN;

    /**
     * Registers this controller with the connection so it is consulted for service grant results.
     * Neither argument is checked, and a null connection throws here on the register call.
     */
    JalnoRoController(StateListener listener, BleEvents connection) {
        this.listener = listener;
        this.connection = connection;
        this.connection.updateInterceptor(this, Registry.InterceptorAction.REGISTER);
        SdkLog.info(LOG_TAG, "Vehicle access initialized");
    }

    /**
     * Maps a reply to engineStartStatus and returns whether that state is settled. KEY_DESTROYED
     * as raw state wins over any grant result. Otherwise SUCCESS needs exactly ENABLED or
     * DISABLED; any other string sets UNKNOWN and returns false. An unlisted grant result also
     * returns false and leaves the state as it was. The command result event is published last, so
     * it carries the updated state.
     */
    private boolean updateEngineStartState(short commandId, GrantResult grantResult, String rawState) {
        boolean handled = false;

        // Putting the constant first means a null raw state does not throw; it simply falls
        // through to the grant result switch.
        if ("KEY_DESTROYED".equals(rawState)) {

            // this will short-circuit the service result handling
            engineStartStatus = EngineStartState.VEHICLE_START_IMPOSSIBLE_KEY_DESTROYED;
            handled = true;
        } else {

            switch (grantResult) {
                case SUCCESS:
                    if ("ENABLED".equals(rawState)) {
                        engineStartStatus = EngineStartState.VEHICLE_START_POSSIBLE;
                        handled = true;
                    } else if ("DISABLED".equals(rawState)) {
                        engineStartStatus = EngineStartState.VEHICLE_START_IMPOSSIBLE;
                        handled = true;
                    } else {
                        engineStartStatus = EngineStartState.VEHICLE_START_UNKNOWN;
                        handled = false;
                    }
                    break;
                // The state is left unchanged, but the reply counts as settled, so no fallback
                // status request is sent.
                case PENDING:
                    handled = true;
                    break;
                case FAILED:
                    engineStartStatus = EngineStartState.VEHICLE_START_ERROR;
                    handled = true;
                    break;
                case INVALID_TIME_FRAME:
                    engineStartStatus = EngineStartState.VEHICLE_START_LEASE_EXPIRED;
                    handled = true;
                    break;
                case DENIED:
                    engineStartStatus = EngineStartState.VEHICLE_START_NOT_PERMITTED;
                    handled = true;
                    break;
                // Returns false, which makes a command reply fall back to a status request.
                default:
                    SdkLog.error(LOG_TAG, "Unknown service grant result code: " + grantResult.name());
                    break;
            }
        }

        notifyCommandResult(commandId, grantResult);

        return handled;
    }

    /**
     * Picks a status key, log level and text per service id, depending on whether the result is
     * SUCCESS or anything else. Failed commands log at ERROR and failed status reads at WARNING.
     * Ids outside 1 to 6 leave the text null, so nothing is published.
     */
    private void notifyCommandResult(short commandId, GrantResult grantResult) {

        StatusMessageKeys messageKey = null;
        LogLevel messageLevel = null;
        String messageText = null;

        switch (commandId) {
            case 4: // enable engine start
                if (BleEvents.GrantResult.SUCCESS.equals(grantResult)) {
                    messageKey = StatusMessageKeys.engineEnabled;
                    messageLevel = LogLevel.INFO;
                    messageText = "Engine start enabled";
                } else {
                    messageKey = StatusMessageKeys.engineEnableFailed;
                    messageLevel = LogLevel.ERROR;
                    messageText = "Failed to enable engine start";
                }
                break;
            case 5: // disable engine start
                if (BleEvents.GrantResult.SUCCESS.equals(grantResult)) {
                    messageKey = StatusMessageKeys.engineDisabled;
                    messageLevel = LogLevel.INFO;
                    messageText = "Engine start disabled";
                } else {
                    messageKey = StatusMessageKeys.engineDisableFailed;
                    messageLevel = LogLevel.ERROR;
                    messageText = "Failed to disable engine start";
                }
                break;
            case 6: // engine start status
                if (BleEvents.GrantResult.SUCCESS.equals(grantResult)) {
                    messageKey = StatusMessageKeys.engineStatusReceived;
                    messageLevel = LogLevel.INFO;
                    messageText = "Engine start status updated";
                } else {
                    messageKey = StatusMessageKeys.engineStatusFailed;
                    messageLevel = LogLevel.WARNING;
                    messageText = "Failed to receive engine start status update";
                }
                break;
            case 2: // lock doors
                if (BleEvents.GrantResult.SUCCESS.equals(grantResult)) {
                    messageKey = StatusMessageKeys.doorsLocked;
                    messageLevel = LogLevel.INFO;
                    messageText = "Doors locked";
                } else {
                    messageKey = StatusMessageKeys.doorsLockFailed;
                    messageLevel = LogLevel.ERROR;
                    messageText = "Doors failed to lock";
                }
                break;
            case 1: // unlock doors
                if (BleEvents.GrantResult.SUCCESS.equals(grantResult)) {
                    messageKey = StatusMessageKeys.doorsUnlocked;
                    messageLevel = LogLevel.INFO;
                    messageText = "Doors unlocked";
                } else {
                    messageKey = StatusMessageKeys.doorsUnlockFailed;
                    messageLevel = LogLevel.ERROR;
                    messageText = "Doors failed to unlock";
                }
                break;
            case 3: // doors status
                if (BleEvents.GrantResult.SUCCESS.equals(grantResult)) {
                    messageKey = StatusMessageKeys.doorsStatusReceived;
                    messageLevel = LogLevel.INFO;
                    messageText = "Doors status updated";
                } else {
                    messageKey = StatusMessageKeys.doorsStatusFailed;
                    messageLevel = LogLevel.WARNING;
                    messageText = "Failed to receive doors status update";
                }
                break;
        }

        // Example: DENIED on id 2 publishes doorsLockFailed at ERROR, with both current states and
        // the error detail DENIED. A SUCCESS result carries no error detail.
        if (messageText != null) {
            publishEvent(
                    messageKey,
                    messageLevel,
                    messageText,
                    true,
                    BleEvents.GrantResult.SUCCESS.equals(grantResult) ? null : grantResult.name()
            );
        }
    }

    /**
     * Builds one entry through createLogEntry and hands it to SdkLog. The device id is added only
     * while the connection reports a current device. Both cached states are added only when
     * includeState is set, and the error detail only when it is non-null. Request announcements
     * pass false and null, so they carry neither states nor an error.
     */
    private void publishEvent(LogEventType logEventType, LogLevel logLevel, String logMessage, boolean includeState, @Nullable String errorMessage) {
        BleEvents.ConnectionInfo connectionInfo = connection.getCurrentDevice();
        LogEntry eventBuilder = createLogEntry(logEventType, logLevel, logMessage);

        if (connectionInfo != null) {
            eventBuilder.with(LogField.sorcID, connectionInfo.getId().toString());
        }

        if (includeState) {
            if (doorStatus != null) {
                eventBuilder.with(DetailKeys.doorStatus, doorStatus.name());
            }
        }

        if (includeState) {
            if (engineStartStatus != null) {
                eventBuilder.with(DetailKeys.engineStartStatus, engineStartStatus.name());
            }
        }

        if (errorMessage != null) {
            eventBuilder.with(DetailKeys.error, errorMessage);
        }

        SdkLog.log(eventBuilder.build());
    }

    /**
     * Door counterpart of updateEngineStartState, with the same rules. KEY_DESTROYED is checked
     * first, SUCCESS needs exactly LOCKED or UNLOCKED, and a false return tells the caller to fall
     * back to a doors status request (id 3).
     */
    private boolean updateDoorsState(short commandId, GrantResult grantResult, String rawState) {
        boolean handled = false;

        if ("KEY_DESTROYED".equals(rawState)) {

            // this will short-circuit the service result handling
            doorStatus = DoorsState.DOORS_INOPERABLE_KEY_DESTROYED;
            handled = true;
        } else {

            switch (grantResult) {
                case SUCCESS:
                    if ("LOCKED".equals(rawState)) {
                        doorStatus = DoorsState.DOORS_LOCKED;
                        handled = true;
                    } else if ("UNLOCKED".equals(rawState)) {
                        doorStatus = DoorsState.DOORS_UNLOCKED;
                        handled = true;
                    } else {
                        // A SUCCESS reply with a null, empty or unrecognized raw state resets the
                        // doors to unknown and reports the state as unresolved.
                        doorStatus = DoorsState.DOORS_UNKNOWN;
                        handled = false;
                    }
                    break;
                case PENDING:
                    handled = true;
                    break;
                case FAILED:
                    doorStatus = DoorsState.DOORS_ERROR;
                    handled = true;
                    break;
                case INVALID_TIME_FRAME:
                    doorStatus = DoorsState.DOORS_LEASE_EXPIRED;
                    handled = true;
                    break;
                case DENIED:
                    doorStatus = DoorsState.DOORS_NOT_PERMITTED;
                    handled = true;
                    break;
                default:
                    SdkLog.error(LOG_TAG, "Unknown service grant result code: " + grantResult.name());
                    break;
            }
        }

        notifyCommandResult(commandId, grantResult);

        return handled;
    }

    /**
     * True only while an id has been requested and not yet answered. Ids that were never requested
     * and ids whose reply was already consumed both give false.
     */
    @Override
    public boolean isReservedServiceGrant(short serviceId) {
        boolean result = false;
        synchronized (SyncLock.LOCK) {
            if (pendingRequests.containsKey(serviceId)) {
                // Only true or false are ever stored, so unboxing the value cannot meet null here.
                result = pendingRequests.get(serviceId);
            }
        }

        return result;
    }


    /**
     * Handles a reply only when serviceId is currently marked pending, and returns true exactly in
     * the cases it handled. The raw string is handed on unchanged as the raw state and compared
     * against exact literals.
     */
    @Override
    public boolean consumeServiceGrantResult(short serviceId, GrantResult grantResult, String jsonResult) {
        boolean consumed = false;
        // Holds back the listener call when a fallback status request was just sent, or when the
        // other status read of a requestStatus pair is still outstanding.
        boolean errorCasePending = false;
        synchronized (SyncLock.LOCK) {

            if (pendingRequests.containsKey(serviceId) && pendingRequests.get(serviceId).booleanValue() == true) {

                // The mark is cleared before handling, so a repeated reply for the same id is not
                // consumed twice. The key stays in the map, recording that the id was answered.
                pendingRequests.put(serviceId, false);


                // A pending id outside 1 to 6 reaches the default case and is not consumed,
                // although its mark has already been cleared.
                switch (serviceId) {
                    case 4: // enable engine start
                    case 5: // disable engine start
                        // Example: an enable reply with SUCCESS and raw state "ON" returns false
                        // here, so id 6 is requested and the listener waits for the status answer.
                        if (!updateEngineStartState(serviceId, grantResult, jsonResult)) {

                            // request the engine start status as fallback
                            pendingRequests.put((short) 6, true);
                            // The mark is set before the request, and the status reply is handled
                            // under the same lock, so the answer is accepted when it arrives.
                            connection.requestServiceGrant((short) 6);
                            errorCasePending = true;
                        }
                        consumed = true;
                        break;
                    case 6: // engine start status

                        // After requestStatus, whichever of the two reads answers first is held
                        // back. Example: doors (3) answers while 6 is still true, so the listener
                        // is not called. Then 6 answers while 3 is already false, and the listener
                        // gets both states once.
                        updateEngineStartState(serviceId, grantResult, jsonResult);
                        // the listener is notified once the doors status has been answered as well
                        if (pendingRequests.containsKey((short) 3) && pendingRequests.get((short) 3).booleanValue() == true) {
                            errorCasePending = true;
                        }
                        consumed = true;
                        break;
                    case 2: // lock doors
                    case 1: // unlock doors
                        // Example: a lock reply with SUCCESS and raw state "AJAR" sets
                        // DOORS_UNKNOWN and returns false, so id 3 is requested as a fallback.
                        if (!updateDoorsState(serviceId, grantResult, jsonResult)) {
                            // request the doors status as fallback
                            pendingRequests.put((short) 3, true);
                            connection.requestServiceGrant((short) 3);
                            errorCasePending = true;
                        }
                        consumed = true;
                        break;
                    case 3: // doors status
                        updateDoorsState(serviceId, grantResult, jsonResult);
                        // the listener is notified once the engine start status has been answered as well
                        if (pendingRequests.containsKey((short) 6) && pendingRequests.get((short) 6).booleanValue() == true) {
                            errorCasePending = true;
                        }
                        consumed = true;
                        break;
                    default:
                        consumed = false;
                        break;
                }
            }
        }

        // Runs after the lock is released and reads the cached fields at that moment. The listener
        // is skipped for unconsumed replies and while a follow-up answer is still expected.
        if (!errorCasePending && consumed) {
            listener.onStateChanged(doorStatus, engineStartStatus);
        }

        return consumed;
    }

    /**
     * Requests both status reads. Each read is marked pending only when the device is connected;
     * otherwise a failure event with the current states is published for that read. Both marks are
     * set before either reply can be consumed, because consumption waits for the same lock, and
     * this is what lets the listener be notified only once for the pair.
     */
    @Override
    public void requestStatus() {
        synchronized (SyncLock.LOCK) {

            // Read once, so both halves judge the same connection snapshot.
            BleEvents.ConnectionInfo connectionInfo = connection.getCurrentDevice();

            publishEvent(StatusMessageKeys.doorsStatusRequested, LogLevel.INFO, "Requesting door status", false, null);
            if (connectionInfo != null && BleEvents.ConnectionState.CONNECTED.equals(connectionInfo.getState())) {
                pendingRequests.put((short) 3, true);
                connection.requestServiceGrant((short) 3);
            } else {
                // No mark is set in this branch, so the listener is never notified for this read.
                publishEvent(StatusMessageKeys.doorsStatusFailed, LogLevel.ERROR, "Cannot request door status, vehicle is not connected", true, "ERROR_NOT_CONNECTED");
            }

            publishEvent(StatusMessageKeys.engineStatusRequested, LogLevel.INFO, "Requesting engine start status", false, null);
            if (connectionInfo != null && BleEvents.ConnectionState.CONNECTED.equals(connectionInfo.getState())) {
                pendingRequests.put((short) 6, true);
                connection.requestServiceGrant((short) 6);
            } else {
                publishEvent(StatusMessageKeys.engineStatusFailed, LogLevel.ERROR, "Cannot request engine start status, vehicle is not connected", true, "ERROR_NOT_CONNECTED");
            }
        }
    }

    /**
     * Scan results are never claimed by this controller.
     */
    @Override
    public boolean consumeScanResult(SorcScanner.Result latestScanResult) {
        return false;
    }

    /**
     * Returns a fresh empty set, because this controller claims no device ids.
     */
    @Override
    public Set<UUID> getConsumedDeviceIds() {
        return new HashSet<>();
    }

    /**
     * Dropping every mark means any reply still in flight finds no true mark and is not consumed.
     * The listener is not told about the reset to unknown states.
     */
    @Override
    public void handleDisconnect() {
        synchronized (SyncLock.LOCK) {
            pendingRequests.clear();
            doorStatus = DoorsState.DOORS_UNKNOWN;
            engineStartStatus = EngineStartState.VEHICLE_START_UNKNOWN;
        }
    }

    /**
     * Gives the same answer as isReservedServiceGrant: true only for an id that is pending.
     */
    @Override
    public boolean isRequestingServiceGrant(short serviceId) {
        return isReservedServiceGrant(serviceId);
    }

    /**
     * True sends id 5 (disable) and false sends id 4 (enable). The connection state is checked
     * outside the lock. Only the mark and the request run under it, with the mark first, so the
     * reply is accepted.
     */
    @Override
    public void setEngineStartEnabled(boolean disable) {

        short request = 0;
        BleEvents.ConnectionInfo connectionInfo = connection.getCurrentDevice();

        if (disable) {
            request = 5;
            publishEvent(StatusMessageKeys.engineDisableRequested, LogLevel.INFO, "Disabling engine start", false, null);
            if (connectionInfo != null && BleEvents.ConnectionState.CONNECTED.equals(connectionInfo.getState())) {
                synchronized (SyncLock.LOCK) {
                    pendingRequests.put(request, true);
                    connection.requestServiceGrant(request);
                }
            } else {
                publishEvent(StatusMessageKeys.engineDisableFailed, LogLevel.ERROR, "Disabling engine start failed, vehicle is not connected", true, "ERROR_NOT_CONNECTED");
            }
        } else {
            request = 4;
            publishEvent(StatusMessageKeys.engineEnableRequested, LogLevel.INFO, "Enabling engine start", false, null);
            if (connectionInfo != null && BleEvents.ConnectionState.CONNECTED.equals(connectionInfo.getState())) {
                synchronized (SyncLock.LOCK) {
                    pendingRequests.put(request, true);
                    connection.requestServiceGrant(request);
                }
            } else {
                publishEvent(StatusMessageKeys.engineEnableFailed, LogLevel.ERROR, "Enabling engine start failed, vehicle is not connected", true, "ERROR_NOT_CONNECTED");
            }
        }
    }

    /**
     * Identifies this interceptor by the fully qualified class name.
     */
    @Override
    public String name() {
        return JalnoRoController.class.getCanonicalName();
    }

    /**
     * The lock request is announced before the connection is checked. A disconnected device
     * therefore yields a requested event followed by a failed event carrying ERROR_NOT_CONNECTED
     * and the current states.
     */
    @Override
    public void lockDoors() {
        short request = 2;
        publishEvent(StatusMessageKeys.doorsLockRequested, LogLevel.INFO, "Locking doors", false, null);
        BleEvents.ConnectionInfo connectionInfo = connection.getCurrentDevice();


        if (connectionInfo != null && BleEvents.ConnectionState.CONNECTED.equals(connectionInfo.getState())) {

            // The mark is set and the request sent together under the lock, mark first, so even a
            // fast reply finds id 2 pending.
            synchronized (SyncLock.LOCK) {
                pendingRequests.put(request, true);
                connection.requestServiceGrant(request);
            }
        } else {
            publishEvent(StatusMessageKeys.doorsLockFailed, LogLevel.ERROR, "Locking doors failed, vehicle is not connected", true, "ERROR_NOT_CONNECTED");
        }
    }

    /**
     * Same flow as lockDoors, with id 1. The reply is folded into doorStatus by updateDoorsState,
     * and a SUCCESS without LOCKED or UNLOCKED triggers the doors status fallback.
     */
    @Override
    public void unlockDoors() {
        short request = 1;
        publishEvent(StatusMessageKeys.doorsUnlockRequested, LogLevel.INFO, "Unlocking doors", false, null);
        BleEvents.ConnectionInfo connectionInfo = connection.getCurrentDevice();


        if (connectionInfo != null && BleEvents.ConnectionState.CONNECTED.equals(connectionInfo.getState())) {
            // The mark is set before the request, inside the lock that consumption also takes, so
            // the reply for id 1 is accepted.
            synchronized (SyncLock.LOCK) {
                pendingRequests.put(request, true);
                connection.requestServiceGrant(request);
            }
        } else {
            publishEvent(StatusMessageKeys.doorsUnlockFailed, LogLevel.ERROR, "Unlocking doors failed, vehicle is not connected", true, "ERROR_NOT_CONNECTED");
        }
    }
}
