/*
 * Exercises the BLE protocol stack one layer at a time. FrameTransport splits and reassembles
 * messages over a recording fake link, BleConnectionLayer runs over a Robolectric GATT serving the
 * SORC service, and BleSessionLayer runs with its security transport swapped for a recorder.
 * Message parsing and the session cipher are checked as well. Link, Gatt and Session each act as
 * listener of the layer they hold, so the tests read results from their fields. The frame tests
 * call onWriteComplete by hand, because the frames after the first follow write completions.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sorc.MockModeTest.await;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;

import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ble2.MessageParser;
import ble2.SyncLock;
import message.Message;
import messages.BulkResponseMessage;
import messages.CommandMessage;
import messages.DeviceEventMessage;
import messages.DisconnectMessage;
import messages.RawMessage;
import session.CramSession;
import session.CramSessionImpl;
import sorc.BleConfig;
import sorc.BleEvents.ConnectionState;
import sorc.BleEvents.ErrorCode;
import sorc.BleEvents.ConnectionError;
import sorc.BleEvents.GrantResult;
import sorc.GattUuids;

/** Frames, messages, the session cipher and the layers of the real link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProtocolTest {

    /** Frame transport over a link that records what it writes. */
    private static class Link implements Transport, FrameTransport.FrameListener {
        /**
         * Every byte array handed to write, in order.
         */
        final List<byte[]> wire = new ArrayList<>();
        final List<byte[]> received = new ArrayList<>();
        final List<ErrorCode> errors = new ArrayList<>();
        /**
         * Built with this link as its transport. The constructor also makes the link its listener
         * and marks it connected, so sendData can write at once.
         */
        final FrameTransport frames = new FrameTransport(this);
        /**
         * When set, write returns false and records nothing.
         */
        boolean refuse;
        /**
         * Counts onTransferComplete callbacks; the drop tests use it to see which messages
         * finished.
         */
        int completed;

        Link() {
            frames.setListener(this);
            frames.onConnected();
        }

        public void setListener(TransportListener listener) { }
        public void open() { }
        public void close() { }
        public boolean write(byte[] data) { return !refuse && wire.add(data); }
        /**
         * MTU 23 leaves 19 payload bytes per frame after the 4-byte header, so 50 bytes take three
         * frames.
         */
        public int getMtu() { return 23; }
        public void onDataReceived(byte[] data) { received.add(data); }
        public void onTransferComplete() { completed++; }
        public void onError(ErrorCode errorCode) { errors.add(errorCode); }
        public void onRssi(int rssi) { }
        public void onStateChanged(ConnectionState connectionState, ConnectionError errorCode) { }
    }

    @Test
    public void framesSplitAndReassemble() {
        byte[] data = new byte[50];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        Link sender = new Link();
        sender.frames.sendData(data);
        // sendData writes only the first frame and each completion releases the next, so two
        // completions bring the wire to three frames.
        while (sender.wire.size() < 3)
            sender.frames.onWriteComplete();
        // 19 payload bytes per frame at MTU 23: FIRST with the total length, middle, LAST.
        assertArrayEquals(new byte[]{1, 0, 50, 0, 0}, java.util.Arrays.copyOf(sender.wire.get(0), 5));
        // A middle frame has neither the FIRST flag (1) nor the LAST flag (2), so its flags byte
        // is 0.
        assertEquals(0, sender.wire.get(1)[0]);
        // The LAST frame has flags 2 and sequence 2, and its length bytes hold 12, which is 50 − 2
        // × 19, the bytes left after two full frames.
        assertArrayEquals(new byte[]{2, 2, 12, 0}, java.util.Arrays.copyOf(sender.wire.get(2), 4));

        Link receiver = new Link();
        receiver.frames.onDataReceived(new byte[]{3, 0});   // too short: dropped
        for (byte[] frame : sender.wire)
            receiver.frames.onDataReceived(frame);
        // Frames with sequences 0, 1 and 2 give one delivery holding all 50 bytes in order.
        assertEquals(1, receiver.received.size());
        assertArrayEquals(data, receiver.received.get(0));
        // None of those frames asks for an ack, so the receiver writes nothing back.
        assertTrue(receiver.wire.isEmpty());

        // A frame that asks for an ack is acked with flags 0x0B and its sequence.
        receiver.frames.onDataReceived(new byte[]{7, 0, 1, 0, 42});
        assertArrayEquals(new byte[]{11, 0, 0, 0}, receiver.wire.get(0));
        // Flags 7 combine FIRST and LAST with the ack request, so the single payload byte 42 is
        // delivered on its own.
        assertArrayEquals(new byte[]{42}, receiver.received.get(1));
    }

    @Test
    public void framesOutOfSequenceAreDropped() {
        Link sender = new Link();
        sender.frames.sendData(new byte[50]);
        while (sender.wire.size() < 3)
            sender.frames.onWriteComplete();
        Link receiver = new Link();
        // A repeated middle frame is dropped and the message arrives whole.
        for (int i : new int[]{0, 1, 1, 2})
            receiver.frames.onDataReceived(sender.wire.get(i));
        assertEquals(1, receiver.received.size());
        assertArrayEquals(new byte[50], receiver.received.get(0));
        // A message missing its middle frame is not delivered.
        receiver.frames.onDataReceived(sender.wire.get(0));
        // Sequence 2 straight after 0 is out of order, so the partial message is never delivered.
        receiver.frames.onDataReceived(sender.wire.get(2));
        assertEquals(1, receiver.received.size());
    }

    @Test
    public void framesRunWithoutListener() {
        Link link = new Link();
        // Every call below would report to a listener; with none set, none of them may throw.
        link.frames.setListener(null);
        link.frames.onRssi(50);
        link.frames.sendData(new byte[]{1});
        link.frames.onWriteComplete();
        link.refuse = true;
        link.frames.sendData(new byte[]{2});
        // Only the one-byte first message reached the wire; the refused write added nothing.
        assertEquals(1, link.wire.size());
    }

    @Test
    public void unwrittenFramesOfAMessageAreDropped() {
        // The link drops during a fragmented send; after it is back only the next message goes out.
        Link link = new Link();
        link.frames.sendData(new byte[50]);
        // The disconnect comes after the first of three frames, so the two unsent frames are
        // discarded.
        link.frames.onDisconnected();
        link.frames.onConnected();
        link.frames.sendData(new byte[]{1});
        link.frames.onWriteComplete();
        // The wire holds the first frame of the 50-byte message plus the single frame of the new
        // message.
        assertEquals(2, link.wire.size());
        // Only the new message completes; the cut-off message never reports completion.
        assertEquals(1, link.completed);

        // The first frame cannot be written; the next message completes with its own write.
        link = new Link();
        link.refuse = true;
        link.frames.sendData(new byte[50]);
        // The refused first frame reports one DEVICE_ERROR and abandons the rest of that message.
        assertEquals(List.of(ErrorCode.DEVICE_ERROR), link.errors);
        link.refuse = false;
        link.frames.sendData(new byte[]{1});
        link.frames.onWriteComplete();
        assertEquals(1, link.wire.size());
        // The write completion counts for the new message alone.
        assertEquals(1, link.completed);
    }

    /** Connection layer over a Robolectric GATT that offers the SORC service. */
    private static class Gatt implements Transport.TransportListener {
        final BluetoothDevice device;
        final BleConnectionLayer layer;
        /**
         * Volatile because await polls these fields while the layer's callbacks set them.
         */
        volatile boolean connected;
        volatile boolean disconnected;
        volatile int completed;

        Gatt() {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            // Primary service with a write-without-response characteristic and a notify
            // characteristic carrying the standard client configuration descriptor used to enable
            // notifications.
            BluetoothGattService service = new BluetoothGattService(GattUuids.DEFAULT.getServiceUuid(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(GattUuids.DEFAULT.getWriteCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(GattUuids.DEFAULT.getNotifyCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                    .getRemoteDevice("00:11:22:33:AA:BB");
            // The service is added to each GATT as it connects, so service discovery finds it.
            shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
            layer = new BleConnectionLayer(app, device, new BleConfig());
            layer.setListener(this);
            layer.open();
            // Blocks until onConnected, so each test starts on an open link.
            await(() -> connected);
        }

        public void onConnected() { connected = true; }
        public void onDisconnected() { disconnected = true; }
        public void onDataReceived(byte[] data) { }
        public void onWriteComplete() { completed++; }
        public void onError(ErrorCode errorCode) { }
        public void onRssi(int rssi) { }
    }

    @Test
    public void linkRefusesWritesItCannotMake() {
        Gatt link = new Gatt();
        // Data longer than the MTU is refused at once, and later writes still go out.
        assertFalse(link.layer.write(new byte[link.layer.getMtu() + 1]));
        assertTrue(link.layer.write(new byte[]{1, 2, 3}));
        // The accepted write reports back through onWriteComplete.
        await(() -> link.completed == 1);

        // A write the stack refuses ends the link instead of holding all later writes.
        shadowOf(shadowOf(link.device).getBluetoothGatts().get(0))
                .setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The layer still accepts the write; the busy result shows only as the disconnect awaited
        // next.
        assertTrue(link.layer.write(new byte[]{4}));
        await(() -> link.disconnected);
    }

    /** Session layer over a security layer that records the messages it is given to send. */
    private static class Session implements Connection.Listener {
        /**
         * Copy-on-write because the heartbeat thread may add ids while the test reads the list.
         */
        final List<Integer> sent = new CopyOnWriteArrayList<>();
        volatile boolean disconnecting;
        /**
         * A 50 ms heartbeat makes the 300 ms waits of the thread test span several intervals.
         */
        final BleSessionLayer layer = new BleSessionLayer(RuntimeEnvironment.getApplication(), this, new BleConfig() {
            @Override
            public long getHeartbeatIntervalMs() {
                return 50;
            }
        });

        Session() {
            // Replaces the layer's private transport field with a SecurityHandler that records
            // message ids instead of sending them and sets a flag instead of disconnecting.
            ReflectionHelpers.setField(layer, "transport", new SecurityHandler(layer, new Link().frames, null, null, "") {
                @Override
                public void sendMessage(Message message) {
                    sent.add(message.getMessageId());
                }

                @Override
                public void disconnect() {
                    disconnecting = true;
                }
            });
        }

        public void onError(ErrorCode err) { }
        public void onRssi(int rssi) { }
        public void onStateChanged(ConnectionState newState, ConnectionError error) { }
        public void onBulkMessage(BulkMetadata metadata) { }
        public void onDeviceEvent(short grantId, GrantResult result, String payload) { }
    }

    /**
     * Counts live threads whose stack holds a frame of a class whose name ends in HeartbeatRunner.
     */
    private static long heartbeatThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("HeartbeatRunner"))).count();
    }

    @Test
    public void gracefulShutdownSendsDisconnect() {
        Session session = new Session();
        // Holding the shared lock keeps the first heartbeat from going out meanwhile.
        synchronized (SyncLock.LOCK) {
            // CONNECTED would start heartbeats, but none can go out while the lock is held, so
            // sent holds only the close message.
            session.layer.onStateChanged(ConnectionState.CONNECTED, ConnectionError.NO_ERROR);
            session.layer.closeConnection();
            // 14 is the disconnect message id, as messagesParseAndBuild shows.
            assertEquals(List.of(14), session.sent);
        }
        // The transport is disconnected only once the disconnect message is acked.
        session.layer.onMessageAcked(14);
        assertTrue(session.disconnecting);
    }

    @Test
    public void heartbeatsRunOnOneThread() throws InterruptedException {
        Session session = new Session();
        // Connected, lost at once and connected again: one heartbeat thread runs.
        session.layer.onStateChanged(ConnectionState.CONNECTED, ConnectionError.NO_ERROR);
        session.layer.onStateChanged(ConnectionState.REMOVED, ConnectionError.NO_ERROR);
        session.layer.onStateChanged(ConnectionState.CONNECTED, ConnectionError.NO_ERROR);
        // 300 ms is six heartbeat intervals, time enough for surplus threads to end.
        Thread.sleep(300);
        assertEquals(1, heartbeatThreads());
        // Lost, connected and lost at once: none runs.
        session.layer.onStateChanged(ConnectionState.REMOVED, ConnectionError.NO_ERROR);
        session.layer.onStateChanged(ConnectionState.CONNECTED, ConnectionError.NO_ERROR);
        session.layer.onStateChanged(ConnectionState.REMOVED, ConnectionError.NO_ERROR);
        Thread.sleep(300);
        // Ending on REMOVED leaves no heartbeat thread, even with a CONNECTED in between.
        assertEquals(0, heartbeatThreads());
    }

    @Test
    public void messagesParseAndBuild() {
        // The first byte picks the message type: 13 is a device event, here with type 9, a grant
        // result and the text OK.
        Message event = MessageParser.parse(new byte[]{13, 9, 0, 3, 'O', 'K'});
        assertTrue(event instanceof DeviceEventMessage);
        assertEquals(9, ((DeviceEventMessage) event).getEventType());
        assertEquals(GrantResult.DENIED, ((DeviceEventMessage) event).getEventValue());
        assertEquals("OK", ((DeviceEventMessage) event).getEventData());
        assertTrue(MessageParser.parse(new byte[]{14}) instanceof DisconnectMessage);
        // An id with no known type, such as 200, falls back to RawMessage.
        assertTrue(MessageParser.parse(new byte[]{(byte) 200, 1}) instanceof RawMessage);
        // The byte is read unsigned, so the id is 200 and not −56.
        assertEquals(200, MessageParser.parse(new byte[]{(byte) 200}).getMessageId());
        // A command encodes as id 12 followed by the short 15, low byte first.
        assertArrayEquals(new byte[]{12, 15, 0}, new CommandMessage((short) 15).encode());

        String id = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
        // Builds a bulk response and parses it back; every field must survive the round trip.
        BulkMetadata metadata = BulkMetadata.parse(BulkResponseMessage.create(id, "Anchor", "r7", 121));
        assertEquals(id, metadata.getBulkId());
        assertEquals("Anchor", metadata.getAnchor());
        assertEquals("r7", metadata.getRevision());
        assertEquals(121, metadata.getResponseCode());
    }

    @Test
    public void sessionCipherRoundTripsAndRejectsForeignData() {
        CramSession session = new CramSessionImpl();
        session.init(new byte[16]);
        byte[] sealed = session.encrypt(new DisconnectMessage());
        // The sealed disconnect message is 16 bytes and opens back to id 14.
        assertEquals(16, sealed.length);
        assertEquals(14, session.decrypt(sealed).getMessageId());
        try {
            // Three arbitrary bytes cannot be opened, so decrypt throws SecurityException instead
            // of returning a message.
            session.decrypt(new byte[]{1, 2, 3});
            throw new AssertionError("decrypted foreign data");
        } catch (SecurityException expected) {
            // closes the session in SecurityHandler
        }
    }
}
