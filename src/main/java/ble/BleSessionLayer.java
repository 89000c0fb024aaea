package ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.teldetec.secureaccess.ble.model.lease.LeaseToken;
import com.teldetec.secureaccess.ble.model.lease.LeaseTokenBlob;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;
import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkRequestBuilder;
import ble2.SyncLock;
import logging.SdkLog;
import messages.BulkMessage;
import messages.BulkResponseMessage;
import messages.DeviceEventMessage;
import messages.DisconnectMessage;
import messages.HeartbeatMessage;
import messages.CommandMessage;
import message.Message;
import sorc.BleConfig;
import sorc.BleEvents.ConnectionState;
import sorc.BleEvents.ErrorCode;
import sorc.BleEvents.ConnectionError;

/**
 * Manages connection state and queues consumer messages ensuring they only get processed one after another.
 */
public class BleSessionLayer implements SecurityHandler.Callback, Connection {

    /** Logcat identifier. */
    private static final String TAG = BleSessionLayer.class.getSimpleName();

    /** Constructor injected. */
    private Context context;

    /** Constructor injected. */
    private Connection.Listener listener;

    /** Constructor injected. */
    private BleConfig config;

    /** Created on connect(). */
    private SecurityHandler transport;

    /** Heartbeat runner, executed on heartbeatThread. */
    private HeartbeatRunner heartbeat;

    /**
     * Thread running the heartbeat runner. A new one is created on each start, and the field is
     * set to null on stop.
     */
    private Thread heartbeatThread = null;

    /** Ensure only a single message at once is being sent and subsequent ones are enqueued as needed. */
    private final Object lock = SyncLock.LOCK;  // Shareable lock object among state machines

    /** Container for controlling the state of this object. */
    private SessionState state = SessionState.DISCONNECTED;

    /** Queue of messages waiting to be sent. */
    private Queue<Message> sendQueue = new ConcurrentLinkedQueue<>();

    /** Flag to check whether the transport is sending something or not. */
    private boolean pending = false;


    /**
     * Constructor method
     *
     * @param context   context of where the session layer initiates
     * @param listener  interface used for callbacks
     * @param config    BleConfig object for the connect to know how to connect
     */
    public BleSessionLayer(Context context, Connection.Listener listener, BleConfig config) {
        this.listener = listener;
        this.context = context;
        this.config = config;
        // The runner is created once per layer and reused across connections. An interval or
        // timeout of 0 disables that part.
        this.heartbeat = new HeartbeatRunner(config.getHeartbeatIntervalMs(), config.getHeartbeatTimeoutMs());
        SdkLog.info(TAG, "New BleSessionLayer constructed.");
    }

    /**
     * Send the message right away if nothing is pending, otherwise enqueue it.
     *
     * @param message message to send
     */
    private void enqueue(Message message) {

        synchronized (lock) {

            // Outside CONNECTED every message is held back. The first one is sent by
            // onStateChanged(CONNECTED) and the rest go out one per ack.
            if (pending || state != SessionState.CONNECTED) {
                sendQueue.add(message);   // enqueue
            } else {
                pending = true;
                transport.sendMessage(message);
            }

        }

        // Reaching the limit only reports an error. The message stays queued and nothing is
        // dropped.
        if (sendQueue.size() >= config.getMaxQueueSize()) {
            listener.onError(ErrorCode.SG_QUEUE_LIMIT_REACHED);
        }
    }

    /**
     * Perform a tidy cleanup of all internal data and state. Must be invoked in real abort scenarios (timeouts, unexpected
     * messages, protocol violations, frame order violations, ...), but also for a normal disconnect.
     */
    private void resetSession() {

        synchronized (lock) {

            // The queue and flag are cleared before the disconnect, so a late ack finds nothing
            // left to send.
            sendQueue.clear();
            pending = false;
            stopHeartbeats();

            // This only moves to DISCONNECTING. DISCONNECTED is set only by onStateChanged, and
            // callers that set it first skip transport.disconnect().
            if (state != SessionState.DISCONNECTED) {
                state = SessionState.DISCONNECTING;
                transport.disconnect();
            }

        }
    }

    private void startHeartbeats() {
        // running turns true here, before the new thread runs, so a stop right after takes effect.
        if (!heartbeat.running) {
            SdkLog.info(TAG, "Starting heartbeats");
            heartbeatThread = new Thread(heartbeat);
            // Marking a pulse before starting arms the flatline check at once. A lastPulse of 0
            // would keep it skipped until the first inbound message.
            heartbeat.markPulse();
            heartbeat.running = true;
            heartbeatThread.start();
        }
    }

    private void stopHeartbeats() {
        if (heartbeat.running) {
            SdkLog.info(TAG, "Stopping heartbeats");
            // This does not interrupt the thread. The loop ends after its current sleep, also when
            // a new thread has been started meanwhile.
            heartbeat.stop();
            heartbeatThread = null;
        }
    }

    @Override
    public void onError(ErrorCode errorCode) {

        // NO_ERROR is passed through to the listener without a reset.
        if (errorCode != ErrorCode.NO_ERROR) {
            SdkLog.info(TAG, "Session reset after " + errorCode.toString());
            resetSession();
        }
        this.listener.onError(errorCode);
    }

