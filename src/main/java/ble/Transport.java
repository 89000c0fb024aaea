package ble;

import sorc.BleEvents.ErrorCode;

/**
 * Capable of transporting binary messages over the air (or even wired).
 */
public interface Transport {

    /**
     * Set a listener for any callbacks.
     *
     * @param listener - null will disable callbacks (default).
     */
    void setListener(TransportListener listener);

    /** Connection states. */
    enum TransportState {
        /** Peer device is disconnected. */
        DISCONNECTED,
        /** Peer device is connecting. */
        CONNECTING,
        /** Peer device is connected. */
        CONNECTED,
        /** Peer device is disconnecting. */
        DISCONNECTING,
    }

    /**
     * Initiate a connection setup.
     */
    void open();

    /**
     * Close any active connection with the device.
     */
    void close();

    /**
     * Send exactly one frame of data over the air.
     *
     * <p> The data is sent asynchronously!, client must wait for an onWriteComplete() event before sending
     * any other (second) message.
     *
     * @param data binary message of exactly the size as agreed by upper layer
     * @return true if there is a link to the device (for now) and the write should work
     */
    boolean write(byte[] data);

    /**
     * Maximum transmission unit of whole packet length
     *
     * @return MTU of packet
     */
    int getMtu();

    /**
     * Entry point for any callbacks, see above.
     */
    interface TransportListener {

        /**
         * Callback once a connection has been established.
         */
        void onConnected();

        /**
         * Callback once a connection has been torn down.
         */
        void onDisconnected();

        /**
         * Transport layer has received data successfully after participating in a transfer operation.
         *
         * @param data payload data
         */
        void onDataReceived(byte[] data);

        /**
         * Transport layer has finished sending a piece of data.
         */
        void onWriteComplete();

        /**
         * Transport layer returns an error message during the transmission process
         *
         * @param errorCode ErrorCode from the connected layer
         */
        void onError(ErrorCode errorCode);

        /**
         * RSSI of the link, read after each write when enabled in the config
         *
         * @param rssi RSSI in dBm
         */
        void onRssi(int rssi);
    }
}
