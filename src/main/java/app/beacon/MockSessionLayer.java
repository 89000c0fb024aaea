/*
 * Simulates a BLE session in software, with no radio. connect starts a worker thread that steps
 * connectionState through AVAILABLE, CONNECTING, CRAM_STAGE, optionally BLOB_TRANSFER, and
 * CONNECTED, reporting each change to the listener. Once connected, requestServiceGrant and
 * sendBulkMessage queue messages, and the worker answers one per pass with canned device events or
 * bulk responses. The scenario held in mockState is read on every pass, so the setMock* methods
 * can force errors, delays and grant results while a session runs. closeConnection asks the worker
 * to finish through DISCONNECTING.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkRequestBuilder;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkResponseCode;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkType;

import ble.Connection;
import ble2.BleUtils;
import ble2.SyncLock;

import sorc.BleConfig;
import sorc.BleEvents;
import sorc.BleMockController;

import logging.SdkLog;
import logging.LogEntry;
import logging.Logger;
import logging.LogField;

import message.Message;

import messages.BulkMessage;
import messages.BulkResponseMessage;
import messages.CommandMessage;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as both the Connection and its mock controller. State changes, device events, RSSI values
 * and bulk responses all reach the listener from the session thread, not from the caller's thread.
 */
public class MockSessionLayer implements Connection, BleMockController {
    private static final String TAG = MockSessionLayer.class.getSimpleName();
    /**
     * Shared lock object taken from SyncLock, so any other code that synchronizes on it is
     * serialized with connect, closeConnection and the two senders.
     */
    private final Object lock = SyncLock.LOCK;
    /**
     * A concurrent queue, because callers offer under the lock while the session thread polls it
     * without the lock.
     */
    private Queue<Message> commandQueue = new ConcurrentLinkedQueue();
    /**
     * Written by connect and closeConnection under the lock, and by the session thread on each
     * pass. Together with errorState it forms the pair reported through onStateChanged.
     */
    private BleEvents.ConnectionState connectionState = BleEvents.ConnectionState.UNAVAILABLE;
    private BleEvents.ConnectionError errorState = BleEvents.ConnectionError.NO_ERROR;
    private BleConfig config;
    /**
     * Loop condition of sessionTask. The forced error scenarios, the connect and remote-drop
     * failures, handleDisconnecting and a restart result in handleBulkMessage all clear it, which
     * ends the thread after the current pass.
     */
    private boolean connected = false;
    private boolean doorsUnlocked = false;
    private boolean maintenanceModeEnabled = false;
    private boolean engineStartEnabled = false;
    private boolean gearInverted = false;
    private Connection.Listener listener;
    private boolean mockRssiEnabled = false;
    private String sorcId = "";
    private String blobMessageCounter = "";
    private Random random = new Random();
    /**
     * Zero makes the first RSSI check in processQueue pass at once.
     */
    private long lastRssiSentTime = 0;

    /**
     * Scenario state written by the setMock* methods and read by the session thread on each pass.
     */
    private ScanConfig mockState;
    private Gson gson = new GsonBuilder().create();
    /**
     * Filled with currentTimestamp() for command id 9. All other fields are fixed.
     */
    private final String fuelLevelTemplate =
            "{" + "   \"timestamp\": \"%s\"," + "   \"flag_fuel_level\": 3," +
                    "   \"fuel_level_percentage\": 67.89," +
                    "   \"fuel_level_absolute\": 23.45," +
                    "   \"vehicle_can_odometer\": 12345.6" + "}";
    /**
     * Filled with currentTimestamp() for command id 10, in the same way as the fuel template.
     */
    private final String gpsTemplate =
            "{" + "   \"timestamp\": \"%s\"," + "   \"latitude\": 45.999," +
                    "   \"longitude\": 7.89," + "   \"accuracy\": 23.45" + "}";