    @Override
    public void onRssi(int rssi) {
        this.listener.onRssi(rssi);
    }

    @Override
    public void onStateChanged(ConnectionState connectionState, ConnectionError errorCode) {

        if (errorCode == ConnectionError.NO_ERROR) {
            switch (connectionState) {

                case CONNECTED:

                    SdkLog.info(TAG, "Session established.");
                    this.state = SessionState.CONNECTED;

                    this.startHeartbeats();

                    // A first message is sent only if none is already in flight, keeping one
                    // message on the wire.
                    if (!this.sendQueue.isEmpty() && !pending) {
                        SdkLog.info(TAG, "Session established, sending first message from queue");
                        pending = true;
                        this.transport.sendMessage(this.sendQueue.poll());
                    }
                    break;

                // actively disconnect from remote
                case DISCONNECTING:

                    SdkLog.info(TAG, "Session closing.");
                    this.resetSession();
                    break;

                // DISCONNECTED is set before resetSession, so it does not ask the transport to
                // disconnect a link that is already gone.
                case REMOVED:
                case ERROR:
                    SdkLog.info(TAG, "Session lost.");
                    this.state = SessionState.DISCONNECTED;
                    this.resetSession();
                    break;

            }
        } else {
            SdkLog.info(TAG, "Session error. Now resetting ...");
            this.state = SessionState.DISCONNECTED;
            this.resetSession();
        }


        // The listener is told of every state change, after the internal reset has run.
        this.listener.onStateChanged(connectionState, errorCode);
    }

    /**
     * @see Connection
     */
    @Override
    public void closeConnection() {

        synchronized (lock) {

            switch (this.state) {

                case DISCONNECTED:
                    SdkLog.debug(TAG, "Disconnect triggered while already disconnected, ignoring this ...");
                    break;

                // onMessageAcked and the heartbeat flatline set DISCONNECTING and then call this,
                // so the teardown happens through this branch.
                case DISCONNECTING:
                    SdkLog.info(TAG, "Disconnect triggered during connection teardown, finalizing ...");
                    this.resetSession();
                    break;

                case CONNECTING:
                    SdkLog.info(TAG, "Disconnect triggered during connection setup, aborting ...");
                    this.resetSession();
                    break;

                case CONNECTED:
                    // Queued messages are dropped so the disconnect message does not wait behind
                    // them.
                    this.sendQueue.clear();
                    if (this.config.isGracefulShutdownEnabled()) {
                        SdkLog.info(TAG, "Disconnect triggered during live connection, initiating graceful shutdown ...");
                        // Enqueued while still CONNECTED, so it goes out at once unless a message
                        // is in flight.
                        this.enqueue(new DisconnectMessage());   // Send the message
                        this.state = SessionState.GRACEFUL_SHUTDOWN;
                    } else {
                        this.resetSession();
                    }
                    break;

                case GRACEFUL_SHUTDOWN:
                    SdkLog.info(TAG, "Disconnect triggered during graceful shutdown, forcing termination ...");
                    this.resetSession();
                    break;
            }
        }

    }

    /**
     * @see Connection
     */
    @Override
    public void connect(BluetoothDevice device, LeaseToken leaseToken, LeaseTokenBlob leaseTokenBlob) {

        synchronized (lock) {
            // Connecting is only accepted from DISCONNECTED. Each connect builds a fresh layer
            // stack for the given device.
            if (this.state == SessionState.DISCONNECTED) {
                SdkLog.info(TAG, "Opening connection in session layer...");
                // Initialise objects
                BleConnectionLayer coreLink = new BleConnectionLayer(this.context, device, config);
                FrameTransport frameTransport = new FrameTransport(coreLink);
                // The stack is BleConnectionLayer under FrameTransport under SecurityHandler, with
                // this object receiving the callbacks.
                this.transport = new SecurityHandler(this, frameTransport, leaseToken, leaseTokenBlob, this.config.getSecurityOptions());
                this.state = SessionState.CONNECTING;
                this.transport.connect();
            } else {
                SdkLog.warn(TAG, "Illegal state on open() ...");
            }
        }


    }

    /**
     * @see SecurityHandler.Callback
     */
    @Override
    public void onMessageAcked(int code) {

        synchronized (lock) {
            // Only an ack with code 14 while in GRACEFUL_SHUTDOWN ends the shutdown. The state is
            // set to DISCONNECTING first so closeConnection takes the teardown branch. The nested
            // synchronized is reentrant.
            if (this.state == SessionState.GRACEFUL_SHUTDOWN && code == 14) {
                SdkLog.info(TAG, "Graceful shutdown complete, closing connection.");
                this.state = SessionState.DISCONNECTING;
                this.closeConnection();
            } else if (!this.sendQueue.isEmpty()) {
                // pending stays true because the next message is now in flight.
                this.transport.sendMessage(this.sendQueue.poll());
            } else {
                this.pending = false;
            }
        }


    }

