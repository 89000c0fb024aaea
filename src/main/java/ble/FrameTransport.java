package ble;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import ble2.SyncLock;
import logging.SdkLog;
import protocol.Frame;
import sorc.BleEvents.ConnectionState;
import sorc.BleEvents.ErrorCode;
import sorc.BleEvents.ConnectionError;

/**
 * Implementation detail.
 *
 * <p> Manage the current upload/download (transfer) operation on the wire. Client must ensure not to issue
 * a second transfer operation before the first one has been completed.
 */
public class FrameTransport implements Transport.TransportListener {

    /** Logcat identifier. */
    private static final String TAG = FrameTransport.class.getSimpleName();

    /**
     * Connection state flags
     */
    private enum LinkState {
        /** Peer device is connecting. */
        CONNECTING,
        /** Peer device is connected. */
        CONNECTED,
        /** Peer device is disconnecting. */
        DISCONNECTING,
        /** Peer device is disconnected. */
        DISCONNECTED,
    }

    /** Lock object for synchronization between threads. */
    private final Object lock = SyncLock.LOCK;  // flags, rx- and tx- queue access used among different threads

    /** Injected constructor; see interface method for details. */
    private Transport transport;

    /** Received partial data will be reassembled here. The reassembled data is copied out once complete. */
    private byte[] rxBuffer = new byte[256 * 256];

    /** Number of bytes in rx buffer reassembled upto now. */
    private int rxLength = 0;

    /** Sequence uint8_t (0-255) of last or current frame. */
    private int expectedSeq = -1;

    /** Set when starting a fragmented transfer and cleared in onWriteComplete() once all fragments are written. */
    private boolean txInProgress = false;

    /** Instead of method calls, transport and client code are connected by an interface. */
    private FrameListener listener;

    /** Frames of a fragmented transfer waiting to be written. */
    private ConcurrentLinkedQueue<Frame> txQueue = new ConcurrentLinkedQueue<>();

    /** Current connection state. */
    private LinkState state = LinkState.DISCONNECTED;


    /**
     * Constructor method
     *
     * @param transportIn interface for lower layer
     */
    public FrameTransport(Transport transportIn) {
        this.transport = transportIn;
        // The layer registers itself at construction, so lower-layer callbacks arrive here from
        // then on.
        this.transport.setListener(this);
    }

    /**
     * Cleanup after all fragmented data is completely received. We reset our internal state and
     * pass the received data back to the client via listener interface.
     *
     * @param f frame which is processed
     */
    private void finishReassembly(Frame f) {

        // Acknowledge the frame if it asks for it
        if (f.isAckRequired()) {
            // The ack is sent before the data is handed up, using the sequence of the final frame.
            this.sendAck(f.getSequence());
        }

        // Currently we don't check the message length but rely on sequence numbers to complete
        // the reassembly for multi-frame transfer
        byte[] data = Arrays.copyOfRange(this.rxBuffer, 0, rxLength);

        // Reset our receiver rxBuffer for the next message
        this.rxLength = 0;
        this.expectedSeq = -1;

        // Hand over the reconstructed data from the wire to upper layers
        FrameListener listenerLocal = this.listener;
        if (listenerLocal != null) {
            listenerLocal.onDataReceived(data);
        }
    }

    /**
     * Send an ACK for the last successfully reassembled message
     *
     * @param lastSeq sequence number used for the reassembly
     */
    private void sendAck(int lastSeq) {
        Frame ack = new Frame();
        ack.setControlFlags(11);  // ack flag
        ack.setPayload(new byte[0]);     // no payload
        ack.setMessageLength(0);               // message length 0
        ack.setSequence(lastSeq);         // sequence of the acknowledged frame

        // A failed write is reported as DEVICE_ERROR and not retried.
        if (!this.transport.write(ack.toBytes())) {
            this.onError(ErrorCode.DEVICE_ERROR);
        }

    }

