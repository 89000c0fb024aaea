/*
 * Connects the BLE SORC controller to the app's listener. The constructor builds the controller
 * from the config, with this object as its listener, and hands the controller to the telematics,
 * vehicle-control and keyholder helpers, which report back through the callback methods here.
 * loadAccessGrant parses a keyring into two maps: sessions keyed by keyring entry ID, and
 * VehicleStatus objects keyed by SORC UUID. It then swaps them in and selects a grant, which
 * searchAndConnect needs before it can start a connection. Controller and helper callbacks update
 * the selected or matching VehicleStatus while holding SyncLock.LOCK, log the transition, and pass
 * the status on to the listener. The maps, accessGrantId and selectedSorcUuid are shared between
 * app calls and callbacks, and the methods here read or write them under that lock.
 */
package app.jalnoro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.keyholder.KeyholderDetector;
import app.keyholder.KeyholderLookup;
import app.keyholder.KeyholderReading;
import app.telematics.TelematicsProvider;
import app.telematics.TelematicsService;
import ble2.SyncLock;
import events.DetailKeys;
import events.EventBase;
import events.StatusMessageKeys;
import logging.SdkLog;
import logging.LogEntry;
import logging.LogEventType;
import logging.LogField;
import sorc.BleEvents;
import sorc.BleMockController;
import vehicleinfo.VehicleInfo.VehicleDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class VehicleInterfaceImpl extends EventBase implements VehicleInterface {
    /**
     * Tag for the plain SdkLog.debug, info and error calls; structured entries use createLogEntry
     * or LogEntry instead.
     */
    private final static String TAG = VehicleInterfaceImpl.class.getSimpleName();
    /**
     * LUT map for easy access to the session entries using the entry ID.
     * The map is generated from the keyring when an access grant is
     * provided with {@link #loadAccessGrant(String, Keyring)}
     */
    private Map<String, DeviceSession> sessionsByEntryId = new HashMap<>();

    /**
     * LUT maps the UUID from the SORC to the vehicle status
     */
    private Map<UUID, VehicleInterface.VehicleStatus> vehicleStatusByUuid = new HashMap<>();

    /**
     * The configuration the main interface
     */
    private InterfaceConfig interfaceConfig;

    /**
     * The accessGrantId that is currently selected
     */
    private String accessGrantId;

    /**
     * The interface for controlling the SORC via BLE
     */
    private BleEvents bleController;

    /**
     * Validates access grants against a keyring.
     */
    private KeyholderLookup keyringValidator;

    /**
     * The access manager for the telematics data.
     */
    private TelematicsProvider accessManager;

    /**
     * The vehicle access controller that manages BLE commands to be accessed via the app.
     */
    private JalnoRo vehicleControl;

    /**
     * SORC UUID of the previously selected access grant while its connection is dropped
     */
    private UUID selectedSorcUuid;

    /**
     * The config is expected to have passed InterfaceConfig.isValid(), as Builder.build checks,
     * because the listener is dereferenced without null checks in every callback.
     */
    VehicleInterfaceImpl(@NonNull InterfaceConfig config) {
        super();
        interfaceConfig = config;

        // Create SORC controller from the config
        bleController = new BleEvents.Builder()
                .setListener(this)
                .setContext(config.context)
                .setQueueLimit(config.queueLimit)
                .setSearchTimeout(config.searchTimeout)
                .setConnectTimeout(config.connectTimeout)
                .setTraceEnabled(config.traceEnabled)
                .setRetryLimit(config.retryLimit)
                .setMode(config.mockMode ? BleEvents.SorcMode.BLE_TEST_SORC : BleEvents.SorcMode.BLE).build();
        // The config's mockMode only picks the test SORC controller mode; the SDK's logging
        // always starts off here.
        setLoggingEnabled(false);

        // Now create the access managers using the SORC controller
        accessManager = new TelematicsService(this, bleController);
        // This object is passed to each helper and implements their callback interfaces, so
        // telematics results, door and start state, vehicle details and keyholder readings return
        // through onResults, onStateChanged, setHandler and onReading.
        vehicleControl = new JalnoRoController(this, bleController);
        keyringValidator = new KeyholderDetector(this, bleController);

        // Runs after the controller exists, because it queries bleController.getState() for the
        // BLE support and permission checks.
        logStartup();
    }

    /**
     * Picks one log event from the (previous, new) state pair that setStateWithRssi just stored;
     * the first matching branch wins. For example, CONNECTING to CONNECTED logs
     * connectionEstablished, and AVAILABLE to CONNECTING logs connectionStarted.
     */
    private void handleStateChange(VehicleStatus status, BleEvents.ConnectionInfo connectionInfo) {
        StatusMessageKeys eventType;
        String eventText;
        ConnectionState newState = status.getState();
        ConnectionState oldState = status.getPreviousState();
        if (ConnectionState.CONNECTED.equals(newState) && ConnectionState.CONNECTING.equals(oldState)) {
            eventType = StatusMessageKeys.connectionEstablished;
            eventText = "Connected to vehicle";
        } else if (ConnectionState.CONNECTING.equals(newState) && ConnectionState.AVAILABLE.equals(oldState)) {
            eventType = StatusMessageKeys.connectionStarted;
            eventText = "Started setup of new connection";
        } else if (ConnectionState.CONNECTED.equals(oldState) && newState.isError()) {
            reportError(StatusMessageKeys.connectionDisconnected, "Connection to vehicle lost unexpectedly");
            return;
        } else if (ConnectionState.DISCONNECTING.equals(oldState) && !newState.isError() && !ConnectionState.CONNECTED.equals(newState)) {
            eventType = StatusMessageKeys.connectionDisconnected;
            eventText = "Disconnected from vehicle";
        } else if (ConnectionState.SEARCHING.equals(newState) && !ConnectionState.SEARCHING.equals(oldState)) {
            eventType = StatusMessageKeys.discoveryStarted;
            eventText = "Started searching for a vehicle";
        } else if (ConnectionState.UNAVAILABLE.equals(newState) && (ConnectionState.SEARCHING.equals(oldState) || ConnectionState.SEARCHING_OVERDUE.equals(oldState))) {
            eventType = StatusMessageKeys.discoveryFailed;
            eventText = "Failed to find the vehicle within timeout";
        } else if (ConnectionState.AVAILABLE.equals(newState) && (ConnectionState.SEARCHING.equals(oldState) || ConnectionState.SEARCHING_OVERDUE.equals(oldState))) {
            eventType = StatusMessageKeys.discoverySuccessful;
            eventText = "Discovered the vehicle";
        } else {
            // CRAM_STAGE, BLOB_TRANSFER and CONNECTING all map to CONNECTING, so the raw
            // controller state is checked here to tell a BLOB transfer apart from a repeated
            // CONNECTING. Every other unmatched transition returns without logging.
            if (BleEvents.ConnectionState.BLOB_TRANSFER.equals(connectionInfo.getState())) {
                SdkLog.log(createLogEntry(
                        StatusMessageKeys.connectionTransferringBLOB,
                        LogLevel.DEBUG, "Started BLOB transfer").build());
            }
            return;
        }
        reportInfo(eventType, eventText);
    }

    /**
     * Feeds the listener's updateDeviceStatus. Unlisted codes fall through the default to
     * DEVICE_ERROR, and both PERFORMACE_WARNING and BLUETOOTH_TURNED_ON count as available.
     * SG_QUEUE_LIMIT_REACHED maps to DEVICE_QUEUE_LIMIT_REACHED here, while getDeviceState reports
     * DEVICE_ERROR for the same code.
     */
    private DeviceState mapDeviceStatus(BleEvents.ErrorCode errorCode) {
        DeviceState retVal;
        switch (errorCode) {
            default:
            case DEVICE_ERROR:
                retVal = DeviceState.DEVICE_ERROR;
                break;
            case UNAVAILABLE:
                retVal = DeviceState.DEVICE_NOT_SUPPORTED;
                break;
            case SG_QUEUE_LIMIT_REACHED:
                retVal = DeviceState.DEVICE_QUEUE_LIMIT_REACHED;
                break;
            case DEVICE_DEACTIVATED:
                retVal = DeviceState.DEVICE_DEACTIVATED;
                break;
            case PERFORMACE_WARNING:
            case NO_ERROR:
            case BLUETOOTH_TURNED_ON:
                retVal = DeviceState.DEVICE_AVAILABLE;
                break;
            case PERMISSION_ERROR:
                retVal = DeviceState.DEVICE_PERMISSION_ERROR;
                break;
        }
        return retVal;
    }

    /**
     * Unlisted error states become UNAVAILABLE, which isError() does not treat as an error, so
     * onDeviceChanged then takes its non-error path.
     */
    private VehicleInterface.ConnectionState mapErrorState(BleEvents.ConnectionError errorState) {
        VehicleInterface.ConnectionState retVal;
        // Each listed controller error maps to the same-named ConnectionState, and isError()
        // returns true for all of them.
        switch (errorState) {
            default:
                retVal = VehicleInterface.ConnectionState.UNAVAILABLE;
                break;
            case LINK_LAYER_ERROR:
                retVal = VehicleInterface.ConnectionState.LINK_LAYER_ERROR;
                break;
            case BT_INTERFACE_GONE:
                retVal = VehicleInterface.ConnectionState.BT_INTERFACE_GONE;
                break;
            case SECURITY_ERROR:
                retVal = VehicleInterface.ConnectionState.SECURITY_ERROR;
                break;
            case LEASE_EXPIRED:
                retVal = VehicleInterface.ConnectionState.LEASE_EXPIRED;
                break;
            case REMOTE_CLOSE:
                retVal = VehicleInterface.ConnectionState.REMOTE_CLOSE;
                break;
            case REMOTE_ERROR:
                retVal = VehicleInterface.ConnectionState.REMOTE_ERROR;
                break;
            case REMOTE_GONE:
                retVal = VehicleInterface.ConnectionState.REMOTE_GONE;
                break;
            case AUTO_RECONNECT_FAIL:
                retVal = VehicleInterface.ConnectionState.AUTO_RECONNECT_FAIL;
                break;
            case CONNECT_FINAL_FAIL:
                retVal = VehicleInterface.ConnectionState.CONNECT_FINAL_FAIL;
                break;
        }
        return retVal;
    }

    /**
     * Converts the controller's raw state into the public enum. ERROR is resolved further through
     * connInfo.getError(), and three controller stages collapse into CONNECTING.
     */
    private VehicleInterface.ConnectionState mapConnectionState(BleEvents.ConnectionInfo connInfo) {
        VehicleInterface.ConnectionState retVal;
        switch (connInfo.getState()) {
            case ERROR:
                retVal = mapErrorState(connInfo.getError());
                break;
            case SEARCHING:
                retVal = VehicleInterface.ConnectionState.SEARCHING;
                break;
            case SEARCHING_OVERDUE:
                retVal = VehicleInterface.ConnectionState.SEARCHING_OVERDUE;
                break;
            case AVAILABLE:
                retVal = VehicleInterface.ConnectionState.AVAILABLE;
                break;
            case CRAM_STAGE:
                retVal = VehicleInterface.ConnectionState.CONNECTING;
                break;
            case BLOB_TRANSFER:
                retVal = ConnectionState.CONNECTING;
                break;
            case CONNECTING:
                retVal = VehicleInterface.ConnectionState.CONNECTING;
                break;
            case CONNECTED:
                retVal = VehicleInterface.ConnectionState.CONNECTED;
                break;
            case DISCONNECTING:
                retVal = VehicleInterface.ConnectionState.DISCONNECTING;
                break;
            case REMOVED:
                retVal = VehicleInterface.ConnectionState.REMOVED;
                break;
            default:
            case UNAVAILABLE:
                retVal = VehicleInterface.ConnectionState.UNAVAILABLE;
                break;
        }
        return retVal;
    }

    /**
     * selectedSorcUuid is read under the lock, so the sorcID field shows up only while a
     * switched-away SORC is still being torn down.
     */
    private void reportError(LogEventType eventType, String message) {
        LogEntry entry = createLogEntry(eventType, LogLevel.ERROR, message);
        synchronized (SyncLock.LOCK) {
            UUID sorcId = selectedSorcUuid;
            if (sorcId != null) {
                entry.with(LogField.sorcID, sorcId.toString());
            }
        }
        // getDeviceState takes LOCK itself. Java monitors are reentrant, so callers that already
        // hold LOCK, such as onDeviceChanged and searchAndConnect, do not block here.
        entry.with(DetailKeys.deviceStatus, getDeviceState().name());
        SdkLog.log(entry.build());
    }

    /**
     * Builds the same entry as reportError, but at INFO level.
     */
    private void reportInfo(LogEventType eventType, String message) {
        LogEntry entry = createLogEntry(eventType, LogLevel.INFO, message);
        synchronized (SyncLock.LOCK) {
            UUID sorcId = selectedSorcUuid;
            if (sorcId != null) {
                entry.with(LogField.sorcID, sorcId.toString());
            }
        }
        entry.with(DetailKeys.deviceStatus, getDeviceState().name());
        SdkLog.log(entry.build());
    }

    /**
     * Logs the initialization entry with the mock-mode flag, then writes separate error entries if
     * the controller already reports BLE as unsupported or permissions as missing.
     */
    private void logStartup() {
        SdkLog.log(new LogEntry(
                StatusMessageKeys.interfaceInitialized, LogLevel.INFO, "Interface initialized")
                .with(DetailKeys.tacsVersion, String.format(Locale.US, "%s:%s", "com.teldetec.tacs", "1.4.1"))
                .with(LogField.mockMode, interfaceConfig.mockMode ? "enabled" : "disabled")
                .build());
        if (BleEvents.ErrorCode.UNAVAILABLE.equals(bleController.getState())) {
            SdkLog.log(new LogEntry(StatusMessageKeys.bluetoothUnsupported, LogLevel.ERROR, "This device does not support BLE").build());
        }
        if (BleEvents.ErrorCode.PERMISSION_ERROR.equals(bleController.getState())) {
            SdkLog.log(new LogEntry(StatusMessageKeys.bluetoothUnauthorized, LogLevel.ERROR, "Bluetooth permissions are missing").build());
        }
    }

    /**
     * Stores the status under its grant's device UUID, when the grant is still loaded, and passes
     * it to the listener. Null is ignored, so callbacks can call this unconditionally.
     */
    private void notifyVehicleStatus(@Nullable VehicleStatus status) {
        if (status != null) {
            synchronized (SyncLock.LOCK) {
                // An unknown SORC's placeholder, or a grant closed or switched since, has no session.
                DeviceSession session = sessionsByEntryId.get(status.getAccessGrantId());
                if (session != null) {
                    // The status is re-stored under its session's device UUID, so later lookups
                    // through getSelectedVehicleStatus return this same object.
                    vehicleStatusByUuid.put(session.getDeviceId(), status);
                }
            }
            // The listener runs after this method releases LOCK, but callers that hold LOCK
            // themselves, such as loadAccessGrant during a switch, still hold it during the call.
            interfaceConfig.listener.updateVehicleStatus(status);
        }
    }

    /**
     * Accesses the status for whatever is the currently selected vehicle
     *
     * @return The status of the currently selected vehicle.
     */
    public VehicleInterface.VehicleStatus getSelectedVehicleStatus() {
        // Resolves the status in two steps: grant ID to session, then the session's device UUID to
        // the status. A null or empty accessGrantId yields null.
        synchronized (SyncLock.LOCK) {
            VehicleInterface.VehicleStatus status = null;
            if (accessGrantId != null && !accessGrantId.isEmpty()) {
                UUID id = sessionsByEntryId.get(accessGrantId).getDeviceId();
                status = vehicleStatusByUuid.get(id);
            }
            return status;
        }
    }

    @Override
    public void setGrantContext(@Nullable String grantId, @Nullable String vehicleName) {
        // Fans the context out to the base class and all three helpers, so their log entries carry
        // the same grant ID and vehicle name. loadAccessGrant passes the matched keyId as the
        // vehicle name.
        super.setGrantContext(grantId, vehicleName);
        accessManager.setGrantContext(grantId, vehicleName);
        keyringValidator.setGrantContext(grantId, vehicleName);
        vehicleControl.setGrantContext(grantId, vehicleName);
    }

    @Override
    public void close() {
        // Closing the controller and clearing the maps and grant happen inside one lock, so
        // callbacks that take LOCK see either the loaded state or the cleared one. Afterwards
        // searchAndConnect only logs connectionFailed until a grant is loaded again.
        synchronized (SyncLock.LOCK) {
            bleController.close();
            sessionsByEntryId.clear();
            vehicleStatusByUuid.clear();
            accessGrantId = null;
            setGrantContext(null, null);
        }
        SdkLog.logEvent(StatusMessageKeys.interfaceClosed, LogLevel.INFO, "Interface closed.");
    }

    @Override
    public BleMockController getBleStatus() {
        return bleController.getMockController();
    }

    @Override
    public boolean loadAccessGrant(@NonNull String id, @NonNull Keyring keyring) {
        // The new maps are built in temporaries and swapped in only on success. A rejected or
        // malformed keyring therefore leaves the previously loaded grant and its maps in place.
        boolean result = true;
        LogEntry entry = null;
        try {
            boolean idExists = false;
            String keyId = "";
            String sorcId = "";
            String leaseTokenId = "";
            Map<String, DeviceSession> tempSessionsByEntryId = new HashMap<>();
            Map<UUID, VehicleInterface.VehicleStatus> tempVehicleStatusByUuid = new HashMap<>();
            /*
             * Parse the keyring data into the internal maps (if the keyring has the right format)
             */
            setGrantContext(null, null);
            // Each keyring entry is matched against each vehicle by SORC UUID. UUID.fromString
            // throws on a malformed ID, and a null list or lease throws when dereferenced; both
            // end in the catch below as a malformed keyring.
            for (KeyringEntry keyringEntry : keyring.entries) {
                UUID sorcUuid = UUID.fromString(keyringEntry.lease.getSorcId());
                // find the matching key and access info
                for (GrantEntry vehicleEntry : keyring.vehicles) {
                    if (sorcUuid.equals(vehicleEntry.lease.getSorcUuid())) {
                        // remember whether the requested grant ID is part of the keyring
                        idExists |= keyringEntry.entryId.equals(id);
                        // keyId, leaseTokenId and sorcId are overwritten on every match, so they
                        // hold the values of the last matching pair in loop order.
                        keyId = vehicleEntry.keyId;
                        leaseTokenId = keyringEntry.lease.getLeaseTokenId();
                        // collect keyring info for logging
                        sorcId = sorcUuid.toString();
                        DeviceSession sessionData = new DeviceSession(sorcUuid, keyringEntry.lease, vehicleEntry.lease);
                        tempSessionsByEntryId.put(keyringEntry.entryId, sessionData);
                        VehicleInterface.VehicleStatus status = new VehicleInterface.VehicleStatus(keyringEntry.entryId, vehicleEntry.keyId);
                        tempVehicleStatusByUuid.put(sorcUuid, status);
                    }
                }
            }
            // The validator runs only after parsing has succeeded. When it refuses, this method
            // returns false at once, without the rejection entry written at the end.
            if (!keyringValidator.lookupAccessGrant(id, keyring)) {
                return false;
            } else if (idExists) {
                // Switched under the lock, so callbacks see either the old grant or the new one.
                synchronized (SyncLock.LOCK) {
                    // In case we change the accessGrantId we try to cancel the current connection to force the new one
                    if (accessGrantId == null || accessGrantId.equals(id)) {
                        // Taken both for the first grant (accessGrantId still null) and when the
                        // same ID is reloaded. No teardown happens, but the maps are still
                        // replaced below with the freshly parsed ones.
                        SdkLog.debug(TAG, "Ignoring new access grant use, still the same ID.");
                    } else {
                        SdkLog.info(TAG, "Switching to new access grant, ID = " + id);
                        // First mark the current vehicle as removed, then reset the controller
                        selectedSorcUuid = sessionsByEntryId.get(accessGrantId).getDeviceId();
                        // selectedSorcUuid is set before the old status is marked and the controller
                        // reset, so onDeviceChanged drops the old SORC's teardown events and log
                        // entries carry its ID. The old maps are still in place here.
                        VehicleInterface.VehicleStatus status = getSelectedVehicleStatus();
                        if (status != null) {
                            status.setState(VehicleInterface.ConnectionState.REMOVED, "Removed after switch to new access grant");
                            notifyVehicleStatus(status);
                        }
                        // The listener sees REMOVED for the old vehicle before the controller
                        // stops. The teardown events that stopAll triggers for that SORC are then
                        // dropped in onDeviceChanged, because selectedSorcUuid matches.
                        bleController.stopAll();
                    }
                    // New statuses start at UNAVAILABLE, because each was just constructed from
                    // the keyring.
                    vehicleStatusByUuid = tempVehicleStatusByUuid;
                    sessionsByEntryId = tempSessionsByEntryId;
                    accessGrantId = id;
                }
                // Runs outside the lock, after the maps and accessGrantId have been switched.
                setGrantContext(id, keyId);
                SdkLog.log(createLogEntry(StatusMessageKeys.accessGrantAccepted, LogLevel.INFO, "New access grant accepted")
                        .with(DetailKeys.leaseTokenID, leaseTokenId).with(LogField.sorcID, sorcId).build());
            } else {
                // Also reached when an entry has the requested ID but no vehicle shares its SORC
                // UUID, since that entry never sets idExists.
                entry = new LogEntry(
                        StatusMessageKeys.accessGrantRejected, LogLevel.ERROR, "accessGrantId was not found in the provided keyring. Check you IDs")
                        .with(DetailKeys.accessGrantID, id);
                result = false;
            }
        } catch (Exception ex) {
            // The exception message goes to the plain log, and a structured rejection entry
            // follows through the common logging at the end.
            SdkLog.error(TAG, ex.getMessage());
            entry = new LogEntry(
                    StatusMessageKeys.accessGrantRejected, LogLevel.ERROR, "Parsing errors while processing keyring, keyring is malformed")
                    .with(DetailKeys.accessGrantID, id);
            result = false;
        }
        // Both rejection paths set an entry, so each failure is logged exactly once here. The
        // accepted path and the validator refusal leave it null.
        if (entry != null) {
            SdkLog.log(entry.build());
        }
        return result;
    }

    @Override
    public void onResults(Collection<TelematicsProvider.TelematicsReading> states) {
        VehicleInterface.VehicleStatus status = null;
        synchronized (SyncLock.LOCK) {
            // Same pattern as the other helper callbacks: the selected status is updated under the
            // lock and notified afterwards. A null status is skipped by notifyVehicleStatus. The
            // setState error path later replaces the permission set with an empty one.
            if (accessGrantId != null) {
                status = getSelectedVehicleStatus();
                if (status != null) {
                    status.setPermissions(states);
                }
            }
        }
        notifyVehicleStatus(status);
    }

    @Override
    public void cancelAll() {
        // Discovery is cleared before the connection is closed, and each step writes its own
        // app-cancel log event.
        cancelDiscovery();
        cancelConnection();
    }

    @Override
    public void setHandler(VehicleDetails details) {
        VehicleInterface.VehicleStatus status = null;
        synchronized (SyncLock.LOCK) {
            // The vehicle details survive normal transitions through setStateWithRssi, but any
            // error state clears them through setState.
            if (accessGrantId != null) {
                status = getSelectedVehicleStatus();
                if (status != null) {
                    status.setVehicleDetails(details);
                }
            }
        }
        notifyVehicleStatus(status);
    }

    @Override
    @NonNull
    public JalnoRo getVehicleControl() {
        return vehicleControl;
    }

    @NonNull
    @Override
    public BleEvents getBleController() {
        return bleController;
    }

    @Override
    public void searchAndConnect() {
        // Requires a prior successful loadAccessGrant. With no grant selected, it logs
        // connectionFailed and does nothing else.
        synchronized (SyncLock.LOCK) {
            if (accessGrantId != null && !accessGrantId.isEmpty()) {
                DeviceSession entry = sessionsByEntryId.get(accessGrantId);
                // The device ID, the lease token and its blob all come from the session built in
                // loadAccessGrant, and both lease parts must be non-null to start.
                if (entry != null && entry.getLeaseToken() != null && entry.getLeaseTokenBlob() != null) {
                    reportInfo(StatusMessageKeys.connectionStartedByApp, "Interface started search & connect");
                    bleController.searchAndConnect(
                            entry.getDeviceId(),
                            entry.getLeaseToken(),
                            entry.getLeaseTokenBlob());
                } else {
                    reportError(StatusMessageKeys.connectionFailed, "Missing lease information");
                    // This LEASE_DATA_ERROR status is a fresh object that never enters the maps.
                    // It goes straight to the listener while LOCK is held, and the stored status
                    // keeps its state.
                    VehicleInterface.VehicleStatus status = new VehicleInterface.VehicleStatus(accessGrantId, "Unknown vehicle");
                    status.setState(VehicleInterface.ConnectionState.LEASE_DATA_ERROR,
                            "Cannot connect, malformed keyring entries for ID.");
                    interfaceConfig.listener.updateVehicleStatus(status);
                }
            } else {
                SdkLog.logEvent(StatusMessageKeys.connectionFailed, LogLevel.ERROR,
                        "Call to searchAndConnect() failed because no access grant ID was selected before");
            }
        }
    }

    @Override
    public void onReading(KeyholderReading keyholderReading) {
        VehicleInterface.VehicleStatus status = null;
        synchronized (SyncLock.LOCK) {
            // A keyholder reading is kept on the selected status until the next error state clears
            // it through setState.
            if (accessGrantId != null) {
                status = getSelectedVehicleStatus();
                if (status != null) {
                    status.setKeyholderReading(keyholderReading);
                }
            }
        }
        notifyVehicleStatus(status);
    }

    @Override
    public void onDeviceChanged(BleEvents.ConnectionInfo connInfo) {
        VehicleInterface.VehicleStatus status = null;
        synchronized (SyncLock.LOCK) {
            // The optional raw listener receives every controller event before any filtering,
            // including events that are dropped below.
            if (interfaceConfig.sorcListener != null) {
                interfaceConfig.sorcListener.onDeviceChanged(connInfo);
            }
            UUID previousSorcUuid = selectedSorcUuid;
            // After a grant switch, teardown states from the old SORC are dropped. The first other
            // event from it, for example SEARCHING, clears selectedSorcUuid and is processed
            // normally.
            if (previousSorcUuid != null && previousSorcUuid.equals(connInfo.getId())) {
                // ignore the shutdown of the connection to the previously selected vehicle
                if (connInfo.getState().equals(BleEvents.ConnectionState.REMOVED) ||
                        connInfo.getState().equals(BleEvents.ConnectionState.UNAVAILABLE) ||
                        connInfo.getState().equals(BleEvents.ConnectionState.DISCONNECTING) ||
                        connInfo.getState().equals(BleEvents.ConnectionState.ERROR)) {
                    return;
                }
                selectedSorcUuid = null;
            }
            // Events from UUIDs outside the loaded keyring are dropped when no raw listener is
            // set. Otherwise a placeholder is stored, so later events for that SORC update the
            // same object.
            status = vehicleStatusByUuid.get(connInfo.getId());
            if (status == null) {
                if (interfaceConfig.sorcListener == null) {
                    return;
                }
                // unknown device, use anonymous state entry
                status = new VehicleInterface.VehicleStatus(
                        "Unknown access grant", "Unknown vehicle");
                vehicleStatusByUuid.put(connInfo.getId(), status);
            }
            ConnectionState newState = mapConnectionState(connInfo);
            // Error states go through setState, which records the controller message; normal
            // states go through setStateWithRssi, which also drives handleStateChange.
            if (newState.isError()) {
                // setState also clears doors, start state, keyholder reading, details, permissions
                // and RSSI.
                status.setState(newState, connInfo.getMessage());
                LogLevel level = LogLevel.ERROR;
                StatusMessageKeys eventType = StatusMessageKeys.connectionFailed;
                String message = "Failed connection setup";
                // The state before the error picks the log message. For example, SEARCHING
                // followed by LINK_LAYER_ERROR logs discoveryFailed, CONNECTED followed by
                // REMOTE_GONE logs "lost unexpectedly", and any other prior state keeps "Failed
                // connection setup".
                switch (status.getPreviousState()) {
                    case SEARCHING_OVERDUE:
                    case SEARCHING:
                        eventType = StatusMessageKeys.discoveryFailed;
                        message = "Failed vehicle discovery";
                        break;
                    case CONNECTED:
                        eventType = StatusMessageKeys.connectionFailed;
                        message = "Connection to vehicle lost unexpectedly";
                        break;
                }
                LogEntry error = createLogEntry(eventType, level, message);
                error.with(DetailKeys.error, status.getState().name());
                error.with(DetailKeys.deviceStatus, getDeviceState().name());
                SdkLog.log(error.build());
            } else {
                status.setStateWithRssi(newState, connInfo.getRssi());
                handleStateChange(status, connInfo);
            }
        }
        // Runs after the lock is released. The early returns above skip the notification entirely.
        notifyVehicleStatus(status);
    }

    @Override
    public void onGrantResult(UUID sorcUuid, short messageType, BleEvents.GrantResult result, String message) {
        // Grant results are only forwarded to the optional raw listener and never touch a
        // VehicleStatus.
        synchronized (SyncLock.LOCK) {
            if (interfaceConfig.sorcListener != null) {
                interfaceConfig.sorcListener.onGrantResult(sorcUuid, messageType, result, message);
            }
        }
    }

    @Override
    public void onStateChanged(JalnoRo.DoorsState doorsState, JalnoRo.EngineStartState startState) {
        VehicleInterface.VehicleStatus status = null;
        synchronized (SyncLock.LOCK) {
            if (accessGrantId != null) {
                status = getSelectedVehicleStatus();
                if (status != null) {
                    // Door and start state are reset to their UNKNOWN values by every error state,
                    // through setState.
                    status.setDoorAndStartState(doorsState, startState);
                }
            }
        }
        notifyVehicleStatus(status);
    }

    @Override
    public void onStatusChanged(BleEvents.ErrorCode errorCode, String message) {
        // Both listeners are called while holding LOCK. Bluetooth power changes are then logged
        // outside it, as separate INFO entries.
        synchronized (SyncLock.LOCK) {
            if (interfaceConfig.sorcListener != null) {
                interfaceConfig.sorcListener.onStatusChanged(errorCode, message);
            }
            interfaceConfig.listener.updateDeviceStatus(mapDeviceStatus(errorCode), message);
        }
        if (BleEvents.ErrorCode.DEVICE_DEACTIVATED.equals(errorCode)) {
            SdkLog.log(new LogEntry(
                    StatusMessageKeys.bluetoothPoweredOFF, LogLevel.INFO, "User deactivated Bluetooth").build());
        }
        if (BleEvents.ErrorCode.BLUETOOTH_TURNED_ON.equals(errorCode)) {
            SdkLog.log(new LogEntry(
                    StatusMessageKeys.bluetoothPoweredON, LogLevel.INFO, "User activated Bluetooth").build());
        }
    }

    @Override
    public void setLoggingEnabled(boolean status) {
        // Only toggles the SDK's logging; the controller mode chosen at build time is unchanged.
        bleController.getLogger().setLoggingEnabled(status);
    }

    public void cancelConnection() {
        SdkLog.logEvent(StatusMessageKeys.connectionCancelledByApp, LogLevel.INFO, "Canceling any active connection");
        // The message is logged before the controller is asked to close the connection.
        bleController.closeConnection();
    }

    public void cancelDiscovery() {
        SdkLog.logEvent(StatusMessageKeys.discoveryCancelledByApp, LogLevel.INFO, "Canceling all discovery");
        bleController.clearDiscovery();
    }

    /**
     * Used for the deviceStatus detail in log entries. Unlike mapDeviceStatus, it reports
     * SG_QUEUE_LIMIT_REACHED as DEVICE_ERROR, and unlisted codes also fall to DEVICE_ERROR.
     */
    public DeviceState getDeviceState() {
        synchronized (SyncLock.LOCK) {
            BleEvents.ErrorCode errorCode = bleController.getState();
            switch (errorCode) {
                default:
                case DEVICE_ERROR:
                case SG_QUEUE_LIMIT_REACHED:
                    return DeviceState.DEVICE_ERROR;
                case UNAVAILABLE:
                    return DeviceState.DEVICE_NOT_SUPPORTED;
                case DEVICE_DEACTIVATED:
                    return DeviceState.DEVICE_DEACTIVATED;
                case PERFORMACE_WARNING:
                case NO_ERROR:
                case BLUETOOTH_TURNED_ON:
                    return DeviceState.DEVICE_AVAILABLE;
                case PERMISSION_ERROR:
                    return DeviceState.DEVICE_PERMISSION_ERROR;
            }
        }
    }

    @Override
    @NonNull
    public TelematicsProvider getAccessManager() {
        return accessManager;
    }
}