    /**
     * Last pair reported to the listener. These fields live on the outer object, so they carry
     * over from one session to the next.
     */
    private BleEvents.ConnectionState previousConnectionState = BleEvents.ConnectionState.UNAVAILABLE;
    private BleEvents.ConnectionError previousErrorState = BleEvents.ConnectionError.NO_ERROR;
    /**
     * Session loop run on the thread started by connect(). Each pass sleeps delayMillis, applies
     * any forced error scenario, advances the state machine by one step, then reports a change.
     * The normal path is AVAILABLE, CONNECTING, CRAM_STAGE (possibly via one BLOB_TRANSFER round),
     * then CONNECTED. The same Runnable instance serves every connect(), so transferDone carries
     * over between sessions; only handleDisconnecting resets it. handleAvailable resets connectedAt.
     */
    private Runnable sessionTask = new Runnable() {
        private boolean transferDone = false;
        private long connectedAt = 0;
        private long delayMillis = 10L;

        public void run() {
            while (MockSessionLayer.this.connected) {
                try {
                    // An interrupt is only logged, and the loop goes on with the pass.
                    Thread.sleep(this.delayMillis);
                } catch (InterruptedException e) {
                    SdkLog.verbose(MockSessionLayer.TAG, "Interrupted during sleep");
                }
                // Forced scenarios are checked before the state switch on every pass, whatever the
                // state. For example, BLE_ERROR_TURNED_OFF calls onError(DEVICE_DEACTIVATED) and
                // sets ERROR. The switch then takes its default branch, the
                // ERROR/BT_INTERFACE_GONE change is reported, and the loop ends.
                if (MockSessionLayer.this.mockState.discoveryMode
                        == BleMockController.BleMockScenario.BLE_ERROR_NOT_SUPPORTED) {
                    MockSessionLayer.this.connectionState =
                            BleEvents.ConnectionState.ERROR;
                    MockSessionLayer.this.errorState =
                            BleEvents.ConnectionError.BT_INTERFACE_GONE;
                    MockSessionLayer.this.listener
                            .onError(BleEvents.ErrorCode.UNAVAILABLE);
                    MockSessionLayer.this.connected = false;
                } else if (MockSessionLayer.this.mockState.discoveryMode
                        == BleMockController.BleMockScenario.BLE_ERROR_TURNED_OFF) {
                    MockSessionLayer.this.connectionState =
                            BleEvents.ConnectionState.ERROR;
                    MockSessionLayer.this.errorState =
                            BleEvents.ConnectionError.BT_INTERFACE_GONE;
                    MockSessionLayer.this.listener
                            .onError(BleEvents.ErrorCode.DEVICE_DEACTIVATED);
                    MockSessionLayer.this.connected = false;
                } else if (MockSessionLayer.this.mockState.discoveryMode
                        == BleMockController.BleMockScenario.BLE_ERROR_NO_PERMISSION) {
                    MockSessionLayer.this.connectionState =
                            BleEvents.ConnectionState.ERROR;
                    MockSessionLayer.this.errorState =
                            BleEvents.ConnectionError.BT_INTERFACE_GONE;
                    MockSessionLayer.this.listener
                            .onError(BleEvents.ErrorCode.PERMISSION_ERROR);
                    MockSessionLayer.this.connected = false;
                }
                // ERROR, REMOVED and UNAVAILABLE have no handler, so a pass in those states only
                // runs the change check.
                switch (MockSessionLayer.this.connectionState) {
                    case AVAILABLE:
                        handleAvailable();
                        break;
                    case CONNECTING:
                        handleConnecting();
                        break;
                    case CRAM_STAGE:
                        handleCramStage();
                        break;
                    case CONNECTED:
                        handleConnected();
                        break;
                    case BLOB_TRANSFER:
                        handleBlobTransfer();
                        break;
                    case DISCONNECTING:
                        handleDisconnecting();
                        break;
                    default:
                        break;
                }
                // A change in either the state or the error triggers exactly one onStateChanged
                // per pass. A pass that ends where it started reports nothing.
                if (!MockSessionLayer.this.previousConnectionState
                        .equals(MockSessionLayer.this.connectionState)
                        || !MockSessionLayer.this.previousErrorState
                                .equals(MockSessionLayer.this.errorState)) {
                    SdkLog.verbose(
                            MockSessionLayer.TAG,
                            "Mock BLE changed from "
                                    + MockSessionLayer.this.previousConnectionState.name()
                                    + " to "
                                    + MockSessionLayer.this.connectionState.name());
                    MockSessionLayer.this.previousConnectionState =
                            MockSessionLayer.this.connectionState;
                    MockSessionLayer.this.previousErrorState =
                            MockSessionLayer.this.errorState;
                    MockSessionLayer.this.listener.onStateChanged(
                            MockSessionLayer.this.connectionState,
                            MockSessionLayer.this.errorState);
                }
            }
        }

        private void handleAvailable() {
            // Each session stamps its own CONNECTING start in handleConnecting.
            this.connectedAt = 0;
            MockSessionLayer.this.connectionState =
                    BleEvents.ConnectionState.CONNECTING;
            // The next pass sleeps minTimeout before handleConnecting runs.
            this.delayMillis = MockSessionLayer.this.mockState.minTimeout;
        }

        private void handleConnecting() {
            // The first pass only stamps connectedAt and stays CONNECTING. Once more than 1000 ms
            // have passed since that stamp, the session fails with CONNECT_FINAL_FAIL.
            if (MockSessionLayer.this.mockState.discoveryMode
                    == BleMockController.BleMockScenario.BLE_ERROR_TOO_MANY_ATTEMPTS) {
                long currentTimeMillis = System.currentTimeMillis();
                if (this.connectedAt == 0) {
                    this.connectedAt = currentTimeMillis;
                } else if (currentTimeMillis - this.connectedAt > 1000) {
                    MockSessionLayer.this.connectionState =
                            BleEvents.ConnectionState.ERROR;
                    MockSessionLayer.this.errorState =
                            BleEvents.ConnectionError.CONNECT_FINAL_FAIL;
                    MockSessionLayer.this.connected = false;
                }
            } else {
                MockSessionLayer.this.connectionState =
                        BleEvents.ConnectionState.CRAM_STAGE;
            }
            // Set on every CONNECTING pass, including repeated passes under
            // BLE_ERROR_TOO_MANY_ATTEMPTS. Each retry therefore waits maxTimeout.
            this.delayMillis = MockSessionLayer.this.mockState.maxTimeout;
        }

        // A nonzero offset forces one BLOB_TRANSFER round per session. For example, with offset
        // 200 the path is CRAM_STAGE, then BLOB_TRANSFER after a 200 ms sleep, then back to
        // CRAM_STAGE after maxTimeout, then CONNECTED. Because transferDone persists, a later
        // session that skipped DISCONNECTING goes straight to CONNECTED.
        private void handleCramStage() {
            if (MockSessionLayer.this.mockState.offset == 0) {
                this.transferDone = true;
            }
            if (this.transferDone) {
                MockSessionLayer.this.connectionState =
                        BleEvents.ConnectionState.CONNECTED;
                // This stamp is the base that handleConnected measures disconnectDelay from.
                this.connectedAt = System.currentTimeMillis();
                // The first CONNECTED pass runs 350 ms later. Passes after that run every 100 ms.
                this.delayMillis = 350;
            } else {
                MockSessionLayer.this.connectionState =
                        BleEvents.ConnectionState.BLOB_TRANSFER;
                // The BLOB_TRANSFER pass sleeps for offset milliseconds, which sets the length of
                // the simulated transfer.
                this.delayMillis = MockSessionLayer.this.mockState.offset;
            }
        }

        private void handleConnected() {
            // A positive disconnectDelay (set through setMockDisconnectDelay) drops the link with REMOTE_GONE
            // that many ms after connecting. For example, 5000 fails the session about 5 s after
            // CONNECTED. Zero or a negative value keeps the link.
            if (MockSessionLayer.this.mockState.disconnectDelay > 0
                    && System.currentTimeMillis()
                            > this.connectedAt
                                    + MockSessionLayer.this.mockState.disconnectDelay) {
                MockSessionLayer.this.connectionState =
                        BleEvents.ConnectionState.ERROR;
                MockSessionLayer.this.errorState =
                        BleEvents.ConnectionError.REMOTE_GONE;
                MockSessionLayer.this.connected = false;
                return;
            }
            // Runs only when no remote drop was due. Each call answers at most one queued message.
            MockSessionLayer.this.processQueue();
            this.delayMillis = 100;
        }

        private void handleBlobTransfer() {
            // Set before returning to CRAM_STAGE, so the next CRAM pass moves on to CONNECTED
            // instead of starting another transfer.
            this.transferDone = true;
            // sorcId and blobMessageCounter are the values saved by connect. They stay empty when
            // connect was given a null validator.
            SdkLog.log(
                    new LogEntry(
                                    SdkLog.LogEvent.connectionTransferringBLOB,
                                    Logger.LogLevel.DEBUG,
                                    "Connection requires BLOB update, starting transmission")
                            .with(LogField.sorcID, MockSessionLayer.this.sorcId)
                            .with(
                                    LogField.blobTableVersion,
                                    MockSessionLayer.this.blobMessageCounter)
                            .build());
            MockSessionLayer.this.connectionState =
                    BleEvents.ConnectionState.CRAM_STAGE;
            this.delayMillis = MockSessionLayer.this.mockState.maxTimeout;
        }

        // Reached only after closeConnection set DISCONNECTING. Clearing transferDone makes the
        // next session with a nonzero offset transfer again. REMOVED is reported, and then the
        // thread ends.
        private void handleDisconnecting() {
            this.transferDone = false;
            MockSessionLayer.this.connectionState =
                    BleEvents.ConnectionState.REMOVED;
            MockSessionLayer.this.connected = false;
        }
    };