    /**
     * Send a message that does not fit into a single frame. The data is split up into frames
     * and filled into the TX queue, so it can be sent out linearly as write() operations are completed by
     * the link layer.
     *
     * @param data  payload
     * @param chunk amount of bytes to be sent in each frame
     */
    private void sendFragmented(byte[] data, int chunk) {
        // prepare a queue of frames
        int chunks = (data.length / chunk) + (data.length % chunk != 0 ? 1 : 0);
        // chunks is length divided by chunk, rounded up. For example, 500 bytes at chunk 200 gives
        // 2 + 1 = 3 frames.
        SdkLog.debug(TAG, String.format(Locale.US, "Data size = %d requires %d frames at %d per frame (plus header)", data.length, chunks, chunk));

        for (int i = 0; i < chunks; i++) {

            Frame aFrame = new Frame();
            // The first frame carries the total message length. Later frames carry their own
            // payload length.
            aFrame.setMessageLength(data.length);    // total_len
            if (i == 0) {
                if (chunks == 1) {
                    //only one chunk. FIRST (0x1) | LAST (0x2)
                    aFrame.setControlFlags(3);
                } else {
                    //first chunk. first bit
                    aFrame.setControlFlags(1);
                }
            } else {
                aFrame.setMessageLength(chunk);    // message_len of a following chunk
                if (i == chunks - 1) {
                    //last chunk
                    aFrame.setControlFlags(2);
                } else {
                    //normal chunk - no ctrl flags
                    aFrame.setControlFlags(0);
                }

            }
            // Sequences restart at 0 for each message. sendData caps a message at 255 frames, so
            // sequences stay within 0..254.
            aFrame.setSequence(i);    // sequence

            // For example, with 500 bytes and chunk 200, the last frame (i = 2) gets 500 - 400 =
            // 100 bytes.
            if (aFrame.getControlFlags() == 2) {
                //last frame
                aFrame.setMessageLength(data.length - i * chunk);     // message_len
                aFrame.setPayload(Arrays.copyOfRange(data, i * chunk, data.length));
            } else {
                // (all other frames) calculate sub block offset and length (= chunk size)
                aFrame.setPayload(Arrays.copyOfRange(data, i * chunk, (i + 1) * chunk));
            }

            this.txQueue.offer(aFrame);
        }

        SdkLog.debug(TAG, "Filled TX queue with " + txQueue.size() + " frames.");

        // The flag is set before the first write, so onWriteComplete sends the remaining frames
        // instead of reporting completion.
        this.txInProgress = true;
        // Only the first frame is written here. Each later frame is written from onWriteComplete,
        // one per completed write.
        Frame f = this.txQueue.poll();   //get first element
        SdkLog.debug(TAG, String.format(Locale.US, "Sending chunk %d/%d size = %d...",
                1, txQueue.size() + 1, f.toBytes().length));

        if (!this.transport.write(f.toBytes())) {
            // No write completion follows a failed write, so the rest of the message is dropped.
            this.txQueue.clear();
            this.txInProgress = false;
            this.onError(ErrorCode.DEVICE_ERROR);
        }
    }

    /**
     * @see Transport.TransportListener
     */
    @Override
    public void onError(ErrorCode errorCode) {
        // A null listener silently drops the error.
        FrameListener listenerLocal = this.listener;
        if (listenerLocal != null) {
            listenerLocal.onError(errorCode);
        }
    }

    @Override
    public void onRssi(int rssi) {
        FrameListener listenerLocal = this.listener;
        if (listenerLocal != null) {
            listenerLocal.onRssi(rssi);
        }
    }

    /**
     * Callback method which link layer will use to inform upper layers about events
     */
    @Override
    public void onConnected() {

        // Make sure to have only one thread manipulating at once
        synchronized (this.lock) {
            // A repeated onConnected is ignored, so the upper layer sees CONNECTED only once per
            // connection.
            if (this.state == LinkState.CONNECTED) {
                return;
            }
            this.state = LinkState.CONNECTED;
        }

        FrameListener listenerLocal = this.listener;
        if (listenerLocal != null) {
            listenerLocal.onStateChanged(ConnectionState.CONNECTED, ConnectionError.NO_ERROR);
        }
    }

    /**
     * @see Transport
     */
    @Override
    public void onDisconnected() {
        boolean wasDisconnecting;

        // Make sure to have only one thread manipulating at once
        synchronized (this.lock) {
            if (this.state == LinkState.DISCONNECTED) {
                return;
            }
            // DISCONNECTING is only set by close(). A disconnect we requested becomes
            // REMOVED/NO_ERROR, and any other becomes ERROR/LINK_LAYER_ERROR.
            wasDisconnecting = this.state == LinkState.DISCONNECTING;
            this.state = LinkState.DISCONNECTED;
            // Fragments not yet written belong to the lost link and are dropped.
            this.txQueue.clear();
            this.txInProgress = false;
        }

        FrameListener listenerLocal = this.listener;
        if (listenerLocal != null) {
            if (wasDisconnecting) {
                // normal disconnect
                listenerLocal.onStateChanged(ConnectionState.REMOVED, ConnectionError.NO_ERROR);
            } else {
                // abnormal disconnect
                listenerLocal.onStateChanged(ConnectionState.ERROR, ConnectionError.LINK_LAYER_ERROR);
            }
        }
    }

