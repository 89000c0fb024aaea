package ble;

import android.bluetooth.BluetoothDevice;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkRequestBuilder;

import sorc.BleEvents.ConnectionState;
import sorc.BleEvents.ErrorCode;
import sorc.BleEvents.ConnectionError;
import sorc.BleEvents.GrantResult;

public interface Connection {

    interface Listener {
        void onError(ErrorCode err);
        void onRssi(int rssi);
        void onStateChanged(ConnectionState newState, ConnectionError error);
        void onBulkMessage(BulkMetadata metadata);
        void onDeviceEvent(short grantId, GrantResult result, String payload);
    }

    /**
     * Closes the connection to the SORC device.
     */
    void closeConnection();

    /**
     * Connects to the specified SORC. Connection events will be transmitted through the listener.
     * @param device The BluetoothDevice that should be connected.
     * @param lease The lease token used in the current session.
     * @param leaseInfo Additional lease information.
     */
    void connect(BluetoothDevice device, LeaseToken lease, LeaseTokenBlob leaseInfo);

    /**
     * Sends a bulk message to the currently connected SORC.
     */
    boolean sendBulkMessage(BulkRequestBuilder msg);

    void requestServiceGrant(short grantId);
}
