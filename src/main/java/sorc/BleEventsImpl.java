package sorc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.beacon.BeaconScanner;
import app.beacon.MockSessionLayer;
import ble.BleSessionLayer;
import ble.Connection;
import ble2.BleScanner;
import ble2.SorcScanner;
import ble2.SyncLock;
import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkRequestBuilder;
import logging.SdkLog;
import logging.LogEntry;
import logging.Logger;
import logging.LogField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implementation of the {@link BleEvents} interface. This class implements
 * the {@link Connection.Listener} and {@link SorcScanner.Listener} interfaces
 * which provide link-layer and advertising information respectively for the
 * SORC discovery and communication mechanisms.
 */
@SuppressWarnings("SynchronizeOnNonFinalField")
class BleEventsImpl
        implements BleEvents, SorcScanner.Listener, Connection.Listener, BleMockController, Logger {

    private final static String TAG = BleEventsImpl.class.getSimpleName();
    // Lock used to structure interactions between threads
    private final Object lock = SyncLock.LOCK;
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case, so the intent is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                synchronized (lock) {
                    switch (state) {
                        // TURNING_OFF is handled like OFF, so the scanner and session are stopped
                        // before the adapter goes away. TURNING_ON is ignored until STATE_ON.
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            SdkLog.log(new LogEntry(SdkLog.LogEvent.bluetoothPoweredOFF, LogLevel.INFO, "Bluetooth deactivated by user").build());
                            onBluetoothDeactivated();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            SdkLog.log(new LogEntry(SdkLog.LogEvent.bluetoothPoweredON, LogLevel.INFO, "Bluetooth activated by user").build());
                            onBluetoothActivated();
                            break;
                    }
                }
            }
        }
    };
    private Context context;
    private BleConfig config = null;
    private SorcListener listener = null;
    private BulkHandler bulkHandler = null;
    private boolean initialized = false;
    private Map<UUID, ConnectionInfo> devicesById = new HashMap<>();
    // Never contains consumed devices.
    private Set<UUID> requestedIds = new HashSet<>();
    // Discovery IDs waiting for Bluetooth to become available, or null.
    private Set<UUID> discoveryIds = null;
    /**
     * The last BluetoothDevice reported by the scanner for each ID, used by
     * connectToCurrentDevice().
     */
    private Map<UUID, BluetoothDevice> bluetoothDevices = new HashMap<>();
    private List<Short> queuedGrants = new ArrayList<>();
    private ErrorCode state = ErrorCode.UNAVAILABLE;
    /**
     * Set when Bluetooth deactivation closes a live session, so onConnectionLost() does not
     * reconnect. It is cleared on activation or after that loss is handled.
     */
    private boolean suppressReconnect = false;
    /**
     * Counts failed connect attempts in onDeviceError(). It is reset on a successful connection,
     * on a switch to another ID, and on Bluetooth state changes.
     */
    private int connectAttempts = 0;
    private Map<String, Registry> interceptors = new HashMap<>();
    // state
    private Connection connection = null;
    private ConnectionInfo currentDevice = null;
    private LeaseToken leaseRequest = null;
    private LeaseTokenBlob leaseParams = null;
    /**
     * The device to switch to once the current session has finished closing.
     */
    private ConnectionInfo scheduledDevice = null;
    private SorcScanner scanner = null;

    BleEventsImpl(Context context, BleConfig config, SorcListener listener) {
        this.config = config;
        this.listener = listener;
        this.context = context;
        initialize();
    }

    private void initialize() {
        // The log level is set first, so the initialization entry already uses the configured
        // level.
        SdkLog.setLogLevel(config.getLogLevel());
        ErrorCode initialState;

        // If BLE PHY exists at all ...
        if (context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final BluetoothManager mgr =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = mgr.getAdapter();
            final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered only when BLE exists. close() tolerates the unregister
            // failure in the other case.
            context.registerReceiver(bluetoothReceiver, intentFilter);

            // Without the BLE feature the scanner stays null, and isScannerBlocked() covers that
            // case.
            scanner = config.isMockMode()
                    ? new BeaconScanner(this, config)
                    : new BleScanner(this, adapter, config);

            // Whether or not it is enabled at this point, we can still
            // react to the user later switching it on.
            if (adapter.isEnabled())
                initialState = ErrorCode.NO_ERROR;
            else {
                initialState = ErrorCode.DEVICE_DEACTIVATED;
            }
        } else {
            initialState = ErrorCode.UNAVAILABLE;
        }

        state = initialState;
        // initialized is set before logging. Every public entry point returns early, or logs
        // "Interface closed", when it is false.
        initialized = true;
        logInitialization();
    }

    /**
     * Re-adds the current device to the requested IDs unless it is
     * {@link ConnectionState#CONNECTED}, in error or disconnecting.
     * Call to this method MUST be in a locking synchronized block.
     */
    private void keepCurrentDeviceRequested() {
        // This keeps a device that is still being searched for or connected in requestedIds when a
        // discovery clear or replace empties the set, so the scanner keeps looking for it.
        if (currentDevice != null && currentDevice.getState() !=
                ConnectionState.CONNECTED
                && currentDevice.getState() != ConnectionState.ERROR
                && currentDevice.getState() != ConnectionState.DISCONNECTING)
            requestedIds.add(currentDevice.getId());
    }

    /**
     * Creates a new {@link ConnectionInfo} for the given {@link UUID}.
     */
    private ConnectionInfo createDevice(UUID deviceId) {
        synchronized (lock) {
            ConnectionInfo device = new ConnectionInfo(deviceId);
            devicesById.put(deviceId, device);
            requestedIds.add(deviceId);

            // Re-synch the scanner, but only if it is valid..
            if (scanner != null)
                scanner.setDeviceIds(getAllRequestedIds());

            if (isBluetoothUnavailable())
                device.updateError(ConnectionError.BT_INTERFACE_GONE);
            else if (!isScannerBlocked()) {
                device.updateState(ConnectionState.SEARCHING);
                scanner.start();
            } else
                device.updateError(ConnectionError.LINK_LAYER_ERROR);

            return device;
        }
    }

    /**
     * Returns true if Bluetooth is no longer available to this library's
     * services, due to deactivation, permissions, or unsupported hardware.
     */
    private boolean isBluetoothUnavailable() {
        // Each getState() call re-reads the adapter and rewrites state. This check therefore
        // refreshes the cached value that isScannerBlocked() reads next.
        return
                getState() == ErrorCode.DEVICE_DEACTIVATED ||
                        getState() == ErrorCode.PERMISSION_ERROR ||
                        getState() == ErrorCode.UNAVAILABLE;
    }

    /**
     * Attempts to restart a search & connect operation for a given $ID.
     * Returns true if an active operation should remain present in order to
     * continue trying to satisfy the request.
     * <p>
     * Call to this method MUST be in a locking synchronized block.
     *
     * @param deviceId The id from a search & connect operation.
     * @return true if the active operation should remain.
     */
    private boolean resumeSearchAndConnect(UUID deviceId) {
        // Continues the operation if it applies to the current or the
        // scheduled ID
        boolean resumed = false;

        // An error on the current device resets it to UNAVAILABLE, so the branch below restarts
        // scanning for it.
        if (currentDevice != null && deviceId.equals(currentDevice.getId())) {
            resumed = true;

            // Restart if needed
            if (currentDevice.getError() != ConnectionError.NO_ERROR) {
                SdkLog.info(TAG, "Starting new S&C after error " +
                        currentDevice.getError().toString() + " for SORC " +
                        currentDevice.getId().toString());
                currentDevice.updateState(ConnectionState.UNAVAILABLE);
            }

            if (isBluetoothUnavailable())
                currentDevice.updateError(ConnectionError.BT_INTERFACE_GONE);
            else if (!isScannerBlocked()) {
                // A SEARCHING device gets its scanner restarted. CONNECTING, CONNECTED and
                // AVAILABLE devices are left untouched.
                if (currentDevice.getState() != ConnectionState.UNAVAILABLE) {
                    if (currentDevice.getState() == ConnectionState.SEARCHING)
                        startScanning();
                    SdkLog.info(TAG, String.format(Locale.US, "Redundant call to S&C," +
                            " already %s ...", currentDevice.getState().name()));

                } else {
                    SdkLog.info(TAG, "Starting scanner for unavailable SORC...");
                    startScanning();
                    currentDevice.updateState(ConnectionState.SEARCHING);
                }
            } else
                currentDevice.updateError(ConnectionError.LINK_LAYER_ERROR);

            listener.onDeviceChanged(currentDevice);

        } else if (scheduledDevice != null && deviceId.equals(scheduledDevice.getId())) {
            resumed = true;
            SdkLog.info(TAG, "Redundant call to S&C, already scheduled...");
            listener.onDeviceChanged(scheduledDevice);
        }

        // true makes searchAndConnect() return without replacing the lease or the device.
        return resumed;
    }

    /**
     * Gets the union of all requested and used IDs.
     */
    private Set<UUID> getAllRequestedIds() {
        // The scanner filter must include interceptor-consumed IDs, or interceptors stop receiving
        // results. For example, requested {A} and consumed {B} give the filter {A, B}.
        final Set<UUID> ids = new HashSet<>();
        ids.addAll(requestedIds);
        ids.addAll(getConsumedDeviceIds());
        return ids;
    }

    /**
     * Gets the IDs of all devices consumed by the registered interceptors.
     */
    private Set<UUID> getConsumedDeviceIds() {
        final Set<UUID> ids = new HashSet<>();
        for (Registry registry : interceptors.values())
            ids.addAll(registry.getConsumedDeviceIds());
        return ids;
    }

    /**
     * Called whenever a discovery operation begins, to pre-populate the
     * device list with all currently known devices discovered in past ops.
     */
    private Map<UUID, ConnectionInfo> refreshDevices() {
        // The returned map replaces devicesById. Untracked devices are reported as REMOVED and
        // left out of it.
        Map<UUID, ConnectionInfo> refreshedDevices = new HashMap<>();

        try {
            for (ConnectionInfo device : devicesById.values()) {
                if (isTracked(device.getId())) {
                    // Only stale search states are restarted. AVAILABLE and connected devices keep
                    // their state.
                    if (device.getState() == ConnectionState.UNAVAILABLE
                            || device.getState() == ConnectionState.SEARCHING_OVERDUE) {
                        device.setState(ConnectionState.SEARCHING);
                        notifyDeviceChanged(device);
                    }
                    refreshedDevices.put(device.getId(), device);
                } else {
                    device.setState(ConnectionState.REMOVED);
                    device.setRssi(0);
                    device.setError(ConnectionError.NO_ERROR);
                    device.setMessage("Removed from scan filter.");
                    notifyDeviceChanged(device);
                }
            }
        } catch (ConcurrentModificationException e) {
            SdkLog.error(TAG, e);
        }

        // Every requested ID gets an entry, so the listener hears about IDs never seen before.
        for (UUID id : requestedIds)
            if (!refreshedDevices.containsKey(id)) {
                ConnectionInfo device = new ConnectionInfo(id);
                device.setState(ConnectionState.SEARCHING);
                refreshedDevices.put(device.getId(), device);
                notifyDeviceChanged(device);
            }

        return refreshedDevices;
    }


    /**
     * Triggered by the interface when the mobile user actively disables
     * bluetooth. Marks all devices with {@link ConnectionError#BT_INTERFACE_GONE},
     * or closes the connection, if any.
     */
    private void onBluetoothDeactivated() {
        SdkLog.debug(TAG, "BT deactivated, processing ...");

        synchronized (lock) {
            connectAttempts = 0;

            // Kill scanner, if any
            if (scanner != null) {
                scanner.stop();
                scanner = null;
            }

            if (connection == null) {
                // Both STATE_TURNING_OFF and STATE_OFF reach this method. Because state is set to
                // DEVICE_DEACTIVATED at the end, the second call skips marking the devices again.
                if (state != ErrorCode.DEVICE_DEACTIVATED) {
                    bluetoothDevices.clear();
                    try {
                        for (ConnectionInfo device : devicesById.values()) {
                            device.updateError(ConnectionError.BT_INTERFACE_GONE);
                            notifyDeviceChanged(device);
                        }
                    } catch (ConcurrentModificationException e) {
                        SdkLog.error(TAG, e);
                    }
                }
            } else {
                // A live connection is closed with reconnects suppressed. onConnectionLost() then
                // takes its Bluetooth-off branch instead of searching for the device again.
                suppressReconnect = true;
                stopAll();
            }

            // This assignment must come after the check above, which needs the state from before
            // the deactivation.
            state = ErrorCode.DEVICE_DEACTIVATED;
            notifyStatus(state, "Bluetooth deactivated on phone.");
        }
    }

    /**
     * Triggered by the interface when the mobile user actively activates
     * bluetooth. Recreates the scanner and resumes the pending discovery or
     * the search for all devices currently requested.
     */
    private void onBluetoothActivated() {
        SdkLog.debug(TAG, "BT activated, processing ...");

        synchronized (lock) {
            // suppressReconnect and connectAttempts are reset before the early return, so a later
            // connection loss is not suppressed by a stale flag.
            suppressReconnect = false;
            connectAttempts = 0;
            // The handler only acts after a recorded deactivation. STATE_ON while state is still
            // NO_ERROR changes nothing.
            if (state != ErrorCode.DEVICE_DEACTIVATED)
                return; // Nothing to be done here if BT was already on ..

            try {
                // Devices are set to UNAVAILABLE first, so the SEARCHING updates below are real
                // state transitions.
                for (ConnectionInfo device : devicesById.values())
                    device.updateState(ConnectionState.UNAVAILABLE);
            } catch (ConcurrentModificationException e) {
                SdkLog.error(TAG, e);
            }

            recreateScanner();
            keepCurrentDeviceRequested();
            if (discoveryIds != null) {
                // The pending IDs are taken out and the state is set first. Otherwise
                // startDiscovery() would see the IDs as pending and the scanner as blocked.
                List<UUID> ids = new ArrayList<>(discoveryIds);
                discoveryIds = null;
                state = ErrorCode.NO_ERROR;
                startDiscovery(ids);
            }

            else if (!requestedIds.isEmpty()) {
                try {
                    for (ConnectionInfo device : devicesById.values()) {
                        device.updateState(ConnectionState.SEARCHING);
                        notifyDeviceChanged(device);
                    }
                } catch (ConcurrentModificationException e) {
                    SdkLog.error(TAG, e);
                }

                scanner.setDeviceIds(getAllRequestedIds());
                scanner.start();
            }

            // The listener receives BLUETOOTH_TURNED_ON before NO_ERROR, in this order.
            notifyStatus(ErrorCode.BLUETOOTH_TURNED_ON, "Bluetooth activated on " +
                    " phone.");

            state = ErrorCode.NO_ERROR;
            notifyStatus(state, "Operational.");
        }
    }

    /**
     * Recover after a connection loss event
     */
    private void onConnectionLost() {

        // Inform interceptors that connection has been lost
        for (Registry registry : interceptors.values()) {
            // Inform interceptors that they must end their comms
            SdkLog.info(TAG, "Informing interceptor of disconnect: " + registry.name());
            // Interceptors are told first, so they end their exchange before the current device is
            // cleared.
            registry.handleDisconnect();
        }

        SdkLog.LogEvent logEvent = SdkLog.LogEvent.connectionDisconnected;
        LogLevel logLevel = LogLevel.ERROR;
        String sorcId = currentDevice.getId().toString();
        String bleDeviceStatus = BluetoothAdapter.getDefaultAdapter().isEnabled() ? "enabled" : "disabled";
        String logMessage = BluetoothAdapter.getDefaultAdapter().isEnabled() ? "Connection to remote lost" : "Connection to remote lost after BLE was disabled";

        // DISCONNECTING as the previous state means closeConnection() asked for this loss.
        // !initialized means close() is running. In both cases the device is dropped instead of
        // being reconnected.
        if (currentDevice.getPreviousState() == ConnectionState.DISCONNECTING || !initialized) {
            // Regular disconnect or closed interface
            logLevel = LogLevel.INFO;
            currentDevice.updateState(ConnectionState.REMOVED);
            listener.onDeviceChanged(currentDevice);
            devicesById.remove(currentDevice.getId());
            currentDevice = null;
            connection = null;
            logMessage = "Disconnected successfully";
            // The scheduled successor is only started while the interface is still open.
            if (initialized && scheduledDevice != null) {
                switchDevice(scheduledDevice);
                scheduledDevice = null;
            }
        } else {
            // A Bluetooth error occured during a session other than a disconnect process
            if (hasFatalError()) {
                // If this was a final connection error then remove this device
                if (!ConnectionState.CONNECTED.equals(currentDevice.getPreviousState())) {
                    logEvent = SdkLog.LogEvent.connectionFailed;
                    logMessage = "Connection to remote failed";
                }
                scanner.stop();
                if (currentDevice != null)
                    devicesById.remove(currentDevice.getId());
                currentDevice = null;
                suppressReconnect = false;
                connection = null;
                // A fatal error also drops any scheduled successor.
                scheduledDevice = null;
            } else {
                // Reconnect connection unless the error was controlled by BT being turned off
                connection = null;

                if (!suppressReconnect && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // The listener sees REMOTE_GONE and then SEARCHING, as two separate updates.
                    currentDevice.updateError(ConnectionError.REMOTE_GONE);
                    listener.onDeviceChanged(currentDevice);
                    currentDevice.updateState(ConnectionState.SEARCHING);
                    listener.onDeviceChanged(currentDevice);

                    // If the scanner still reports the device as AVAILABLE, the connection is
                    // rebuilt without a new scan.
                    if (scanner.getResult(currentDevice.getId()) != null && scanner.getResult(currentDevice.getId()).getState() == ConnectionState.AVAILABLE) {
                        SdkLog.debug(TAG, "Lost connection unexpectedly, trying to " +
                                "reconnect ...");
                        connectToCurrentDevice();
                    } else {
                        SdkLog.debug(TAG, "Lost connection unexpectedly, trying to " +
                                "find again on scanner ...");
                        startScanning();
                    }
                } else {
                    SdkLog.debug(TAG, "Lost connection after BT was " +
                            "turned off, closing connection ...");
                    // The flag is cleared first. connection is already null, so
                    // onBluetoothDeactivated() takes its no-connection branch.
                    suppressReconnect = false;
                    onBluetoothDeactivated();
                }
            }
        }

        SdkLog.log(new LogEntry(logEvent, logLevel, logMessage).with(LogField.sorcID, sorcId).with(LogField.bleDeviceStatus, bleDeviceStatus).build());
        if (!initialized)
            SdkLog.logEvent(SdkLog.LogEvent.interfaceClosed, LogLevel.INFO, "Interface closed");
    }

    /**
     * Handles a device error reported by the connection, depending on the
     * state of the current device.
     */
    private void onDeviceError() {
        // connection is dropped first. From here on, onStateChanged() ignores late events from the
        // failed session.
        connection = null;

        if (currentDevice != null) {

            // A device that was connected goes back to SEARCHING. onScanResults() reconnects it
            // when it is seen as AVAILABLE again.
            if (currentDevice.getState() == ConnectionState.CONNECTED) {
                SdkLog.debug(TAG, "Device error while connected, trying to reconnect ..");
                currentDevice.updateError(ConnectionError.LINK_LAYER_ERROR);
                notifyDeviceChanged(currentDevice);
                currentDevice.updateState(ConnectionState.SEARCHING);
                notifyDeviceChanged(currentDevice);
                scanner.start();

            } else if (currentDevice.getState() == ConnectionState.DISCONNECTING) {
                SdkLog.debug(TAG, "Device error during disconnect...");
                currentDevice.updateState(ConnectionState.UNAVAILABLE);
                notifyDeviceChanged(currentDevice);

                // When close() is running, no scheduled switch is started.
                if (!initialized)
                    SdkLog.logEvent(SdkLog.LogEvent.interfaceClosed, LogLevel.INFO, "Interface closed");
                else if (scheduledDevice != null) {
                    SdkLog.info(TAG, "Switching to scheduled SORC after interface " +
                            "error on disconnect...");
                    switchDevice(scheduledDevice);
                }

            } else {
                // This is an equality check against the configured maximum. With a maximum of 3,
                // errors one to three raise AUTO_RECONNECT_FAIL (the counter goes 1, 2, 3), and
                // the fourth raises CONNECT_FINAL_FAIL, which hasFatalError() treats as fatal. The
                // counter then stays at 3, so every later error is final until something resets
                // it. With a maximum of 0, the first error is final.
                if (connectAttempts == config.getMaxConnectAttempts()) {
                    currentDevice.updateError(ConnectionError.CONNECT_FINAL_FAIL);
                    SdkLog.debug(TAG, "Final device error trying to connect " +
                            config.getMaxConnectAttempts() + "  times, raising CONNECT_FINAL_FAIL");
                } else {
                    connectAttempts++;
                    currentDevice.updateError(ConnectionError.AUTO_RECONNECT_FAIL);
                    SdkLog.debug(TAG, "Device error trying to connect " +
                            connectAttempts + " times, raising AUTO_RECONNECT_FAIL");
                }

                // Stop the scanner.
                notifyDeviceChanged(currentDevice);
                scanner.stop();
            }
        }
    }

    /**
     * Returns true if there is no scanner or the Bluetooth state prevents
     * scanning.
     */
    private boolean isScannerBlocked() {
        // Unlike isBluetoothUnavailable(), this also blocks on DEVICE_ERROR and on a missing
        // scanner.
        return scanner == null || state == ErrorCode.UNAVAILABLE ||
                state == ErrorCode.DEVICE_DEACTIVATED ||
                state == ErrorCode.PERMISSION_ERROR ||
                state == ErrorCode.DEVICE_ERROR;
    }

    /**
     * Creates a new connection to the currently requested device.
     */
    private void connectToCurrentDevice() {
        synchronized (lock) {
            // CONNECTING is set before the session is created, so onScanResults() skips this
            // device while the connection is being built.
            currentDevice.updateState(ConnectionState.CONNECTING);

            SdkLog.log(new LogEntry(SdkLog.LogEvent.connectionStarted, LogLevel.INFO,
                    "Starting connection").with(LogField.sorcID, currentDevice.getId().toString()).build());

            if (config.isMockMode()) {
                connection = new MockSessionLayer(this, config);
                // The BluetoothDevice comes from the last scan result stored in bluetoothDevices.
                // For an ID never reported by the scanner, the map lookup yields null.
                connection.connect(bluetoothDevices.get(currentDevice.getId()),
                        leaseRequest, leaseParams);

            } else {
                connection = new BleSessionLayer(context, this, config);
                connection.connect(bluetoothDevices.get(currentDevice.getId()),
                        leaseRequest, leaseParams);
            }
        }
    }

    /**
     * Retrieves information on the current device, connection phase, and
     * identity, and uses it to print a log line.
     */
    private void logInitialization() {
        SdkLog.log(
                new LogEntry(SdkLog.LogEvent.interfaceInitialized, LogLevel.INFO,
                        "Interface sorcManagerInitialized").
                        with(LogField.initialLogLevel, config.getLogLevel().name()).
                        with(LogField.bleDeviceStatus, state.name()).
                        with(LogField.mockMode, config.isMockMode() ? "enabled" : "disabled").
                        with(LogField.androidSdkVersion, String.valueOf(Build.VERSION.SDK_INT)).
                        with(LogField.phoneModel, Build.MANUFACTURER + " (" +
                                Build.MODEL + ")").
                        with(LogField.secureAccessVersion, String.format(Locale.US, "%s:%s",
                                "com.example.ble",
                                "2.15.1")).build());

        if (state == ErrorCode.UNAVAILABLE)
            SdkLog.log(new LogEntry(SdkLog.LogEvent.bluetoothUnsupported, LogLevel.ERROR,
                    "This device does not support BLE").build());
        if (state == ErrorCode.PERMISSION_ERROR)
            SdkLog.log(new LogEntry(SdkLog.LogEvent.bluetoothUnauthorized, LogLevel.ERROR,
                    "Bluetooth permissions are missing").build());
    }

    /**
     * Recreates the scanner. Returns true if the Bluetooth adapter is
     * enabled, false if not.
     *
     * @return whether the adapter is enabled
     */
    private boolean recreateScanner() {
        final BluetoothManager mgr =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = mgr.getAdapter();

        scanner = config.isMockMode()
                ? new BeaconScanner(this, config)
                : new BleScanner(this, adapter, config);

        return adapter.isEnabled();
    }

    /**
     * Notifies the {@link #listener}, if any, of a status change.
     */
    private void notifyStatus(ErrorCode error, String status) {
        if (listener != null)
            listener.onStatusChanged(error, status);
    }

    /**
     * Returns true if there is a {@link ConnectionInfo} object being tracked
     * for the given $id in any way. This means it needs to be requested,
     * connected, or have a reference for rebuilding.
     */
    private boolean isTracked(UUID deviceId) {
        return (
                (currentDevice != null && deviceId.equals(currentDevice.getId())) ||
                        (scheduledDevice != null && deviceId.equals(scheduledDevice.getId())) ||
                        requestedIds.contains(deviceId));
    }

    /**
     * Returns true for any error which is generally not recoverable.
     */
    private boolean hasFatalError() {
        if (currentDevice == null) return false;

        // Only these errors are recoverable. Anything else, for example CONNECT_FINAL_FAIL or
        // BT_INTERFACE_GONE, counts as fatal.
        switch (currentDevice.getError()) {
            case NO_ERROR:
            case REMOTE_CLOSE:
            case LINK_LAYER_ERROR:
            case REMOTE_ERROR:
            case REMOTE_GONE:
            case AUTO_RECONNECT_FAIL:
                return false;

            default:
                return true;
        }
    }

    /**
     * Checks all arguments to {@link #searchAndConnect(UUID, LeaseToken, LeaseTokenBlob)}
     * to ensure the search and connect process should proceed.
     *
     * @param deviceId         the ID of the SORC with which a connection is being
     *                         requested.
     * @param leaseRequest   the lease request/renewal to be used in the connection
     *                         sequence.
     * @param leaseParams the tokens and parameters to be used in the
     *                         lease validation sequence.
     */
    private boolean isValidSearch(UUID deviceId, LeaseToken leaseRequest,
                                  LeaseTokenBlob leaseParams) {
        // In mock mode the lease objects may be null. Otherwise both must be present.
        return deviceId != null && (
                config.isMockMode() ||
                        (leaseRequest != null && leaseParams != null));
    }

    /**
     * Makes the given device the current one. The previous current device is
     * removed from all tracking sets, and the new one is either connected
     * right away, if available, or searched for by the scanner.
     *
     * @param newActiveDevice the new {@link BleEvents.ConnectionInfo} to switch to, may be null.
     * @see #resumeSearchAndConnect(UUID)
     */
    private void switchDevice(ConnectionInfo newActiveDevice) {
        synchronized (lock) {
            // Disconnect and roll over to new device
            SdkLog.debug(TAG, String.format(Locale.US,
                    "Switching SORC from '%s' to '%s'",
                    (currentDevice == null ? "null" : currentDevice.getId().toString()),
                    (newActiveDevice == null ? "null" : newActiveDevice.getId().toString())));

            if (currentDevice != null) {
                // The attempt counter is kept when switching to the same ID, so the retry limit
                // still applies. It is reset for any other device.
                if (newActiveDevice == null || !currentDevice.getId().equals(newActiveDevice.getId()))
                    connectAttempts = 0;

                SdkLog.debug(TAG, "Removing SORC " + currentDevice.getId().toString());
                // The old device is removed from every set, and the scanner filter is rebuilt, so
                // the scanner stops looking for it.
                devicesById.remove(currentDevice.getId());
                bluetoothDevices.remove(currentDevice.getId());
                requestedIds.remove(currentDevice.getId());
                if (discoveryIds != null)
                    discoveryIds.remove(currentDevice.getId());
                if (scanner != null)
                    scanner.setDeviceIds(getAllRequestedIds());
            }

            currentDevice = newActiveDevice;
            if (currentDevice != null) {
                if (currentDevice.equals(scheduledDevice))
                    scheduledDevice = null;

                // If immediately available, rebuild connection.
                if (currentDevice.getState() == ConnectionState.AVAILABLE) {
                    SdkLog.info(TAG, "Now switching connection to already available " +
                            "new SORC " + newActiveDevice.getId());
                    connectToCurrentDevice();

                    // Otherwise, make sure the scanner is re-synched and
                    // re-activated
                } else {
                    SdkLog.info(TAG, "Now scanning for unavailable new SORC "
                            + newActiveDevice.getId());
                    // The scanner may be null after Bluetooth was turned off.
                    if (scanner == null)
                        recreateScanner();
                    scanner.setDeviceIds(getAllRequestedIds());
                    scanner.start();
                }
            }
        }
    }

    /**
     * See {@link BleEvents#searchAndConnect(UUID,
     * LeaseToken, LeaseTokenBlob)}.
     */
    @Override
    public void searchAndConnect(UUID deviceId, LeaseToken leaseRequest, LeaseTokenBlob leaseParams) {
        ConnectionInfo newDevice;
        synchronized (lock) {

            // Calls after close() or with invalid arguments return silently, and the listener is
            // not notified.
            if (!initialized || !isValidSearch(deviceId, leaseRequest, leaseParams))
                return;

            else if (scanner == null) {
                recreateScanner();
            }

            // Check for redundant request of the same operation
            if (resumeSearchAndConnect(deviceId)) {
                SdkLog.log(new LogEntry(SdkLog.LogEvent.connectionStartedByApp, LogLevel.WARNING,
                        "Redundant call to searchAndConnect with same ID as already in use").
                        with(LogField.sorcID, deviceId.toString()).
                        build());
                return;
            }

            SdkLog.log(new LogEntry(SdkLog.LogEvent.connectionStartedByApp, LogLevel.INFO,
                    "Search & connect requested by app").with(LogField.sorcID, deviceId.toString()).build());

            // The lease objects are kept for every later connectToCurrentDevice() call, including
            // reconnects. A redundant call, handled above, returns before this point and keeps the
            // previous lease.
            this.leaseRequest = leaseRequest;
            this.leaseParams = leaseParams;

            // If the device exists at all in a useful form - from a past
            // scan operation
            if (devicesById.containsKey(deviceId)) {
                newDevice = devicesById.get(deviceId);

                // If the device is not already ready to run an operation ...
                if (newDevice.getState() != ConnectionState.AVAILABLE) {

                    boolean error = true;

                    if (isBluetoothUnavailable()) {
                        newDevice.updateError(ConnectionError.BT_INTERFACE_GONE);

                    } else if (!isScannerBlocked()) {
                        newDevice.updateState(ConnectionState.SEARCHING);
                        error = false;

                    } else {
                        newDevice.updateError(ConnectionError.LINK_LAYER_ERROR);
                    }

                    if (error)
                        SdkLog.log((new LogEntry(SdkLog.LogEvent.connectionFailed, LogLevel.ERROR,
                                "Cannot start search & connect because of a Bluetooth device error")).
                                with(LogField.sorcID, deviceId.toString()).with(LogField.bleDeviceStatus,
                                state.name()).build());
                }

            } else
                newDevice = createDevice(deviceId);

            requestedIds.add(newDevice.getId());
            scanner.setDeviceIds(getAllRequestedIds());

            // If a connection is active, schedule the successor and disconnect
            if (connection != null) {
                SdkLog.debug(TAG, "Switching SORCs, now closing current connection " +
                        "and scheduling successor ...");
                // closeConnection() sets scheduledDevice to null, so the successor has to be
                // assigned after this call. Assigning it first would lose it, and nothing would
                // connect once the old session closes.
                closeConnection();
                scheduledDevice = newDevice;

                // While scanning is blocked, the device is kept as current
                // until recovery.
            } else if (isScannerBlocked()) {
                SdkLog.debug(TAG, "Blocking error, connection put on hold until recovery.");
                currentDevice = newDevice;

                // Otherwise, if SORC is available, try it NOW ...
            } else {
                currentDevice = newDevice;
                if (newDevice.getState() == ConnectionState.AVAILABLE) {
                    SdkLog.debug(TAG, "SORC already found on scanner, directly opening " +
                            "connection ...");
                    connectToCurrentDevice();

                    // Otherwise go into scanner mode
                } else {
                    SdkLog.debug(TAG, "Connection waiting for scanner to see the " +
                            "target ...");
                    scanner.start();
                }
            }
        }
        // The listener is notified outside the lock.
        notifyDeviceChanged(newDevice);
    }

    /**
     * See
     * {@link BleEvents#getState}.
     */
    @Override
    public ErrorCode getState() {
        // This recomputes the state from the adapter and overwrites the cached field. A
        // PERMISSION_ERROR or DEVICE_ERROR stored earlier therefore does not survive any call to
        // this method, and that includes the indirect calls made through isBluetoothUnavailable().
        synchronized (lock) {
            if (context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = mgr.getAdapter();
                state = (adapter.isEnabled() ? ErrorCode.NO_ERROR :
                        ErrorCode.DEVICE_DEACTIVATED);

            } else
                state = ErrorCode.UNAVAILABLE;

            return state;
        }
    }

    public void startDiscovery(List<UUID> ids) {
        synchronized (lock) {
            if (!initialized)
                return;

            else if (ids == null || ids.isEmpty() || !getConsumedDeviceIds().containsAll(ids)) {
                // isDiscoveryChanged() returns true when discovery should proceed. It returns
                // false when the IDs equal the current requested set or the pending
                // discoveryIds, so repeated identical calls do nothing.
                if (!isDiscoveryChanged(ids))
                    return;

                else if (isScannerBlocked()) {
                    // A null or empty list is not stored while blocked. There is nothing to resume
                    // later.
                    if (!(ids == null || ids.isEmpty())) {
                        discoveryIds = new HashSet<>(ids);
                        SdkLog.logEvent(SdkLog.LogEvent.discoveryStartedByApp, LogLevel.WARNING,
                                "Discovery started by app, but BLE device is not " + "yet available, waiting for device ON");

                        notifyStatus(state, "Failure to start scanner because " +
                                "BT is unavailable, waiting for device ...");
                    }
                    return;
                }

                // Replace the requested IDs, keeping the current device if
                // it is still searched for.
                requestedIds.clear();
                if (ids != null)
                    requestedIds.addAll(ids);
                keepCurrentDeviceRequested();

                // Complete the update of the associated scanner and cache ...
                scanner.setDeviceIds(getAllRequestedIds());
                discoveryIds = null;
                // The device map is rebuilt after the scanner filter, so both reflect the same
                // requestedIds.
                devicesById = refreshDevices();

                // If there is already a connection to that SORC (eg after
                // regaining connection), do not re-scan.
                if (currentDevice != null && currentDevice.getState() == ConnectionState.CONNECTED && requestedIds.size() == 1 && requestedIds.contains(currentDevice.getId())
                        && getConsumedDeviceIds().isEmpty()) {
                    try {
                        scanner.stop();
                    } catch (NullPointerException e) {
                        SdkLog.error(TAG, e);
                    }

                    SdkLog.log(new LogEntry(SdkLog.LogEvent.discoveryStartedByApp, LogLevel.WARNING,
                            "Discovery started by app for a SORC which is already connected. Ignored.").with(LogField.sorcID, currentDevice.getId().toString()).build());

                    notifyStatus(state, String.format(Locale.ENGLISH,
                            "BLE scanner paused %d scans during active connection",
                            requestedIds.size()));
                } else {
                    SdkLog.logEvent(SdkLog.LogEvent.discoveryStartedByApp, LogLevel.INFO,
                            "Discovery started by app");
                    scanner.start();
                    notifyStatus(state, String.format(Locale.ENGLISH, "BLE scanner started for %d/%d SORCs and %d non-SORC" + " devices ...", requestedIds.size(), devicesById.size(), getConsumedDeviceIds().size()));
                }
            } else if (scanner != null) {
                // All requested devices are consumed by interceptors. Without a scanner, after
                // Bluetooth was turned off, there is nothing to start.
                scanner.setDeviceIds(getAllRequestedIds());
                scanner.start();
            }
        }
    }

    @Override
    public void onError(ErrorCode error) {
        SdkLog.debug(TAG, error.name() + " for SORC " +
                (currentDevice == null ? "null" : currentDevice.getId().toString()) +
                " in state " + (currentDevice == null ? "null" : currentDevice.getState().toString()));

        // Queue and performance warnings go straight to the listener. Every other code is handled
        // as a device error.
        switch (error) {
            case SG_QUEUE_LIMIT_REACHED:
                listener.onStatusChanged(error, "SG Queue Limit Reached");
                break;
            case PERFORMACE_WARNING:
                listener.onStatusChanged(error, "Multiple service grant messages enqueued too fast!");
                break;
            case NO_ERROR:
                listener.onStatusChanged(error, "No error.");
                break;
            default:
                onDeviceError();
                break;
        }
    }

    @Override
    public void onRssi(int rssi) {
        synchronized (lock) {
            if (connection != null && currentDevice != null) {
                currentDevice.setRssi(rssi);
                listener.onDeviceChanged(currentDevice);
            }
        }
    }

    @Override
    public void onStateChanged(ConnectionState state, ConnectionError error) {
        synchronized (lock) {
            boolean notify = false;
            // If there is any error present in a connection state update, make
            // sure we note it.
            if (connection == null) {
                // Ignore events without an active connection
                return;
            } else if (currentDevice != null) {
                SdkLog.debug(TAG, "Connection state changed from " +
                        currentDevice.getState().name() + " to " + state.name());

                if (error == ConnectionError.NO_ERROR)
                    notify = currentDevice.updateState(state);
                else
                    notify = currentDevice.updateError(error);

                // This runs only on the transition into CONNECTED. Attempts are reset, queued
                // grants are sent, and the scanner stops when at most one ID is requested.
                if (currentDevice.getPreviousState() != ConnectionState.CONNECTED && currentDevice.getState() == ConnectionState.CONNECTED) {
                    SdkLog.log(new LogEntry(SdkLog.LogEvent.connectionEstablished, LogLevel.INFO, "Connection successful").
                            with(LogField.sorcID, currentDevice.getId().toString()).build());

                    connectAttempts = 0;
                    flushQueuedGrants();
                    if (requestedIds.size() <= 1) {
                        // We got the only SORC we need
                        SdkLog.info(TAG, "Deactivating scanner because only relevant " +
                                "SORC is already connected");
                        try {
                            scanner.stop();
                        } catch (NullPointerException e) {
                            SdkLog.error(TAG, e);
                        }
                    }
                }
                if (notify) {
                    notifyDeviceChanged(currentDevice);
                }
                // Any of these states means the session has ended, whether by error, by removal or
                // by dropping out of reach.
                if (currentDevice.getState() == ConnectionState.ERROR || currentDevice.getState() == ConnectionState.REMOVED || currentDevice.getState() == ConnectionState.UNAVAILABLE) {
                    onConnectionLost();
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            try {
                // Unregistering throws IllegalArgumentException when the receiver was never
                // registered (no BLE feature) or close() was called twice.
                context.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException ex) {
                SdkLog.warn(TAG, "Did not unregister BLE status receiver correctly.");
            }

            // initialized is cleared before stopAll(). This makes closeConnection(),
            // onConnectionLost() and onDeviceError() take their closing paths, log "Interface
            // closed", and not switch to a scheduled device.
            initialized = false;
            stopAll();
            // IDs consumed by interceptors, or a device still being connected, keep the scanner
            // in use after stopAll(), so it is stopped here.
            if (scanner != null)
                scanner.stop();
        }
    }

    /**
     * Alternate access to mock service controller methods.
     */
    @Override
    public BleMockController getMockController() {
        if (config.isMockMode()) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * Sends a service grant request. A reserved grant ID is blocked unless an
     * interceptor requests it.
     *
     * @param grant the mobile-initiated service grant request ID.
     * @see GrantResult
     */
    @Override
    public void requestServiceGrant(short grant) {
        synchronized (lock) {
            boolean reserved = false;
            // Check whether an interceptor reserves or requests the grant
            // before it is sent to the device.
            for (Registry r : interceptors.values()) {
                // A grant is blocked if any interceptor reserves it. The first interceptor that
                // requests the grant unblocks it and ends the loop, so interceptors after it are
                // not asked whether they reserve it.
                reserved |= r.isReservedServiceGrant(grant);

                if (r.isRequestingServiceGrant(grant)) {
                    // Without a connection, the interceptor's request fails
                    // right away.
                    if (connection == null) {
                        // When an interceptor requests a grant without a connection, only that
                        // interceptor gets the failure. The client listener is not called.
                        r.consumeServiceGrantResult(grant,
                                GrantResult.FAILED, "Not connected");
                        return;
                    }
                    // A grant requested by an interceptor is not blocked
                    reserved = false;
                    break;
                }
            }

            LogEntry entry = new LogEntry(SdkLog.LogEvent.serviceGrantRequested,
                    LogLevel.INFO, "Sending service grant request").with(LogField.serviceGrantID, String.valueOf(grant));
            if (currentDevice != null && currentDevice.getId() != null) {
                entry.with(LogField.sorcID, currentDevice.getId().toString());
            }
            SdkLog.log(entry.build());
            if (connection == null) {
                SdkLog.log(new LogEntry(SdkLog.LogEvent.serviceGrantRequestFailed, LogLevel.ERROR,
                        "Service grant request failed because BLE session is disconnected.").with(LogField.serviceGrantID, String.valueOf(grant)).build());

                // Manufacture a failed grant result so client is aware
                if (currentDevice != null)
                    listener.onGrantResult(
                            currentDevice.getId(), grant, GrantResult.FAILED, "");
                else
                    listener.onGrantResult(new UUID(0, 0), grant, GrantResult.FAILED, "");

            } else if (!reserved)
                connection.requestServiceGrant(grant);
            else {
                SdkLog.log(new LogEntry(SdkLog.LogEvent.serviceGrantRequestFailed, LogLevel.ERROR,
                        "Requesting a reserved ID from unknown source was blocked.").with(LogField.sorcID, currentDevice.getId().toString()).with(LogField.serviceGrantID, String.valueOf(grant)).build());
            }
        }
    }

    /**
     * Clears the discovery set, and halts all active discovery and connection
     * operations. This is a combination of the following operations on this
     * instance:
     * <ul><li>{@link #closeConnection()}
     * <li>{@link #clearDiscovery()}</ul>
     */
    @Override
    public void stopAll() {
        // Discovery is cleared before the connection is closed. Failures in either step are only
        // logged, so close() always completes.
        try {
            clearDiscovery();
            closeConnection();
        } catch (Exception e) {
            // Errors during shutdown are only logged.
            SdkLog.error(TAG, e);
        }
    }

    /**
     * Sends a prepared cram-data request to the connected SORC.
     *
     * @param req a cram-data request object.
     * @return the result of the send. Returns false if no bulk handler is set,
     * there is no connection, or the SORC is not connected.
     */
    @Override
    public boolean sendBulkRequest(BulkRequestBuilder req) {
        boolean result = false;

        // A bulk request is only sent with a handler set, because responses arrive through
        // onBulkMessage() to that handler.
        if (bulkHandler != null && connection != null && currentDevice != null && currentDevice.getState() == ConnectionState.CONNECTED) {
            result = connection.sendBulkMessage(req);
        }

        return result;
    }

    @Override
    public ConnectionInfo getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Stores the mock scenario in the configuration and passes it on to the
     * connection and the scanner, if they are mock controllers.
     *
     * @param scenario the scenario to trigger in the mock system.
     */
    @Override
    public void setMockSettings(BleMockScenario scenario) {
        config.getScanConfig().discoveryMode = scenario;

        if (connection instanceof BleMockController)
            ((BleMockController) connection).setMockSettings(scenario);
        if (scanner instanceof BleMockController)
            ((BleMockController) scanner).setMockSettings(scenario);
    }

    /**
     * Cancels any current connection attempt or connected session, and clears
     * any scheduled connections/switching.
     */
    @Override
    public void closeConnection() {
        synchronized (lock) {
            // Any successor is discarded. searchAndConnect() sets its successor only after this
            // call returns.
            scheduledDevice = null;
            if (connection == null) {
                // Without a session, a current device still being searched for is dropped through
                // switchDevice(null).
                if (currentDevice != null)
                    switchDevice(null);

                if (!initialized)
                    SdkLog.logEvent(SdkLog.LogEvent.interfaceClosed, LogLevel.INFO, "Interface closed");
                else
                    SdkLog.logEvent(SdkLog.LogEvent.connectionCancelledByApp, LogLevel.WARNING, "Call to cancel connection, but there is no active connection. Ignored.");

            } else {
                // log cancelled event
                if (initialized && currentDevice != null)
                    SdkLog.log(new LogEntry(SdkLog.LogEvent.connectionCancelledByApp, LogLevel.INFO,
                            "Connection canceled").with(LogField.sorcID, currentDevice.getId().toString()).build());

                // Inform interceptors that connection has been deliberately
                // dropped as cancelled
                for (Registry r : interceptors.values())
                    r.handleDisconnect();

                // Mark the current device as disconnecting
                if (currentDevice != null && currentDevice.getState() != ConnectionState.DISCONNECTING) {
                    // onConnectionLost() treats a loss whose previous state is DISCONNECTING as a
                    // regular disconnect. The mark has to be in place before the session reports
                    // the loss, or the closing would be handled as an unexpected drop and
                    // reconnected.
                    currentDevice.updateState(ConnectionState.DISCONNECTING);
                    notifyDeviceChanged(currentDevice);
                }

                connection.closeConnection();
            }
        }
    }

    @Override
    public void updateInterceptor(@NonNull Registry registry, Registry.InterceptorAction action) {
        synchronized (lock) {
            switch (action) {
                case REGISTER:
                    SdkLog.info(TAG, "Interceptor registered: " + registry.name());
                    // Interceptors are keyed by name. Registering the same name again replaces the
                    // earlier one.
                    interceptors.put(registry.name(), registry);
                    break;
                case UNREGISTER:
                    SdkLog.info(TAG, "Interceptor unregistered: " +
                            registry.name());
                    interceptors.remove(registry.name());
                    break;
                case UPDATE:
                    SdkLog.info(TAG, "Interceptor updated: " + registry.name());
                    // Only UPDATE re-syncs the scanner filter with the interceptors' consumed IDs.
                    if (scanner != null) {
                        scanner.setDeviceIds(getAllRequestedIds());

                        // Start the scanner if any interceptor consumes devices.
                        if (!getConsumedDeviceIds().isEmpty())
                            scanner.start();
                    }
                    break;
            }
        }
    }

    // Mock disconnect delay, stored in the configuration and passed on to the session layer
    @Override
    public void setMockDisconnectDelay(int delayMs) {
        config.getScanConfig().disconnectDelay = delayMs;
        if (connection instanceof BleMockController)
            ((BleMockController) connection).setMockDisconnectDelay(delayMs);
    }

    /**
     * Handles the scan results from the {@link SorcScanner}. Interceptors see
     * each result first; other results update the tracked devices, and a
     * connection is opened once the {@link #currentDevice} is available.
     */
    @Override
    public void onScanResults(Collection<SorcScanner.Result> results) {
        synchronized (lock) {
            for (SorcScanner.Result result : results) {
                boolean consumed = false;

                // Inform all interceptors of the scan result so they can react
                // accordingly
                for (Registry r : interceptors.values())
                    consumed |= r.consumeScanResult(result);

                // Consumed results never update tracked devices. Results for unknown IDs are
                // dropped.
                if (!consumed && devicesById.containsKey(result.getUuid())) {
                    ConnectionInfo connectionInfo =
                            devicesById.get(result.getUuid());

                    // Devices in a session-related state ignore scan updates, so an advertisement
                    // cannot overwrite CONNECTING or CONNECTED. Because connectToCurrentDevice()
                    // sets CONNECTING first, later results cannot start a second connection.
                    if (connectionInfo.getState() == ConnectionState.CONNECTING ||
                            connectionInfo.getState() == ConnectionState.CONNECTED ||
                            connectionInfo.getState() == ConnectionState.CRAM_STAGE ||
                            connectionInfo.getState() == ConnectionState.BLOB_TRANSFER ||
                            connectionInfo.getState() == ConnectionState.DISCONNECTING ||
                            connectionInfo.getState() == ConnectionState.ERROR)
                        continue;

                    // The BluetoothDevice is refreshed on every result, even when the state is
                    // unchanged, so connectToCurrentDevice() uses the latest handle.
                    bluetoothDevices.put(connectionInfo.getId(), result.getDevice());
                    if (connectionInfo.getState() != result.getState()) {
                        connectionInfo.updateState(result.getState());
                        connectionInfo.setRssi(result.getRssi());
                        notifyDeviceChanged(connectionInfo);
                    }

                    // This is the point where a pending search & connect turns into a connection:
                    // the current device has just become AVAILABLE.
                    if (currentDevice != null && connectionInfo.getId().equals(currentDevice.getId()) && currentDevice.getState() == ConnectionState.AVAILABLE) {
                        connectToCurrentDevice();
                    }
                }
            }
        }
    }

    /**
     * Notifies {@link #listener} if it is not null that the
     * $device has changed states.
     */
    private void notifyDeviceChanged(ConnectionInfo device) {
        if (listener != null) {
            SdkLog.info(TAG, "SORC ID = " + device.getId().toString() + " changed to status " + device.getState().name());
            listener.onDeviceChanged(device);
        }
    }

    /**
     * A null or empty list proceeds only when there is an existing discovery to clear. For a
     * non-empty list, requestedIds {A} with ids [A] gives false. Ids [A, B] gives true, unless
     * discoveryIds is already {A, B}.
     */
    private boolean isDiscoveryChanged(List<UUID> ids) {
        // If the list is empty or null, only proceed if there is any
        // pre-existing discovery
        if (ids == null)
            return !requestedIds.isEmpty();

        else if (ids.isEmpty())
            return !requestedIds.isEmpty();

            // Otherwise, make sure the request is not redundant, and return
            // ONLY the value (true means SHOULD PROCEED)
        else {
            Set<UUID> reqs = new HashSet<>(ids);
            boolean isPending = (discoveryIds != null) && discoveryIds.equals(reqs);
            return !requestedIds.equals(reqs) && !isPending;
        }
    }

    /**
     * Cancels all open discovery operations.
     */
    @Override
    public void clearDiscovery() {
        synchronized (lock) {
            // Update discovery requested IDs and relevant sets ..
            requestedIds.clear();
            // The current device stays requested, so a pending search & connect survives the
            // cancel.
            keepCurrentDeviceRequested();
            discoveryIds = null;

            // Push an update if relevant ...
            if (scanner != null) {
                scanner.setDeviceIds(getAllRequestedIds());
            }

            SdkLog.logEvent(SdkLog.LogEvent.discoveryCancelledByApp, LogLevel.INFO,
                    "Discovery canceled for all SORCs");
            try {
                for (ConnectionInfo device : devicesById.values()) {
                    if (currentDevice != null && currentDevice.getId().equals(device.getId())) // Ignore device with connection
                        continue;
                    else if ((device.getState() == ConnectionState.SEARCHING || device.getState() == ConnectionState.AVAILABLE)) {
                        device.updateState(ConnectionState.UNAVAILABLE);
                        notifyDeviceChanged(device);
                    }
                }
            } catch (ConcurrentModificationException e) {
                SdkLog.error(TAG, e);
            }
        }
    }

    @Override
    public void setBulkHandler(@Nullable BulkHandler handler) {
        this.bulkHandler = handler;
    }

    /**
     * Sends all queued service grant requests.
     */
    private void flushQueuedGrants() {
        // requestServiceGrant() takes the same lock, and synchronized blocks are reentrant for the
        // calling thread.
        for (short grantId : queuedGrants)
            requestServiceGrant(grantId);
    }

    /**
     * Adds the current device to the requested IDs and starts the scanner.
     */
    private void startScanning() {
        // This requires currentDevice and scanner to be non-null.
        requestedIds.add(currentDevice.getId());
        scanner.setDeviceIds(getAllRequestedIds());
        scanner.start();
    }

    @Override
    public void setLoggingEnabled(boolean isEnabled) {
        SdkLog.setEnabled(isEnabled);
    }

    /**
     * Forwards a request to the mock edge comm layer to associate a given
     * transport service grant ID with a desired result.
     *
     * @param grantId the unique ID for the grant request.
     * @param result  the result to be sent to the client code.
     */
    @Override
    public void setMockGrantResult(short grantId, GrantResult result) {
        config.getScanConfig().resultOverrides.put(grantId, result);

        if (connection instanceof BleMockController)
            ((BleMockController) connection).setMockGrantResult(grantId, result);
    }

    /**
     * Returns this instance as the logger.
     *
     * @return this {@code Logger} object.
     */
    @Override
    @NonNull
    public Logger getLogger() {
        return this;
    }

    @Override
    public void onBulkMessage(BulkMetadata metadata) {
        if (bulkHandler != null)
            bulkHandler.handleBulkResponse(metadata);
    }

    @Override
    public void onDeviceEvent(short grant, GrantResult result, String payload) {
        LogLevel logLevel;
        SdkLog.LogEvent logEvent;
        switch (result) {
            case SUCCESS:
                logLevel = LogLevel.INFO;
                logEvent = SdkLog.LogEvent.serviceGrantResponseReceived;
                break;
            case PENDING:
                logLevel = LogLevel.VERBOSE;
                logEvent = SdkLog.LogEvent.serviceGrantResponseReceived;
                break;
            default:
                logLevel = LogLevel.ERROR;
                logEvent = SdkLog.LogEvent.serviceGrantRequestFailed;
                break;
        }

        LogEntry entry = new LogEntry(logEvent, logLevel,
                "Received response to a service grant request").with(LogField.serviceGrantID, String.valueOf(grant)).with(LogField.serviceGrantResult, result.name());
        if (payload != null) {
            entry.with(LogField.serviceGrantPayload, payload);
        }
        if (currentDevice != null) {
            entry.with(LogField.sorcID, currentDevice.getId().toString());
        }
        SdkLog.log(entry.build());

        boolean consumed = false;
        // Run through any interceptors first before passing data back to the
        // client.
        for (Registry r : interceptors.values())
            consumed |= r.consumeServiceGrantResult(grant, result, payload);

        if (!consumed && listener != null && currentDevice != null)
            listener.onGrantResult(currentDevice.getId(), grant, result, payload);

    }
}