    /**
     * This callback will be invoked from our core transport layer on every single frame.
     * Reassemble the data as necessary using the stateful rxBuffer.
     *
     * @see Transport.TransportListener
     */
    @Override
    public void onDataReceived(byte[] data) {
        Frame frame;

        // Discard all data until a full connection has been established
        if (this.state != LinkState.CONNECTED) {
            // Frames arriving before CONNECTED are dropped without a reply.
            return;
        }

        // Decapsulate frame from data
        SdkLog.debug(TAG, String.format(Locale.US, "Received %d bytes of data", data.length));
        try {
            // A frame too short to parse is logged and dropped, and any reassembly in progress is
            // kept.
            frame = new Frame(data);        // extract frame from byte array (explicit deserialization)
        } catch (ArrayIndexOutOfBoundsException ex) {
            SdkLog.error(TAG, ex);
            return;
        }

        byte[] payload = frame.getPayload();

        // Check, if this is the first fragment of a multi-frame transfer
        if (frame.getControlFlags() == 1 || frame.getControlFlags() == 3) {
            // Remove possible garbage from previous transmission
            this.rxLength = 0;
            // A first fragment restarts reassembly and discards any unfinished earlier message.
            this.expectedSeq = frame.getSequence();
        }

        // Drop the partial message if the data would not fit into rxBuffer
        if (payload.length > this.rxBuffer.length - this.rxLength) {
            // On overflow the whole partial message is discarded, not just this fragment.
            SdkLog.error(TAG, String.format(Locale.US, "Discarding received data exceeding reassembly buffer size (%d)",
                    this.rxBuffer.length));
            this.rxLength = 0;
            this.expectedSeq = -1;
            return;
        }

        // A later fragment must follow the previous one; a duplicate, gap or reordering is dropped
        if ((frame.getControlFlags() == 0 || frame.getControlFlags() == 2) && frame.getSequence() != this.expectedSeq + 1) {
            return;
        }

        // Append downloaded/decoded frame data to rxBuffer
        System.arraycopy(payload, 0, rxBuffer, rxLength, payload.length);
        rxLength += payload.length;

        // Last fragment of the download sequence arrived...
        if (frame.getControlFlags() == 2 || frame.getControlFlags() == 3) {
            // finishReassembly resets rxLength and expectedSeq for the next message.
            this.finishReassembly(frame);
        }

        // Track the sequence of middle fragments arriving in order
        if (frame.getControlFlags() == 0 && (this.expectedSeq + 1) == frame.getSequence()) {
            // expectedSeq advances only for a middle fragment whose sequence is exactly one past
            // it.
            this.expectedSeq = frame.getSequence();
        }
    }

    /**
     * Called in response to a completed write operation by the link layer that we have issued earlier.
     */
    @Override
    public void onWriteComplete() {
        Frame f;

        // Make sure to have only one thread accessing at a time
        synchronized (this.lock) {

            // Discard all data until a full connection has been established
            if (this.state != LinkState.CONNECTED) {
                return;
            }

            // onTransferComplete fires once per message: for a single frame directly, for a
            // fragmented one only after its last fragment.
            if (this.txInProgress) {
                if (this.txQueue.size() > 0) {
                    // Send the next part of a multi-part frame sequence
                    SdkLog.debug(TAG, String.format(Locale.US, "Write complete on chunk, sending next chunk (%d remaining) ...", this.txQueue.size()));
                    f = this.txQueue.poll();
                    if (!this.transport.write(f.toBytes())) {
                        this.txQueue.clear();
                        this.txInProgress = false;
                        this.onError(ErrorCode.DEVICE_ERROR);
                    }
                    // Returning here keeps completion from being reported while fragments remain.
                    return;
                } else {
                    // All fragments of a multi-part frame sequence sent (this is not ACKED yet)
                    SdkLog.debug(TAG, "Write complete on multi frame message.");
                    this.txInProgress = false;
                }
            } else {
                // single frame written
                SdkLog.debug(TAG, "Write complete on single frame message.");
            }

            FrameListener listenerLocal = this.listener;

            // The listener is called while the shared lock is still held.
            if (listenerLocal != null) {
                listenerLocal.onTransferComplete();
            }

        }
    }

