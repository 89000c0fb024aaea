package sorc;

import android.content.Context;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkRequestBuilder;
import logging.Logger;

import java.util.UUID;

/**
 * Public API of the SORC BLE SDK. Instances are built with {@link Builder}, which creates a
 * {@link BleEventsImpl} from a {@link BleConfig}.
 */
public interface BleEvents {

    /** State of one SORC, from discovery to session. */
    enum ConnectionState {
        UNAVAILABLE, SEARCHING, SEARCHING_OVERDUE, AVAILABLE, CONNECTING, CRAM_STAGE,
        BLOB_TRANSFER, CONNECTED, DISCONNECTING, REMOVED, ERROR
    }

    /** Status of the phone's Bluetooth device and of the SDK as a whole. */
    enum ErrorCode {
        NO_ERROR, UNAVAILABLE, DEVICE_DEACTIVATED, PERMISSION_ERROR, DEVICE_ERROR,
        BLUETOOTH_TURNED_ON, SG_QUEUE_LIMIT_REACHED, PERFORMACE_WARNING
    }

    /** Error of one connection, held by {@link ConnectionInfo} while it is in ERROR. */
    enum ConnectionError {
        NO_ERROR, LINK_LAYER_ERROR, BT_INTERFACE_GONE, SECURITY_ERROR, LEASE_EXPIRED,
        REMOTE_CLOSE, REMOTE_ERROR, REMOTE_GONE, AUTO_RECONNECT_FAIL, CONNECT_FINAL_FAIL
    }

    /** Result of a service grant request. */
    enum GrantResult {
        SUCCESS, PENDING, FAILED, DENIED, INVALID_TIME_FRAME
    }

    /** BLE uses the radio; BLE_TEST_SORC runs the SDK's own mock of the SORC. */
    enum SorcMode {
        BLE, BLE_TEST_SORC
    }

    /** Callbacks of the SDK to the app. */
    interface SorcListener {
        void onDeviceChanged(ConnectionInfo device);

        void onStatusChanged(ErrorCode status, String message);

        void onGrantResult(UUID deviceId, short grantId, GrantResult result, String payload);
    }

    /** Receives the responses to bulk requests. */
    interface BulkHandler {
        void handleBulkResponse(BulkMetadata metadata);
    }

    /** State record of one SORC. */
    class ConnectionInfo {
        private final UUID id;
        private ConnectionState state = ConnectionState.UNAVAILABLE;
        private ConnectionState previousState = ConnectionState.UNAVAILABLE;
        private ConnectionError error = ConnectionError.NO_ERROR;
        private String message = "";
        private int rssi = 0;

        public ConnectionInfo(UUID id) {
            this.id = id;
        }

        public UUID getId() {
            return id;
        }

        public ConnectionState getState() {
            return state;
        }

        public ConnectionState getPreviousState() {
            return previousState;
        }

        public ConnectionError getError() {
            return error;
        }

        public String getMessage() {
            return message;
        }

        /** RSSI of the device, as set through {@link #setRssi(int)}. */
        public int getRssi() {
            return rssi;
        }

        public void setState(ConnectionState state) {
            this.state = state;
        }

        public void setError(ConnectionError error) {
            this.error = error;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        /** Moves to the given state and clears the error; true if anything changed. */
        public boolean updateState(ConnectionState newState) {
            boolean changed = newState != state || error != ConnectionError.NO_ERROR;
            if (newState != state) {
                previousState = state;
                state = newState;
            }
            error = ConnectionError.NO_ERROR;
            return changed;
        }

        /** Moves to ERROR with the given error, keeping the state before it as previous. */
        public boolean updateError(ConnectionError newError) {
            boolean changed = state != ConnectionState.ERROR || error != newError;
            if (state != ConnectionState.ERROR) {
                previousState = state;
                state = ConnectionState.ERROR;
            }
            error = newError;
            return changed;
        }
    }

    /** Builds the SDK. */
    class Builder {
        private final BleConfig config = new BleConfig();
        private Context context;
        private SorcListener listener;

        public Builder setListener(SorcListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setQueueLimit(int queueLimit) {
            config.queueLimit = queueLimit;
            return this;
        }

        public Builder setSearchTimeout(long searchTimeout) {
            config.searchTimeout = searchTimeout;
            return this;
        }

        public Builder setConnectTimeout(long connectTimeout) {
            config.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setTraceEnabled(boolean traceEnabled) {
            config.traceEnabled = traceEnabled;
            return this;
        }

        public Builder setRetryLimit(int retryLimit) {
            config.retryLimit = retryLimit;
            return this;
        }

        public Builder setMode(SorcMode mode) {
            config.mode = mode;
            return this;
        }

        public BleEvents build() {
            return new BleEventsImpl(context, config, listener);
        }
    }

    void searchAndConnect(UUID deviceId, LeaseToken leaseRequest, LeaseTokenBlob leaseParams);

    ErrorCode getState();

    void close();

    BleMockController getMockController();

    void requestServiceGrant(short grant);

    void stopAll();

    boolean sendBulkRequest(BulkRequestBuilder request);

    ConnectionInfo getCurrentDevice();

    void closeConnection();

    void updateInterceptor(Registry registry, Registry.InterceptorAction action);

    void clearDiscovery();

    void setBulkHandler(BulkHandler handler);

    Logger getLogger();
}