    /**
     * No thread starts here. The constructor only captures the listener, the config, its scan
     * config and the mock RSSI flag.
     */
    public MockSessionLayer(
            @NonNull Connection.Listener onBleData, @NonNull BleConfig config) {
        this.config = config;
        this.mockState = config.getScanConfig();
        this.mockRssiEnabled = config.isMockRssiEnabled();
        this.listener = onBleData;
        SdkLog.debug(TAG, "New MockSessionLayer constructed.");
    }

    /**
     * Runs only from the session thread while CONNECTED. When mockRssiEnabled, onRssi gets a
     * value from -80 to -41 at most every 2000 ms. The first call fires at once because
     * lastRssiSentTime starts at 0.
     */
    private void processQueue() {
        if (this.mockRssiEnabled
                && System.currentTimeMillis() - this.lastRssiSentTime >= 2000) {
            this.lastRssiSentTime = System.currentTimeMillis();
            // nextInt(40) gives 0 to 39, so the reported value is 0 - 80 = -80 up to 39 - 80 =
            // -41.
            this.listener.onRssi(this.random.nextInt(40) - 80);
        }
        if (!this.commandQueue.isEmpty()) {
            // One message per pass, so commands sent together are answered about 100 ms apart.
            Message qm = this.commandQueue.poll();
            if (qm instanceof CommandMessage) {
                short cmd = ((CommandMessage) qm).getCommandId();
                // Ids 1 to 6 pass through the key check in their handlers. Ids 7 to 13 and 15 are
                // answered even under BLE_ERROR_KEY_DESTROYED.
                switch (cmd) {
                    case 1:
                        handleLockCommand(cmd);
                        return;
                    case 2:
                        handleLockCommand(cmd);
                        return;
                    case 3:
                        handleLockCommand(cmd);
                        return;
                    case 4:
                        handleEnableCommand(cmd);
                        return;
                    case 5:
                        handleEnableCommand(cmd);
                        return;
                    case 6:
                        handleEnableCommand(cmd);
                        return;
                    case 7:
                        // Id 7 flips the flag that id 8 reports as "inverted" or "default".
                        this.gearInverted = !this.gearInverted;
                        listener.onDeviceEvent(
                                cmd, mockState.resultOverrides.get(cmd), "UNKNOWN");
                        return;
                    case 8:
                        listener.onDeviceEvent(
                                cmd,
                                mockState.resultOverrides.get(cmd),
                                gearInverted ? "inverted" : "default");
                        return;
                    case 9:
                        String responseFL =
                                String.format(fuelLevelTemplate, currentTimestamp());
                        listener.onDeviceEvent(
                                cmd, mockState.resultOverrides.get(cmd), responseFL);
                        return;
                    case 10:
                        String responseGPS = String.format(gpsTemplate, currentTimestamp());
                        listener.onDeviceEvent(
                                cmd, mockState.resultOverrides.get(cmd), responseGPS);
                        return;
                    case 11:
                        // Sets the flag that id 13 reports. Id 12 clears it.
                        maintenanceModeEnabled = true;
                        listener.onDeviceEvent(
                                cmd,
                                this.mockState.resultOverrides.get(cmd),
                                "ENABLED");
                        return;
                    case 12:
                        // Under this scenario the id fails and maintenanceModeEnabled keeps its value.
                        if (BleMockController.BleMockScenario.BLE_ERROR_MODE_PRECONDITIONS
                                .equals(this.mockState.discoveryMode)) {
                            listener.onDeviceEvent(
                                    cmd,
                                    BleEvents.GrantResult.FAILED,
                                    "PRECONDITIONS_FAILED");
                            return;
                        }
                        maintenanceModeEnabled = false;
                        listener.onDeviceEvent(
                                cmd,
                                this.mockState.resultOverrides.get(cmd),
                                "DISABLED");
                        return;
                    case 13:
                        listener.onDeviceEvent(
                                cmd,
                                this.mockState.resultOverrides.get(cmd),
                                this.maintenanceModeEnabled ? "ENABLED" : "DISABLED");
                        return;
                    case 15:
                        // Only a SUCCESS override for id 15 under BLE_ERROR_KEY_DESTROYED switches
                        // the scenario to BLE_CONNECTS_IN_TIME. After that, ids 1 to 6 pass
                        // isKeyValid again.
                        if (BleEvents.GrantResult.SUCCESS.equals(
                                        mockState.resultOverrides.get(cmd))
                                && mockState.discoveryMode.equals(
                                        BleMockController.BleMockScenario
                                                .BLE_ERROR_KEY_DESTROYED)) {
                            mockState.discoveryMode =
                                    BleMockController.BleMockScenario
                                            .BLE_CONNECTS_IN_TIME;
                        }
                        listener.onDeviceEvent(
                                cmd,
                                this.mockState.resultOverrides.get(cmd),
                                "");
                        return;
                    default:
                        // Any id without a case, such as 14, is answered DENIED with an empty
                        // payload. resultOverrides is not consulted.
                        listener.onDeviceEvent(
                                cmd,
                                BleEvents.GrantResult.DENIED,
                                "");
                        return;
                }
            } else if (qm instanceof BulkMessage) {
                SdkLog.debug(TAG, "Mocking response to bulk transfer ...");
                // Bulk messages reach this point only after sendBulkMessage accepted them through
                // isBulkSupported.
                handleBulkMessage((BulkMessage) qm);
            }
        }
    }