    /**
     * See method interface doc.
     *
     * @see Transport#close()
     */
    public void close() {

        synchronized (this.lock) {

            // Close acts only once. Setting DISCONNECTING makes the later onDisconnected report a
            // normal REMOVED.
            if (this.state != LinkState.DISCONNECTING && this.state != LinkState.DISCONNECTED) {
                SdkLog.info(TAG, "Closing connection");
                this.state = LinkState.DISCONNECTING;
                transport.close();
            }

        }

    }

    /**
     * @return maximum message size, 255 frames of the transport MTU less the 4 byte header
     */
    public int getMaxMessageSize() {
        // For example, an MTU of 23 gives (23 - 4) * 255 = 4845, the limit sendData applies.
        return (this.transport.getMtu() - 4) * 255;
    }

    /**
     * See method interface doc.
     *
     * @see Transport#open()
     */
    public void open() {

        synchronized (this.lock) {

            // Open is ignored while a connection is already being set up or is up.
            if (this.state != LinkState.CONNECTING && this.state != LinkState.CONNECTED) {
                SdkLog.info(TAG, "Opening connection");
                this.state = LinkState.CONNECTING;
                transport.open();
            }
        }

    }

    /**
     * Sending of a message is done explicitly so that errors can be reported NOT asynchronously.
     */
    public void sendData(byte[] data) {
        Frame f;

        SdkLog.debug(TAG, "sendData()");

        // Make sure to only have one thread at a time manipulating tx operations
        synchronized (this.lock) {
            // Discard all data until a full connection has been established
            if (this.state != LinkState.CONNECTED) {
                SdkLog.info(TAG, "Illegal state for data transmission");
                return;
            }

            // Make sure the size of our message can be expressed by our transport layer
            int chunk = this.transport.getMtu() - 4;
            // Each frame gives 4 bytes of the MTU to the header, and a message may use at most 255
            // frames. For example, MTU 23 gives chunk 19 and a 19 * 255 = 4845 byte limit.
            if (data.length > chunk * 255) {
                SdkLog.error(TAG, String.format(Locale.US, "Attempt to send data failed because size exceeded maximum allowed by TL (%d)",
                        chunk * 255));
                this.onError(ErrorCode.DEVICE_ERROR);
                return;
            }

            // Encapsulate the raw bytes into a SORC frame in order to keep our upstream protocol flowing
            if (data.length <= chunk) {
                // Data that fits one frame is sent as sequence 0 with flags 3 and never touches
                // txQueue.
                f = new Frame();
                f.setControlFlags(3);             // control flags "first & last chunk"
                f.setSequence(0);             // sequence
                f.setMessageLength(data.length);   // message_len
                f.setPayload(data);          // Fill up the full frame
                if (!this.transport.write(f.toBytes())) {
                    this.onError(ErrorCode.DEVICE_ERROR);
                }

            } else {
                //otherwise you will need a queue of frames and manage sending them
                SdkLog.debug(TAG, "Sending fragmented ...");
                // Fragmenting runs under the lock, so txQueue and txInProgress are filled before
                // any onWriteComplete can read them.
                this.sendFragmented(data, chunk);
            }
        }

    }

    /**
     * Set a listener object for receiving any callbacks.
     *
     * @param listener - null will disable callbacks (default).
     */
    public void setListener(FrameListener listener) {
        // Passing null turns callbacks off.
        this.listener = listener;
    }

    /**
     * Entry point for any callbacks, see above.
     */
    public interface FrameListener {

        /**
         * Called when a complete message has been reconstructed from the data stream.
         *
         * @param data byte array of payload data
         */
        void onDataReceived(byte[] data);

        /**
         * Called when a single frame message or all fragments of a multi-frame message have been written.
         */
        void onTransferComplete();

        /**
         * Called every time when an error occurred during transport (critical).
         *
         * @param errorCode error code value
         */
        void onError(ErrorCode errorCode);

        /**
         * Called with the RSSI of the link.
         *
         * @param rssi RSSI in dBm
         */
        void onRssi(int rssi);

        /**
         * Called when (re)connection has been established.
         *
         * @param connectionState connection state code
         * @param errorCode       error code value
         */
        void onStateChanged(ConnectionState connectionState, ConnectionError errorCode);
    }
}
