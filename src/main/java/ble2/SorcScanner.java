package ble2;

import android.bluetooth.BluetoothDevice;

import sorc.BleEvents.ConnectionState;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * Scanner for the requested SORC ids: BleScanner on the radio, BeaconScanner in mock mode.
 */
public interface SorcScanner {

    interface Listener {
        void onScanResults(Collection<Result> results);
    }

    /** Discovery state of one id. */
    interface Result {
        BluetoothDevice getDevice();

        ConnectionState getState();

        UUID getUuid();

        /** The raw advertising record. */
        byte[] getData();

        int getRssi();
    }

    void setDeviceIds(Set<UUID> ids);

    void start();

    void stop();

    Result getResult(UUID id);
}