    /**
     * When it returns false, the FAILED event has already been sent, and callers return without a
     * second event. Each command therefore produces exactly one event.
     */
    private boolean isKeyValid(short cmd) {
        if (!BleMockController.BleMockScenario.BLE_ERROR_KEY_DESTROYED.equals(
                this.mockState.discoveryMode)) {
            return true;
        }
        this.listener.onDeviceEvent(
                cmd, BleEvents.GrantResult.FAILED, "KEY_DESTROYED");
        return false;
    }

    /**
     * Ids 1 and 2 set and clear doorsUnlocked and report "UNKNOWN" and "LOCKED". Id 3 reports
     * "UNLOCKED" or "LOCKED" from the flag without changing it.
     */
    private void handleLockCommand(short cmd) {
        String doorsState = "LOCKED";
        switch (cmd) {
            case 1:
                if (isKeyValid(cmd)) {
                    this.doorsUnlocked = true;
                    this.listener.onDeviceEvent(
                            cmd,
                            this.mockState.resultOverrides.get(cmd),
                            "UNKNOWN");
                    return;
                }
                return;
            case 2:
                if (isKeyValid(cmd)) {
                    this.doorsUnlocked = false;
                    this.listener.onDeviceEvent(
                            cmd,
                            this.mockState.resultOverrides.get(cmd),
                            doorsState);
                    return;
                }
                return;
            case 3:
                if (isKeyValid(cmd)) {
                    BleEvents.GrantResult grantResult = mockState.resultOverrides.get(cmd);
                    if (this.doorsUnlocked) {
                        doorsState = "UNLOCKED";
                    }
                    this.listener.onDeviceEvent(cmd, grantResult, doorsState);
                    return;
                }
                return;
            // processQueue routes only ids 1 to 3 here.
            default:
                return;
        }
    }

