package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldetec.secureaccess.ble.model.mobile_bulk.BulkMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ble2.MessageParser;
import message.Message;
import messages.BulkResponseMessage;
import messages.CommandMessage;
import messages.DeviceEventMessage;
import messages.DisconnectMessage;
import messages.RawMessage;
import session.CramSession;
import session.CramSessionImpl;
import sorc.BleEvents.ConnectionState;
import sorc.BleEvents.ErrorCode;
import sorc.BleEvents.ErrorCode2;
import sorc.BleEvents.GrantResult;

/** Frames, messages and the session cipher of the real link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProtocolTest {

    /** Frame transport over a link that records what it writes. */
    private static class Link implements Transport, FrameTransport.FrameListener {
        final List<byte[]> wire = new ArrayList<>();
        final List<byte[]> received = new ArrayList<>();
        final FrameTransport frames = new FrameTransport(this);

        Link() {
            frames.setListener(this);
            frames.onConnected();
        }

        public void setListener(TransportListener listener) { }
        public void open() { }
        public void close() { }
        public boolean write(byte[] data) { return wire.add(data); }
        public int getMtu() { return 23; }
        public void onDataReceived(byte[] data) { received.add(data); }
        public void onTransferComplete() { }
        public void onError(ErrorCode errorCode) { }
        public void onProgress(int percentage) { }
        public void onStateChanged(ConnectionState connectionState, ErrorCode2 errorCode) { }
    }

    @Test
    public void framesSplitAndReassemble() {
        byte[] data = new byte[50];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        Link sender = new Link();
        sender.frames.sendData2(data);
        while (sender.wire.size() < 3)
            sender.frames.onWriteComplete();
        // 19 payload bytes per frame at MTU 23: FIRST with the total length, middle, LAST.
        assertArrayEquals(new byte[]{1, 0, 50, 0, 0}, java.util.Arrays.copyOf(sender.wire.get(0), 5));
        assertEquals(0, sender.wire.get(1)[0]);
        assertArrayEquals(new byte[]{2, 2, 12, 0}, java.util.Arrays.copyOf(sender.wire.get(2), 4));

        Link receiver = new Link();
        receiver.frames.onDataReceived(new byte[]{3, 0});   // too short: dropped
        for (byte[] frame : sender.wire)
            receiver.frames.onDataReceived(frame);
        assertEquals(1, receiver.received.size());
        assertArrayEquals(data, receiver.received.get(0));
        assertTrue(receiver.wire.isEmpty());

        // A frame that asks for an ack is acked with flags 0x0B and its sequence.
        receiver.frames.onDataReceived(new byte[]{7, 0, 1, 0, 42});
        assertArrayEquals(new byte[]{11, 0, 0, 0}, receiver.wire.get(0));
        assertArrayEquals(new byte[]{42}, receiver.received.get(1));
    }

    @Test
    public void messagesParseAndBuild() {
        Message event = MessageParser.parse(new byte[]{13, 9, 0, 3, 'O', 'K'});
        assertTrue(event instanceof DeviceEventMessage);
        assertEquals(9, ((DeviceEventMessage) event).getEventType());
        assertEquals(GrantResult.DENIED, ((DeviceEventMessage) event).getEventValue());
        assertEquals("OK", ((DeviceEventMessage) event).getEventData());
        assertTrue(MessageParser.parse(new byte[]{14}) instanceof DisconnectMessage);
        assertTrue(MessageParser.parse(new byte[]{(byte) 200, 1}) instanceof RawMessage);
        assertEquals(200, MessageParser.parse(new byte[]{(byte) 200}).getMessageId());
        assertArrayEquals(new byte[]{12, 15, 0}, new CommandMessage((short) 15).encode());

        String id = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
        BulkMetadata metadata = BulkMetadata.parse(BulkResponseMessage.create(id, "Anchor", "r7", 121));
        assertEquals(id, metadata.getLabel());
        assertEquals("Anchor", metadata.getSignature());
        assertEquals("r7", metadata.getVersion());
        assertEquals(121, metadata.getRevision());
    }

    @Test
    public void sessionCipherRoundTripsAndRejectsForeignData() {
        CramSession session = new CramSessionImpl();
        session.init(new byte[16]);
        byte[] sealed = session.encrypt(new DisconnectMessage());
        assertEquals(16, sealed.length);
        assertEquals(14, session.decrypt(sealed).getMessageId());
        try {
            session.decrypt(new byte[]{1, 2, 3});
            throw new AssertionError("decrypted foreign data");
        } catch (SecurityException expected) {
            // closes the session in SecurityHandler
        }
    }
}