    /**
     * @see SecurityHandler.Callback
     */
    @Override
    public void onMessageReceived(Message message) {

        SdkLog.debug(TAG, "Received message ID = " + message.getMessageId());
        // Any inbound message counts as a pulse for flatline detection, not just heartbeats.
        heartbeat.markPulse();

        // Check for specific message objects and hand them to the listener
        if (message instanceof DeviceEventMessage) {
            DeviceEventMessage eventMessage = (DeviceEventMessage) message;
            this.listener.onDeviceEvent(eventMessage.getEventType(), eventMessage.getEventValue(), eventMessage.getEventData());
        } else if (message instanceof DisconnectMessage) {
            SdkLog.warn(TAG, "Received remote disconnect request.");
            // A remote disconnect request is handled like a local close.
            this.closeConnection();
        } else if (message instanceof BulkResponseMessage) {
            SdkLog.warn(TAG, "Received bulk response");
            BulkResponseMessage bulkMessage = (BulkResponseMessage) message;
            this.listener.onBulkMessage(BulkMetadata.parse(bulkMessage));
        }
    }

    /**
     * @see Connection
     */
    @Override
    public void requestServiceGrant(short grantId) {

        synchronized (lock) {
            // During CONNECTING the grant request waits in the queue until the session is
            // established.
            if (this.state == SessionState.CONNECTED || this.state == SessionState.CONNECTING) {
                this.enqueue(new CommandMessage(grantId));
            }
        }

    }

    @Override
    public boolean sendBulkMessage(BulkRequestBuilder builder) {
        BulkMessage requestBulkMessage = builder.toMessage();
        // Check size limitations of the bulk message.
        if (requestBulkMessage.getPayload().length <= this.transport.getMtu()) {
            SdkLog.info(TAG, String.format(Locale.getDefault(), "Sending new bulk size %d/%d", requestBulkMessage.getPayload().length, this.transport.getMtu()));
            this.enqueue(requestBulkMessage);
            return true;
        } else {
            SdkLog.info(TAG, String.format(Locale.getDefault(), "Bulk rejected due to size restrictions (max %d bytes)",
                    this.transport.getMtu()));
            return false;
        }
    }

    /**
     * Sends periodic heartbeat messages and detects a flatlined remote device.
     */
    private class HeartbeatRunner implements Runnable {

        /** Flatline criteria (0 means disable). */
        private long timeoutMs;

        /** Time distance between heartbeat messages (0 means disable). */
        private long intervalMs;

        private boolean running = false;

        /** Timestamp of last reception of any messages from remote device (0 means we are waiting for first one). */
        private long lastPulse = 0;

        /**
         * The arguments are interval first, then timeout.
         */
        HeartbeatRunner(long periodMsIn, long timeoutMsIn) {
            this.intervalMs = periodMsIn;
            this.timeoutMs = timeoutMsIn;
        }

        void stop() {
            synchronized (BleSessionLayer.this.lock) {
                this.running = false;
                // lastPulse 0 turns the flatline check off until the next markPulse.
                this.lastPulse = 0;
            }
        }

        void markPulse() {
            synchronized (BleSessionLayer.this.lock) {
                this.lastPulse = System.currentTimeMillis();
                if (this.running) {
                    SdkLog.debug("HEART", "Received heartbeat pulse.");
                } else {
                    SdkLog.info("HEART", "Heartbeats initialized.");
                }
            }
        }

        @Override
        public void run() {
            SdkLog.info("HEART", "HeartbeatRunner started");

            // A thread replaced by a newer one ends, so only one runs the loop.
            while (this.running && Thread.currentThread() == BleSessionLayer.this.heartbeatThread) {

                synchronized (BleSessionLayer.this.lock) {

                    long current = System.currentTimeMillis();

                    // Check if we are flat
                    if (this.timeoutMs > 0 && this.lastPulse != 0 && (current - this.lastPulse) > this.timeoutMs) {
                        SdkLog.error("HEART", String.format(Locale.US, "Remote SORC heartbeat flatlined (timeout = %d). :(", this.timeoutMs));
                        // DISCONNECTING routes closeConnection into resetSession, which also stops
                        // this runner.
                        BleSessionLayer.this.state = SessionState.DISCONNECTING;
                        BleSessionLayer.this.closeConnection();
                    } else {
                        // Send the message out
                        if (this.intervalMs > 0) {
                            HeartbeatMessage heartbeatMessage = new HeartbeatMessage();
                            BleSessionLayer.this.enqueue(heartbeatMessage);
                            SdkLog.debug("HEART", "Heartbeat pulse enqueued.");
                        }
                    }

                }

                try {
                    // The sleep is outside the lock so other threads can proceed. An interrupt is
                    // only logged, and the loop continues while running.
                    Thread.sleep(this.intervalMs);
                } catch (InterruptedException e) {
                    SdkLog.error("HEART", e);
                }

            }

            SdkLog.info("HEART", "HeartbeatRunner stopped");
        }
    }

    /** Session state flags. */
    private enum SessionState {
        CONNECTING, CONNECTED, GRACEFUL_SHUTDOWN, DISCONNECTING, DISCONNECTED
    }
}