    /**
     * Mirrors handleLockCommand. Ids 4 and 5 set and clear engineStartEnabled and report "ENABLED"
     * and "DISABLED".
     */
    private void handleEnableCommand(short cmd) {
        String engineStartState = "ENABLED";
        switch (cmd) {
            case 4:
                if (isKeyValid(cmd)) {
                    this.engineStartEnabled = true;
                    this.listener.onDeviceEvent(
                            cmd,
                            this.mockState.resultOverrides.get(cmd),
                            engineStartState);
                    return;
                }
                return;
            case 5:
                if (isKeyValid(cmd)) {
                    this.engineStartEnabled = false;
                    this.listener.onDeviceEvent(
                            cmd,
                            this.mockState.resultOverrides.get(cmd),
                            "DISABLED");
                    return;
                }
                return;
            // Reports engineStartEnabled without changing it.
            case 6:
                if (isKeyValid(cmd)) {
                    BleEvents.GrantResult grantResult = mockState.resultOverrides.get(cmd);
                    if (!this.engineStartEnabled) {
                        engineStartState = "DISABLED";
                    }
                    this.listener.onDeviceEvent(cmd, grantResult, engineStartState);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Accepts only config and apply bulks whose data fits in (mtu - 4) * 256 bytes. For example,
     * an MTU of 23 allows 19 * 256 = 4864 bytes, and an MTU of 185 allows 181 * 256 = 46336.
     */
    private boolean isBulkSupported(BulkMessage message) {
        return (message.getTypeId() == BulkType.CONFIG_BULK.getTypeId()
                        || message.getTypeId() == BulkType.APPLY_BULK.getTypeId())
                && message.getData().length
                        <= ((this.config.getMtu() - 4) * 256);
    }

    /**
     * Formats the current time in UTC with a literal Z suffix. A new formatter per call means no
     * formatter instance is shared across threads.
     */
    private static String currentTimestamp() {
        Date date = new Date();
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    private void handleBulkMessage(BulkMessage message) {
        BulkResponseCode code;
        // The bulk id is echoed back in the response as a UUID string.
        String messageId = BleUtils.bytesToUuid(message.getBulkId());
        SdkLog.info(TAG, "Handling bulk message ID = " + messageId);
        // A type that matches neither branch keeps this metadata error code, with an empty anchor
        // and revision.
        int statusCode = BulkResponseCode.BULK_METADATA_ERROR.getCode();
        String anchor = "";
        String revision = "";
        if (BulkType.CONFIG_BULK.getTypeId() == message.getTypeId()) {
            // The revision is held as pending for its anchor until an apply bulk promotes it.
            ConfigPayload.Metadata metadata = gson.fromJson(
                    new String(message.getPayload(), Charset.forName("US-ASCII")),
                    ConfigPayload.class).configBulkMetadata;
            anchor = metadata.anchor;
            revision = metadata.revision;
            // A true result from setPending maps to CONFIG_UPDATE_DOWNLOADED, and a false result
            // to CONFIG_UPDATE_OLD_REVISION. The anchor and revision are echoed in the response.
            statusCode = (ConfigRegistry.getInstance().setPending(anchor, revision)
                    ? BulkResponseCode.CONFIG_UPDATE_DOWNLOADED
                    : BulkResponseCode.CONFIG_UPDATE_OLD_REVISION).getCode();
        } else if (BulkType.APPLY_BULK.getTypeId() == message.getTypeId()) {
            // The flag passed to checkRevisions is true only under BLE_ERROR_BULK_TRANSFER_FAIL.
            // The apply response carries an empty anchor and revision.
            ConfigRegistry.MockResult result =
                    ConfigRegistry.getInstance()
                            .checkRevisions(
                                    BleMockController.BleMockScenario
                                            .BLE_ERROR_BULK_TRANSFER_FAIL
                                            .equals(this.mockState.discoveryMode));
            SdkLog.debug(TAG, "Mock session processed apply bulk with " + result.name());
            switch (result) {
                case MOCK_SORC_SUCCESS:
                    code = BulkResponseCode.APPLY_UPDATE_SUCCESS;
                    break;
                case MOCK_SORC_NO_CHANGE:
                    code = BulkResponseCode.APPLY_UPDATE_DISCARDED;
                    break;
                case MOCK_SORC_RESTART:
                    // The CAM restarts: the link drops as in handleConnected, and the loop reports
                    // it and ends in this pass. No bulk response is sent for this message.
                    this.connectionState = BleEvents.ConnectionState.ERROR;
                    this.errorState = BleEvents.ConnectionError.REMOTE_GONE;
                    this.connected = false;
                    return;
                default:
                    // Any result other than success, no change or restart is answered as
                    // APPLY_UPDATE_FAILURE.
                    code = BulkResponseCode.APPLY_UPDATE_FAILURE;
                    break;
            }
            statusCode = code.getCode();
        } else {
            SdkLog.info(TAG, "Illegal bulk type");
        }
        // The response message is parsed back into BulkMetadata and delivered on the session
        // thread.
        this.listener.onBulkMessage(
                BulkMetadata.parse(BulkResponseMessage.create(messageId, anchor, revision, statusCode)));
    }

    @Override
    public void closeConnection() {
        // Does nothing when no session runs. Otherwise it overrides whatever state the worker is
        // in, so even a CONNECTING session goes to handleDisconnecting on its next pass.
        synchronized (this.lock) {
            if (this.connected) {
                this.connectionState = BleEvents.ConnectionState.DISCONNECTING;
                SdkLog.debug(TAG, "Disconnect triggered.");
            }
        }
    }

    @Override
    public void connect(
            BluetoothDevice device, LeaseToken leaseToken, LeaseTokenBlob validator) {
        synchronized (this.lock) {
            // The connected guard keeps a second session thread from starting while one is
            // running. sorcId and blobMessageCounter are kept for the BLOB log entry; mock mode
            // allows a null validator, which leaves them empty.
            if (!this.connected) {
                this.connected = true;
                if (validator != null) {
                    this.blobMessageCounter = validator.getBlobMessageCounter();
                    this.sorcId = validator.getSorcId();
                }
                SdkLog.debug(TAG, "Opening mock connection ...");
                // The first pass moves AVAILABLE on to CONNECTING before the change check runs.
                // AVAILABLE itself is therefore never reported, and the first reported state is
                // CONNECTING.
                this.connectionState = BleEvents.ConnectionState.AVAILABLE;
                // Each session gets a new thread, but every thread runs the same sessionTask
                // instance.
                new Thread(this.sessionTask).start();
            }
        }
    }

    @Override
    public boolean sendBulkMessage(BulkRequestBuilder request) {
        synchronized (this.lock) {
            boolean accepted = false;
            // Bulks are refused outright unless the session is CONNECTED. Otherwise, true means
            // the bulk was queued, and the answer arrives later through onBulkMessage.
            if (this.connectionState != BleEvents.ConnectionState.CONNECTED) {
                return false;
            }
            BulkMessage bulk = request.toMessage();
            if (isBulkSupported(bulk)) {
                this.commandQueue.offer(bulk);
                accepted = true;
            } else {
                SdkLog.debug(
                        TAG,
                        String.format(
                                Locale.getDefault(),
                                "Unsupported bulk: type = %d, len = %d",
                                bulk.getTypeId(),
                                bulk.getData().length));
            }
            return accepted;
        }
    }

    @Override
    public void requestServiceGrant(short grantId) {
        synchronized (this.lock) {
            // A grant requested outside CONNECTED is dropped, and the listener gets no event for
            // it.
            if (this.connectionState == BleEvents.ConnectionState.CONNECTED) {
                this.commandQueue.offer(new CommandMessage(grantId));
            }
        }
    }

    @Override
    public void setMockSettings(BleMockController.BleMockScenario modeToSet) {
        // Takes effect on the session thread's next pass. For example, setting
        // BLE_ERROR_NO_PERMISSION during a CONNECTED session ends it with PERMISSION_ERROR.
        this.mockState.discoveryMode = modeToSet;
    }

    @Override
    public void setMockDisconnectDelay(int timeout) {
        // Applies to the running session as well, because handleConnected compares against
        // connectedAt on every pass.
        this.mockState.disconnectDelay = timeout;
    }

    @Override
    public void setMockGrantResult(short commandId, BleEvents.GrantResult mode) {
        // The stored result is what processQueue reports for that id. The failure paths and the
        // default branch ignore it.
        this.mockState.resultOverrides.put(commandId, mode);
    }
}
